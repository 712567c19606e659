/*
 * Renames a collection with a PUT whose JSON body carries only the new name, then reads the
 * updated collection from the reply. forgeRequest builds the body text by hand, which is why the
 * name is escaped first. processResponseData stores the parsed Collection for getCollection.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.torlario.utils.JsonHelper;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RenameCollection extends ExecutorInterface {
	private final static String TAG = RenameCollection.class.getSimpleName();

	private String collectionId_ = null;
	private String collectionName_ = null;
	private com.torlario.apps.android.torlario.api.Collection collection_ = null;

	public RenameCollection(Context context, String collectionId, String collectionName) {
		super(context);
		collectionId_ = collectionId;
		collectionName_ = collectionName;
	}

	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__");
		url = url.replace("__COLLECTION_ID__", collectionId_);
		HttpPut httpPut = new HttpPut(url);
		
		// Escape backslashes, quotes and control characters so the name stays a valid JSON string
		String name = collectionName_ == null ? null : JsonHelper.escapeControlChars(collectionName_.replace("\\", "\\\\").replace("\"", "\\\""));
		
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"name\": \"");
		tmp.append(name);
		tmp.append("\"}");
		
		try {
			// The body is encoded as UTF-8, matching the declared charset, so non-ASCII names
			// reach the server intact.
			StringEntity entity = new StringEntity(tmp.toString(), "UTF-8"); 
			entity.setContentType("application/json;charset=UTF-8");
			httpPut.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
		}
		Logger.notify(TAG, "url=" + url + " body=" + tmp.toString());
		
		return httpPut;
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONObject jsonCollectionContent;

		// Any JSON object reply counts as success even when Collection.fromJSON rejects it, so
		// getCollection can still return null after a true result.
		if (!(obj instanceof JSONObject)) {
			Logger.warn(TAG, "Invalid object");
		} else {
			jsonCollectionContent = (JSONObject)obj;
			if (jsonCollectionContent == null) {
				Logger.warn(TAG, "Unable to parse json object as a CollectionContent");
				responseSucceed = true;
			} else {
				collection_ = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonCollectionContent);
				responseSucceed = true;
			}
		}
		return responseSucceed;
	}
	
	public com.torlario.apps.android.torlario.api.Collection getCollection() {
		return collection_;
	}
}
