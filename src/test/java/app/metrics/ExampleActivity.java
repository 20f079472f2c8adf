/*
 * Each resume calls saveSession and begins timing LOAD_ID. Each pause ends that timing, saves the
 * records and then updates the session times, in that order.
 */
package app.metrics;

import android.app.Activity;


/**
 * How an app uses the library: each Activity tracks its sessions and times its own loading.
 */
public class ExampleActivity extends Activity {
    public static final String LOAD_ID = "example_load";

    private final SessionTracker sessions = new SessionTracker();
    private final TimingTracker timings = new TimingTracker();

    @Override
    protected void onResume() {
        super.onResume();
        sessions.saveSession(this);
        timings.begin(LOAD_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        timings.end(LOAD_ID);
        timings.saveRecords(this);
        sessions.updateSessionTimes(this);
    }
}
