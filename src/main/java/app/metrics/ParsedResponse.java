/*
 * A plain holder whose fields ResponseParser writes directly from the same package. Only status is
 * public; message and policy are read through getters.
 */
package app.metrics;

import org.json.JSONObject;

/**
 * The collector's reply to an upload, as ResponseParser fills it. A status of 1 means the upload
 * was kept.
 */
public class ParsedResponse {
    public int status;
    String message;
    JSONObject policy;

    public String getMessage() {
        return message;
    }

    public JSONObject getPolicy() {
        return policy;
    }
}
