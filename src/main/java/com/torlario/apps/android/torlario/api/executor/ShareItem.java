/*
 * Marks an item as shared or not with a PUT whose JSON body holds a single boolean. The item
 * reference is substituted into the item URL, and the reply is not read.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ShareItem extends ExecutorInterface {
	private final static String TAG = ShareItem.class.getSimpleName();
	private String ref_;
	private boolean share_;
	
	public ShareItem(Context context, String ref, boolean share) {
		super(context);
		ref_ = ref;
		share_ = share;
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/items/__ITEM_ID__");
		// The reference replaces __ITEM_ID__ as is, with no encoding applied.
		url = url.replace("__ITEM_ID__", ref_);
		HttpPut httpPut = new HttpPut(url);
		
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"shared\": ");
		// Written as a JSON boolean, so share true gives {"shared": true}.
		tmp.append(share_ ? "true" : "false");
		tmp.append("}");
		
		try {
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
		// Returns true for every reply, so nothing from the response body reaches the caller.
		return true;
	}
}
