/*
 * Keeps per-app session counters (session count, event count, last session start, last duration)
 * in memory. They are loaded from the default SharedPreferences on construction and written back
 * by save(). A caller has to call markStart() before recordSession() and recordDuration(), because
 * both read startTime; recordEvent() only bumps a counter. The static load() builds a SessionStats
 * snapshot straight from preferences without an instance. Every preference key comes from
 * decode(), which XORs a slice of encodedChars with a per-call key.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 统计启动次数
 */
public class SessionTracker2 implements UploadTracker {
    /**
     * Cap in milliseconds applied only by getDuration(); the duration field itself is never
     * clamped, so save() writes the raw value.
     */
    private final int maxDuration = 3600000;// 1小时，超过1小时起时，按1小时算

    private Context appContext;
    /**
     * Set only by markStart() and 0 until then, so calling recordSession() first leaves
     * lastSession at 0 and isFirstSession() still true.
     */
    private long startTime = 0;
    public long lastSession;// 最后一次启动的时间
    /**
     * Cache for loadFirstTime(); 0 means either not read yet or not stored.
     */
    private long firstTime = 0;
    public int sessions;// 启动的总次数
    private int duration;// 最后一次的启动时长
    public int events;// 事件的数量

    public SessionTracker2(Context context) {
        this.loadState(context);
    }

    /**
     * Keeps the application context rather than the passed one, so later save() and
     * saveTimestamp() calls use it. Counters missing from preferences default to 0.
     */
    private void loadState(Context context) {
        this.appContext = context.getApplicationContext();
        SharedPreferences pref = PrefsProvider.getDefaultPrefs(context);
        this.sessions = pref.getInt(decode(55, 73, 9204), 0);
        this.events = pref.getInt(decode(73, 89, 3020), 0);
        this.duration = pref.getInt(decode(89, 110, 1594), 0);
        this.lastSession = pref.getLong(decode(110, 127, 533), 0);
    }

    /**
     * Returns the last duration clamped to one hour: a stored 5,400,000 ms comes back as 3,600,000
     * ms, while 120,000 ms is returned unchanged.
     */
    public int getDuration() {
        if (this.duration > maxDuration) {// 超过1个小时，按1个小时算
            return maxDuration;
        }
        return duration;
    }

    /**
     * True while no session start has been stored or recorded, because loadState() defaults
     * lastSession to 0.
     */
    public boolean isFirstSession() {
        return lastSession == 0;
    }

    /**
     * Counts a session and remembers its start time; the change stays in memory until save() is
     * called.
     */
    public void recordSession() {
        this.sessions++;
        this.lastSession = startTime;
    }

