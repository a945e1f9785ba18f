// Stand-in for androidx.activity.OnBackPressedDispatcher: the last enabled callback handles back,
// else the activity's own back runs.
package androidx.activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    OnBackPressedDispatcher(final Runnable fallback) {
        this.fallback = fallback;
    }

    // The owner's lifecycle is not tracked: a callback stays until the activity goes.
    public void addCallback(final ComponentActivity owner, final OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
