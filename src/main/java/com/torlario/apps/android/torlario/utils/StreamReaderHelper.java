/*
 * Opens and closes character readers over byte streams, logging failures instead of throwing them,
 * so callers get null or a quiet close rather than checked exceptions.
 */
package com.torlario.apps.android.torlario.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StreamReaderHelper {

	public static InputStreamReader openStreamReader(InputStream input, String charsetName ) {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader (input, charsetName);
		} catch (UnsupportedEncodingException e) {
			Logger.error("openStreamReader", "Wrong encoding");
			e.printStackTrace();
		}
		// Null when the charset name is unsupported, so check before reading.
		return reader;
	}
	
	public static void closeStreamReader( InputStreamReader reader ) {
		try {
			if(reader != null ){
				reader.close();
			}
		} catch (IOException e) {
			Logger.error("closeStreamReader", "Something went wrong...");
			e.printStackTrace();
		}		
	}
	
}
