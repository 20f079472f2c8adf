/*
 * Robolectric tests for the SessionTracker lifecycle, where saveSession stands for a resume and
 * updateSessionTimes for a pause, and loadSession hands back the finished session as JSON. Before
 * each test, setUp puts an app key into the manifest meta-data and clears SessionManager's
 * singleton. After each test, tearDown restores the AnalyticsConfig statics that some tests
 * change, so no test sees another's settings.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionTracker tracker = new SessionTracker();

    @Before
    public void setUp() throws Exception {
        TestSupport.setAppKey(context, "test-key");
        // Clearing the singleton keeps an instance built against an earlier test's application
        // from being reused here.
        TestSupport.setStatic(SessionManager.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        // ACTIVITY_DURATION_OPEN is static and one test turns it off, so it is put back to true
        // after every test.
        AnalyticsConfig.ACTIVITY_DURATION_OPEN = true;
        TestSupport.setStatic(AnalyticsConfig.class, "location", null);
    }

    @Test
    public void resumeWithinIntervalContinuesSession() throws Exception {
        // A resume 20 ms after the first pause continues the same session: start_time stays at or
        // before the first resume, and duration covers at least the sleep.
        tracker.saveSession(context);
        long firstResume = System.currentTimeMillis();
        tracker.updateSessionTimes(context);
        Thread.sleep(20);
        tracker.saveSession(context);
        tracker.updateSessionTimes(context);
        long lastPause = System.currentTimeMillis();

        JSONObject session = tracker.loadSession(context).toJson();
        assertTrue(session.getLong("start_time") <= firstResume);
        assertTrue(session.getLong("duration") >= 20);
        assertTrue(session.getLong("end_time") <= lastPause);
        // loadSession gives a session only once; the second call returns null.
        assertEquals(null, tracker.loadSession(context));
    }

    @Test
    public void pauseWithoutResumeChangesNothingWhileDurationOpen() throws Exception {
        // A pause with no resume before it writes nothing at all to the default prefs.
        tracker.updateSessionTimes(context);
        assertTrue(PrefsProvider.getDefaultPrefs(context).getAll().isEmpty());

        tracker.saveSession(context);
        tracker.updateSessionTimes(context);
        long firstPause = System.currentTimeMillis();
        Thread.sleep(20);
        // With ACTIVITY_DURATION_OPEN true, a second pause 20 ms later leaves end_time at or
        // before the first pause.
        tracker.updateSessionTimes(context);
        assertTrue(tracker.loadSession(context).toJson().getLong("end_time") <= firstPause);

        // With the flag off, the same sequence moves end_time past the first pause, so the second
        // pause now counts.
        AnalyticsConfig.ACTIVITY_DURATION_OPEN = false;
        tracker.saveSession(context);
        tracker.updateSessionTimes(context);
        long pause = System.currentTimeMillis();
        Thread.sleep(20);
        tracker.updateSessionTimes(context);
        assertTrue(tracker.loadSession(context).toJson().getLong("end_time") > pause);
    }

    @Test
    public void generateSessionIdNeedsAppKey() {
        String id = tracker.generateSessionId(context);
        // With a key the id is 32 characters long; once the key is null, generateSessionId must
        // throw a RuntimeException.
        assertEquals(32, id.length());
        TestSupport.setAppKey(context, null);
        try {
            tracker.generateSessionId(context);
            fail("no app key, yet an id");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void sessionCarriesLocationAndTimings() throws Exception {
        // The location set on AnalyticsConfig and the timing records saved to prefs are both
        // attached to the session at pause, and afterwards loadRecords finds no timings left in
        // prefs.
        AnalyticsConfig.setLocation(52.5, 13.4);
        tracker.saveSession(context);
        TimingTracker timings = new TimingTracker();
        timings.begin("load");
        timings.end("load");
        timings.saveRecords(context);
        tracker.updateSessionTimes(context);

        JSONObject session = tracker.loadSession(context).toJson();
        JSONObject fix = session.getJSONArray("locations").getJSONObject(0);
        assertEquals(52.5, fix.getDouble("latitude"), 0);
        assertEquals(13.4, fix.getDouble("longitude"), 0);
        assertEquals(1, session.getJSONArray("timings").length());
        assertEquals(null, TimingTracker.loadRecords(PrefsProvider.getDefaultPrefs(context)));
    }
}
