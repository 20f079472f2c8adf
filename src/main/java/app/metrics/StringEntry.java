/*
 * Wraps one string as an AppInfo whose JSON value is that string itself, unchanged.
 */
package app.metrics;

/**
 * One stored timing record, kept in the form that TimingTracker.saveRecords wrote it.
 */
public class StringEntry implements AppInfo {
    private final String value;

    public StringEntry(String value) {
        this.value = value;
    }

    public Object toJson() {
        return value;
    }
}
