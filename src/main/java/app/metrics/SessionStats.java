/*
 * A plain holder for three upload counters, filled through setters and read through getters.
 * Nothing checks the values, and a field that was never set stays 0.
 */
package app.metrics;

/**
 * The upload statistics that SessionTracker2.load reads back.
 */
public class SessionStats {
    private int eventCount;
    /**
     * An int of milliseconds, so this can hold at most about 24.8 days.
     */
    private int duration;
    private int sessionCount;

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * Failed upload attempts.
     */
    public int getEventCount() {
        return eventCount;
    }

    /**
     * The last upload's duration in milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Successful uploads.
     */
    public int getSessionCount() {
        return sessionCount;
    }
}
