/*
 * Shows the content of one service connection. The connection id, service id and display name are
 * read from the intent and handed to the SourceFragment that is declared in the layout. The action
 * bar then shows the service's small icon and the name in bold. Account teardown and connectivity
 * changes are passed on to that fragment.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.SourceFragment;

public class SourceActivity extends BaseActivity {
	
	public static final String EXTRA_CONNECTION_ID = "com.torlario.apps.android.torlario.extra.CONNECTION_ID";
	public static final String EXTRA_SERVICE_ID = "com.torlario.apps.android.torlario.extra.SERVICE_ID";
	public static final String EXTRA_SERVICE_NAME = "com.torlario.apps.android.torlario.extra.SERVICE_NAME";
	
	/**
	 * The fragment inflated from the layout; it stays null when there is no intent, and the
	 * callbacks below check for that.
	 */
	private SourceFragment sourceFragment_ = null;
	
	public SourceActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		
		// The content view has to be set before findFragmentById can find the layout's R.id.source
		// fragment.
		setContentView(R.layout.activity_source);
		
		setupSubActivity();
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		else {
			String connectionId = intent.getStringExtra(EXTRA_CONNECTION_ID);
			String serviceId = intent.getStringExtra(EXTRA_SERVICE_ID);
			String serviceName = intent.getStringExtra(EXTRA_SERVICE_NAME);
			
			// An unrecognised service id gives -1, and that value is passed to setIconResource
			// unchanged.
			int serviceIcon = getSmallServiceIcon(serviceId);
			
			FragmentManager fm = getSupportFragmentManager();
			sourceFragment_ = (SourceFragment) fm.findFragmentById(R.id.source);
			sourceFragment_.setSourceInformation(serviceId, serviceName, connectionId);
			
			ActionBar actionBar = getTheActionBar();
			actionBar.setIconResource(serviceIcon);
			actionBar.showIcon();
			actionBar.showIconAsUp(true);
			// The name is wrapped in <b> and parsed as HTML to get a bold title, so any markup
			// characters in the name are read as HTML too.
			actionBar.setTitle(Html.fromHtml("<b>" + serviceName + "</b>"));
			actionBar.showTitle();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
		super.onResume();
    }
	
	@Override
    public void onPause() {
    	super.onPause();
    }
	
	@Override
	protected void onTorlarioAccountDestroyed() {
		// The fragment is notified before the base class handles account teardown.
		if (sourceFragment_ != null) {
			sourceFragment_.onTorlarioAccountDestroyed();
		}
		
		super.onTorlarioAccountDestroyed();
	}
	
	@Override
	protected boolean onConnectivityChange(boolean activeNetworkState) {

		boolean handled = false;
		
		// Only a fragment that is resumed, not detached and not being removed receives the change;
		// in every other case the method returns false.
		if (sourceFragment_ != null && sourceFragment_.isResumed() && !sourceFragment_.isDetached() && !sourceFragment_.isRemoving()) {
			handled = sourceFragment_.onConnectivityChange(activeNetworkState);
		}
		
		return handled;
	}
	
	/**
	 * Matches the service id exactly and case-sensitively against a fixed set of ids and returns
	 * that service's drawable, or -1 for any other id. It calls equals on serviceId, so the id
	 * must not be null.
	 */
	private int getSmallServiceIcon(String serviceId) {
		
		if (serviceId.equals("picasa")) {
			return R.drawable.service_picasa;
		}
		else if (serviceId.equals("dropbox")) {
			return R.drawable.service_dropbox;
		}
		else if (serviceId.equals("facebook")) {
			return R.drawable.service_facebook;
		}
		else if (serviceId.equals("flickr")) {
			return R.drawable.service_flickr;
		}
		else if (serviceId.equals("tumblr")) {
			return R.drawable.service_tumblr;
		}
		else if (serviceId.equals("instapaper")) {
			return R.drawable.service_instapaper;
		}
		else if (serviceId.equals("google-docs")) {
			return R.drawable.service_googledocs;
		}
		else if (serviceId.equals("instagram")) {
			return R.drawable.service_instagram;
		}
		else if (serviceId.equals("twitter")) {
			return R.drawable.service_twitter;
		}
		
		return -1;
	}
}
