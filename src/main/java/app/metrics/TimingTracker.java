/*
 * Measures how long named loads take. begin() stamps a start time per id, end() turns it into a
 * TimingRecord, and saveRecords() appends the pending records to one delimited string in the
 * default SharedPreferences. loadRecords() reads that string back and wraps each non-empty part in
 * a StringEntry. startTimes and records each have their own lock, so begin and end can be called
 * from different threads.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingTracker {
    /**
     * Start timestamps keyed by load id; an entry lives from begin() until end() removes it.
     */
    private final Map<String, Long> startTimes = new HashMap<String, Long>();

    /**
     * Finished timings waiting for saveRecords(), which empties the list after formatting it.
     */
    private final ArrayList<TimingRecord> records = new ArrayList<TimingRecord>();


    /**
     * 开始计时
     */
    public void begin(String loadId) {
        // Null or empty ids are ignored; calling begin() twice with one id keeps only the later
        // start time.
        if (!TextUtils.isEmpty(loadId)) {
            synchronized (startTimes) {
                startTimes.put(loadId, System.currentTimeMillis());
            }
        }
    }

    /**
     * 结束计时
     */
    public void end(String loadId) {
        if (!TextUtils.isEmpty(loadId)) {
            Long startTime;
            synchronized (startTimes) {
                startTime = startTimes.remove(loadId);
            }
            // end() without a matching begin(), or a second end() for the same id, only logs a
            // warning and records nothing.
            if (startTime == null) {
                String templ = decode(52, 98, 8200);
                String msg = String.format(templ, loadId);
                DebugLog.warn(decode(98, 111, 639), msg);
                return;
            }
            long duration = System.currentTimeMillis() - startTime;
            synchronized (records) {
                records.add(new TimingRecord(loadId, duration));
            }
        }
    }

    /**
     * 停止加载最后一次加载的任务
     */
    public void endLatest() {
        String loadId = null;
        long lastTime = 0;
        synchronized (startTimes) {
            // Picks the entry with the largest start time; on a tie, the first one met in HashMap
            // iteration order wins.
            for (Map.Entry<String, Long> entry : startTimes.entrySet()) {
                if (entry.getValue() > lastTime) {
                    lastTime = entry.getValue();
                    loadId = entry.getKey();
                }
            }
        }
        // Nothing is ended when no timer is running.
        if (loadId != null) {
            end(loadId);
        }
    }

    /**
     * 保存计时
     */
    public synchronized void saveRecords(Context context) {
        String records_key = decode(11, 21, 7414);
        SharedPreferences prefer = PrefsProvider.getDefaultPrefs(context);
        SharedPreferences.Editor editor = prefer.edit();
        // The old stored string is read only when there are new records; with none, the editor
        // commits with no changes.
        if (records.size() > 0) {
            String old = prefer.getString(records_key, "");
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(old)) {
                // A one-character separator joins the old content to the new records.
                sb.append(old).append(decode(21, 22, 6413));
            }
            synchronized (records) {
                for (TimingRecord record : records) {
                    sb.append(String.format(decode(22, 31, 7603), record.loadId, record.duration));
                    // Every record gets a trailing one-character separator, and the last one is
                    // deleted below; for example, two records produce two separators, one of which
                    // is removed.
                    sb.append(decode(31, 32, 9064));
                }
                records.clear();
            }
            // remove last
            sb.deleteCharAt(sb.length() - 1);
            // Removes one key and writes the combined string in the same commit.
            editor.remove(decode(32, 42, 6466));
            editor.putString(decode(42, 52, 3834), sb.toString());
        }
        editor.commit();
    }

    /**
     * Returns null both when nothing is stored and when splitting leaves only empty parts, so
     * callers must check for null rather than for an empty list.
     */
    public static List<AppInfo> loadRecords(SharedPreferences preferences) {
        List<AppInfo> timerRecords = null;
        String value = preferences.getString(decode(0, 10, 7795), "");
        if ("".equals(value)) {
            return null;
        }
        String recordLocal;
        timerRecords = new ArrayList<AppInfo>();
        try {
            // The one-character separator is passed to String.split as a regular expression; empty
            // parts from adjacent separators are skipped below.
            String recordsList[] = value.split(decode(10, 11, 806));
            for (int i = 0; i < recordsList.length; i++) {
                recordLocal = recordsList[i];
                if (!TextUtils.isEmpty(recordLocal)) {
                    timerRecords.add(new StringEntry(recordLocal));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timerRecords.size() > 0 ? timerRecords : null;
    }


    private static short[] encodedChars = {7698, 7696, 7687, 7706, 7685, 7706, 7687, 7706, 7702, 7680, 797, 7319, 7317,
            7298, 7327, 7296, 7327, 7298, 7327, 7315, 7301, 6454, 7656, 7569, 7574, 7616, 7569, 7583, 7574, 7639,
            7662, 9043, 6435, 6433, 6454, 6443, 6452, 6443, 6454, 6443, 6439, 6449, 3739, 3737,
            3726, 3731, 3724, 3731, 3726, 3731, 3743, 3721, 8312, 8292, 8301, 8297, 8315, 8301, 8232, 8299, 8297, 8292,
            8292,
            8232, 8239, 8295, 8294, 8280, 8297, 8303, 8301, 8283, 8316, 8297, 8314, 8316, 8224, 8237, 8315, 8225, 8239,
            8232, 8298, 8301, 8302, 8295, 8314, 8301, 8232, 8295, 8294, 8280, 8297, 8303, 8301, 8269, 8294, 8300, 562,
            528,
            541, 540, 531, 534, 540, 532, 574, 536, 538, 529, 523, 7921, 7923, 7908, 7929, 7910, 7929, 7908, 7929,
            7925,
            7907};


    private static String timingKey = decode(111, 121, 7824);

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
