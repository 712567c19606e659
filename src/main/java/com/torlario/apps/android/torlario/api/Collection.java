/*
 * Builds a Collection from a JSON object one key at a time, into private fields that the getters
 * return unchanged. A null object gives null and unlisted keys are ignored. Absent counts stay 0
 * and absent flags stay false, so a missing "total" can't be told apart from a total of 0. The
 * owner under "user" is built by passing the nested object to Profile.fromJSON.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Collection parsed from API JSON. Strings and the owner stay null when their key is absent.
 */
public class Collection
{
	private String id_ = null;
	private String name_ = null;
	private String description_ = null;
	private String creationDate_ = null;
	private String updateDate_ = null;
	private String coverImage_ = null;
	private int total_;
	private int followersCount_;
	private boolean isShared_;
	private boolean isFollowed_;
	/**
	 * Set from the nested "user" object; whatever Profile.fromJSON returns for it is stored as is.
	 */
	private Profile user_ = null;

	public static Collection fromJSON(JSONObject objectCollection)
	{
		if(objectCollection == null)
			return null;

		Collection collection = new Collection();

		Iterator<?> innerKeys = objectCollection.keys();
		while(innerKeys.hasNext())
		{
			// The JSON names differ from the field names for the dates ("created", "updated") and
			// the flags ("shared", "followed"), so a field renamed here must keep its JSON key.
			String name = (String)innerKeys.next();

			if(name.equals("id"))
				collection.id_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("name"))
				collection.name_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("description"))
				collection.description_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("created"))
				collection.creationDate_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("updated"))
				collection.updateDate_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("coverImage"))
				collection.coverImage_ = JsonHelper.getStringNoThrow(objectCollection, name);
			else if(name.equals("total"))
				collection.total_ = JsonHelper.getIntegerNoThrow(objectCollection, name);
			else if(name.equals("followersCount"))
				collection.followersCount_ = JsonHelper.getIntegerNoThrow(objectCollection, name);
			else if(name.equals("shared"))
				collection.isShared_ = JsonHelper.getBooleanNoThrow(objectCollection, name);
			else if(name.equals("followed"))
				collection.isFollowed_ = JsonHelper.getBooleanNoThrow(objectCollection, name);
			else if(name.equals("user"))
				collection.user_ = Profile.fromJSON(JsonHelper.getJSONObjectNoThrow(objectCollection, name));
		}

		return collection;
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

	public String getCreationDate()
	{
		return creationDate_;
	}

	public String getUpdateDate()
	{
		return updateDate_;
	}

	public String getCoverImage()
	{
		return coverImage_;
	}

	public int getTotal()
	{
		return total_;
	}

	public int getFollowersCount()
	{
		return followersCount_;
	}

	public boolean isShared()
	{
		return isShared_;
	}

	public boolean isFollowed()
	{
		return isFollowed_;
	}

	public Profile getUser()
	{
		return user_;
	}
}
