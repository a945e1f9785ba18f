/*
 * Looks up the version name the platform holds for this package; if that lookup throws for any
 * reason, the build's own BuildConfig.VERSION_NAME is returned instead.
 */
package com.elvotra.signalcore;

import android.content.Context;

// The installed app's version name, read from the package manager.
public final class BuildConfigHelper {
    private BuildConfigHelper() {
    }

    public static String versionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final Exception error) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
