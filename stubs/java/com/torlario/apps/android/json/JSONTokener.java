/*
 * Stands in for the JSON library the app was built with (the reader of a small JSON parser whose
 * package the app names com.torlario.apps.android.json). Own code, written from the app's callers:
 * JSONTokener(Reader), JSONTokener(String) and nextValue().
 */
package com.torlario.apps.android.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads one JSON value from a text. Read errors of the underlying Reader surface as
 * JSONException from nextValue(), so the constructors throw nothing.
 */
public class JSONTokener {

	private final Reader reader_;
	private int pushedBack_ = -2;

	public JSONTokener(Reader reader) {
		reader_ = (reader instanceof BufferedReader) ? reader : new BufferedReader(reader);
	}

	public JSONTokener(String text) {
		this(new StringReader(text));
	}

	/**
	 * Returns a JSONObject, JSONArray, String, Boolean, Number (Integer, Long or Double) or
	 * JSONObject.NULL. Only the first value of the text is read.
	 */
	public Object nextValue() throws JSONException {
		int c = nextClean();
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case -1:
			throw new JSONException("End of input, a value was expected");
		}
		if (c == '-' || (c >= '0' && c <= '9')) {
			return readNumber(c);
		}
		if (c >= 'a' && c <= 'z') {
			StringBuilder word = new StringBuilder();
			while (c >= 'a' && c <= 'z') {
				word.append((char) c);
				c = next();
			}
			back(c);
			String w = word.toString();
			if (w.equals("true")) return Boolean.TRUE;
			if (w.equals("false")) return Boolean.FALSE;
			if (w.equals("null")) return JSONObject.NULL;
			throw new JSONException("Unexpected word '" + w + "'");
		}
		throw new JSONException("Unexpected character '" + (char) c + "'");
	}

	private JSONObject readObject() throws JSONException {
		JSONObject object = new JSONObject();
		int c = nextClean();
		if (c == '}') {
			return object;
		}
		while (true) {
			if (c != '"') {
				throw new JSONException("A key string was expected");
			}
			String key = readString();
			if (nextClean() != ':') {
				throw new JSONException("':' was expected after key '" + key + "'");
			}
			object.put(key, nextValue());
			c = nextClean();
			if (c == '}') {
				return object;
			}
			if (c != ',') {
				throw new JSONException("',' or '}' was expected in an object");
			}
			c = nextClean();
		}
	}

	private JSONArray readArray() throws JSONException {
		JSONArray array = new JSONArray();
		int c = nextClean();
		if (c == ']') {
			return array;
		}
		back(c);
		while (true) {
			array.add(nextValue());
			c = nextClean();
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw new JSONException("',' or ']' was expected in an array");
			}
		}
	}

	/**
	 * Reads the rest of a string whose opening quote was already read.
	 */
	private String readString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = next();
			if (c == -1 || c == '\n' || c == '\r') {
				throw new JSONException("Unterminated string");
			}
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append((char) c);
				continue;
			}
			c = next();
			switch (c) {
			case '"': case '\\': case '/': sb.append((char) c); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int digit = Character.digit(next(), 16);
					if (digit < 0) {
						throw new JSONException("Bad \\u escape");
					}
					code = code * 16 + digit;
				}
				sb.append((char) code);
				break;
			default:
				throw new JSONException("Bad escape in string");
			}
		}
	}

	private Number readNumber(int c) throws JSONException {
		StringBuilder sb = new StringBuilder();
		boolean decimal = false;
		while ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
			if (c == '.' || c == 'e' || c == 'E') {
				decimal = true;
			}
			sb.append((char) c);
			c = next();
		}
		back(c);
		String text = sb.toString();
		try {
			if (!decimal) {
				long value = Long.parseLong(text);
				if (value == (int) value) {
					return Integer.valueOf((int) value);
				}
				return Long.valueOf(value);
			}
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				throw new JSONException("Bad number '" + text + "'");
			}
		}
	}

	private int nextClean() throws JSONException {
		int c;
		do {
			c = next();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
		return c;
	}

	private int next() throws JSONException {
		if (pushedBack_ != -2) {
			int c = pushedBack_;
			pushedBack_ = -2;
			return c;
		}
		try {
			return reader_.read();
		} catch (IOException e) {
			throw new JSONException("Unable to read JSON text: " + e.getMessage());
		}
	}

	private void back(int c) {
		pushedBack_ = c;
	}
}
