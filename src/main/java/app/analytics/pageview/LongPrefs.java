/*
 * Wraps one private SharedPreferences file as a store of long counters and timestamps; a read of a
 * missing key returns 0, and each write commits synchronously before returning.
 */
package app.analytics.pageview;

import android.content.Context;
import android.content.SharedPreferences;

public class LongPrefs {
	
	public static long getLong(Context c, String key) {
		SharedPreferences preferences = c.getSharedPreferences("com.acecounter.mobile.android", Context.MODE_PRIVATE);
		return preferences.getLong(key, 0);
	}

	public static void putLong(Context c, String key, long value) {
		SharedPreferences preferences = c.getSharedPreferences("com.acecounter.mobile.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, value);
		edit.commit();
	}
}
