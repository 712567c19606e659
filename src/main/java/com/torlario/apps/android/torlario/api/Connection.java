/*
 * Builds a Connection from a JSON object by walking its keys and storing the known ones in private
 * fields, which the getters expose. A null object gives null and unknown keys are ignored. The two
 * flags stay false when their keys are absent, so a missing "removable" reads the same as a
 * connection that can't be removed. The nested "service" object is passed to Service.fromJSON.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Connection to a service parsed from API JSON. Strings and the service stay null when their key
 * is absent.
 */
public class Connection
{
	private String id_ = null;
	private String name_ = null;
	private String handle_ = null;
	private String creationDate_ = null;
	private String updateDate_ = null;
	private String error_ = null;
	private boolean isShared_;
	private boolean isRemovable_;
	/**
	 * Set from the nested "service" object through Service.fromJSON and stored as returned.
	 */
	private Service service_ = null;

	public static Connection fromJSON(JSONObject objectConnection)
	{
		if(objectConnection == null)
			return null;

		Connection connection = new Connection();

		Iterator<?> innerKeys = objectConnection.keys();
		while(innerKeys.hasNext())
		{
			// Dates are kept as the raw strings of "created" and "updated"; nothing is parsed
			// here, so their format is whatever the API sends.
			String name = (String)innerKeys.next();

			if(name.equals("id"))
				connection.id_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("name"))
				connection.name_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("handle"))
				connection.handle_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("created"))
				connection.creationDate_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("updated"))
				connection.updateDate_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("error"))
				connection.error_ = JsonHelper.getStringNoThrow(objectConnection, name);
			else if(name.equals("shared"))
				connection.isShared_ = JsonHelper.getBooleanNoThrow(objectConnection, name);
			else if(name.equals("removable"))
				connection.isRemovable_ = JsonHelper.getBooleanNoThrow(objectConnection, name);
			else if(name.equals("service"))
				connection.service_ = Service.fromJSON(JsonHelper.getJSONObjectNoThrow(objectConnection, name));
		}

		return connection;
	}

	public String getId()
	{
		return id_;
	}

	public String getName()
	{
		return name_;
	}

	public String getHandle()
	{
		return handle_;
	}

	public String getCreationDate()
	{
		return creationDate_;
	}

	public String getUpdateDate()
	{
		return updateDate_;
	}

	public String getError()
	{
		return error_;
	}

	public boolean isShared()
	{
		return isShared_;
	}

	public boolean isRemovable()
	{
		return isRemovable_;
	}

	public Service getService()
	{
		return service_;
	}
}
