/*
 * Robolectric tests for TimingTracker. Each begin/end pair becomes a record, saveRecords appends
 * the records to the default prefs, and loadRecords reads the stored list back. The save helper
 * saves and then loads at once, so each assertion sees everything stored so far in the test. An
 * empty store gives null rather than an empty list.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimingTrackerTest {
    private final SharedPreferences prefs = PrefsProvider.getDefaultPrefs(RuntimeEnvironment.getApplication());
    private final TimingTracker timings = new TimingTracker();

    private List<AppInfo> save() {
        timings.saveRecords(RuntimeEnvironment.getApplication());
        return TimingTracker.loadRecords(prefs);
    }

    @Test
    public void savedTimingIsLoaded() throws Exception {
        timings.begin("home");
        Thread.sleep(10);
        timings.end("home");
        List<AppInfo> records = save();
        assertEquals(1, records.size());
        assertTrue(records.get(0).toJson().toString().contains("home"));
    }

    @Test
    public void endWithoutBeginRecordsNothing() {
        // With nothing begun, loadRecords gives null; an end or endLatest without a matching begin
        // adds no record.
        assertNull(save());
        timings.end("never");
        timings.endLatest();
        assertNull(save());
        timings.begin("once");
        timings.end("once");
        // Ending the same name twice still stores only one record.
        timings.end("once");
        assertEquals(1, save().size());
    }

    @Test
    public void endLatestEndsLatestBegun() throws Exception {
        timings.begin("first");
        Thread.sleep(5);
        timings.begin("second");
        // endLatest closes "second", which was begun 5 ms after "first"; "first" stays open and is
        // not saved.
        timings.endLatest();
        List<AppInfo> records = save();
        assertEquals(1, records.size());
        assertTrue(records.get(0).toJson().toString().contains("second"));
    }

    @Test
    public void saveRecordsAddsToWhatIsStored() {
        timings.begin("a");
        timings.end("a");
        save();
        timings.begin("b");
        timings.end("b");
        timings.begin("c");
        timings.end("c");
        List<AppInfo> records = save();
        // Records are appended in order: a from the first save, then b and c, gives three records
        // with a first and c last.
        assertEquals(3, records.size());
        assertTrue(records.get(0).toJson().toString().contains("a"));
        assertTrue(records.get(2).toJson().toString().contains("c"));
    }

    @Test
    public void concurrentSavesStoreEachRecordOnce() throws Exception {
        timings.begin("a");
        timings.end("a");
        // records is read by reflection only because the test must hold the same lock that
        // saveRecords takes on that buffer.
        Field field = TimingTracker.class.getDeclaredField("records");
        field.setAccessible(true);
        FutureTask<List<AppInfo>> first = new FutureTask<List<AppInfo>>(this::save);
        FutureTask<List<AppInfo>> second = new FutureTask<List<AppInfo>>(this::save);
        Thread one = new Thread(first);
        Thread two = new Thread(second);
        // Both saves start while the buffer's lock is held, so they meet at the same point.
        synchronized (field.get(timings)) {
            one.start();
            two.start();
            // Both threads must be blocked on the lock before it is released. After that the two
            // saves race, and a single stored record shows that a record written by one save is
            // not written again by the other.
            while (one.getState() != Thread.State.BLOCKED || two.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
        }
        first.get();
        second.get();
        assertEquals(1, TimingTracker.loadRecords(prefs).size());
    }
}
