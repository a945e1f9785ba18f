/*
 * Small stateless helpers that the Java code calls one at a time: a null check that throws naming
 * the parameter, null-safe equality, a comparison of the running package name with the build's
 * APPLICATION_ID, hex SHA-256 digests of the signing certificates, and a permission check for this
 * process.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.elvotra.signalcore.BuildConfig;

import java.security.MessageDigest;
import java.util.ArrayList;

// Argument, equality and build checks shared by the app's Java code.
public final class Checks {
    private Checks() {
    }

    public static void requireParam(final String name, final Object value) {
        if (value == null) {
            // The message names the parameter, so requireParam("text", null) throws ending in ":
            // text".
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean isSame(final Object a, final Object b) {
        // Two nulls count as equal, while a null and a non-null never do; isSame(null, null) is
        // true and isSame(null, "x") is false.
        return a == null ? b == null : a.equals(b);
    }

    // The build's integrity check: only the package this build was made for is enabled, so a
    // repackaged copy is blocked.
    public static boolean isEnabled(final Context ctx) {
        return BuildConfig.APPLICATION_ID.equals(ctx.getPackageName());
    }

    // The SHA-256 digests (lower-case hex) of the app's signing certificates; empty when none.
    @SuppressWarnings("deprecation")
    public static ArrayList<String> readList(final Context ctx) throws Exception {
        final ArrayList<String> list = new ArrayList<>();
        // getPackageInfo throws when the package cannot be found, and that exception propagates
        // out of readList.
        final Signature[] signatures = ctx.getPackageManager()
            .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null) {
            return list;
        }
        for (final Signature signature : signatures) {
            final StringBuilder hex = new StringBuilder();
            // Each certificate gets a fresh SHA-256 digest of 32 bytes, which %02x turns into 64
            // hex characters; a byte of -1 prints as ff and 10 as 0a.
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            list.add(hex.toString());
        }
        return list;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the calling process.
     */
    public static int checkSelfPermission(final Context ctx, final String permission) {
        return ctx.checkSelfPermission(permission);
    }
}
