/*
 * Stands in for the JSON library the app was built with (the object type of a small JSON parser
 * whose package the app names com.torlario.apps.android.json). Own code, written from the app's
 * callers: keys(), get() and the typed getters.
 */
package com.torlario.apps.android.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed JSON object. Values are JSONObject, JSONArray, String, Boolean, Number or NULL, in the
 * order they appeared in the text.
 */
public class JSONObject {

	/**
	 * The value of a JSON null.
	 */
	public static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private final Map<String, Object> map_ = new LinkedHashMap<String, Object>();

	JSONObject() {
	}

	void put(String key, Object value) {
		map_.put(key, value);
	}

	public Iterator<String> keys() {
		return map_.keySet().iterator();
	}

	/**
	 * Throws for a missing key; a JSON null comes back as NULL.
	 */
	public Object get(String key) throws JSONException {
		Object value = map_.get(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + key + "] not found");
		}
		return value;
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONObject[" + key + "] is not a JSONObject");
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONObject[" + key + "] is not a JSONArray");
	}

	/**
	 * Numbers and booleans come back as their text; null, objects and arrays throw.
	 */
	public String getString(String key) throws JSONException {
		return JSONArray.asString(get(key), "JSONObject[" + key + "]");
	}

	public int getInt(String key) throws JSONException {
		return (int) JSONArray.asNumber(get(key), "JSONObject[" + key + "]").longValue();
	}

	public double getDouble(String key) throws JSONException {
		return JSONArray.asNumber(get(key), "JSONObject[" + key + "]").doubleValue();
	}

	public boolean getBoolean(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		throw new JSONException("JSONObject[" + key + "] is not a Boolean");
	}
}
