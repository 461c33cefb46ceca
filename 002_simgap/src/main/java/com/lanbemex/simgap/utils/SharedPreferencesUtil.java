/*
 * Reads and writes a SharedPreferences store, choosing the typed getter or setter from a value's
 * runtime type. The instance methods forward to static versions that take the store as a
 * parameter, so either form can be used. Each write opens its own editor and calls commit, which
 * writes synchronously before returning.
 */
package com.lanbemex.simgap.utils;

import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesUtil {
	private SharedPreferences sharedPreferences;

	public SharedPreferencesUtil(SharedPreferences sps) {
		sharedPreferences = sps;
	}

	public void putV(String key, Object object) {
		put(sharedPreferences, key, object);
	}

	public Object getV(String key, Object defaultObject) {
		return get(sharedPreferences, key, defaultObject);
	}

	public void remove(String key) {
		remove(sharedPreferences, key);
	}

	public void clearAll() {
		clearAll(sharedPreferences);
	}
	
	public boolean contains(String key){
		return contains(sharedPreferences,key);
	}

	public Map<String, ?> getAll(){
		return getAll(sharedPreferences);
	}

	/**
	 * String, Integer, Boolean, Float and Long keep their native type; anything else is stored as
	 * its toString, so it can only be read back as a string.
	 */
	public static void put(SharedPreferences sps, String key, Object object){
		SharedPreferences.Editor editor = sps.edit();
		if(object instanceof  String){
			editor.putString(key,(String) object);
		}else if(object instanceof Integer){
			editor.putInt(key,(Integer)object);
		}else if(object instanceof Boolean){
			editor.putBoolean(key, (Boolean)object);
		}else if(object instanceof Float){
			editor.putFloat(key, (Float)object);
		}else if(object instanceof Long){
			editor.putLong(key, (Long)object);
		}else{
			editor.putString(key,object.toString());
		}
		// Commit runs on the calling thread, and each call writes the store on its own.
		editor.commit();
	}

	public static Object get(SharedPreferences sps, String key, Object defaultobject){
		// The default's type picks the getter, so it must match the type that was stored, or
		// SharedPreferences throws ClassCastException. A null default, or one of any other type,
		// reads a string, as put stores such values by their toString.
		if(defaultobject instanceof  String){
			return sps.getString(key,(String) defaultobject);
		}else if(defaultobject instanceof Integer){
			return sps.getInt(key,(Integer)defaultobject);
		}else if(defaultobject instanceof Boolean){
			return sps.getBoolean(key,(Boolean)defaultobject);
		}else if(defaultobject instanceof Float){
			return sps.getFloat(key,(Float)defaultobject);
		}else if(defaultobject instanceof Long){
			return sps.getLong(key, (Long)defaultobject);
		}else{
			return sps.getString(key, (defaultobject == null) ? null : defaultobject.toString());
		}
	}

	public static void remove(SharedPreferences sps, String key){
		SharedPreferences.Editor editor = sps.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Removes every key in this store, not just the keys written through this class.
	 */
	public static void clearAll(SharedPreferences sps){
		SharedPreferences.Editor editor = sps.edit();
		editor.clear();
		editor.commit();
	}

	public static boolean contains(SharedPreferences sps, String key){
		return sps.contains(key);
	}

	public static Map<String, ?> getAll(SharedPreferences sps){
		return sps.getAll();
	}
}
