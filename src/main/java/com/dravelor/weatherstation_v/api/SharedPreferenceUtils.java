/*
 * Reads and writes boolean, String, long, float and int values in one private SharedPreferences
 * file named "config". Every accessor goes through getSp, which opens the file once and caches it
 * statically, so all calls share one instance. Each setter uses its own editor and commits before
 * returning.
 */
package com.dravelor.weatherstation_v.api;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {
	/**
	 * Set on the first getSp call and kept for the life of the process; later Context arguments
	 * never reopen it.
	 */
	private static SharedPreferences mSp;
	
	private static final String SP_NAME = "config";
	
	/**
	 * The first call needs a non-null Context to open the file; after that, ctx is never
	 * dereferenced and the cached instance is returned.
	 */
	public static SharedPreferences getSp(Context ctx){
		
		if(null == mSp){
			mSp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		return mSp;
	}
	
	public static boolean getBoolean(Context ctx, String key, boolean value){
		return getSp(ctx).getBoolean(key, value);
	}
	
	/**
	 * The short overloads return false, null, 0 or 0f when the key is absent.
	 */
	public static boolean getBoolean(Context ctx, String key){
		return getBoolean(ctx, key, false);
	}
	
	public static void setBoolean(Context ctx, String key, boolean value){
		SharedPreferences.Editor edit = getSp(ctx).edit();
		edit.putBoolean(key, value);
		// commit writes synchronously and returns a success flag, which this method discards.
		edit.commit();
	}
	
	public static String getString(Context ctx, String key, String value){
		return getSp(ctx).getString(key, value);
	}
	public static String getString(Context ctx, String key){
		return getString(ctx, key, null);
	}
	
	public static void setString(Context ctx, String key, String value){
		SharedPreferences.Editor edit = getSp(ctx).edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public static long getLong(Context ctx, String key, long value){
		return getSp(ctx).getLong(key, value);
	}
	
	public static long getLong(Context ctx, String key){
		return getLong(ctx, key, 0l);
	}
	
	public static void setLong(Context ctx, String key, long value){
		SharedPreferences.Editor edit = getSp(ctx).edit();
		edit.putLong(key, value);
		edit.commit();
	}
	
	public static float getFloat(Context ctx, String key, float value){
		return getSp(ctx).getFloat(key, value);
	}
	
	public static float getFloat(Context ctx, String key){
		return getFloat(ctx, key, 0f);
	}
	
	public static void setFloat(Context ctx, String key, float value){
		SharedPreferences.Editor edit = getSp(ctx).edit();
		edit.putFloat(key, value);
		edit.commit();
	}
	public static int getInt(Context ctx, String key, int value){
		return getSp(ctx).getInt(key, value);
	}
	
	public static int getInt(Context ctx, String key){
		return getInt(ctx, key, 0);
	}
	
	public static void setInt(Context ctx, String key, int value){
		SharedPreferences.Editor edit = getSp(ctx).edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
}
