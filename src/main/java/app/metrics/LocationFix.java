/*
 * An immutable latitude, longitude and time triple. SessionInfo writes each fix as its own JSON
 * object under these three keys, with the values exactly as they were given.
 */
package app.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the app said it was, and when a session took that place.
 */
public class LocationFix {
    private final double latitude;
    private final double longitude;
    private final long time;

    public LocationFix(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("time", time);
    }
}
