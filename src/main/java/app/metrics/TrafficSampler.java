/*
 * Reports how many bytes this app received and sent since the previous sample. readUidTraffic()
 * reads per-uid counters through reflection. fetchTraffic() stores those totals in the default
 * SharedPreferences and returns the difference from the last stored pair. The first sample only
 * sets the baseline and returns null.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.lang.reflect.Method;

public class TrafficSampler {

    /**
     * 获取流量
     *
     * @return CellInfo
     */
    public static CellInfo fetchTraffic(Context context) {
        String rxKey = decode(0, 4, 6279);
        String txKey = decode(4, 8, 1485);
        try {
            CellInfo ti = new CellInfo();
            // A null result from readUidTraffic() makes the indexing below throw; the catch then
            // logs a warning and the method returns null.
            long traffics[] = readUidTraffic(context);
            if (traffics[0] > 0 && traffics[1] > 0) {
                SharedPreferences preferences = PrefsProvider.getDefaultPrefs(context);
                long pre_tx = preferences.getLong(txKey, -1);
                long pre_rx = preferences.getLong(rxKey, -1);
                // The new totals are stored before the delta is checked, so a rejected sample
                // still becomes the next baseline.
                preferences.edit().putLong(txKey, traffics[1]).putLong(rxKey, traffics[0]).commit();
                // Example: stored rx 1,000 and tx 400, with current rx 1,500 and tx 700, gives 500
                // received and 300 sent. If either delta is not positive, null is returned.
                if (pre_tx > 0 && pre_rx > 0) {
                    traffics[0] = traffics[0] - pre_rx;
                    traffics[1] = traffics[1] - pre_tx;
                    if (traffics[0] > 0 && traffics[1] > 0) {
                        // Deltas are narrowed from long to int.
                        ti.setRxBytes((int) traffics[0]);
                        ti.setTxBytes((int) traffics[1]);
                        return ti;
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.warn(decode(8, 21, 8867), decode(21, 57, 8072));
        }
        return null;
    }

    private static long[] readUidTraffic(Context context) throws Exception {
        // Both methods are looked up as public methods taking one int. They are later invoked with
        // a null target, so they must be static.
        Class<?> trafficStats = Class.forName(decode(57, 81, 7689));
        Method getUidRxBytes = trafficStats.getMethod(decode(81, 94, 3530), int.class);

        Method getUidTxBytes = trafficStats.getMethod(decode(94, 107, 164), int.class);

        int uid = context.getApplicationInfo().uid;
        // Returns null for an invalid uid instead of querying the counters.
        if (uid == Process.INVALID_UID) {
            return null;
        }
        // Element 0 is received bytes and element 1 is sent bytes, the order fetchTraffic() relies
        // on.
        return new long[]{(Long) getUidRxBytes.invoke(null, uid), (Long) getUidTxBytes.invoke(null, uid)};
    }

    private static short[] encodedChars = {
            6371, 6377, 6387, 6389, 1464, 1469, 1465, 1471, 8942, 8908, 8897, 8896, 8911, 8906, 8896, 8904,
            8930, 8900, 8902, 8909, 8919, 8187, 8172, 8163, 8104, 8164, 8173, 8187, 8187, 8104,
            8188, 8160, 8169, 8166, 8104, 8122, 8102, 8122, 8104, 8160, 8169, 8187, 8104, 8175, 8173,
            8188, 8104, 8166, 8167, 8104, 8188, 8186, 8169, 8174, 8174, 8161, 8171, 7784, 7783,
            7789, 7803, 7782, 7776, 7789, 7719, 7783, 7788, 7805, 7719, 7773, 7803, 7784, 7791, 7791, 7776, 7786,
            7770, 7805, 7784, 7805, 7802, 3501, 3503, 3518, 3487, 3491, 3502, 3480, 3506, 3464, 3507,
            3518, 3503, 3513, 195, 193, 208, 241, 205, 192, 240, 220, 230, 221, 208, 193, 215, 6600, 6605,
            6601, 6607, 5145, 5139, 5129, 5135};

    private static String altRxKey = decode(107, 111, 6589);
    private static String altTxKey = decode(111, 115, 5245);

    /**
     * Builds e - s chars, each encodedChars[s + i] XOR key, with s inclusive and e exclusive.
     */
    private static String decode(int s, int e, int key) {
        char[] chArr = new char[e - s];
        for (int i = 0; i < e - s; i++) {
            chArr[i] = (char) (encodedChars[s + i] ^ key);
        }
        return new String(chArr);
    }
}
