/*
 * setAppKey writes the key where the code under test looks it up, setStatic resets private static
 * fields by reflection, and await polls a condition against a deadline.
 */
package app.metrics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.umeng.analytics.AnalyticsConfig;

import java.lang.reflect.Field;

/**
 * What the tests share: the app key in the manifest meta-data, and singletons that a test run
 * would otherwise carry from one test's application into the next.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void setAppKey(Context context, String appKey) {
        Bundle metaData = new Bundle();
        metaData.putString(AnalyticsConfig.APPKEY_META_DATA, appKey);
        // The whole meta-data bundle is replaced, so any other entries are dropped; passing null
        // stores the key with a null value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // set with a null receiver works only for a static field; an instance field gives a
        // NullPointerException.
        field.set(null, value);
    }

    /**
     * Polls until the condition holds, for at most ten seconds.
     */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep is still seen.
        return condition.call();
    }
}
