/*
 * Opens a link in the SourceLinkFragment declared in the layout by loading the EXTRA_SOURCE_LINK
 * URL. The title is the source_link_title string formatted with the source name, shown in bold
 * with an up icon.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.phone.SourceLinkFragment;

public class SourceLinkActivity extends BaseActivity {
	
	public static final String EXTRA_SOURCE_LINK = "com.torlario.apps.android.torlario.extra.SOURCE_LINK";
	public static final String EXTRA_SOURCE_NAME = "com.torlario.apps.android.torlario.extra.SOURCE_NAME";
	public static final String EXTRA_SOURCE_REDIRECTED_LINK = "com.torlario.apps.android.torlario.extra.SOURCE_REDIRECTED_LINK";

	public SourceLinkActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// This screen requests no window features and no orientation lock, so it follows the
		// default orientation.
		super.onCreate(savedInstanceState);
		
		setContentView(com.torlario.apps.android.torlario.R.layout.activity_source_link);
		
		setupSubActivity();
		
		Intent intent = getIntent();
		if (intent == null) {
			
			finish();
		}
		else {
			// The fragment comes from the inflated layout, so this lookup has to follow
			// setContentView.
			final SourceLinkFragment sourceLinkFragment = (SourceLinkFragment) getSupportFragmentManager().findFragmentById(R.id.sourcelink_fragment);
			sourceLinkFragment.loadUrl(intent.getStringExtra(EXTRA_SOURCE_LINK));
			
			// The source name is passed as the format argument of the title string resource, and
			// the result is then bolded the same way as on the other source screens.
			String nameTitle = getResources().getString(com.torlario.apps.android.torlario.R.string.source_link_title, intent.getStringExtra(EXTRA_SOURCE_NAME));
			getTheActionBar().setTitle(Html.fromHtml("<b>" + nameTitle + "</b>"));
			getTheActionBar().showTitle();
			getTheActionBar().showIconAsUp(true);
		}
	}
}
