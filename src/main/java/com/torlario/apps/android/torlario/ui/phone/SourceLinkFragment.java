package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Intent;

import com.torlario.apps.android.torlario.api.ApiContract;

/**
 * A {@link WebViewFragment} that returns the redirected source link URL to
 * the calling activity.
 * 
 */
public class SourceLinkFragment extends WebViewFragment {

	@Override
	protected boolean onUrlChanged(String newUrl) {
		
		boolean processed = false;
		
		// Check if this is a callback for our application
		if (isTorlarioServiceLinkUrl(newUrl)) {
			
			// The linking operation has been done through the web portal, stop
			// this activity and return the redirected url as a result
			Intent result = new Intent();
			// This extra key must match the one read in SourceFragment.onActivityResult.
			result.putExtra("com.torlario.apps.android.torlario.extra.SOURCE_REDIRECTED_LINK", newUrl);
			
			// The result is set before finish so that the caller receives RESULT_OK with the URL.
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
			
			processed = true;
		} else {
			
			// Forward those unhandled urls to the super method
			processed = super.onUrlChanged(newUrl);
		}
		
		return processed;
	}

	/**
	 * Helper method to check if an URL is a Torlario callback URL.
	 * 
	 * @param url
	 *            Location's url whose host is check.
	 * @return true if url starts with the Torlario host, false otherwise.
	 */
	private boolean isTorlarioServiceLinkUrl(String url) {
		return (url.startsWith(ApiContract.getHost(getActivity())) || url.startsWith("http://"
				+ ApiContract.getHostname(getActivity())));
	}
}
