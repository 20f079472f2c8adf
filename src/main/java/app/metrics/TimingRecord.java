/*
 * An immutable pair of a load id and its measured duration; both fields are public and final.
 */
package app.metrics;

/**
 * One finished load timing, buffered by TimingTracker until saveRecords.
 */
public class TimingRecord {
    public final String loadId;
    public final long duration;

    public TimingRecord(String loadId, long duration) {
        this.loadId = loadId;
        this.duration = duration;
    }
}
