/*
 * Sends a Request through the Apache HttpClient API and turns a JSON reply into a model type the
 * caller picks. fetch checks the request type, then calls getJson for GET or postJson for POST.
 * Each of these builds a fresh client from createHttpParams, runs one request, unwraps the body
 * when a response header matches, reads it through readStream, parses it as a JSONObject, and
 * shuts the client down in finally. fetch then builds the model through its public JSONObject
 * constructor by reflection. The caught network, parsing and reflection failures are logged
 * through DebugLog and become null, while an invalid request type throws.
 */
package app.metrics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http transport.
 *
 */
public class HttpTransport {
    /**
     * Every fixed string in this class is a slice of this table, decoded with a salt chosen at
     * each call site. This covers log text, header names and values, property keys, the form field
     * name and the charset, so offsets and salts must match the table exactly.
     */
    private static short[] encoded = { 2815, 2781, 2761, 2779, 2772, 2760, 2716, 2805, 2803, 2809, 2756, 2783, 2777, 2764,
            2760, 2773, 2771, 2770, 2716, 2773, 2770, 2716, 2783, 2771, 2770, 2762, 2777, 2766, 2760, 2799, 2760, 2766,
            2777, 2781, 2769, 2792, 2771, 2799, 2760, 2766, 2773, 2770, 2779, 2708, 2709, 4097, 3921, 3924, 3923, 3928,
            3859, 3918, 3928, 3917, 3932, 3919, 3932, 3913, 3922, 3919, 2820, 2871, 2935, 2896, 2888, 2911, 2898, 2903,
            2906, 2846, 2908, 2911, 2893, 2907, 2923, 2892, 2898, 2832, 6026, 6073, 6103, 6101, 6084, 6026, 6032, 4952,
            4980, 4981, 4975, 4990, 4981, 4975, 4918, 4958, 4981, 4984, 4980, 4991, 4978, 4981, 4988, 1830, 1851, 1832,
            1841, 5741, 5741, 5656, 5694, 5672, 5741, 5642, 5655, 5636, 5661, 5636, 5667, 5693, 5688, 5689, 5662, 5689,
            5695, 5672, 5676, 5664, 5741, 5674, 5672, 5689, 5741, 5673, 5676, 5689, 5676, 5731, 5731, 5731, 5731, 814,
            815, 812, 806, 811, 830, 815, 4249, 4249, 4332, 4298, 4316, 4249, 4336, 4311, 4319, 4309, 4312, 4301, 4316,
            4299, 4336, 4311, 4297, 4300, 4301, 4330, 4301, 4299, 4316, 4312, 4308, 4249, 4318, 4316, 4301, 4249, 4317,
            4312, 4301, 4312, 4247, 4247, 4247, 4247, 2546, 2497, 2490, 2477, 2491, 2488, 2471, 2470, 2491, 2477, 2546,
            2536, 580, 631, 568, 543, 535, 530, 539, 538, 606, 522, 529, 606, 525, 539, 528, 538, 606, 531, 539, 525,
            525, 543, 537, 539, 592, 606, 557, 522, 543, 522, 523, 525, 573, 529, 538, 539, 606, 579, 606, 9619, 9632,
            9696, 9702, 9708, 9681, 9674, 9676, 9689, 9693, 9664, 9670, 9671, 9605, 9711, 9672, 9664, 9669, 9676, 9677,
            9609, 9693, 9670, 9609, 9690, 9676, 9671, 9677, 9609, 9668, 9676, 9690, 9690, 9672, 9678, 9676, 9607, 1296,
            1315, 1385, 1350, 1347, 1359, 1348, 1374, 1402, 1368, 1349, 1374, 1349, 1353, 1349, 1350, 1391, 1362, 1353,
            1359, 1370, 1374, 1347, 1349, 1348, 1286, 1388, 1355, 1347, 1350, 1359, 1358, 1290, 1374, 1349, 1290, 1369,
            1359, 1348, 1358, 1290, 1351, 1359, 1369, 1369, 1355, 1357, 1359, 1284, 7017, 7002, 6938, 6940, 6934, 6955,
            6960, 6966, 6947, 6951, 6970, 6972, 6973, 7039, 6933, 6962, 6970, 6975, 6966, 6967, 7027, 6951, 6972, 7027,
            6944, 6966, 6973, 6967, 7027, 6974, 6966, 6944, 6944, 6962, 6964, 6966, 7037, 4553, 4602, 4481, 4502, 4482,
            4486, 4502, 4480, 4487, 4553, 4563, 3939, 3938, 3937, 3947, 3942, 3955, 3938, 4295, 4331, 4330, 4336, 4321,
            4330, 4336, 4265, 4289, 4330, 4327, 4331, 4320, 4333, 4330, 4323, 8856, 8852, 8853, 8847, 8862, 8853, 8847,
            8902, 8566, 8570, 8571, 8545, 8560, 8571, 8545, 7444, 7445, 7431, 7532, 7545, 2000, 2019, 1944, 1935, 1945,
            1946, 1925, 1924, 1945, 1935, 2000, 1994, 5051, 5000, 5063, 5088, 5096, 5101, 5092, 5093, 5025, 5109, 5102,
            5025, 5106, 5092, 5103, 5093, 5025, 5100, 5092, 5106, 5106, 5088, 5094, 5092, 5039, 5025, 5074, 5109, 5088,
            5109, 5108, 5106, 5058, 5102, 5093, 5092, 5025, 5052, 5025, 6830, 6813, 6871, 6904, 6909, 6897, 6906, 6880,
            6852, 6886, 6907, 6880, 6907, 6903, 6907, 6904, 6865, 6892, 6903, 6897, 6884, 6880, 6909, 6907, 6906, 6840,
            6866, 6901, 6909, 6904, 6897, 6896, 6836, 6880, 6907, 6836, 6887, 6897, 6906, 6896, 6836, 6905, 6897, 6887,
            6887, 6901, 6899, 6897, 6842, 4629, 4617, 4617, 4621, 4691, 4636, 4634, 4632, 4627, 4617, -32753, -28350,
            -28300, 30401, 32570, 17804, 17330, -26714, 6872, 4737, 2654, 2681, 2657, 2680, 2676, 2678, 2659, 2686,
            2680, 2681, 2627, 2678, 2661, 2672, 2674, 2659, 2642, 2671, 2676, 2674, 2663, 2659, 2686, 2680, 2681, 8399,
            8426, 8426, 8419, 8417, 8423, 8426, 8391, 8421, 8421, 8419, 8437, 8437, 8387, 8446, 8421, 8419, 8438, 8434,
            8431, 8425, 8424, 1348, 1379, 1406, 1401, 1388, 1379, 1401, 1380, 1388, 1401, 1380, 1378, 1379, 1352, 1397,
            1390, 1384, 1405, 1401, 1380, 1378, 1379, 1318, 1283, 1283, 1290, 1288, 1294, 1283, 1326, 1309, 1288, 1306,
            1282, 1290, 1281, 1307, 1322, 1303, 1292, 1290, 1311, 1307, 1286, 1280, 1281, 3477, 3508, 3464, 3502, 3512,
            3507, 3478, 3518, 3503, 3507, 3508, 3519, 3486, 3491, 3512, 3518, 3499, 3503, 3506, 3508, 3509, 3842, 3892,
            3890, 3876, 3875, 3896, 3877, 3880, 3860, 3881, 3890, 3892, 3873, 3877, 3896, 3902, 3903 };

    
	/**
	 * Constants
	 */
	private static final String tag = HttpTransport.class.getName();
	
