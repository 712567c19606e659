/*
 * Parses the previous and next page links from a pagination JSON object; any other key is ignored,
 * and a missing link makes its getter return null.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

public class Pagination
{
	@SuppressWarnings("unused")
	private static final String TAG = Pagination.class.getSimpleName();
	
	private String previous_ = null;
	private String next_ = null;
	
	/**
	 * Returns null only for a null argument; an object with neither key still yields a Pagination
	 * whose two links are null.
	 */
	public static Pagination fromJSON(JSONObject objectPagination)
	{
		if(objectPagination == null)
			return null;
		
		Pagination pagination = new Pagination();
		
		Iterator<?> innerKeys = objectPagination.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			if(name.equals("previous"))
				pagination.previous_ = JsonHelper.getStringNoThrow(objectPagination, name);
			else if(name.equals("next"))
				pagination.next_ = JsonHelper.getStringNoThrow(objectPagination, name);
		}
		
		return pagination;
	}
	
	public String getPrevious()
	{
		return previous_;
	}
	
	public String getNext()
	{
		return next_;
	}
}
