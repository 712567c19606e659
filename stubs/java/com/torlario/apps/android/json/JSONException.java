/*
 * Stands in for the JSON library the app was built with (the exception of a small JSON parser
 * whose package the app names com.torlario.apps.android.json). Own code, written from the app's
 * callers.
 */
package com.torlario.apps.android.json;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of another type.
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
