package com.torlario.apps.android.torlario.utils;

import android.content.Context;

import com.torlario.apps.android.torlario.api.executor.ExecutorInterface;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The one HTTP client of the app, shared by every thread. Callers must consume each response
 * (contentConsumed) so its connection goes back to the pool.
 */
public class HttpHelper {

	private static final String TAG = HttpHelper.class.getSimpleName();

	private static final HttpHelper httpHelper_ = new HttpHelper();

	private final DefaultHttpClient httpClient_;

	private Context context_ = null;

	public static HttpHelper getInstance() {
		return httpHelper_;
	}

	private HttpHelper() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpClient_ = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * The context is kept for signing in again in onTorlarioCookieExpired().
	 */
	public void init(Context context) {
		context_ = context.getApplicationContext();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return httpClient_.execute(request);
	}

	/**
	 * Releases the response's content, if any. A null response is ignored.
	 */
	public static void contentConsumed(HttpResponse response) {
		if (response == null) {
			return;
		}
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Logger.warn(TAG, "contentConsumed: " + e.getMessage());
			}
		}
	}

	/**
	 * The body as text, or null when there is none or it cannot be read.
	 */
	public static String readHttpBody(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		try {
			return EntityUtils.toString(entity);
		} catch (IOException e) {
			Logger.warn(TAG, "readHttpBody: " + e.getMessage());
		} catch (ParseException e) {
			Logger.warn(TAG, "readHttpBody: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Signs in again the way an API call does when its session has expired, and stores the new
	 * token. Returns true on success.
	 */
	public boolean onTorlarioCookieExpired() {
		if (context_ == null) {
			return false;
		}
		return new SessionRenewal(context_).renew();
	}

	/**
	 * Gives access to ExecutorInterface.onCookieExpired(); it sends no request of its own.
	 */
	private static class SessionRenewal extends ExecutorInterface {

		SessionRenewal(Context context) {
			super(context);
		}

		boolean renew() {
			return onCookieExpired();
		}

		@Override
		public HttpRequestBase forgeRequest() {
			return null;
		}

		@Override
		public boolean processResponseData(HttpResponse response, Object dataObj) {
			return false;
		}
	}
}
