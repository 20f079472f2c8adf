/*
 * A mutable session record, filled through setters. toJson turns it into the upload's JSON: the id
 * and the three times always, then locations, traffic and appInfos only when they are present.
 * SessionManager turns that JSON into the UTF-8 payload it uploads.
 */
package app.metrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One finished session as SessionTracker.loadSession packages it for SessionManager.
 */
public class SessionInfo {
    private String id;
    private long startTime;
    private long endTime;
    private long duration;
    /**
     * Null until setLocations runs; addLocation appends to this list, so setLocations has to be
     * called first.
     */
    private List<LocationFix> locations;
    private CellInfo traffic;
    private List<AppInfo> appInfos;

    public void setId(String id) {
        this.id = id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean hasLocations() {
        return locations != null && !locations.isEmpty();
    }

    public void addLocation(LocationFix fix) {
        locations.add(fix);
    }

    public void setLocations(List<LocationFix> locations) {
        // Copies the caller's list, so later changes to the caller's list and appends made through
        // addLocation do not reach each other.
        this.locations = new ArrayList<LocationFix>(locations);
    }

    public void setTraffic(CellInfo traffic) {
        this.traffic = traffic;
    }

    public void setAppInfos(List<AppInfo> appInfos) {
        // Unlike locations, this list is kept by reference, so changes the caller makes to it
        // later show up in toJson.
        this.appInfos = appInfos;
    }

    /**
     * The session as its upload sends it; the lists and the traffic only when they are set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("start_time", startTime);
        json.put("end_time", endTime);
        json.put("duration", duration);
        if (hasLocations()) {
            JSONArray array = new JSONArray();
            for (LocationFix fix : locations) {
                array.put(fix.toJson());
            }
            json.put("locations", array);
        }
        if (traffic != null) {
            json.put("traffic", traffic.toJson());
        }
        if (appInfos != null) {
            JSONArray array = new JSONArray();
            for (AppInfo info : appInfos) {
                array.put(info.toJson());
            }
            // The appInfos go out under the key timings, one array element per AppInfo.toJson
            // value; for a StringEntry that value is a plain string.
            json.put("timings", array);
        }
        return json;
    }
}
