/*
 * Tracks one usage session at a time, keeping all of its state in the default preferences from
 * PrefsProvider. saveSession checks elapsed time against AnalyticsConfig.kContinueSessionMillis to
 * decide whether a new session begins. For a new session, persistSession creates an id and reads
 * the previous session through loadSession, which also clears stored entries. It then writes the
 * new id and start time and passes the previous session to SessionManager. updateSessionTimes
 * stamps the current time into two keys and zeroes a third. Every preference key is rebuilt by
 * decodeString from the class's short table.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.Arrays;
import java.util.List;

public class SessionTracker {
    /**
     * Source table for decodeString; every key in this class is a slice of it XORed with a
     * per-call constant, so the ranges and constants at each call must stay in step with this
     * data.
     */
    private static short[] strings = {9132, 9106, 9150, 9145, 9132, 9151, 9145, 9106, 9145, 9124, 9120,
            9128, 5433, 5383, 5437, 5430, 5436, 5383, 5420, 5425, 5429, 5437, 1338, 1324, 1338, 1338,
            1312, 1318, 1319, 1302, 1312, 1325, 8753, 8743, 8753, 8753, 8747, 8749, 8748, 8733, 8753,
            8758, 8739, 8752, 8758, 8733, 8758, 8747, 8751, 8743, 797, 779, 797, 797, 775, 769, 768,
            817, 779, 768, 778, 817, 794, 775, 771, 779, 540, 522, 540, 540, 518, 512, 513, 560, 540,
            539, 526, 541, 539, 560, 539, 518, 514, 522, 9909, 9891, 9909, 9909, 9903, 9897, 9896, 9881,
            9891, 9896, 9890, 9881, 9906, 9903, 9899, 9891, 4299, 4317, 4299, 4299, 4305, 4311, 4310,
            4327, 4305, 4316, 4921, 4871, 4907, 4908, 4921, 4906, 4908, 4871, 4908, 4913, 4917, 4925,
            2525, 2531, 2521, 2514, 2520, 2531, 2504, 2517, 2513, 2521, 1375, 1373, 1354, 1367, 1352, 1367,
            1354, 1367, 1371, 1357, 377, 327, 363, 364, 377, 362, 364, 327, 364, 369, 373, 381, 3201,
            3263, 3205, 3214, 3204, 3263, 3220, 3209, 3213, 3205, 8760, 8730, 8727, 8726, 8729, 8732,
            8726, 8734, 8756, 8722, 8720, 8731, 8705, 2795, 2794, 2774, 2785, 2807, 2801, 2793, 2785,
            2724, 2791, 2789, 2792, 2792, 2785, 2784, 2724, 2790, 2785, 2786, 2795, 2806, 2785, 2724,
            2795, 2794, 2772, 2789, 2801, 2807, 2785, 9371, 9357, 9371, 9371, 9345, 9351, 9350, 9399,
            9345, 9356, 8160, 8182, 8160, 8160, 8186, 8188, 8189, 8140, 8160, 8167, 8178, 8161, 8167,
            8140, 8167, 8186, 8190, 8182, 4601, 4591, 4601, 4601, 4579, 4581, 4580, 4565, 4591, 4580,
            4590, 4565, 4606, 4579, 4583, 4591, 4171, 4218, 4218, 4193, 4207, 4211, 4138, 4195, 4217,
            4138, 4196, 4223, 4198, 4198, 4138, 4197, 4216, 4138, 4207, 4199, 4218, 4222, 4211, 4134,
            4138, 4186, 4198, 4207, 4203, 4217, 4207, 4138, 4201, 4194, 4207, 4201, 4193, 4138, 4171,
            4196, 4206, 4216, 4197, 4195, 4206, 4167, 4203, 4196, 4195, 4204, 4207, 4217, 4222, 4132,
            4210, 4199, 4198, 3024, 3058, 3071, 3070, 3057, 3060, 3070, 3062, 3036, 3066, 3064, 3059, 3049,
            7307, 7340, 7353, 7338, 7340, 7416, 7350, 7357, 7343, 7416, 7339, 7357, 7339, 7339, 7345,
            7351, 7350, 7394, 7416, 6404, 6418, 6404, 6404, 6430, 6424, 6425, 6440, 6430, 6419, 1013,
            968, 964, 981, 990, 980, 912, 979, 965, 962, 962, 981, 990, 964, 912, 963, 981, 963, 963,
            985, 991, 990, 906, 912, 921, 935, 907, 908, 921, 906, 908, 935, 908, 913, 917, 925, 6921,
            6967, 6925, 6918, 6924, 6967, 6940, 6913, 6917, 6925, 9303, 9321, 9285, 9282, 9303, 9284,
            9282, 9321, 9282, 9311, 9307, 9299, 5874, 5840, 5853, 5852, 5843, 5846, 5852, 5844, 5886,
            5848, 5850, 5841, 5835, 2435, 2434, 2492, 2445, 2457, 2463, 2441, 2508, 2447, 2445, 2432,
            2432, 2441, 2440, 2508, 2446, 2441, 2442, 2435, 2462, 2441, 2508, 2435, 2434, 2494, 2441,
            2463, 2457, 2433, 2441, 7180, 7218, 7176, 7171, 7177, 7218, 7193, 7172, 7168, 7176, 7806,
            7784, 7806, 7806, 7780, 7778, 7779, 7762, 7784, 7779, 7785, 7762, 7801, 7780, 7776, 7784,
            1190, 1200, 1190, 1190, 1212, 1210, 1211, 1162, 1190, 1185, 1204, 1191, 1185, 1162, 1185,
            1212, 1208, 1200, 6966, 6944, 6966, 6966, 6956, 6954, 6955, 6938, 6944, 6955, 6945, 6938,
            6961, 6956, 6952, 6944, 1613, 1627, 1613, 1613, 1623, 1617, 1616, 1633, 1623, 1626, 9815,
            9813, 9794, 9823, 9792, 9823, 9794, 9823, 9811, 9797};

    private static String reservedKey = decodeString(477, 495, 1237);
    private static String spareKey = decodeString(495, 511, 6981);
    private static String extraKey = decodeString(511, 521, 1598);
    private static String auxiliaryKey = decodeString(521, 531, 9782);
    private final String instanceKey = decodeString(0, 12, 9165);
    private final String localKey = decodeString(12, 22, 5464);

    /**
     * Returns null when no session id string is stored. Otherwise it builds a SessionInfo from the
     * stored start and end longs, adds the current location, traffic and timing records, clears
     * stored entries, and returns the result.
     */
    public SessionInfo loadSession(Context context) {
        SharedPreferences pref = PrefsProvider.getDefaultPrefs(context);
        String session_id = pref.getString(decodeString(207, 217, 9448), null);
        if (session_id == null) {
            return null;
        } else {
            long start = pref.getLong(decodeString(217, 235, 8083), 0);
            long end = pref.getLong(decodeString(235, 251, 4490), 0);
            long duration = 0;
            // A duration is kept only when an end time exists and lies within one day of the
            // start. For example, start 1000 and end 61000 give 60000, while end 0 or a gap over
            // DAY_IN_MILLIS leaves it at 0.
            if (end != 0 && (Math.abs(end - start) <= DateUtils.DAY_IN_MILLIS)) {
                duration = end - start;
            }
            SessionInfo session = new SessionInfo();
            session.setId(session_id);
            session.setStartTime(start);
            session.setEndTime(end);
            session.setDuration(duration);

            // The location fix is stamped with the time of this load, not with the session's own
            // start or end.
            double[] loc = AnalyticsConfig.getLocation();
            if (loc != null) {
                long cTime = System.currentTimeMillis();
                LocationFix fix = new LocationFix(loc[0], loc[1], cTime);
                if (session.hasLocations()) {
                    session.addLocation(fix);
                } else {
                    List<LocationFix> loc_list = Arrays.asList(fix);
                    session.setLocations(loc_list);
                }
            }
            CellInfo traffic = TrafficSampler.fetchTraffic(context);
            if (traffic != null) {
                session.setTraffic(traffic);
            }

            // Timing records come from the same preferences and are attached only when at least
            // one exists.
            List<AppInfo> infoList = TimingTracker.loadRecords(pref);

            if (infoList != null && infoList.size() > 0) {
                session.setAppInfos(infoList);
            }

            // Clearing happens after every read above, so the values put into the returned session
            // are taken before their keys are removed.
            clearSessionKeys(pref);

            return session;
        }
    }

    /**
     * Removes five entries, overwrites a sixth with an empty string rather than removing it, and
     * commits synchronously so later reads in the same call see the change.
     */
    private void clearSessionKeys(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(decodeString(66, 84, 623));
        editor.remove(decodeString(84, 100, 9926));
        editor.remove(decodeString(100, 110, 4280));
        editor.remove(decodeString(110, 122, 4952));
        editor.remove(decodeString(122, 132, 2492));
        editor.putString(decodeString(132, 142, 1342), "");
        editor.commit();
    }

    /**
     * The id is a hash of the timestamp, app key and device id joined in that order, so a
     * timestamp of 5, key "k" and device "d" hash the text "5kd". A null app key throws before any
     * hashing, although the device id has already been fetched.
     */
    public String generateSessionId(Context context) {
        // 产生新的Session ID
        String id_source = DeviceUtils.getDeviceId(context);
        String appkey = AnalyticsConfig.getAppkey(context);
        long timestamp = System.currentTimeMillis();

        if (appkey == null) {
            throw new RuntimeException(decodeString(251, 308, 4106));
        }

        String source = timestamp + appkey + id_source;
        return StreamUtils.hash(source);
    }

    /**
     * Decides whether a session continues or starts, persisting a new one if needed. It then
     * always records the current time under one key and resets another to 0. For a continued
     * session, the stored id is read only for the log line.
     */
    public void saveSession(Context context) {
        SharedPreferences pref = PrefsProvider.getDefaultPrefs(context);
        if (pref == null) {
            return;
        }

        boolean isNewSession = shouldStartNewSession(pref);
        String tag = decodeString(308, 321, 2973);

        if (isNewSession) {
            String session_id = persistSession(context, pref);
            DebugLog.info(tag, decodeString(321, 340, 7384) + session_id);
        } else {
            String session_id = pref.getString(decodeString(340, 350, 6519), null);
            DebugLog.info(tag, decodeString(350, 374, 944) + session_id);
        }

        SharedPreferences.Editor editor = pref.edit();
        long ctime = System.currentTimeMillis();
        editor.putLong(decodeString(374, 386, 1016), ctime);
        editor.putLong(decodeString(386, 396, 7016), 0);
        editor.commit();
    }


    /**
     * When the counter stored under ks is 0 and ACTIVITY_DURATION_OPEN is set, the method logs and
     * returns without writing. In every other case it zeroes ks and writes the current time into
     * two keys in one commit.
     */
    public void updateSessionTimes(Context context) {
        SharedPreferences pref = PrefsProvider.getDefaultPrefs(context);
        if (pref == null) {
            return;
        }

        String ks = decodeString(396, 408, 9270);
        long sid = pref.getLong(ks, 0);

        if ((sid == 0) && AnalyticsConfig.ACTIVITY_DURATION_OPEN) {
            DebugLog.verbose(decodeString(408, 421, 5823), decodeString(421, 451, 2540));
            return;
        }

        long ctime = System.currentTimeMillis();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(ks, 0);
        editor.putLong(decodeString(451, 461, 7277), ctime);
        editor.putLong(decodeString(461, 477, 7693), ctime);
        editor.commit();
    }

    /**
     * Continues the session when a nonzero last-start time lies within kContinueSessionMillis of
     * now. Otherwise the session is new only when the stored session start is more than that limit
     * in the past. With a limit of 30000, an unset session start of 0 gives an interval equal to
     * the current time, so the result is true. An interval of exactly 30000 gives false.
     */
    private boolean shouldStartNewSession(SharedPreferences pref) {
        boolean isNew;
        long lastStart = pref.getLong(decodeString(142, 154, 280), 0);
        long sessionStart = pref.getLong(decodeString(154, 164, 3296), 0);
        long cTime = System.currentTimeMillis();

        if (lastStart != 0 && cTime - lastStart < AnalyticsConfig.kContinueSessionMillis) {

            DebugLog.verbose(decodeString(164, 177, 8821), decodeString(177, 207, 2692));

            isNew = false;
        } else {
            long interval = cTime - sessionStart;
            isNew = interval > AnalyticsConfig.kContinueSessionMillis;
        }

        return isNew;
    }

    /**
     * The previous session is loaded before the editor writes the new id and times, so it reflects
     * what was stored before this call. The loaded session, which may be null, goes to
     * SessionManager only after the commit.
     */
    private String persistSession(Context context, SharedPreferences pref) {
        SessionManager sm = SessionManager.getInstance(context);
        String id = generateSessionId(context);
        SessionInfo pre_session = loadSession(context);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(decodeString(22, 32, 1353), id);
        long current = System.currentTimeMillis();
        editor.putLong(decodeString(32, 50, 8770), current);
        editor.putLong(decodeString(50, 66, 878), 0);
        editor.commit();

        sm.processSession(pre_session);

        return id;
    }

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
