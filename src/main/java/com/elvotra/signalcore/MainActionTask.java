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
        // to runCopy.
        switch (kind) {
            case 0: MainActivity$handleLink$1.showActivationResult(activity, text); return;
            case 1: MainActivity$importFrom$1.showImportResult(activity, text); return;
            case 2: MainActivity.showBackupResult(activity, text); return;
            case 3: MainActivity.Bridge.runExportBackup(activity, text); return;
            default: MainActivity.Bridge.runCopy(activity, text); return;
        }
    }
}