	/**
	 * These are optional extra headers, read only by getJson, so POST requests never carry them.
	 * The map is stored as given, so later changes to the caller's map show up in later GET
	 * requests.
	 */
	private Map<String, String> headers;
	
	/**
	 * Returns null when the transport gives no JSON or the model cannot be built. getConstructor
	 * finds only public constructors, so the model needs a public constructor taking one
	 * JSONObject. An unknown request type throws RuntimeException from validateRequestType before
	 * any network call.
	 */
	public <T extends JsonModel> T fetch(Request request, Class<T> type ){
		// Calling trim here means a null request type throws NullPointerException before
		// validateRequestType's empty check runs.
		String requestType = request.getRequestType().trim();
		
		validateRequestType(requestType);
		
		JSONObject jsonObject = null;
		// GET uses request.getUrl(), while POST reads the postUrl field directly and sends
		// request.toJson() as its body.
		if (Request.TYPE_GET.equals(requestType)) jsonObject = getJson(request.getUrl());
		else if(Request.TYPE_POST.equals(requestType)) jsonObject = postJson(request.postUrl, request.toJson());
		if(jsonObject == null) return null;
		
		try {
			// Each reflective failure below is logged with its own decoded message and then falls
			// through to the final return null.
			return type.getConstructor(JSONObject.class).newInstance(jsonObject);
		} catch (SecurityException e) {
			DebugLog.error(tag, decode(646,663,3921), e);
		} catch (NoSuchMethodException e) {
			DebugLog.error(tag, decode(625,646,3547), e);
		} catch (IllegalArgumentException e) {
			DebugLog.error(tag, decode(601,625,1391), e);
		} catch (InstantiationException e) {
			DebugLog.error(tag, decode(579,601,1293), e);
		} catch (IllegalAccessException e) {
			DebugLog.error(tag, decode(557,579,8326), e);
		} catch (InvocationTargetException e) {
			DebugLog.error(tag, decode(532,557,2583), e);
		}
		
		return null;
	}
    
