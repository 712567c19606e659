/*
 * Callbacks a hosting activity forwards to its fragment: account loss, scroll-to-top, connectivity
 * and search.
 */
package com.torlario.apps.android.torlario.ui;

public interface BaseFragment {
	void onTorlarioAccountDestroyed();
	void onScrollToTop();
	boolean onConnectivityChange(boolean connected);

	void searchQueryChanging(String text);
	void searchQueryChanged(String text);
	boolean onSearchRequested();
}
