/*
 * Checks DebugLog through Robolectric's ShadowLog. Nothing is written while enabled is false. Once
 * it is enabled, each call writes one line, and error and warn add one more line per stack frame.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @After
    public void tearDown() {
        // enabled is static, so it is reset here to make other tests start with logging off.
        DebugLog.enabled = false;
    }

    @Test
    public void writesNothingUntilEnabled() {
        DebugLog.info("t", "m");
        DebugLog.error("t", "m", new Exception());
        DebugLog.warn("t", "m", null);
        assertTrue(ShadowLog.getLogsForTag("t").isEmpty());
    }

    @Test
    public void writesOneLineAndOnePerFrameForErrorAndWarn() {
        DebugLog.enabled = true;
        Exception e = new Exception("boom");
        // The number of frames in this exception sets how many extra lines error and warn must
        // write.
        int frames = e.getStackTrace().length;

        DebugLog.info("info", "m");
        DebugLog.debug("debug", "m");
        DebugLog.verbose("verbose", "m");
        DebugLog.info("info", "m", e);
        DebugLog.error("error", "m", e);
        DebugLog.warn("warn", "m", e);

        // Two info lines, because info with a throwable still writes only one line, unlike error
        // and warn.
        assertEquals(2, ShadowLog.getLogsForTag("info").size());
        assertEquals(1, ShadowLog.getLogsForTag("debug").size());
        assertEquals(1, ShadowLog.getLogsForTag("verbose").size());
        assertEquals(1 + frames, ShadowLog.getLogsForTag("error").size());
        assertEquals(1 + frames, ShadowLog.getLogsForTag("warn").size());
        assertTrue(ShadowLog.getLogsForTag("error").get(0).msg.contains("boom"));
    }
}
