/*
 * Sends a byte payload by HTTP POST to each URL in AnalyticsConstants.uploadUrls in turn, stopping
 * at the first one that answers 200 with a body. Each attempt and each success are reported to an
 * optional UploadTracker. The body is parsed by ResponseParser; status 1 updates and persists the
 * UploadPolicy fetched in the constructor. upload condenses the outcome into one of the three
 * TYPE_ codes. Each post builds its own HttpClient, sends the userAgent string built once at
 * construction, and routes through host:port when needsProxy says so.
 */
package app.metrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.AnalyticsConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class UploadClient {
    private String userAgent;
    /**
     * Used with port only as the HttpHost proxy that post installs when needsProxy returns true.
     */
    private String host = decodeString(0, 10, 4237);
    private int port = 80;

    private final int version = 1;

    private Context context;
    private UploadPolicy policy;
    /**
     * Results of upload: TYPE_REQUEST when no URL returned a body, TYPE_RESPONSE when the parsed
     * status is 1, and TYPE_ERROR for any other status, including a parse that threw.
     */
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int TYPE_ERROR = 3;

    /**
     * Policy and userAgent are fixed here; later changes to the app key or device details do not
     * reach this instance.
     */
    public UploadClient(Context context) {
        this.context = context;
        policy = DeviceInfoProvider.getPolicy(context);
        userAgent = buildUserAgent(context);
    }

    private UploadTracker listener;

    public void setListener(UploadTracker l) {
        this.listener = l;
    }

    /**
     * Each URL that yields no body triggers recordEvent and the loop moves on; the first body
     * triggers recordSession and ends the loop. With three URLs where the second succeeds, that is
     * one recordEvent, one recordSession, and the third URL is never tried. An empty URL list
     * returns TYPE_REQUEST.
     */
    public int upload(byte[] data) {
        byte[] result = null;
        for (String url : AnalyticsConstants.uploadUrls) {
            result = post(data, url);

            if (result == null) {
                if (listener != null) {
                    listener.recordEvent();
                }
            } else {
                if (listener != null) {
                    listener.recordSession();
                }
                break;
            }
        }

        if (result == null) {
            return TYPE_REQUEST;
        } else {
            return handleResponse(result);
        }
    }

    /**
     * Returns false unless the permission check passes. It also returns false on Wi-Fi, with no
     * active network, with null extra info, or on any exception. It returns true only when the
     * extra info equals one of three fixed strings.
     */
    private boolean needsProxy() {
        PackageManager localPackageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        int per = localPackageManager.checkPermission(decodeString(29, 68, 339), packageName);

        if (per != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            try {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(decodeString(68, 80, 4571));
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                    String proxy = info.getExtraInfo();
                    if (proxy != null) {
                        return proxy.equals(decodeString(80, 85, 5851)) || proxy.equals(decodeString(85, 90, 6155))
                                || proxy.equals(decodeString(90, 96, 7513));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns the response body only for status 200 with a non-null entity. Any other status, a
     * missing entity, or a protocol or I/O failure yields null. The finally block shuts the
     * client's connection manager down on every path, including the early return of the body.
     */
    private byte[] post(byte[] bytes, String url) {
        String tag = decodeString(96, 109, 2271);
        HttpPost httpRequest = new HttpPost(url);
        BasicHttpParams params = new BasicHttpParams();
        // 10 s to connect, 30 s between reads. A new client is built for every call and shut down
        // when it ends.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpClient httpClient = new DefaultHttpClient(params);
        httpRequest.addHeader(decodeString(109, 120, 6278), userAgent);
        httpRequest.addHeader(decodeString(120, 128, 2168), decodeString(128, 136, 3449));

        try {
            if (needsProxy()) {
                HttpHost proxy = new HttpHost(host, port);
                httpClient.getParams().setParameter(decodeString(136, 160, 1621), proxy);
            }
            InputStreamEntity entity = new InputStreamEntity(new ByteArrayInputStream(bytes),
                    bytes.length);
            httpRequest.setEntity(entity);
            // markStart and recordDuration bracket only execute; if execute throws, recordDuration
            // is not called for that attempt.
            if (listener != null) {
                listener.markStart();
            }
            HttpResponse httpResp = httpClient.execute(httpRequest);
            if (listener != null) {
                listener.recordDuration();
            }
            int sc = httpResp.getStatusLine().getStatusCode();
            DebugLog.info(tag, decodeString(160, 174, 6032) + sc);
            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                DebugLog.info(tag, decodeString(174, 190, 8170) + url);
                HttpEntity respEntity = httpResp.getEntity();
                if (respEntity != null) {
                    // The content stream is closed in the inner finally even when reading it
                    // fails, before the outer finally shuts the client down.
                    InputStream instreams = respEntity.getContent();
                    try {
                        return StreamUtils.readBytes(instreams);
                    } finally {
                        StreamUtils.closeQuietly(instreams);
                    }

                }
            }
        } catch (ClientProtocolException e) {
            DebugLog.error(tag, decodeString(225, 272, 2230), e);
        } catch (IOException e) {
            DebugLog.error(tag, decodeString(190, 225, 1668), e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Appends two fixed pieces, then a URL-encoded description made of client name, client
     * version, device model, OS release and a hash of the app key, joined by the fin and sep
     * pieces. The description is added to sb only after encoding succeeds, so any exception inside
     * the try leaves just the fixed prefix.
     */
    private String buildUserAgent(Context context) {
        StringBuffer sb = new StringBuffer();
        String start = decodeString(10, 17, 6227);
        String fin = decodeString(17, 18, 940);
        sb.append(start);
        sb.append(fin);
        start = decodeString(18, 23, 2721);
        String sep = decodeString(23, 24, 6624);
        sb.append(start);
        sb.append(sep);
        try {
            StringBuffer deviceInfo = new StringBuffer();
            deviceInfo.append(DeviceUtils.getClientName(context)).append(fin);
            deviceInfo.append(DeviceUtils.getClientVersion(context)).append(sep);
            deviceInfo.append(Build.MODEL).append(fin);
            deviceInfo.append(Build.VERSION.RELEASE).append(sep);

            String appkey = AnalyticsConfig.getAppkey(context);

            deviceInfo.append(StreamUtils.hash(appkey));
            sb.append(URLEncoder.encode(deviceInfo.toString(), decodeString(24, 29, 7843)));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * The policy is updated and persisted only when parsing sets status to 1. If parse throws, the
     * exception is printed and the return code still depends on whatever status the parser had
     * left.
     */
    private int handleResponse(byte[] response) {
        ParsedResponse rm = new ParsedResponse();
        ResponseParser parser = new ResponseParser(new Protocols.ProtocolFactory());
        try {
            parser.parse(rm, response);
            if (rm.status == 1) {
                policy.update(rm.getPolicy());
                policy.persist();
            }
            DebugLog.info(decodeString(272, 285, 2224), decodeString(285, 294, 5600) + rm.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rm.status == 1) {
            return TYPE_RESPONSE;
        } else {
            return TYPE_ERROR;
        }
    }


    /**
     * Source table for this class's decodeString; every header, host, permission, proxy and log
     * string above is a slice of it.
     */
    private static short[] strings = {4284, 4285, 4259, 4285, 4259, 4285, 4259, 4284, 4282, 4287, 6162,
            6205, 6199, 6177, 6204, 6202, 6199, 899, 2708, 2703, 2707, 2703, 2709, 6592, 7926, 7927, 7909,
            7822, 7835, 306, 317, 311, 289, 316, 314, 311, 381, 291, 310, 289, 318, 314, 288, 288, 314,
            316, 317, 381, 274, 272, 272, 278, 256, 256, 268, 285, 278, 263, 260, 284, 257, 280, 268, 256,
            263, 274, 263, 278, 4536, 4532, 4533, 4533, 4542, 4536, 4527, 4530, 4525, 4530, 4527, 4514,
            5816, 5814, 5804, 5818, 5803, 6200, 6252, 6268, 6250, 6267, 7468, 7479, 7472, 7470, 7480,
            7465, 2194, 2224, 2237, 2236, 2227, 2230, 2236, 2228, 2206, 2232, 2234, 2225, 2219, 6366,
            6315, 6355, 6379, 6371, 6376, 6369, 6315, 6357, 6370, 6381, 2101, 2059, 2079, 2133, 2092,
            2049, 2056, 2077, 3356, 3351, 3343, 3356, 3349, 3350, 3337, 3356, 1597, 1569, 1569, 1573,
            1659, 1575, 1594, 1568, 1569, 1584, 1659, 1585, 1584, 1587, 1588, 1568, 1593, 1569, 1656,
            1573, 1575, 1594, 1581, 1580, 6115, 6116, 6129, 6116, 6117, 6115, 6064, 6131, 6143, 6132,
            6133, 6064, 6058, 6064, 8121, 8079, 8068, 8094, 8138, 8071, 8079, 8089, 8089, 8075, 8077,
            8079, 8138, 8094, 8069, 8138, 1741, 1739, 1729, 1788, 1767, 1761, 1780, 1776, 1773, 1771,
            1770, 1704, 1730, 1765, 1773, 1768, 1761, 1760, 1700, 1776, 1771, 1700, 1783, 1761, 1770,
            1760, 1700, 1769, 1761, 1783, 1783, 1765, 1763, 1761, 1706, 2293, 2266, 2271, 2259, 2264,
            2242, 2278, 2244, 2265, 2242, 2265, 2261, 2265, 2266, 2291, 2254, 2261, 2259, 2246, 2242,
            2271, 2265, 2264, 2202, 2288, 2263, 2271, 2266, 2259, 2258, 2198, 2242, 2265, 2198, 2245,
            2259, 2264, 2258, 2198, 2267, 2259, 2245, 2245, 2263, 2257, 2259, 2200, 2301, 2271, 2258,
            2259, 2268, 2265, 2259, 2267, 2289, 2263, 2261, 2270, 2244, 5523, 5509, 5518, 5508, 5568,
            5516, 5519, 5511, 5594};

    /**
     * Returns strings[start, end) with each value XORed with key; the range must lie inside this
     * class's table.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (strings[start + i] ^ key);
        }
        return new String(chars);
    }
}
