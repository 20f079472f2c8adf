/*
 * Robolectric tests for how SessionTracker2 persists its state. Counters and duration written by
 * save() must come back both in a new tracker and through SessionTracker2.load, reads of the
 * duration are capped, and the first timestamp stays fixed once it is stored. Each test builds a
 * second instance on the same application context, and that instance reading the same storage is
 * how persistence is checked.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTracker2Test {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countsSurviveSave() throws Exception {
        SessionTracker2 tracker = new SessionTracker2(context);
        assertTrue(tracker.isFirstSession());
        tracker.recordEvent();
        tracker.recordEvent();
        tracker.markStart();
        // The 20 ms sleep between markStart and recordDuration gives a duration that the last
        // check can bound from below; that check asks only for 10 ms, so a coarse clock still
        // passes.
        Thread.sleep(20);
        tracker.recordDuration();
        tracker.recordSession();
        tracker.save();

        SessionTracker2 reloaded = new SessionTracker2(context);
        assertEquals(1, reloaded.sessions);
        assertEquals(2, reloaded.events);
        assertEquals(tracker.getDuration(), reloaded.getDuration());
        assertFalse(reloaded.isFirstSession());
        // load gives a SessionStats built from the same stored values, so its counts and duration
        // must equal both the saved tracker's and the reloaded one's.
        SessionStats stats = SessionTracker2.load(context);
        assertEquals(1, stats.getSessionCount());
        assertEquals(2, stats.getEventCount());
        assertEquals(tracker.getDuration(), stats.getDuration());
        assertTrue(stats.getDuration() >= 10);
    }

    @Test
    public void durationIsCappedAtOneHour() throws Exception {
        SessionTracker2 tracker = new SessionTracker2(context);
        // duration is set through reflection because the test needs a value just above the cap;
        // 3600001 ms reads back as 3600000, one hour.
        Field duration = SessionTracker2.class.getDeclaredField("duration");
        duration.setAccessible(true);
        duration.setInt(tracker, 3600001);
        assertEquals(3600000, tracker.getDuration());
    }

    @Test
    public void firstTimeIsKeptOnceSaved() throws Exception {
        SessionTracker2 tracker = new SessionTracker2(context);
        assertTrue(tracker.loadFirstTime());
        long before = System.currentTimeMillis();
        tracker.saveTimestamp();
        long after = System.currentTimeMillis();

        SessionTracker2 reloaded = new SessionTracker2(context);
        assertFalse(reloaded.loadFirstTime());
        long first = reloaded.getFirstTime();
        // The stored time must fall between the two clock readings taken around saveTimestamp. The
        // read 5 ms later must be unchanged, so getFirstTime gives the stored value and not the
        // current time.
        assertTrue(first >= before && first <= after);
        Thread.sleep(5);
        assertEquals(first, reloaded.getFirstTime());
    }
}
