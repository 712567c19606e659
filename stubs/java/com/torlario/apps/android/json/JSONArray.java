/*
 * Stands in for the JSON library the app was built with (the array type of a small JSON parser
 * whose package the app names com.torlario.apps.android.json). Own code, written from the app's
 * callers: length(), getJSONObject(int) and getString(int).
 */
package com.torlario.apps.android.json;

import java.util.ArrayList;

/**
 * A parsed JSON array. Elements have the same types as JSONObject values.
 */
public class JSONArray {

	private final ArrayList<Object> list_ = new ArrayList<Object>();

	JSONArray() {
	}

	void add(Object value) {
		list_.add(value);
	}

	public int length() {
		return list_.size();
	}

	private Object get(int index) throws JSONException {
		if (index < 0 || index >= list_.size()) {
			throw new JSONException("JSONArray[" + index + "] not found");
		}
		return list_.get(index);
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
	}

	public String getString(int index) throws JSONException {
		return asString(get(index), "JSONArray[" + index + "]");
	}

	static String asString(Object value, String where) throws JSONException {
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		throw new JSONException(where + " is not a string");
	}

	static Number asNumber(Object value, String where) throws JSONException {
		if (value instanceof Number) {
			return (Number) value;
		}
		throw new JSONException(where + " is not a number");
	}
}
