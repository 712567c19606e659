/*
 * Holds the parameters of an items request: the URL of the page to fetch plus a connection id,
 * path, filter list, sort and verb. The URL starts at the items endpoint from ApiContract and is
 * replaced page by page through setUrlRequest. Both reset and a null URL put it back to that
 * endpoint, which isFirstPage compares against.
 */
package com.torlario.apps.android.torlario.api;

import android.content.Context;

import java.util.ArrayList;

public class ItemsRequestArgument
{
	public final static String SORT_TITLE = "title";
	
	private Context context_ = null;
	
	private String urlRequest_ = null;
	
	private String connectionId_ = null;
	private String path_ = null;
	private ArrayList<String> filters_ = null;
	private String sort_ = null;
	private String verb_ = null;
	
	public ItemsRequestArgument(Context context)
	{
		context_ = context;
		filters_ = new ArrayList<String>();
		
		urlRequest_ = ApiContract.getApiEndpoint(context_, "__HOST__/items");
	}
	
	public void reset()
	{
		urlRequest_ = ApiContract.getApiEndpoint(context_, "__HOST__/items");
		
		connectionId_ = null;
		path_ = null;
		// clear keeps the same list object, so a list taken earlier from getFilters is emptied as
		// well.
		filters_.clear();
		sort_ = null;
		verb_ = null;
	}
	
	public void setUrlRequest(String urlRequest)
	{
		if(urlRequest == null) {
			// in case of null, revert to the first page
			urlRequest_ = ApiContract.getApiEndpoint(context_, "__HOST__/items");
		} else {
			urlRequest_ = urlRequest;
		}
	}
	
	public String getUrlRequest()
	{
		return urlRequest_;
	}
	
	public boolean isFirstPage()
	{
		// Recomputes the endpoint on each call and compares by string equality, so any other URL,
		// even an equivalent one, counts as a later page.
		return (urlRequest_.equals(ApiContract.getApiEndpoint(context_, "__HOST__/items")));
	}
	
	public void setConnectionId(String connectionId)
	{
		connectionId_ = connectionId;
	}
	
	public String getConnectionId()
	{
		return connectionId_;
	}
	
	public void setPath(String path)
	{
		path_ = path;
	}
	
	public String getPath()
	{
		return path_;
	}
	
	public void addFilter(String ...filters)
	{
		int count = filters.length;
		for(int i = 0; i < count; i++)
		{
			filters_.add(filters[i]);
		}
	}
	
	public ArrayList<String> getFilters()
	{
		return filters_;
	}
	
	public void setSort(String sort)
	{
		sort_ = sort;
	}
	
	public String getSort()
	{
		return sort_;
	}
	
	public void setVerb(String verb)
	{
		verb_ = verb;
	}
	
	public String getVerb()
	{
		return verb_;
	}
}
