/*
 * Runs ExampleActivity against a local CollectorServer and checks the session it receives. setUp
 * starts the server and remembers the two statics the test overrides; tearDown stops the server
 * and puts the statics back, so later tests see the defaults.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.AnalyticsConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import collector.CollectorServer;

/**
 * The README's example: an app resumes, pauses, comes back after the session ended, and the
 * first session reaches the collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    private CollectorServer collector;
    private String[] urls;
    private long continueMillis;

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer(0, "{\"upload_interval\":60}");
        urls = AnalyticsConstants.uploadUrls;
        continueMillis = AnalyticsConfig.kContinueSessionMillis;
    }

    @After
    public void tearDown() {
        collector.stop();
        AnalyticsConstants.uploadUrls = urls;
        AnalyticsConfig.kContinueSessionMillis = continueMillis;
    }

    @Test
    public void firstSessionReachesCollectorWhenAppComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.setAppKey(context, "example-key");
        // Clearing the singleton makes SessionManager be built again with this test's context.
        TestSupport.setStatic(SessionManager.class, "instance", null);
        AnalyticsConstants.uploadUrls = new String[]{collector.url()};
        // A 200 ms continue window lets a 300 ms pause end the session without a long wait.
        AnalyticsConfig.kContinueSessionMillis = 200;

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The 50 ms between setup and pause is what gives the session the positive duration
        // checked below.
        Thread.sleep(50);
        app.pause();
        Thread.sleep(300);
        // This resume comes 300 ms after the pause, past the 200 ms window, so the first session
        // counts as ended and is uploaded.
        app.resume();

        // The upload runs on SessionManager's background thread, so the test polls until both the
        // collector and the saved statistics show exactly one session.
        assertTrue(TestSupport.await(() -> collector.received().size() == 1
                && SessionTracker2.load(context).getSessionCount() == 1));
        JSONObject session = collector.received().get(0);
        SessionStats stats = SessionTracker2.load(context);
        System.out.println("upload statistics: " + stats.getSessionCount() + " successful, "
                + stats.getEventCount() + " failed, last took " + stats.getDuration() + " ms");
        // Expects a 32-character id, the length that StreamUtils.hash always produces.
        assertEquals(32, session.getString("id").length());
        assertTrue(session.getLong("duration") > 0);
        assertEquals(1, session.getJSONArray("timings").length());
        // Exactly one timings entry, from the single begin and end of the first resume and pause.
        assertTrue(session.getJSONArray("timings").getString(0).contains(ExampleActivity.LOAD_ID));
    }
}