    public void recordEvent() {
        this.events++;
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Elapsed milliseconds since markStart(), narrowed from long to int.
     */
    public void recordDuration() {
        this.duration = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Writes all four counters through one editor and commits synchronously, so the values are
     * persisted when this returns.
     */
    public void save() {
        SharedPreferences.Editor editor = PrefsProvider.getDefaultPrefs(this.appContext).edit();
        editor.putInt(decode(127, 145, 2289), sessions).
                putInt(decode(145, 161, 8122), events).
                putInt(decode(161, 182, 2805), duration).
                putLong(decode(182, 199, 5285), lastSession).commit();
    }

    /**
     * Stores the current wall-clock time under its own key, apart from the counters that save()
     * writes.
     */
    public void saveTimestamp() {
        SharedPreferences.Editor editor = PrefsProvider.getDefaultPrefs(this.appContext).edit();
        editor.putLong(decode(199, 218, 4715), System.currentTimeMillis()).commit();
    }

    /**
     * Reads preferences only while the cache is 0, so once a non-zero value is found later calls
     * skip the read. Returns true when no first time is stored.
     */
    public boolean loadFirstTime() {
        if (firstTime == 0) {
            SharedPreferences pref = PrefsProvider.getDefaultPrefs(this.appContext);
            firstTime = pref.getLong(decode(218, 237, 3064), 0);
        }
        return firstTime == 0;
    }

    /**
     * Falls back to the current time when no first time is stored, so callers always get a usable
     * timestamp.
     */
    public long getFirstTime() {
        return loadFirstTime() ? System.currentTimeMillis() : firstTime;
    }


    /**
     * Reads event count, duration and session count directly from preferences, each defaulting to
     * 0, without creating a tracker.
     */
    public static SessionStats load(Context context) {
        SharedPreferences pref = PrefsProvider.getDefaultPrefs(context);
        SessionStats stats = new SessionStats();
        stats.setEventCount(pref.getInt(decode(0, 16, 7277), 0));
        stats.setDuration(pref.getInt(decode(16, 37, 518), 0));
        stats.setSessionCount(pref.getInt(decode(37, 55, 495), 0));
        return stats;

    }

    private static short[] encodedChars = {
            7179, 7180, 7172, 7169, 7176, 7177, 7218, 7199, 7176, 7196, 7192, 7176, 7198, 7193, 7198, 7245,
            618, 615, 629, 626, 601, 628, 611, 631, 627, 611, 629, 626, 601, 629, 630, 611, 616, 626, 601, 619, 629,
            412, 410, 396, 396, 394, 412, 412, 393, 410, 387, 432, 413, 394, 414, 410, 394, 412, 411,
            9095, 9089, 9111, 9111, 9105, 9095, 9095, 9106, 9089, 9112, 9131, 9094, 9105, 9093, 9089, 9105, 9095, 9088,
            2986, 2989, 2981, 2976, 2985, 2984, 2963, 3006, 2985, 3005, 3001, 2985, 3007, 3000, 3007, 3052,
            1622, 1627, 1609, 1614, 1637, 1608, 1631, 1611, 1615, 1631, 1609, 1614, 1637, 1609, 1610, 1631, 1620, 1614,
            1637, 1623, 1609,
            633, 628, 614, 609, 586, 615, 624, 612, 608, 624, 614, 609, 586, 609, 636, 632, 624,
            2178, 2180, 2194, 2194, 2196, 2178, 2178, 2199, 2180, 2205, 2222, 2179, 2196, 2176, 2180, 2196, 2178, 2181,
            8156, 8155, 8147, 8150, 8159, 8158, 8165, 8136, 8159, 8139, 8143, 8159, 8137, 8142, 8137, 8090,
            2713, 2708, 2694, 2689, 2730, 2695, 2704, 2692, 2688, 2704, 2694, 2689, 2730, 2694, 2693, 2704, 2715, 2689,
            2730, 2712, 2694,
            5321, 5316, 5334, 5329, 5370, 5335, 5312, 5332, 5328, 5312, 5334, 5329, 5370, 5329, 5324, 5320, 5312,
            4621, 4610, 4633, 4632, 4639, 4660, 4618, 4616, 4639, 4610, 4637, 4618, 4639, 4622, 4660, 4639, 4610, 4614,
            4622,
            2974, 2961, 2954, 2955, 2956, 2983, 2969, 2971, 2956, 2961, 2958, 2969, 2956, 2973, 2983, 2956, 2961, 2965,
            2973,
            577, 583, 593, 593, 599, 577, 577, 596, 583, 606, 621, 576, 599, 579, 583, 599, 577, 582,
            7468, 7467, 7459, 7462, 7471, 7470, 7445, 7480, 7471, 7483, 7487, 7471, 7481, 7486, 7481, 7530,
            5723, 5718, 5700, 5699, 5736, 5701, 5714, 5702, 5698, 5714, 5700, 5699, 5736, 5700, 5703, 5714, 5721, 5699,
            5736, 5722, 5700,
            2163, 2174, 2156, 2155, 2112, 2157, 2170, 2158, 2154, 2170, 2156, 2155, 2112, 2155, 2166, 2162, 2170, 0, 15,
            20, 21, 18, 57, 7, 5, 18, 15, 16, 7, 18, 3, 57, 18, 15, 11, 3};

    // must stay below encodedChars so the array is initialized first
    private static String sessionsKey = decode(237, 255, 562);
    private static String eventsKey = decode(255, 271, 7498);
    private static String durationKey = decode(271, 292, 5687);
    private static String lastSessionKey = decode(292, 309, 2079);
    private static String firstTimeKey = decode(309, 328, 102);

    /**
     * Builds e - s chars, each encodedChars[s + i] XOR key, with s inclusive and e exclusive; for
     * example, decode(0, 16, k) yields 16 characters.
     */
    private static String decode(int s, int e, int key) {
        char[] chArr = new char[e - s];
        for (int i = 0; i < e - s; i++) {
            chArr[i] = (char) (encodedChars[s + i] ^ key);
        }
        return new String(chArr);
    }
}
