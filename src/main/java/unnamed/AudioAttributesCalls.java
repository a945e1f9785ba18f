/*
 * Static wrappers over AudioAttributes.Builder. newBuilder starts a builder, and setContentType
 * and setUsage each return that same builder so the calls chain. build then produces the finished
 * AudioAttributes.
 */
package unnamed;

import android.media.AudioAttributes;

public final class AudioAttributesCalls {
    private AudioAttributesCalls() {
    }

    public static AudioAttributes.Builder newBuilder() {
        return new AudioAttributes.Builder();
    }

    public static AudioAttributes.Builder setContentType(final AudioAttributes.Builder builder, final int type) {
        return builder.setContentType(type);
    }

    public static AudioAttributes.Builder setUsage(final AudioAttributes.Builder builder, final int usage) {
        return builder.setUsage(usage);
    }

    public static AudioAttributes build(final AudioAttributes.Builder builder) {
        return builder.build();
    }
}
