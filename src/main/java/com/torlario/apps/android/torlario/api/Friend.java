/*
 * Builds a Friend from a JSON object by matching each key against a fixed set of names and copying
 * the value into a private field that the getters return. A null object gives null and unknown
 * keys are ignored. Absent strings stay null, and an absent "totalPublicCollections" leaves the
 * count at 0.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Friend parsed from API JSON, with the same keys as Profile.
 */
public class Friend
{
	private String id_ = null;
	private String name_ = null;
	private String firstname_ = null;
	private String lastname_ = null;
	private String username_ = null;
	private String picture_ = null;
	/**
	 * Count from "totalPublicCollections"; 0 can mean either no public collections or a missing
	 * key.
	 */
	private int totalPublicCollections_;

	public static Friend fromJSON(JSONObject objectFriend)
	{
		if(objectFriend == null)
			return null;

		Friend friend = new Friend();

		Iterator<?> innerKeys = objectFriend.keys();
		while(innerKeys.hasNext())
		{
			// The JSON uses "firstName" and "lastName" while the fields and getters use firstname
			// and lastname; a key spelled "firstname" would be ignored.
			String name = (String)innerKeys.next();

			if(name.equals("id"))
				friend.id_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("name"))
				friend.name_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("firstName"))
				friend.firstname_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("lastName"))
				friend.lastname_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("username"))
				friend.username_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("picture"))
				friend.picture_ = JsonHelper.getStringNoThrow(objectFriend, name);
			else if(name.equals("totalPublicCollections"))
				friend.totalPublicCollections_ = JsonHelper.getIntegerNoThrow(objectFriend, name);
		}

		return friend;
	}

	public String getId()
	{
		return id_;
	}

	public String getName()
	{
		return name_;
	}

	public String getFirstname()
	{
		return firstname_;
	}

	public String getLastname()
	{
		return lastname_;
	}

	public String getUsername()
	{
		return username_;
	}

	public String getPicture()
	{
		return picture_;
	}

	public int getTotalPublicCollections()
	{
		return totalPublicCollections_;
	}
}
