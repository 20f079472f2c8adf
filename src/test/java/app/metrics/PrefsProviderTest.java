/*
 * Checks that PrefsProvider's named and default preference files are separate stores: the same key
 * holds a different value in each, and a name never used comes back empty.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsProviderTest {
    @Test
    public void namedAndDefaultPrefsKeepWhatIsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsProvider.getPrefs(context, "named").edit().putString("k", "named").commit();
        PrefsProvider.getDefaultPrefs(context).edit().putString("k", "default").commit();

        assertEquals("named", PrefsProvider.getPrefs(context, "named").getString("k", null));
        assertEquals("default", PrefsProvider.getDefaultPrefs(context).getString("k", null));
        // A name never written to gives an empty store, not one shared with the named file.
        assertTrue(PrefsProvider.getPrefs(context, "other").getAll().isEmpty());
    }
}
