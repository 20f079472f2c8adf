/*
 * Looks up Android resource ids by name and type in the app's own package, using one shared
 * instance built from the application context. Each typed getter passes the name and a decoded
 * type string to getResourceId, which calls Resources.getIdentifier. When the lookup gives 0, it
 * logs two error lines through DebugLog. The 0 is returned unchanged, so callers must check for it
 * themselves.
 */
package app.metrics;

import android.content.Context;
import android.content.res.Resources;

/**
 * ResourceHelper: Utility class to fetch resource ids by name.
 * This class prints out debugging messages in case of missing resources. 
 */
public class ResourceHelper {
     /**
      * The type strings and log messages are slices of this table, read by decode with per-call
      * salts, so each getter's range and salt must match it.
      */
     private static short[] encoded = { 4383, 4361, 4378, 4364, 4378, 4377, 4375, 4382, 7857, 7868, 3298, 3311, 3319, 3297,
             3323, 3322, 2945, 2958, 2953, 2957, 3514, 3517, 3504, 3493, 3500, 8512, 8519, 8513, 8538, 8541, 8532, 7293,
             7278, 7278, 7293, 7269, 9032, 9034, 9051, 9085, 9034, 9052, 8967, 7576, 7575, 8535, 60, 11, 11, 22, 11, 89,
             30, 28, 13, 13, 16, 23, 30, 89, 11, 28, 10, 22, 12, 11, 26, 28, 87, 89, 52, 24, 18, 28, 89, 10, 12, 11, 28,
             89, 0, 22, 12, 89, 17, 24, 15, 28, 89, 26, 22, 9, 16, 28, 29, 89, 24, 21, 21, 89, 11, 28, 10, 22, 12, 11,
             26, 28, 10, 89, 81, 11, 28, 10, 86, 80, 89, 31, 11, 22, 20, 89, 42, 61, 50, 89, 13, 22, 89, 0, 22, 12, 11,
             89, 9, 11, 22, 19, 28, 26, 13, 87, 89, 9344, 9359, 9352, 9356, 7780, 7785, 3452, 3434, 3449, 3439, 3449,
             3450, 3444, 3453, 148, 153, 129, 151, 141, 140, 7910, 7905, 7916, 7929, 7920, 4835, 4836, 4834, 4857, 4862,
             4855, 1482, 1497, 1497, 1482, 1490 };

	private static final String tag = ResourceHelper.class.getName();
	private final String anim = decode(0,8,4475);
	private final String id = decode(8,10,7896);
	private final String drawable = decode(10,16,3214);
	private final String string = decode(16,20,3040);
	private final String style = decode(20,25,3529);
	private final String layout = decode(25,31,8499);
	private final String color = decode(31,36,7196);
	
	/**
	 * Instance variables
	 */
	private Resources resources;
	private final String packageName;
	/**
	 * Only the first call's context matters: its Resources and package name are kept for the life
	 * of the process, and later callers get the same object whatever context they pass.
	 */
	private static ResourceHelper instance = null;
	
	/**
	 * Only the Resources and the package name are kept; the context itself is not stored.
	 */
	private ResourceHelper(Context context){
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
	}
	
	/**
	 * Singleton pattern
	 */
	public static synchronized ResourceHelper getInstance(Context context){
		// The method is synchronized, so two threads cannot both see null and build two instances.
		if(instance == null){
			instance = new ResourceHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	public int getAnimResId(String name){
		return getResourceId(name, decode(143,147,9441));
	}
	
	public int getIdResId(String name){
		return getResourceId(name, decode(147,149,7693));
	}

	public int getDrawableResId(String name){
		return getResourceId(name, decode(149,157,3352));
	}

	public int getStringResId(String name){
		return getResourceId(name, decode(168,174,4752));
	}

	public int getStyleResId(String name){
		return getResourceId(name, decode(163,168,7829));
	}

	public int getLayoutResId(String name){
		return getResourceId(name, decode(157,163,248));
	}
	
	public int getColorResId(String name){
		return getResourceId(name, decode(174,179,1451));
	}
	
	/**
	 * getIdentifier returns 0 when nothing matches. In that case this method logs the type and
	 * name, then a second fixed line, and returns 0. For example, getDrawableResId("x") with no
	 * such drawable logs both lines and returns 0.
	 */
	private int getResourceId(String name, String type){
		int resId = resources.getIdentifier(name, type, packageName);
		if(resId == 0){
			DebugLog.error(tag, decode(36,43,9007) + type + decode(43,45,7607) + name + decode(45,46,8574));
			DebugLog.error(tag, decode(46,143,121));
		}
			
		return resId;
	}
    
    /**
     * Works the same as the other decode methods but reads this class's table, so its offsets
     * refer only to ResourceHelper.encoded.
     */
    static private String decode(int start, int end, int salt){
    	char[] chars = new char[end-start];
    	for (int i = 0; i < end-start; i++)
    		chars[i] = (char)(encoded[start+i] ^ salt);
    	return new String(chars);
    }
}
