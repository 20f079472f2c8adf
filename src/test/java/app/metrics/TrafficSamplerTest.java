/*
 * Robolectric tests for TrafficSampler.fetchTraffic, with the per-uid byte counters of
 * TrafficStats replaced by a shadow whose values each test sets. fetchTraffic reports the received
 * and sent bytes since its previous call, so the first usable reading in each test returns null.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.TrafficStats;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficSamplerTest.ShadowCounters.class)
public class TrafficSamplerTest {
    /**
     * The device's byte counters for the app.
     */
    @Implements(TrafficStats.class)
    public static class ShadowCounters {
        /**
         * Static so that the static shadow methods can return them; the uid argument is ignored.
         */
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    private static CellInfo sample(long rx, long tx) {
        ShadowCounters.rx = rx;
        ShadowCounters.tx = tx;
        return TrafficSampler.fetchTraffic(RuntimeEnvironment.getApplication());
    }

    @Test
    public void givesBytesSinceLastCall() throws Exception {
        // The first reading has no earlier one to compare with. Going from 1000/500 to 1700/530
        // gives 700 received and 30 sent.
        assertNull(sample(1000, 500));
        JSONObject traffic = sample(1700, 530).toJson();
        assertEquals(700, traffic.getInt("rx_bytes"));
        assertEquals(30, traffic.getInt("tx_bytes"));
    }

    @Test
    public void givesNullWithoutCountersOrDelta() throws Exception {
        // Counters of -1 give null, and 1000/500 then acts as the first reading. 1000/600 gives
        // null because rx did not change, even though tx moved by 100. 1100/800 gives rx 100.
        assertNull(sample(-1, -1));
        assertNull(sample(1000, 500));
        assertNull(sample(1000, 600));
        assertEquals(100, sample(1100, 800).toJson().optInt("rx_bytes"));
    }
}
