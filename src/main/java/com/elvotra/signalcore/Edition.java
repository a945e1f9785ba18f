package com.elvotra.signalcore;

import android.content.Context;
import android.provider.Settings;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.util.ArrayList;

import unnamed.Checks;

// Hands the edition settings of this build to the bundled Python launcher.
public final class Edition {
    public static final Edition INSTANCE = new Edition();

    private Edition() {
    }

    // Blocked whenever the enabled check fails.
    public static boolean blocked(final Context ctx) {
        Checks.requireParam("ctx", ctx);
        return !Checks.isEnabled(ctx);
    }

    // Passes the edition, the device id, the enabled flag and the first listed
    // value to the launcher module's configure().
    public static void configure(final Context ctx) {
        Checks.requireParam("ctx", ctx);
        // Stays empty when the setting is null or the lookup throws.
        String androidId = "";
        try {
            final String stored = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidId = (stored == null) ? "" : stored;
        } catch (final Exception error) {
            androidId = "";
        }
        boolean enabled = Checks.isEnabled(ctx);
        final PyObject launcher = Python.getInstance().getModule("launcher");
        String first = "";
        try {
            // An empty list, a null first entry, a non-string first entry or any exception from
            // the read leaves first as the empty string.
            final ArrayList list = (ArrayList) Checks.readList(ctx);
            final String value = (String) (list.isEmpty() ? null : list.get(0));
            if (value != null) {
                first = value;
            }
        } catch (final Exception error) {
        }
        // Every argument goes to Python as a string. The enabled flag becomes "1" or "0", and the
        // edition is fixed as "customer".
        launcher.callAttr(
            "configure", "customer", androidId, (enabled ? "1" : "0"), first);
    }
}
