package app.metrics;

/**
 * Told by UploadClient about each upload attempt.
 */
public interface UploadTracker {
    /**
     * An attempt failed.
     */
    void recordEvent();

    /**
     * An attempt succeeded.
     */
    void recordSession();

    /**
     * An attempt's request is about to go out.
     */
    void markStart();

    /**
     * An attempt's answer came back.
     */
    void recordDuration();
}
