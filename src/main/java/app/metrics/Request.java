/*
 * Keeps a call's method, base URL and JSON parameters together. It renders the parameters two
 * ways: as an encoded query string for a GET, and as the JSON object itself for a POST.
 */
package app.metrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A request for HttpTransport.fetch: its type, its URL and its parameters.
 */
public class Request {
    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST = "POST";

    /**
     * The URL as it is, which a POST uses; getUrl adds the parameters for a GET.
     */
    public String postUrl;
    private final String requestType;
    private final JSONObject params;

    public Request(String requestType, String url, JSONObject params) {
        this.requestType = requestType;
        this.postUrl = url;
        this.params = params;
    }

    public String getRequestType() {
        return requestType;
    }

    /**
     * postUrl with the parameters as a URL-encoded query string.
     */
    public String getUrl() {
        StringBuilder sb = new StringBuilder(postUrl);
        char joiner = '?';
        try {
            // The loop's update step sets joiner to '&' after the first pair, so only the first
            // parameter gets '?'. For example, params {"q":"a b"} on base /echo give /echo?q=a+b,
            // because URLEncoder turns a space into '+'. With no parameters the URL comes back
            // unchanged.
            for (Iterator<String> keys = params.keys(); keys.hasNext(); joiner = '&') {
                String key = keys.next();
                sb.append(joiner).append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.optString(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this only wraps a checked exception that cannot
            // arise.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * The parameters, which a POST sends as its body.
     */
    public JSONObject toJson() {
        return params;
    }
}
