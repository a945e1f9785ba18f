// Stand-in for androidx.activity.result.contract.ActivityResultContracts: the document picker, the
// save dialog and the runtime permission request, over the platform's intents.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    private static Uri picked(final int resultCode, final Intent intent) {
        return (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
    }

    public static class OpenDocument extends ActivityResultContract<String[], Uri> {
        @Override
        public Intent createIntent(final Context context, final String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*");
        }

        @Override
        public Uri parseResult(final int resultCode, final Intent intent) {
            return picked(resultCode, intent);
        }
    }

    public static class CreateDocument extends ActivityResultContract<String, Uri> {
        private final String mimeType;

        public CreateDocument(final String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public Intent createIntent(final Context context, final String input) {
            return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType).putExtra(Intent.EXTRA_TITLE, input);
        }

        @Override
        public Uri parseResult(final int resultCode, final Intent intent) {
            return picked(resultCode, intent);
        }
    }

    // Launched through Activity.requestPermissions; the result is whether it was granted.
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {
        @Override
        public Intent createIntent(final Context context, final String input) {
            // Gives no intent in this stub, unlike AndroidX, whose contract builds a
            // permission-request intent.
            return null;
        }

        @Override
        public Boolean parseResult(final int resultCode, final Intent intent) {
            // Only the result code decides in this stub, whereas AndroidX reads the grant results
            // from the intent.
            return resultCode == Activity.RESULT_OK;
        }
    }
}
