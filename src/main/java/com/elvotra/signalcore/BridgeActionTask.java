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
        // through to runStartOver.
        switch (kind) {
            case 0: MainActivity$importLive$1.showRestartDelayed(activity); return;
            case 1: MainActivity$importLive$1.restartAfterImport(activity); return;
            case 2: MainActivity.Bridge.runFixBattery(activity); return;
            case 3: MainActivity.Bridge.runPreviewStartupSound(activity); return;
            case 4: MainActivity.Bridge.runImportBackup(activity); return;
            case 5: MainActivity.Bridge.runStartupSound(activity); return;
            case 6: MainActivity.Bridge.runImportData(activity); return;
            case 7: MainActivity.Bridge.runRestart(activity); return;
            case 8: MainActivity.Bridge.runAlertSettings(activity); return;
            case 9: MainActivity.Bridge.runStartFresh(activity); return;
            default: MainActivity.Bridge.runStartOver(activity); return;
        }
    }
}
