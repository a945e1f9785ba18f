package com.elvotra.signalcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import unnamed.Checks;

// Restarts the service after a reboot, but only when a config file
// already exists in the app's files directory.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Checks.requireParam("context", context);
        Checks.requireParam("intent", intent);
        // Any other broadcast delivered here is ignored. Only boot completion can start the
        // service.
        if (!Checks.isSame(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }
        // Without config.json there is nothing to run, so an unconfigured install stays stopped
        // after a reboot.
        final boolean configured = new File(context.getFilesDir(), "config.json").exists();
        if (!configured) {
            return;
        }
        // Any exception from the start is caught, so a failed start never crashes the receiver at
        // boot.
        try {
            BotService.Companion.start(context);
        } catch (final Exception error) {
            // A failed start is ignored.
        }
    }
}
