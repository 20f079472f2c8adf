/*
 * Global static settings that the rest of the library reads: the app key from the manifest
 * meta-data, two tunables, and the last location the app set. The fields are plain statics, so
 * tests can change and restore them, as ExampleActivityTest does with kContinueSessionMillis.
 */
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The settings an app gives the library.
 */
public class AnalyticsConfig {
    /**
     * The name of the manifest meta-data that holds the app key.
     */
    public static final String APPKEY_META_DATA = "app.metrics.APPKEY";

    /**
     * A resume within this many milliseconds of the last pause continues the session.
     */
    public static long kContinueSessionMillis = 30000L;

    /**
     * While set, a pause with no resume before it changes nothing.
     */
    public static boolean ACTIVITY_DURATION_OPEN = true;

    /**
     * Index 0 holds the latitude and index 1 the longitude; setLocation replaces the whole array
     * rather than editing it.
     */
    private static double[] location = null;

    private AnalyticsConfig() {
    }

    /**
     * The app key from the app's manifest meta-data, null when it is absent.
     */
    public static String getAppkey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is filled only because GET_META_DATA was requested. A meta-data entry that
            // is not a string also gives null.
            return info.metaData == null ? null : info.metaData.getString(APPKEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Where the app is now; each session packaged after this carries it.
     */
    public static void setLocation(double latitude, double longitude) {
        location = new double[]{latitude, longitude};
    }

    /**
     * The latitude and longitude last set, null before.
     */
    public static double[] getLocation() {
        return location;
    }
}
