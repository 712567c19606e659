/*
 * Turns one JSON object into an Item by walking its keys once and sending each known key to a
 * field. Nested objects go to the fromJSON factories of Connection, Service, Author, Geolocation,
 * Images and Collection, and kind values go to Kind. A nested "items" array is parsed by calling
 * Item.fromJSON recursively, so an item can carry a stack of child items. Unknown keys are
 * ignored, and absent keys leave fields at their defaults of null, 0 or false. The getters only
 * read these fields, except the service getters, which fall back to the connection's service.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class Item
{
	private static final String TAG								= Item.class.getSimpleName();
	
	private Connection connection_								= null;
	private Service service_									= null;
	
	private String id_											= null;
	private String ref_											= null;
	private String url_											= null;
	private String name_										= null;
	private String description_									= null;
	
	private Author author_										= null;
	private ArrayList<String> paths_							= null;
	
	private String date_										= null;
	
	private Geolocation geolocation_							= null;
	
	private Images images_										= null;

	private Kind kind_											= null;
	private String source_										= null;
	private String verb_										= null;
	
	private ArrayList<Collection> collectionsEntities_ 			= null;
	private ArrayList<Item> inStackItems_						= null;
	
	private Kind kinds_											= null;
	
	private ArrayList<String> collections_						= null;
	
	private int total_;
	
	private boolean isHidden_;
	
	private String permalink_;
	
	private boolean isShared_;
	
	private boolean hasImage_									= false;
	
	/**
	 * Returns null only for a null argument; otherwise it always returns an Item, even when no key
	 * matched.
	 */
	public static Item fromJSON(JSONObject objectItem)
	{
		if(objectItem == null)
			return null;
		
		Item item = new Item();
		
		// Keys arrive in whatever order the JSON object yields them, so each branch sets its field
		// without relying on any other branch.
		Iterator<?> innerKeys = objectItem.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			if(name.equals("connection"))
			{
				item.connection_ = Connection.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("service"))
			{
				item.service_ = Service.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("id"))
			{
				item.id_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("ref"))
			{
				item.ref_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("url"))
			{
				item.url_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("name"))
			{
				item.name_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("description"))
			{
				item.description_ = JsonHelper.getStringNoThrow(objectItem, name);				
			}
			else if(name.equals("paths"))
			{
				item.paths_ = JsonHelper.getStringArrayNoThrow(objectItem, name);
			}
			else if(name.equals("author"))
			{
				item.author_ = Author.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("date"))
			{
				item.date_ = JsonHelper.getStringNoThrow(objectItem, name);
				// Every "Z" in the string is replaced, not just a trailing one, so a value such as
				// 12:30:00Z becomes "12:30:00 UTC " with a trailing space.
				if(item.date_ != null) {
					item.date_ = item.date_.replace("Z", " UTC ");
				}
			}
			else if(name.equals("geo"))
			{
				item.geolocation_ = Geolocation.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("geo"))
			{
				item.geolocation_ = Geolocation.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("images"))
			{
				item.images_ = Images.fromJSON(JsonHelper.getJSONObjectNoThrow(objectItem, name));
			}
			else if(name.equals("kind"))
			{
				// The kind may arrive as a single string or as an array of strings; a failed
				// lookup or any other value type leaves kind_ unset.
				Object obj = null;
				try {
					obj = objectItem.get(name);
				}
				catch (JSONException e) { }
				if(obj == null)
				{
					continue;
				}
				
				if(obj instanceof String)
				{
					item.kind_ = Kind.fromJSONString((String)obj);
				}
				else if(obj instanceof JSONArray)
				{
					item.kind_ = Kind.fromJSONArray((JSONArray)obj);
				}
			}
			else if(name.equals("kinds"))
			{
				// Parsed the same way as "kind" but stored separately in kinds_, which getKinds
				// returns.
				Object obj = null;
				try {
					obj = objectItem.get(name);
				}
				catch (JSONException e) { }
				if(obj == null)
				{
					continue;
				}
				
				if(obj instanceof String)
				{
					item.kinds_ = Kind.fromJSONString((String)obj);
				}
				else if(obj instanceof JSONArray)
				{
					item.kinds_ = Kind.fromJSONArray((JSONArray)obj);
				}
			}
			else if(name.equals("source"))
			{
				item.source_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("verb"))
			{
				item.verb_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("collections"))
			{
				item.collections_ = JsonHelper.getStringArrayNoThrow(objectItem, name);
			}
			else if(name.equals("collectionsEntities"))
			{
				Object obj = null;
				try {
					obj = objectItem.get(name);
				}
				catch (JSONException e) { }
				if(obj == null)
				{
					continue;
				}
				
				if(obj instanceof JSONArray)
				{
					JSONArray arrayCollection = (JSONArray)obj;
					int count = arrayCollection.length();
					
					// An empty array leaves collectionsEntities_ null rather than an empty list,
					// and entries that are not objects or that Collection.fromJSON turns into null
					// are skipped without logging.
					if(count > 0)
					{
						item.collectionsEntities_ = new ArrayList<Collection>();
						
						for(int i = 0; i < count; i++)
						{
							JSONObject objCollection = null;
							try {
								objCollection = arrayCollection.getJSONObject(i);
							} catch (JSONException e) { }
							
							if(objCollection == null) {
								continue;
							}
							
							Collection collection = Collection.fromJSON(objCollection);
							if(collection != null) {
								item.collectionsEntities_.add(collection);
							}
						}
					}
				}
			}
			else if(name.equals("items"))
			{
				Object obj = null;
				try {
					obj = objectItem.get(name);
				}
				catch (JSONException e) { }
				if(obj == null)
				{
					continue;
				}
				
				if(obj instanceof JSONArray)
				{
					JSONArray arrayItem = (JSONArray)obj;
					int count = arrayItem.length();
					
					// Child items are parsed recursively; entries that fail are logged and
					// skipped, so the list can be shorter than the array, or empty if none parse.
					if(count > 0)
					{
						item.inStackItems_ = new ArrayList<Item>();
						
						for(int i = 0; i < count; i++)
						{
							JSONObject objItem = null;
							try {
								objItem = arrayItem.getJSONObject(i);
							} catch (JSONException e) { }
							
							if(objItem == null) {
								Logger.warn(TAG, "Unable to parse json object as an Item");
								continue;
							}
							
							Item inStackItem = Item.fromJSON(objItem);
							if(inStackItem == null) {
								Logger.warn(TAG, "Unable to process json item as an Item");
								continue;
							}
							
							item.inStackItems_.add(inStackItem);
						}
					}
					else
					{
						// An empty array sets the list to null, so callers see null both when the
						// key is absent and when it holds no items.
						item.inStackItems_ = null;
					}
				}
			}
			else if(name.equals("total"))
			{
				// Primitive fields keep Java defaults of 0 or false when the key is absent; their
				// value after a malformed entry is whatever JsonHelper returns.
				item.total_ = JsonHelper.getIntegerNoThrow(objectItem, name);
			}
			else if(name.equals("hidden"))
			{
				item.isHidden_ = JsonHelper.getBooleanNoThrow(objectItem, name);
			}
			else if(name.equals("permalink"))
			{
				item.permalink_ = JsonHelper.getStringNoThrow(objectItem, name);
			}
			else if(name.equals("shared"))
			{
				item.isShared_ = JsonHelper.getBooleanNoThrow(objectItem, name);
			}
			else if(name.equals("hasImage"))
			{
				item.hasImage_ = JsonHelper.getBooleanNoThrow(objectItem, name);
			}
		}
		
		return item;
	}
	
	/**
	 * Prefers the item's own service; when that is null it asks the connection for its service,
	 * and returns null when both the service and the connection are null.
	 */
	public String getServiceId()
	{
		return service_ == null ? (connection_ == null ? null : connection_.getService().getId()) : service_.getId();
	}
	
	public String getConnectionId()
	{
		return connection_ == null ? null : connection_.getId();
	}
	
	/**
	 * Uses the same fallback as getServiceId but returns the Service itself.
	 */
	public Service getService()
	{
		return service_ == null ? (connection_ == null ? null : connection_.getService()) : service_;
	}
	
	public Connection getConnection()
	{
		return connection_;
	}

	public String getId()
	{
		return id_;
	}

	public String getRef()
	{
		return ref_;
	}

	public String getUrl()
	{
		return url_;
	}

	public String getName()
	{
		return name_;
	}

	public String getDescription()
	{
		return description_;
	}

	public Author getAuthor()
	{
		return author_;
	}

	/**
	 * Returns the list the item holds, not a copy, so changes the caller makes are seen by later
	 * calls.
	 */
	public ArrayList<String> getPaths()
	{
		return paths_;
	}

	public String getDate()
	{
		return date_;
	}

	public Geolocation getGeolocation()
	{
		return geolocation_;
	}

	public Images getImages()
	{
		return images_;
	}

	public Kind getKind()
	{
		return kind_;
	}

	public String getSource()
	{
		return source_;
	}

	public String getVerb()
	{
		return verb_;
	}
	
	public ArrayList<Collection> getCollectionsEntities()
	{
		return collectionsEntities_;
	}

	/**
	 * Null when the JSON had no "items" key or an empty array; otherwise it holds only the
	 * children that parsed.
	 */
	public ArrayList<Item> getInStackItems()
	{
		return inStackItems_;
	}

	public Kind getKinds()
	{
		return kinds_;
	}

	public int getTotal()
	{
		return total_;
	}

	public boolean isHidden()
	{
		return isHidden_;
	}

	public String getPermalink()
	{
		return permalink_;
	}

	public boolean isShared()
	{
		return isShared_;
	}
	
	public boolean hasImage()
	{
		return hasImage_;
	}
}
