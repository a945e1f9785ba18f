package com.elvotra.signalcore;

// Runnable that hands an activity and a string to one of several
// MainActivity helpers; `kind` selects which one.
public final class MainActionTask implements Runnable {

    public final int kind;
    public final String text;
    public final MainActivity activity;

    // Defaults to kind 1.
    public MainActionTask(final MainActivity target, final String message) {
        // Kind 1 runs showImportResult.
        kind = 1;
        text = message;
        activity = target;
    }

    public MainActionTask(final MainActivity target, final String message, final int kind) {
        this.kind = kind;
        activity = target;
        text = message;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 each pick one helper. Any other value, including negatives, falls through
        // to copy.
        switch (kind) {
            case 0: activity.showActivationResult(text); return;
            case 1: activity.showImportResult(text); return;
            case 2: activity.showBackupResult(text); return;
            case 3: activity.new Bridge().exportBackup(); return;
            default: activity.new Bridge().copy(text); return;
        }
    }
}
