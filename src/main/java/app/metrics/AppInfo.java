package app.metrics;

/**
 * A piece of app information that a session carries.
 */
public interface AppInfo {
    /**
     * Its value in the session's JSON.
     */
    Object toJson();
}
