/*
 * Builds a map from icon size to URL out of a JSON object whose keys are numeric sizes, then
 * answers size lookups from that map, returning null for any size it did not read.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class Icons
{
	@SuppressWarnings("unused")
	private static final String TAG = Icons.class.getSimpleName();
	
	private HashMap<Integer, String> mapIcons_ = new HashMap<Integer, String>();
	
	public static Icons fromJSON(JSONObject objectIcons)
	{
		if(objectIcons == null)
			return null;
		
		Icons icons = new Icons();
		
		Iterator<?> innerKeys = objectIcons.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			// Each key must be a decimal integer such as "64"; any other key makes parseInt throw
			// NumberFormatException, which is not caught here.
			Integer iconSize = Integer.parseInt(name);
			String iconUrl = JsonHelper.getStringNoThrow(objectIcons, name);
			
			icons.mapIcons_.put(iconSize, iconUrl);
		}
		
		return icons;
	}
	
	public String getIcon(int iconSize)
	{
		if(!mapIcons_.containsKey(iconSize))
		{
			return null;
		}
		
		return mapIcons_.get(iconSize);
	}
}
