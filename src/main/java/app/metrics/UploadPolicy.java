/*
 * Keeps the policy JSON both in memory and in the default prefs under one key. update changes only
 * the copy in memory, so persist must follow for the change to be stored.
 */
package app.metrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload policy as the collector last sent it, kept in the default prefs.
 */
public class UploadPolicy {
    private static final String POLICY_KEY = "upload_policy";

    private final Context context;
    private JSONObject policy;

    /**
     * Reads the stored policy; empty before any.
     */
    UploadPolicy(Context context) {
        this.context = context;
        try {
            // A missing key reads as "{}", an empty object, and stored text that does not parse
            // also falls back to an empty policy.
            policy = new JSONObject(PrefsProvider.getDefaultPrefs(context).getString(POLICY_KEY, "{}"));
        } catch (JSONException e) {
            policy = new JSONObject();
        }
    }

    public void update(JSONObject policy) {
        this.policy = policy;
    }

    public void persist() {
        PrefsProvider.getDefaultPrefs(context).edit().putString(POLICY_KEY, policy.toString()).commit();
    }

    public JSONObject toJson() {
        return policy;
    }
}
