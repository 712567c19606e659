package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Class to implement the logic to execute a succesfull request.
 * 
 * Used all the components, and work with an API request to perform the operation
 * to retrieve public apps and files and parse the response and fills vector of Items.
 */
public class PublicContent extends ExecutorInterface {
	/**
	 * Pages through a user's public apps and files. A non-null next URL replaces the built URL.
	 */
	private final static String TAG = PublicContent.class.getSimpleName();

	private String userId_ = null;
	private String urlRequest_ = null;
	private ArrayList<Item> items_ = new ArrayList<Item>();

	public PublicContent(Context context, String userId, String next) {
		super(context);
		userId_ = userId;
		// Only the first page is built from the user id. For later pages, next is the whole URL as
		// given.
		if (next == null) {
			String url = ApiContract.getApiEndpoint(context, "__HOST__/users/__USER_ID__/items");
			urlRequest_ = url.replace("__USER_ID__", userId_);
		} else {
			urlRequest_ = next;
		}
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		Logger.info(TAG, "forgeRequest: url=" + urlRequest_);
		return new HttpGet(urlRequest_);
	}

	/**
	 * Any JSON array is a success, whether it is empty or all of its entries fail to parse. Bad
	 * entries are logged and skipped, and no error message is set.
	 */
	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONArray jsonArray;
		if (obj instanceof JSONArray) {
			responseSucceed = true;
			jsonArray = (JSONArray)obj;
			
			int numObjects = jsonArray.length();
			int i;
			for (i = 0; i < numObjects; i++) {
				JSONObject jsonItem = null;
				try {
					jsonItem = jsonArray.getJSONObject(i);
				} catch (JSONException e) {}
				if (jsonItem == null) {
					Logger.warn(TAG, "Unable to parse json object as an Item");
					continue;
				} else {
					Item item = Item.fromJSON(jsonItem);
					if (item == null) {
						Logger.warn(TAG, "Unable to process json item as an Item");
					} else {
						// Items accumulate across calls on the same instance and are never cleared
						// here.
						items_.add(item);
					}
				}
			}		
			
		} else {
			Logger.warn(TAG, "Invalid array");
		}
		return responseSucceed;
	}
	
	/**
	 * Returns a reference to the Item vector object created after successful backend requests 
	 * @return the generated vector of Item objects
	 */
	public ArrayList<Item> getItems() {
		// Returns the internal list itself, so changes made by the caller are visible here.
		return items_;
	}
}
