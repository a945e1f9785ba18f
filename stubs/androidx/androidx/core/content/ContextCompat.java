// Stand-in for androidx.core.content.ContextCompat.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    /**
     * No null check in this stub, unlike ContextCompat, which rejects a null permission.
     */
    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }
}
