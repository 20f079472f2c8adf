/*
 * Resolves resource names through a context whose package name is android. It checks the ids
 * returned for names that exist, and the zero result plus log lines for names that do not.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Looks names up in the framework's own package, which has resources of every type.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
    private ResourceHelper helper;

    @Before
    public void setUp() throws Exception {
        // Returning this from getApplicationContext keeps the android package name even when a
        // caller switches to the application context.
        Context framework = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "android";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // Clearing the singleton makes getInstance build a new helper from this wrapper instead of
        // reusing an earlier context.
        TestSupport.setStatic(ResourceHelper.class, "instance", null);
        helper = ResourceHelper.getInstance(framework);
    }

    @After
    public void tearDown() {
        // enabled is static, so the logging turned on by the missing-name test is switched off
        // again.
        DebugLog.enabled = false;
    }

    @Test
    public void findsEachTypeByName() {
        assertEquals(android.R.anim.fade_in, helper.getAnimResId("fade_in"));
        assertEquals(android.R.id.text1, helper.getIdResId("text1"));
        assertEquals(android.R.drawable.btn_default, helper.getDrawableResId("btn_default"));
        assertEquals(android.R.string.ok, helper.getStringResId("ok"));
        assertEquals(android.R.style.Theme, helper.getStyleResId("Theme"));
        assertEquals(android.R.layout.simple_list_item_1, helper.getLayoutResId("simple_list_item_1"));
    }

    @Test
    public void missingNameGivesZeroAndTwoErrorLines() {
        DebugLog.enabled = true;
        assertEquals(0, helper.getStringResId("no_such_string"));
        // ok exists only as a string, so looking it up as a color misses.
        assertEquals(0, helper.getColorResId("ok"));
        // Two misses giving four lines means each miss writes two error lines under
        // ResourceHelper's class name.
        assertEquals(4, ShadowLog.getLogsForTag(ResourceHelper.class.getName()).size());
    }
}
