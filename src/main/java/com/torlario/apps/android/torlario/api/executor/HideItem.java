/*
 * Marks an item as hidden or shown by sending a PUT with a {"hidden": bool} body to that item's
 * URL. Whether the call succeeded is decided entirely by the base class's status and envelope
 * checks.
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

public class HideItem extends ExecutorInterface {
	private static final String TAG = HideItem.class.getSimpleName();

	private String ref_ = null;
	private boolean hide_ = false;
	
	public HideItem(Context context, String ref, boolean hide) {
		super(context);
		
		ref_ = ref;
		hide_ = hide;
	}

	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(),
				"__HOST__/items/__ITEM_ID__");
		// The ref is placed into the path exactly as passed.
		url = url.replace("__ITEM_ID__", ref_);
		HttpPut httpPut = new HttpPut(url);
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"hidden\": ");
		tmp.append(hide_ ? "true" : "false");
		tmp.append("}");
		try {
			// Only ASCII goes into the body, so the default charset of this StringEntity
			// constructor does not change its bytes.
			StringEntity entity = new StringEntity(tmp.toString());
			entity.setContentType("application/json;charset=UTF-8");
			httpPut.setEntity(entity);
		} catch (UnsupportedEncodingException e) {}
		Logger.notify(TAG, "PUT '" + url + "' '" + tmp.toString() + "' + httpPut=" + httpPut);
		return httpPut;
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object dataObj) {
		return true;
	}

}
