/*
 * Builds a CollectionItem from a JSON object by copying the keys "id", "created" and "updated" as
 * strings and handing the nested "item" object to Item.fromJSON. A null object gives null, other
 * keys are ignored, and absent keys leave their fields null.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Entry of a collection parsed from API JSON: its own id and dates plus the item it holds.
 */
public class CollectionItem
{
	private String id_ = null;
	private String dateCreated_ = null;
	private String dateUpdated_ = null;
	/**
	 * Holds whatever Item.fromJSON returns for the nested object; stays null when the "item" key
	 * is absent, so callers must check it before use.
	 */
	private Item item_ = null;

	public static CollectionItem fromJSON(JSONObject objectCollectionItem)
	{
		if(objectCollectionItem == null)
			return null;

		CollectionItem collectionItem = new CollectionItem();

		Iterator<?> innerKeys = objectCollectionItem.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();

			if(name.equals("id"))
				collectionItem.id_ = JsonHelper.getStringNoThrow(objectCollectionItem, name);
			else if(name.equals("created"))
				collectionItem.dateCreated_ = JsonHelper.getStringNoThrow(objectCollectionItem, name);
			else if(name.equals("updated"))
				collectionItem.dateUpdated_ = JsonHelper.getStringNoThrow(objectCollectionItem, name);
			else if(name.equals("item"))
				collectionItem.item_ = Item.fromJSON(JsonHelper.getJSONObjectNoThrow(objectCollectionItem, name));
		}

		return collectionItem;
	}

	public String getId()
	{
		return id_;
	}

	public String getDateCreated()
	{
		return dateCreated_;
	}

	public String getDateUpdated()
	{
		return dateUpdated_;
	}

	public Item getItem()
	{
		return item_;
	}
}
