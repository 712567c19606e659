/*
 * Hosts a WebView with back, forward, reload and stop buttons and a progress bar, and keeps those
 * controls in step with page loads. The WebViewClient and WebChromeClient set up in onCreateView
 * pass page-start, page-finish, link, title and progress callbacks to the fragment's own handlers.
 * The URL to show is kept in url_ so that it survives pause and resume. loadUrl may be called
 * before the view exists, and onResume then loads the stored URL. onPause saves the current URL
 * and then, depending on OSHelper.isHoneycomb(), either pauses the WebView or blanks it, and
 * onResume reloads the page in the blanked case.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.ProgressBar;
import com.torlario.apps.android.torlario.utils.OSHelper;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView_ = null;

    private ProgressBar loadingProgress_ = null;

    private ImageButton buttonBack_ = null;

    private ImageButton buttonForward_ = null;

    private ImageButton buttonReload_ = null;

    private ImageButton buttonStop_ = null;

    private LinearLayout moreActionsContainer_ = null;

    /**
     * URL to load at the next resume; loadUrl sets it, and onPause overwrites it with the page the
     * WebView is showing.
     */
    private String url_ = null;

    /**
     * True until onResume has loaded url_ once; when OSHelper.isHoneycomb() is true, later resumes
     * skip the load because the paused WebView still holds its page.
     */
    private boolean firstLoad_ = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // The layout must contain every one of these ids, since the listener setup below
        // dereferences the buttons at once.
        webView_ = (WebView) view.findViewById(R.id.webview);
        loadingProgress_ = (ProgressBar) view.findViewById(R.id.webview_loading_progressbar);
        buttonBack_ = (ImageButton) view.findViewById(R.id.webview_back);
        buttonForward_ = (ImageButton) view.findViewById(R.id.webview_forward);
        buttonReload_ = (ImageButton) view.findViewById(R.id.webview_reload);
        buttonStop_ = (ImageButton) view.findViewById(R.id.webview_stop);
        moreActionsContainer_ = (LinearLayout) view.findViewById(R.id.more_action_container);

        buttonBack_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonBackClicked();
                }
                });

        buttonForward_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonForwardClicked();
                }
                });

        buttonStop_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonStopClicked();
                }
                });

        buttonReload_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonReloadClicked();
                }
                });

        // Pages run JavaScript and are laid out at a wide viewport, then scaled to fit the screen
        // width.
        webView_.getSettings().setJavaScriptEnabled(true);
        webView_.getSettings().setPluginsEnabled(true);
        webView_.getSettings().setLoadWithOverviewMode(true);
        webView_.getSettings().setUseWideViewPort(true);
        webView_.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    super.onPageStarted(webView, url, favicon);
                    onPageLoading();
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    onPageLoaded();
                }

                // onUrlChanged returns true, so the WebView does not handle the link itself; the
                // default handler loads it into this same WebView instead.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return onUrlChanged(url);
                }
            });

        webView_.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onReceivedTitle(WebView webView, String title) {
                    onTitleChanged(title);
                }

                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    onLoadingProgressChanged(newProgress);
                }
            });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the progress bar drawn above the WebView within their shared parent.
        loadingProgress_.bringToFront();
        if (OSHelper.isHoneycomb()) {
            webView_.onResume();
        }
        // Loads url_ on the first resume after loadUrl, or on every resume when isHoneycomb() is
        // false, because onPause then replaced the page with about:blank. Example: isHoneycomb()
        // true and firstLoad_ false means no load, and the resumed WebView keeps its page.
        if (url_ != null && (firstLoad_ || !OSHelper.isHoneycomb())) {
            webView_.loadUrl(url_);
            firstLoad_ = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read before any blanking, so getUrl still returns the page the user was on.
        url_ = webView_.getUrl();
        if (OSHelper.isHoneycomb()) {
            webView_.onPause();
        } else {
            // Without the WebView pause call, loading a blank page stops the old page's activity;
            // onResume loads url_ again.
            webView_.loadUrl("about:blank");
        }
    }

    public void loadUrl(final String url) {
        url_ = url;
        if (webView_ != null) {
            webView_.loadUrl(url_);
        } else {
            // If the load happened in onCreate, then the url will be reloaded at
            // resume time. If the OS is below 3.0, it is necessary to load again
            // the url to bypass Android's WebView limitations
            firstLoad_ = true;
        }
    }

    /**
     * Lets callers add their own action views; returns null until onCreateView has run.
     */
    public ViewGroup getMoreActionsContainer() {
        return moreActionsContainer_;
    }

    private void onButtonBackClicked() {
        // The guard turns a click with no history into a no-op.
        if (webView_.canGoBack()) {
            webView_.goBack();
        }
    }

    private void onButtonForwardClicked() {
        if (webView_.canGoForward()) {
            webView_.goForward();
        }
    }

    private void onButtonStopClicked() {
        webView_.stopLoading();
    }

    private void onButtonReloadClicked() {
        webView_.reload();
    }

    /**
     * Hook for subclasses that want to intercept links. The return value goes back to
     * shouldOverrideUrlLoading, and because true stops the WebView from loading, this default
     * loads the URL explicitly.
     */
    protected boolean onUrlChanged(String url) {
        webView_.loadUrl(url);
        return true;
    }

    /**
     * Empty hook for subclasses; it receives each page title reported by the WebChromeClient.
     */
    protected void onTitleChanged(String title) {
    }

    private void onLoadingProgressChanged(int newProgress) {
        // newProgress comes straight from WebChromeClient, on its 0 to 100 scale.
        loadingProgress_.setProgress(newProgress);
    }

    private void onPageLoading() {
        // Back and forward follow the current history. While a page loads, stop takes the place of
        // reload and the progress bar shows; onPageLoaded reverses both.
        buttonBack_.setEnabled(webView_.canGoBack());
        buttonForward_.setEnabled(webView_.canGoForward());
        buttonStop_.setVisibility(View.VISIBLE);
        buttonReload_.setVisibility(View.GONE);
        loadingProgress_.setVisibility(View.VISIBLE);
    }

    private void onPageLoaded() {
        buttonBack_.setEnabled(webView_.canGoBack());
        buttonForward_.setEnabled(webView_.canGoForward());
        buttonStop_.setVisibility(View.GONE);
        buttonReload_.setVisibility(View.VISIBLE);
        loadingProgress_.setVisibility(View.GONE);
    }

}
