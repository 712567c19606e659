/*
 * Ends the server session by sending DELETE to the sessions endpoint, with the given push token in
 * x-remove-c2dm-token so that token is unregistered. The response body is ignored.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class SignOut extends ExecutorInterface {

  private String c2dmToken_ = null;

  public SignOut(final Context context, final String c2dmToken) {
    super(context);

    c2dmToken_ = c2dmToken;
  }

  @Override
  public HttpRequestBase forgeRequest() {
    final HttpDelete httpRequest = new HttpDelete(ApiContract.getApiEndpoint(getContext(), "__HOST__/sessions"));

    Logger.notify("SignOut", "remove-c2dm-token: " + c2dmToken_);
    // The token is sent exactly as passed to the constructor.
    httpRequest.addHeader("x-remove-c2dm-token", c2dmToken_);

    return httpRequest;
  }

  @Override
  public void onResponseError() {
    return;
  }

  @Override
  public boolean processResponseData(final HttpResponse httpResponse, final Object objectData) {
    // Any response that reaches this method counts as success; no body or cookie is read, and the
    // local CookieStore is not touched.
    return true;
  }
}
