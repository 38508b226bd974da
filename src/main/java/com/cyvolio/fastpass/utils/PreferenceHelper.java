/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each method opens the
 * file through getPref, and each setter writes through its own editor and commits synchronously.
 * Arbitrary objects are stored as Base64 text of their Java serialization: writeObject produces
 * the text and readObject turns it back into an object. getObject falls back to the given default
 * when the key is absent or the text cannot be read back. init compares a stored version tag with
 * the app's version name and resets the guide flag when they differ.
 */
package com.cyvolio.fastpass.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PreferenceHelper {

	public final static String TAG = PreferenceHelper.class.getName();

	public static void delete(Context context, String key) {
		Editor editor = getEditor(context);
		editor.remove(key);
		editor.commit();
	}

	public static boolean getBoolean(Context context, String key,
			boolean defVal) {
		return getPref(context).getBoolean(key, defVal);
	}

	public static Editor getEditor(Context context) {
		// Each call gives a new editor, whose changes take effect only once committed, as the
		// setters here do.
		return getPref(context).edit();
	}

	public static int getInt(Context context, String key, int defVal) {
		return getPref(context).getInt(key, defVal);
	}

	public static long getLong(Context context, String key, long defVal) {
		return getPref(context).getLong(key, defVal);
	}

	public static Object getObject(Context context, String key, Object defVal) {
		Object obj = defVal;
		// Reads with a null default so that a missing key is told apart from stored data.
		String pref = getPref(context).getString(key, null);
		if (pref != null) {
			try {
				obj = readObject(pref);
			} catch (Exception e) {
				UtilAndroid.loge(TAG, "getObject error :" + key);
			}
		}
		return obj;
	}

	public static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("com.cyvolio.fastpass.pref",
				Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defVal) {
		return getPref(context).getString(key, defVal);
	}

	public static void init(Context context) {
		String ver = PreferenceHelper.getString(context, "fp_tag", "");
		// When the stored tag differs from the current version name, the tag is rewritten first so
		// this branch runs once per version, and then the guide flag is cleared so the guide can
		// be shown again.
		if (!ver.equals(UtilAndroid.getVerName(context))) {
			// version change, init prefs here.
			PreferenceHelper.setString(context, "fp_tag",
					UtilAndroid.getVerName(context));
			PreferenceHelper.setBoolean(context, "fp_already_show_guide", false);
		}
	}

	public static Object readObject(String pref) throws Exception {
		byte[] bytes = Base64.decode(pref, Base64.DEFAULT);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
		// Any Base64, stream or class error is thrown to the caller; getObject turns such an error
		// into the default value.
		ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
		Object obj = objectInputStream.readObject();
		inputStream.close();
		objectInputStream.close();
		return obj;
	}

	public static void setBoolean(Context context, String key, boolean value) {
		Editor editor = getEditor(context);
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setInt(Context context, String key, int value) {
		Editor editor = getEditor(context);
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setLong(Context context, String key, long value) {
		Editor editor = getEditor(context);
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setObject(Context context, String key, Object value) {
		Editor editor = getEditor(context);
		String pref = null;
		try {
			pref = writeObject(value);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "setObject fail:" + key);
		}
		editor.putString(key, pref);
		editor.commit();
	}

	public static void setString(Context context, String key, String value) {
		Editor editor = getEditor(context);
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The object must be serializable, otherwise writeObject throws and setObject logs the key.
	 */
	public static String writeObject(Object object) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				byteArrayOutputStream);
		objectOutputStream.writeObject(object);
		// Flushing and closing the object stream before toByteArray makes sure all its buffered
		// data has reached the byte array.
		objectOutputStream.flush();
		objectOutputStream.close();
		byteArrayOutputStream.close();
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(),
				Base64.DEFAULT);
	}
}
