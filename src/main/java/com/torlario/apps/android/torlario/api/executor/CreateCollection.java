/*
 * Sends a POST to the collections endpoint with a JSON body holding the new collection's name and
 * its shared flag. After the base executor has checked the response envelope, it turns the
 * returned "data" object into a Collection, which getCollection then exposes. The body is put
 * together as a plain string rather than through a JSON writer, so the name has to be escaped by
 * hand before it is inserted.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.torlario.utils.JsonHelper;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class CreateCollection extends ExecutorInterface {
	private static final String TAG = CreateCollection.class.getSimpleName();
	
	private String collectionName_ = null;
	private boolean collectionIsPublic_ = false;
	
	/**
	 * Null until processResponseData runs. The result of Collection.fromJSON is stored as is, so
	 * this can still be null after a successful call.
	 */
	private Collection collection_ = null;
	
	public CreateCollection(Context context, String collectionName, boolean collectionIsPublic) {
		super(context);
		
		collectionName_ = collectionName;
		collectionIsPublic_ = collectionIsPublic;
	}

	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(),
				"__HOST__/collections");
		HttpPost httpPost = new HttpPost(url);
		
		// Escape the name, control characters too, so it stays a valid JSON string
		String name = this.collectionName_ == null ? null
				: JsonHelper.escapeControlChars(this.collectionName_.replace("\\", "\\\\").replace("\"", "\\\""));
		
		// The order of the replace calls above matters. Backslashes are doubled first and quotes
		// escaped second, so a"b becomes a\"b. Done the other way round, the backslash added
		// before the quote would itself be doubled, giving a\\"b, and that ends the JSON string
		// early.
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"name\": \"");
		tmp.append(name);
		tmp.append("\",");
		tmp.append("\"shared\": ");
		// The public flag goes out as a bare JSON boolean under the key "shared", not as a quoted
		// string.
		tmp.append(this.collectionIsPublic_ ? "true" : "false");
		tmp.append("}");
		try {
			// The body is encoded as UTF-8 so that its bytes match the charset named in the
			// content type header set just below.
			StringEntity entity = new StringEntity(tmp.toString(), HTTP.UTF_8);
			
			entity.setContentType("application/json;charset=UTF-8");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {}
		
		Logger.notify(TAG, "url=" + url + " body=" + tmp.toString());
		
		return httpPost;
	}
	
	@Override
	public boolean processResponseData(HttpResponse response, Object dataObj) {
		// The base class passes in whatever the "data" entry held. Anything other than an object
		// makes processResponse return false.
		if (!(dataObj instanceof JSONObject)) {
			Logger.warn(TAG, "Invalid object");
			return false;
		}
		
		JSONObject objectCollectionContent = (JSONObject)dataObj;
		if (objectCollectionContent != null) {
			collection_ = Collection.fromJSON(objectCollectionContent);
		} else {
			Logger.warn(TAG, "Unable to parse json object as a CollectionContent");
		}
		
		return true;
	}
	
	/**
	 * Only meaningful after execute has returned true.
	 */
	public Collection getCollection() {
		return collection_;
	}

}
