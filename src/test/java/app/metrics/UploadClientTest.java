/*
 * Robolectric tests for UploadClient against a CollectorServer on a loopback port. upload tries
 * AnalyticsConstants.uploadUrls in order and returns TYPE_RESPONSE, TYPE_REQUEST or TYPE_ERROR. A
 * SessionTracker2 is the client's listener: its sessions count rises once per accepted upload and
 * its events count once per failed URL. setUp saves the static URL list, and tearDown restores it
 * and stops the server.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.umeng.analytics.AnalyticsConstants;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class UploadClientTest {
    private static final String POLICY = "{\"upload_interval\":90}";
    /** A loopback port where nothing listens. */
    private static final String REFUSED = "http://127.0.0.1:1/collect";

    private final Context context = RuntimeEnvironment.getApplication();
    private CollectorServer collector;
    private String[] urls;
    private SessionTracker2 tracker;

    @Before
    public void setUp() throws Exception {
        TestSupport.setAppKey(context, "test-key");
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        collector = new CollectorServer(0, POLICY);
        urls = AnalyticsConstants.uploadUrls;
        tracker = new SessionTracker2(context);
    }

    @After
    public void tearDown() {
        collector.stop();
        AnalyticsConstants.uploadUrls = urls;
    }

    /**
     * uploadUrls is static, so each call replaces it before the client is built.
     */
    private int upload(String payload, String... urls) {
        AnalyticsConstants.uploadUrls = urls;
        UploadClient client = new UploadClient(context);
        client.setListener(tracker);
        return client.upload(payload.getBytes(StandardCharsets.UTF_8));
    }

    private String storedPolicy() {
        return DeviceInfoProvider.getPolicy(context).toJson().toString();
    }

    @Test
    public void uploadIsKeptAndPolicyStored() throws Exception {
        assertEquals(UploadClient.TYPE_RESPONSE, upload("{\"id\":\"s1\",\"duration\":5}", collector.url()));
        assertEquals("s1", collector.received().get(0).getString("id"));
        // The policy from the collector's answer is stored as given.
        assertEquals(new JSONObject(POLICY).toString(), storedPolicy());
        assertEquals(1, tracker.sessions);
        assertEquals(0, tracker.events);
    }

    @Test
    public void failedUrlIsCountedAndNextOneTried() {
        // REFUSED cannot connect and /missing answers 404; each counts as one event. The third URL
        // then takes the session, and only that one payload reaches the collector.
        assertEquals(UploadClient.TYPE_RESPONSE, upload("{\"id\":\"s2\"}", REFUSED, collector.url().replace("collect", "missing"),
                collector.url()));
        assertEquals(2, tracker.events);
        assertEquals(1, tracker.sessions);
        assertEquals(1, collector.received().size());
    }

    @Test
    public void noAnsweringUrlGivesTypeRequest() {
        // An empty URL list also gives TYPE_REQUEST but counts no event; the refused URL adds one
        // event.
        assertEquals(UploadClient.TYPE_REQUEST, upload("{\"id\":\"s3\"}"));
        assertEquals(UploadClient.TYPE_REQUEST, upload("{\"id\":\"s3\"}", REFUSED));
        assertEquals(1, tracker.events);
        assertEquals(0, tracker.sessions);
    }

    @Test
    public void refusedSessionGivesTypeErrorAndKeepsPolicy() {
        // The collector answers status 0 to a payload with no id. That gives TYPE_ERROR and leaves
        // the stored policy as an empty object.
        assertEquals(UploadClient.TYPE_ERROR, upload("{\"duration\":5}", collector.url()));
        assertEquals("{}", storedPolicy());
        assertEquals(0, collector.received().size());
    }
}
