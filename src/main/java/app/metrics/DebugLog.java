/*
 * Sends log calls to android.util.Log at info, error, debug, verbose and warn levels. Every method
 * does nothing unless the shared static flag enabled is true. The overloads that take an exception
 * build one line from the exception's text, a decoded fragment, the caller's message and a second
 * decoded fragment. The error and warn forms then log one more line per stack frame. All fixed
 * text comes from the shared encoded table through decode.
 */
package app.metrics;

import android.util.Log;

/**
 * DebugLog: A simple utility class to wrap over android.util.Log 
 */
public class DebugLog {
    /**
     * Every fixed fragment the log methods append is a slice of this table, read by decode with
     * its own XOR salt, so the ranges and salts at each call site must stay in step with it.
     */
    static private short[] encoded = { 1701, 1727, 1727, 1732, 1824, 2402, 2424, 2424, 2307, 6193, 3204, 3204, 3204, 3204,
            3204, 3204, 3204, 3204, 3269, 3280, 3245, 3204, 887, 877, 877, 790, 9752, 8132, 8158, 8158, 8101, 3190,
            5952, 5978, 5978, 5921, 7105, 4736, 4736, 4736, 4736, 4736, 4736, 4736, 4736, 4801, 4820, 4777, 4736 };

	/**
	 * Public and mutable, and false by default, so nothing is logged until a caller sets it. It is
	 * not volatile, so Java gives no guarantee that a write on one thread is seen on another.
	 */
	public static boolean enabled = false;
	
	public static void info(String tag, String message) {
        if(enabled) Log.i(tag, message);
    }

    public static void info(String tag, String message, Exception e) {
        if(enabled) Log.i(tag, e.toString() + decode(0,4,1695)+ message + decode(4,5,1917));
    }

    public static void error(String tag, String message) {
    	if(enabled) Log.e(tag, message);
    }

    /**
     * e.toString() runs only when logging is enabled, so a null exception throws
     * NullPointerException only then. Each stack frame gets its own Log.e call, prefixed with
     * slice 10..22.
     */
    public static void error(String tag, String message, Exception e) {
    	if(enabled) {
	        Log.e(tag, e.toString() + decode(5,9,2392) + message + decode(9,10,6252));
	        StackTraceElement[] stackTraceElements = e.getStackTrace();
	        for (StackTraceElement stackTraceElement : stackTraceElements) {
	            Log.e(tag, decode(10,22,3236) + stackTraceElement.toString());
	        }
    	}
    }

    public static void debug(String tag, String message) {
    	if(enabled) Log.d(tag, message);
    }

    public static void debug(String tag, String message, Exception e) {
    	if(enabled) Log.d(tag, e.toString() + decode(22,26,845)	+ message + decode(26,27,9797));
    }

    public static void verbose(String tag, String message) {
    	if(enabled) Log.v(tag, message);
    }

    public static void verbose(String tag, String message, Exception e) {
    	if(enabled) Log.v(tag, e.toString() + decode(27,31,8190) + message + decode(31,32,3115));
    }

    public static void warn(String tag, String message) {
       if(enabled) Log.w(tag, message);
    }

    /**
     * Follows the same pattern as the error overload, but at warn level, using slice 32..37 around
     * the message and slice 37..49 before each frame.
     */
    public static void warn(String tag, String message, Exception e) {
    	if(enabled) {
	        Log.w(tag, e.toString() + decode(32,36,6010) + message	+ decode(36,37,7068));
	        StackTraceElement[] stackTraceElements = e.getStackTrace();
	        for (StackTraceElement stackTraceElement : stackTraceElements) {
	            Log.w(tag, decode(37,49,4768) + stackTraceElement.toString());
	        }
    	}
    }
    
    /**
     * Builds a string of end-start chars by XORing each short in encoded[start..end) with salt and
     * narrowing it to char; for example, decode(9,10,6252) yields one char from encoded[9]. An end
     * below start throws NegativeArraySizeException, and an end past the table throws
     * ArrayIndexOutOfBoundsException.
     */
    static private String decode(int start, int end, int salt){
    	char[] chars = new char[end-start];
    	for (int i = 0; i < end-start; i++)
    		chars[i] = (char)(encoded[start+i] ^ salt);
    	return new String(chars);
    }
}
