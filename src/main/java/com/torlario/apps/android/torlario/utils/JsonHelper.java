/*
 * Reads JSON without letting exceptions escape, through two families of helpers. The NoThrow
 * getters read one attribute of a parsed JSONObject and return a default (null, empty string, 0 or
 * false) whenever the lookup throws JSONException. The JsonReader wrappers swallow IOException and
 * report success as a boolean. The typed next readers build on those wrappers: they peek first and
 * skip any value of another type, so the stream stays positioned at the following value whatever
 * the current one held. escapeControlChars stands apart and serves strings written into JSON text
 * by hand.
 */
package com.torlario.apps.android.torlario.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

public class JsonHelper {

	/**
	 * Writes each control character below 0x20 as a four-digit unicode escape, so that a JSON
	 * string built by hand stays valid.
	 */
	public static String escapeControlChars(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 0x20) {
				// For example a tab, 0x09, is written as a backslash, a u and then 0009; quotes
				// and backslashes pass through unchanged.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when getJSONObject throws, so callers must null-check; every NoThrow getter
	 * below follows the same catch-and-default pattern.
	 */
	public static JSONObject getJSONObjectNoThrow(JSONObject json, String attribute) {
		JSONObject valueJson = null;
		try {
			valueJson = json.getJSONObject(attribute);
		} catch (JSONException e) {}
		return valueJson;
	}

	public static JSONArray getJSONArrayNoThrow(JSONObject json, String attribute) {
		JSONArray valueArray = null;
		try {
			valueArray = json.getJSONArray(attribute);
		} catch (JSONException e) {}
		return valueArray;
	}

	/**
	 * Falls back to the empty string, so a missing value and an empty one read the same to the
	 * caller.
	 */
	public static String getStringNoThrow(JSONObject json, String attribute) {
		String value = "";
		try {
			value = json.getString(attribute);
		} catch (JSONException e) {}
		return value;
	}

	public static int getIntegerNoThrow(JSONObject json, String attribute) {
		int value = 0;
		try {
			value = json.getInt(attribute);
		} catch (JSONException e) {}
		return value;
	}

	public static double getDoubleNoThrow(JSONObject json, String attribute) {
		double value = 0;
		try {
			value = json.getDouble(attribute);
		} catch (JSONException e) {}
		return value;
	}

	public static boolean getBooleanNoThrow(JSONObject json, String attribute) {
		boolean value = false;
		try {
			value = json.getBoolean(attribute);
		} catch (JSONException e) {}
		return value;
	}
	
	/**
	 * Returns null when no array is found, but an empty list for an empty array; an element that
	 * getString rejects is kept as an empty string, so list indices still line up with the source
	 * array.
	 */
	public static ArrayList<String> getStringArrayNoThrow(JSONObject json, String attribute) {
		JSONArray jsonArray = getJSONArrayNoThrow(json, attribute);
		
		if (jsonArray == null)
			return null;
		
		ArrayList<String> array = new ArrayList<String>();
		
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			String item = "";
			try {
				item = jsonArray.getString(i);
			} catch (JSONException e) {}
			array.add(item);
		}
		
		return array;
	}
	
	/**
	 * An IOException from peek counts as a non-match, so callers take their skip path instead of
	 * failing.
	 */
	public static boolean isTokenOfType(JsonReader reader, JsonToken token) {
		try {
			if (reader.peek() == token)
				return true;
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * Returns false on IOException as well as at the end of the current object or array, so read
	 * loops stop rather than throw.
	 */
	public static boolean hasNext(JsonReader reader) {
        try {
            if (reader.hasNext()) {
            	return true;
            }
        } catch (IOException e) {
        }
        return false;
	}
	
	/**
	 * This wrapper and the begin and end wrappers return true only when the reader call completed
	 * without IOException.
	 */
	public static boolean skipValue(JsonReader reader) {
		try {
			reader.skipValue();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	public static boolean beginObject(JsonReader reader) {
		try {
			reader.beginObject();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	public static boolean endObject(JsonReader reader) {
		try {
			reader.endObject();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	public static boolean beginArray(JsonReader reader) {
		try {
			reader.beginArray();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	public static boolean endArray(JsonReader reader) {
		try {
			reader.endArray();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	/**
	 * Skipping a value of another type, such as a number or a nested object, consumes it so the
	 * reader stays aligned; the caller gets an empty string for it, just as the number and boolean
	 * readers give 0 and false.
	 */
	public static String nextString(JsonReader reader) {
		String value = "";
		if (isTokenOfType(reader, JsonToken.STRING)) {
	        try {
	        	value = reader.nextString();
	        } catch (IOException e) {
	        }
		} else {
        	skipValue(reader);
		}
        return value;
	}
	
	public static double nextDouble(JsonReader reader) {
		double value = 0;
		if (isTokenOfType(reader, JsonToken.NUMBER)) {
	        try {
	        	value = reader.nextDouble();
	        } catch (IOException e) {
	        }
		} else {
        	skipValue(reader);
		}
        return value;
	}

	public static boolean nextBoolean(JsonReader reader) {
		boolean value = false;
		if (isTokenOfType(reader, JsonToken.BOOLEAN)) {
	        try {
	        	value = reader.nextBoolean();
	        } catch (IOException e) {
	        }
		} else {
        	skipValue(reader);
		}
        return value;
	}
	
	/**
	 * Returns null when the value is not an array or its brackets cannot be consumed; elements go
	 * through nextString, so an array holding a, 1, b yields a, an empty string, b.
	 */
	public static ArrayList<String> nextStringArray(JsonReader reader) {
		ArrayList<String> value = null;
		if (isTokenOfType(reader, JsonToken.BEGIN_ARRAY)) {
			value = new ArrayList<String>();
			if (beginArray(reader)) {
				while (hasNext(reader))
					value.add(nextString(reader));
				// An array whose closing bracket can't be read is discarded whole rather than
				// returned partly filled.
				if (!endArray(reader))
					value = null;
			} else {
	        	skipValue(reader);
	        	value = null;
			}
		} else {
        	// The value stays null, while the skip still consumes whatever value was there.
        	skipValue(reader);
		}
        return value;
	}
}
