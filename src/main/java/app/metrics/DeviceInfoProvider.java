/*
 * Builds a new UploadPolicy on each call, so every caller gets its own object read from the prefs.
 */
package app.metrics;

import android.content.Context;

/**
 * Gives what is stored for this device.
 */
public class DeviceInfoProvider {
    private DeviceInfoProvider() {
    }

    public static UploadPolicy getPolicy(Context context) {
        return new UploadPolicy(context);
    }
}
