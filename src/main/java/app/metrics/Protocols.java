/*
 * Holds the reply decoder that ResponseParser is built with. ProtocolFactory.read decodes the
 * bytes as UTF-8 and parses one JSON object, and it throws JSONException for any other text.
 */
package app.metrics;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wire formats of the collector's replies.
 */
public class Protocols {
    private Protocols() {
    }

    /**
     * Reads the collector's format: one JSON object in UTF-8.
     */
    public static class ProtocolFactory {
        public JSONObject read(byte[] bytes) throws JSONException {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
