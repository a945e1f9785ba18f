package com.elvotra.signalcore;

// Runnable that hands an activity to one of several MainActivity helpers;
// `kind` selects which one.
public final class BridgeActionTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    /**
     * Kind is fixed when the task is built, so every run of a task calls the same helper.
     */
    public BridgeActionTask(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 9 each map to one helper. Any other value, such as 10 or a negative, falls
        // through to startOver.
        switch (kind) {
            case 0: activity.showRestartDelayed(); return;
            case 1: activity.restartApp(); return;
            case 2: activity.new Bridge().fixBattery(); return;
            case 3: activity.new Bridge().previewStartupSound(); return;
            case 4: activity.new Bridge().importBackup(); return;
            case 5: activity.new Bridge().startupSound(); return;
            case 6: activity.new Bridge().importData(); return;
            case 7: activity.new Bridge().restart(); return;
            case 8: activity.new Bridge().alertSettings(); return;
            case 9: activity.new Bridge().startFresh(); return;
            default: activity.new Bridge().startOver(); return;
        }
    }
}
