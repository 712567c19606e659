/*
 * Builds a FacebookFriend from a JSON object by copying the string keys "id", "facebookId" and
 * "name" into fields that the getters read. A null object gives null, other keys are ignored, and
 * each absent key leaves its field null.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Facebook friend parsed from API JSON. The id is the app's user id and stays null when the
 * friend has not joined.
 */
public class FacebookFriend
{
	private String id_ = null;
	/**
	 * Taken from "facebookId" and set independently of id, so it can be filled while id is null.
	 */
	private String facebookId_ = null;
	private String name_ = null;

	public static FacebookFriend fromJSON(JSONObject objectFacebookFriend)
	{
		if(objectFacebookFriend == null)
			return null;

		FacebookFriend facebookFriend = new FacebookFriend();

		Iterator<?> innerKeys = objectFacebookFriend.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();

			if(name.equals("id"))
				facebookFriend.id_ = JsonHelper.getStringNoThrow(objectFacebookFriend, name);
			else if(name.equals("facebookId"))
				facebookFriend.facebookId_ = JsonHelper.getStringNoThrow(objectFacebookFriend, name);
			else if(name.equals("name"))
				facebookFriend.name_ = JsonHelper.getStringNoThrow(objectFacebookFriend, name);
		}

		return facebookFriend;
	}

	public String getId()
	{
		return id_;
	}

	public String getFacebookId()
	{
		return facebookId_;
	}

	public String getName()
	{
		return name_;
	}
}
