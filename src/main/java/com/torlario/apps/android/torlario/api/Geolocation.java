/*
 * Builds a Geolocation from a JSON object holding "latitude" and "longitude" as doubles. A null
 * object gives null and any other key is ignored.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Location of an item parsed from API JSON; a missing coordinate reads as 0.
 */
public class Geolocation
{
	/**
	 * Neither coordinate is range-checked here; each value is stored exactly as parsed.
	 */
	private double latitude_;
	private double longitude_;

	public static Geolocation fromJSON(JSONObject objectGeolocation)
	{
		if(objectGeolocation == null)
			return null;

		Geolocation geolocation = new Geolocation();

		Iterator<?> innerKeys = objectGeolocation.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();

			// Key matching is exact, so keys such as "lat" or "lng" are ignored.
			if(name.equals("latitude"))
				geolocation.latitude_ = JsonHelper.getDoubleNoThrow(objectGeolocation, name);
			else if(name.equals("longitude"))
				geolocation.longitude_ = JsonHelper.getDoubleNoThrow(objectGeolocation, name);
		}

		return geolocation;
	}

	public double getLatitude()
	{
		return latitude_;
	}

	public double getLongitude()
	{
		return longitude_;
	}
}
