/*
 * Sets a collection to public or private with a PUT of a small JSON body to the collection's URL,
 * then parses the collection returned in the reply. The flag chosen in the constructor decides the
 * body text, and the parsed Collection is exposed through getCollection.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ShareCollection extends ExecutorInterface {
	private final static String TAG = ShareCollection.class.getSimpleName();

	private String collectionId_;
	private boolean isShared_;
	private com.torlario.apps.android.torlario.api.Collection collection_ = null;

	public ShareCollection(Context context, String collectionId, boolean isShared) {
		super(context);
		collectionId_ = collectionId;
		isShared_ = isShared;
	}

	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__");
		url = url.replace("__COLLECTION_ID__", collectionId_);
		HttpPut httpPut = new HttpPut(url);
		
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"shared\": ");
		// The flag is sent as a string: true gives {"shared": "public"} and false gives {"shared":
		// "private"}, unlike the plain boolean sent for items.
		tmp.append(isShared_ ? "\"public\"" : "\"private\"");
		tmp.append("}");
		
		try {
			// No charset is passed here, but the body holds only ASCII characters, so the result
			// does not depend on it.
			StringEntity entity = new StringEntity(tmp.toString()); 
			entity.setContentType("application/json;charset=UTF-8");
			httpPut.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
		}
		Logger.notify(TAG, "PUT '" + url + "' '" + tmp.toString() + "' + httpPut=" + httpPut);
		return httpPut;
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONObject jsonCollection;

		// Success needs only a JSON object reply; the stored collection stays null if
		// Collection.fromJSON rejects it.
		if (!(obj instanceof JSONObject)) {
			Logger.warn(TAG, "Invalid object");
		} else {
			jsonCollection = (JSONObject)obj;
			if (jsonCollection == null) {
				Logger.warn(TAG, "Unable to parse json object as a Collection");
				responseSucceed = true;
			} else {
				collection_ = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonCollection);
				responseSucceed = true;
			}
		}
		return responseSucceed;
	}
	
	public com.torlario.apps.android.torlario.api.Collection getCollection() {
		return collection_;
	}
}
