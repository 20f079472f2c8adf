/*
 * Hands out private-mode SharedPreferences, either under a caller-given name or under a default
 * name that is rebuilt from the short table on every call.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsProvider {
    private static short[] strings = {9065, 9073, 9081, 9074, 9083, 9027, 9083, 9081, 9074, 9081, 9070,
            9085, 9072, 9027, 9087, 9075, 9074, 9082, 9077, 9083, 285, 261, 269, 262, 271, 311, 271,
            269, 262, 269, 282, 265, 260, 311, 267, 263, 262, 270, 257, 271};

    private PrefsProvider() {
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String defaultName = decodeString(20, 40, 360);

    public static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(decodeString(0, 20, 8988), Context.MODE_PRIVATE);
    }

    /**
     * Returns the characters of strings[start, end), each XORed with key, so end must not be below
     * start and both bounds must lie within the table.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (strings[start + i] ^ key);
        }
        return new String(chars);
    }
}
