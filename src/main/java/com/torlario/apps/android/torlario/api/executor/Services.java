/*
 * Fetches the list of available services with a GET to a fixed endpoint and converts each element
 * of the returned JSON array into a Service. No input is needed, and the filled list is read
 * through getServices after the response has been processed.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Service;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class Services extends ExecutorInterface {
	private final static String TAG = Services.class.getSimpleName();
	private ArrayList<Service> services_ = new ArrayList<Service>();
	
	public Services(Context context) {
		super(context);
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		return new HttpGet(ApiContract.getApiEndpoint(getContext(), "__HOST__/services"));
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONArray jsonArray;
		// Returns true whenever the body is an array, even an empty one. Elements that are not
		// objects, or that Service.fromJSON rejects, are logged and skipped; for example,
		// [{valid}, 5] yields one service and true.
		if (obj instanceof JSONArray) {
			responseSucceed = true;
			jsonArray = (JSONArray)obj;
			int numObjects = jsonArray.length();
			int i;
			for (i = 0; i < numObjects; i++) {
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(i);
				} catch (JSONException e) {}
				if (jsonObject == null) {
					Logger.warn(TAG, "Unable to parse json object as a Service");
					continue;
				} else {
					Service service = Service.fromJSON(jsonObject);
					if (service == null) {
						Logger.warn(TAG, "Unable to process json item as a Service");
					} else {
						services_.add(service);
					}
				}
			}
		} else {
			Logger.warn(TAG, "Invalid array");
		}
		return responseSucceed;
	}
	
	/**
	 * Returns the list held by this instance itself, not a copy.
	 */
	public ArrayList<Service> getServices() {
		return services_;
	}
}