    /**
     * Tags the request and reply log lines with the same random id so they can be paired. The body
     * is sent either as a compressed stream or as a single form field holding the JSON text.
     * Returns the parsed reply, or null on a non-200 status, a missing entity, a read failure or a
     * parse failure.
     */
    private JSONObject postJson(String postUrl, JSONObject params) {
        String errorMessage = decode(321,358,6995);
        String postBody = params.toString();
        // nextInt(1000) yields 0 to 999. The id only labels log lines, so two calls can share one.
        int metricId = (new Random()).nextInt(1000);
        DebugLog.debug(tag, metricId + decode(358,369,4595) + postUrl + 
                StreamUtils.SEPARATOR + postBody);
        HttpPost post = new HttpPost(postUrl);
        HttpParams httpParams = createHttpParams();
        // A new client is built for every call and shut down when it ends, so no connections are
        // reused between requests.
        HttpClient client = new DefaultHttpClient(httpParams);
        
        try{
            // shouldGzip returns false in this class, so the form branch runs unless a subclass
            // overrides it.
            boolean shouldGzip = shouldGzip();
            String encoding = decode(369,376,3847);
            String contentEncodingHeaderName = decode(376,392,4228);
            if(shouldGzip){
                // The JSON text, behind a decoded prefix, is passed to ByteEncoder.compress with
                // the platform default charset name. The request header is then set to the same
                // decoded encoding value that is later checked on the reply.
                byte[] compressedBytes = ByteEncoder.compress(decode(392,400,8955) +
                        postBody, Charset.defaultCharset().toString());
                post.addHeader(contentEncodingHeaderName, encoding);
                // The entity is given the exact compressed byte count as its length.
                InputStreamEntity compressedEntity = new InputStreamEntity(new ByteArrayInputStream(compressedBytes), compressedBytes.length);
                post.setEntity(compressedEntity);
            } else {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // One form field, named by a decoded string, carries the whole JSON text, and the
                // form is encoded with a decoded charset name.
                nameValuePairs.add(new BasicNameValuePair(decode(400,407,8469), postBody));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, decode(407,412,7489)));
            }
            HttpResponse response = client.execute(post);
            
