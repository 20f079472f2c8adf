/*
 * Decodes a reply through the injected ProtocolFactory and copies its fields into a ParsedResponse
 * that the caller supplies. It changes that object in place rather than returning a new one.
 */
package app.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a ParsedResponse from the collector's reply: its status, message and policy.
 */
public class ResponseParser {
    private final Protocols.ProtocolFactory factory;

    public ResponseParser(Protocols.ProtocolFactory factory) {
        this.factory = factory;
    }

    /**
     * Throws JSONException when the reply is not in the factory's format or has no status. A reply
     * without a policy carries an empty one.
     */
    public void parse(ParsedResponse response, byte[] bytes) throws JSONException {
        JSONObject reply = factory.read(bytes);
        // getInt throws when status is missing or not a number, and then message and policy stay
        // as they were. A missing message becomes the empty string through optString.
        response.status = reply.getInt("status");
        response.message = reply.optString("message");
        JSONObject policy = reply.optJSONObject("policy");
        response.policy = policy == null ? new JSONObject() : policy;
    }
}
