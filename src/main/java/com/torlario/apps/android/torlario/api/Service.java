/*
 * Parses a service description from JSON: id, name, description and link are copied as strings,
 * and the "kinds" key becomes a Kind through the same string-or-array handling that Item uses.
 * Unknown keys are ignored, and absent ones leave their field null.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

public class Service
{
	@SuppressWarnings("unused")
	private static final String TAG = Service.class.getSimpleName();
	
	private String id_ = null;
	private String name_ = null;
	private String description_ = null;
	
	private Kind kind_ = null;
	private String link_ = null;
	
	public static Service fromJSON(JSONObject objectService)
	{
		if(objectService == null)
			return null;
		
		Service service = new Service();
		
		Iterator<?> innerKeys = objectService.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			if(name.equals("id"))
			{
				service.id_ = JsonHelper.getStringNoThrow(objectService, name);				
			}
			else if(name.equals("name"))
			{
				service.name_ = JsonHelper.getStringNoThrow(objectService, name);				
			}
			else if(name.equals("description"))
			{
				service.description_ = JsonHelper.getStringNoThrow(objectService, name);				
			}
			else if(name.equals("kinds"))
			{
				// The value is fetched untyped so that its type picks the factory: a string gives
				// a one-element Kind, an array gives one element per entry, and a failed lookup or
				// any other type leaves kind_ null.
				Object obj = null;
				try {
					obj = objectService.get(name);
				}
				catch (JSONException e) { }
				if(obj == null)
				{
					continue;
				}
				
				if(obj instanceof String)
				{
					service.kind_ = Kind.fromJSONString((String)obj);
				}
				else if(obj instanceof JSONArray)
				{
					service.kind_ = Kind.fromJSONArray((JSONArray)obj);
				}			
			}
			else if(name.equals("link"))
			{
				service.link_ = JsonHelper.getStringNoThrow(objectService, name);				
			}
		}
		
		return service;
	}
	
	public String getId()
	{
		return id_;
	}

	public String getName()
	{
		return name_;
	}

	public String getDescription()
	{
		return description_;
	}

	/**
	 * This Kind comes from the JSON key "kinds", not "kind".
	 */
	public Kind getKind()
	{
		return kind_;
	}

	public String getLink()
	{
		return link_;
	}
}