            // Only status 200 counts as success; any other status, including other 2xx codes, is
            // logged with the URL and returns null.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                InputStream content = null;
                // On a 200 reply with no entity, control leaves the try block and reaches the
                // final return null.
                if(entity != null){
                    content = entity.getContent();
                    Header contentEncoding = response.getFirstHeader(contentEncodingHeaderName);
                    // The reply is wrapped in InflaterInputStream only when its header equals the
                    // same decoded encoding value, ignoring case.
                    if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(encoding)){
                        content = new InflaterInputStream(content);
                    }
                    String result = readStream(content);
                    DebugLog.info(tag, metricId + decode(412,424,2026) +
                            StreamUtils.SEPARATOR + result);
                    // readStream returns null when reading or closing fails.
                    if (result == null) return null;
                    // A JSONException from malformed text is caught below and turned into null.
                    return new JSONObject(result);
                }
            } else {
                DebugLog.debug(tag, metricId + decode(424,463,4993) + 
                        response.getStatusLine().getStatusCode() + StreamUtils.SEPARATOR + postUrl);
                return null;
            }
        } catch (ClientProtocolException e) {
            DebugLog.debug(tag, metricId + decode(463,512,6804) + postUrl, e);
            return null;
        } catch (IOException e) {
            DebugLog.debug(tag, metricId + errorMessage + postUrl, e);
            return null;
        } catch (JSONException e) {
            DebugLog.debug(tag, metricId + errorMessage + postUrl, e);
            return null;
        } finally {
            // finally runs on every exit, including the returns inside try, so the client shuts
            // down only after the body has been fully read.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

	/**
	 * Reads every line and appends a one-char decoded separator after each. readLine strips \n, \r
	 * and \r\n, so line ends come out uniform; for example, lines "a" and "b" give "a"+s+"b"+s.
	 * The stream is closed on every path, and a failed close also returns null, discarding text
	 * already read.
	 */
	private static String readStream(InputStream inputStream) {
		String errorMessage = decode(0,45,2748);
		// The reader decodes UTF-8, as JSON is sent, and its buffer holds 8192 chars.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
				inputStream, StandardCharsets.UTF_8), 8192);
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while((line = bufferedReader.readLine()) != null){
				stringBuilder.append(line + decode(45,46,4107));
			}
		} catch (IOException e) {
			DebugLog.error(tag, errorMessage, e);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				DebugLog.error(tag, errorMessage, e);
				// A return inside finally overrides the normal return, so a close failure wins
				// even after a full read.
				return null;
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Rejects an api string of length 0 or 1 with a log line before any request is made. Headers
	 * from setHeaders are added to the request. The body is wrapped in GZIPInputStream or
	 * InflaterInputStream depending on which of two decoded values the reply header matches,
	 * ignoring case, and is read as is otherwise. The broad catch absorbs JSONException and
	 * runtime errors, so this method returns null instead of throwing.
	 */
	private JSONObject getJson(final String api) {
		int metricId = (new Random()).nextInt(1000);
		HttpParams httpParams = createHttpParams();
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			// This system property value is used only in the success log line.
			String userAgent = System.getProperty(decode(46,60,3901));
            // A null api throws NullPointerException here, and the broad catch below turns it into
            // null.
            if(api.length() <= 1) {
            	DebugLog.error(tag, metricId + decode(60,78,2878));
            	return null;
            }
            
            DebugLog.info(tag, metricId + decode(78,85,6064) + api);
            HttpGet get = new HttpGet(api);
            
            if(this.headers != null && this.headers.size() > 0) {
            	for(String headerName : this.headers.keySet())
            		get.addHeader(headerName, this.headers.get(headerName));
            }
			
			HttpResponse response = client.execute(get);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = null;
                if(entity != null) {
                	content = entity.getContent();
                    Header contentEncoding = response.getFirstHeader(
                            decode(85,101,4891));
					if(contentEncoding != null && contentEncoding.getValue().
							equalsIgnoreCase(decode(101,105,1857))){
						DebugLog.info(tag, metricId + decode(105,139,5709));
						content = new GZIPInputStream(content);
					} else if(contentEncoding != null && contentEncoding.
							getValue().equalsIgnoreCase(decode(139,146,842))){
						DebugLog.info(tag, metricId + decode(146,184,4281));
						content = new InflaterInputStream(content);
					}
					String result = readStream(content);
					DebugLog.info(tag, metricId + decode(184,196,2504) + 
							userAgent + result);
                    if (result == null) return null;
                    return new JSONObject(result);
				}
            } else {
                DebugLog.debug(tag, metricId + decode(196,235,638) +
                response.getStatusLine().getStatusCode() + StreamUtils.SEPARATOR + api);
            }
		} catch (ClientProtocolException e) {
			// This catch must come before catch Exception, because Java rejects a subclass catch
			// placed after its superclass.
			DebugLog.debug(tag, metricId + decode(272,321,1322) + api, e);
		} catch (Exception e) {
			DebugLog.debug(tag, metricId + decode(235,272,9641) + api, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Sets a 10000 ms connect timeout and a 20000 ms socket read timeout. The user agent comes
	 * from a system property named by a decoded key.
	 */
	private HttpParams createHttpParams() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpProtocolParams.setUserAgent(httpParams, System.getProperty(decode(512,522,4733)));
		return httpParams;
	}
    
    /**
     * Returns this so the call can be chained, for example new
     * HttpTransport().setHeaders(map).fetch(request, type).
     */
    public HttpTransport setHeaders(Map<String, String> headers){
    	this.headers = headers; 
    	return this;
    }
    
    private void validateRequestType(String requestType) {
    	// Passes only when exactly one of the two type constants equals the trimmed value, which
    	// is what the XOR tests. An empty value fails before any comparison. The error message
    	// wraps the raw value in two decoded fragments.
    	if(StreamUtils.isEmpty(requestType) || !(Request.TYPE_GET.equals(requestType.trim()) ^ Request.TYPE_POST.equals(requestType.trim()))) 
    		throw new RuntimeException(decode(522,531,6787) + requestType + decode(531,532,4828));
    }

    /**
     * Returns false here. The method is public and non-final, so a subclass can switch on the
     * compressed POST branch.
     */
    public boolean shouldGzip() {
		return false;
    }
    
    /**
     * Works the same as DebugLog.decode but reads this class's table, so the offsets used here
     * refer only to it.
     */
    static private String decode(int start, int end, int salt){
    	char[] chars = new char[end-start];
    	for (int i = 0; i < end-start; i++)
    		chars[i] = (char)(encoded[start+i] ^ salt);
    	return new String(chars);
    }
}
