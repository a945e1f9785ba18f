// Stand-in for androidx.activity.ComponentActivity (Google's registry is out of reach here): the
// activity-result registry and the back dispatcher, over android.app.Activity.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

public class ComponentActivity extends Activity {
    private final ArrayList<Object[]> registered = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(super::onBackPressed);

    // The request code of a registration is its index.
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        // Registration is allowed at any time in this stub, unlike AndroidX, which throws once the
        // activity has started.
        final int code = registered.size();
        registered.add(new Object[] {contract, callback});
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(final I input) {
                if (contract instanceof ActivityResultContracts.RequestPermission) {
                    requestPermissions(new String[] {(String) input}, code);
                } else {
                    startActivityForResult(contract.createIntent(ComponentActivity.this, input), code);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void deliver(final int code, final Object result) {
        if (code >= 0 && code < registered.size()) {
            ((ActivityResultCallback<Object>) registered.get(code)[1]).onActivityResult(result);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < registered.size()) {
            deliver(requestCode, ((ActivityResultContract<?, ?>) registered.get(requestCode)[0]).parseResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        deliver(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }
}
