/*
 * Static lookups of device and app identity through Android's settings and package manager.
 * Nothing is cached, so each call asks the system again.
 */
package app.metrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * What a session and an upload tell of the device and the app.
 */
public class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID as a string from the secure settings, through the content resolver, on
        // every call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's label.
     */
    public static String getClientName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's versionName.
     */
    public static String getClientVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
