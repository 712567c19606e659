package com.torlario.apps.android.torlario.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.CookieStore;
import com.torlario.apps.android.torlario.utils.HttpHelper;
import com.torlario.apps.android.torlario.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Cache {

	private static final String TAG = Cache.class.getSimpleName();
	private static final int APP_VERSION = 1;
	
	/**
	 * This stays null until the initialization task finishes, and stays null if opening fails.
	 * Until then, disk lookups miss and saves are skipped with a warning.
	 */
	private DiskLruCache diskCache_ = null;
    private final MemoryLruCache memCache_;
    
    private final Context context_;
    private final Resources resources_;
    private final Handler handler_;
    private final ConcurrentHashMap<String, CacheRequest> cacheRequests_;
    private final ExecutorService executorService_;

	public Cache(Context context) {
		context_ = context;
		resources_ = context_.getResources();
		handler_ = new Handler();
		cacheRequests_ = new ConcurrentHashMap<String, CacheRequest>();
		executorService_ = Executors.newFixedThreadPool(4);
		
		// Setup memory cache
		int memClass = ((ActivityManager) context_.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	    // The memory class is in megabytes, so this is a quarter of the app heap in bytes. For
	    // example, 64 MB gives 1024*1024*64/4 = 16777216 bytes.
	    int size = 1024 * 1024 * memClass / 4;
	    memCache_ = new MemoryLruCache(size);
	    
	    // Setup disk cache
	    new AsyncDiskCacheInitializationTask().execute();
	}
	
	public void wipeClean() {
		// Clear memory cache
		memCache_.evictAll();
		
		// Delete disk cache
		if (diskCache_ != null) {
			try {
				diskCache_.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reset and reinialize
		diskCache_ = null;
		// The cache is reopened in the same directory. Disk calls made before the task finishes
		// find no disk cache.
		new AsyncDiskCacheInitializationTask().execute();
	}
	
	public void close() {
		if (diskCache_ == null) {
			Logger.warn(TAG, "close() - No Disk Cache");
		} else {
		    try {
			    diskCache_.close();
		    } catch (IOException e) {
			    Logger.warn(TAG, "close() - Unable to close DiskCache - " + e.getMessage());
		    }
		}
	}
	
	public Bitmap getServiceIcon(String slug) {
		Bitmap bitmap = null;
		// Slugs are stored in the same memory cache as image keys, so a slug and an image key with
		// the same text share one entry.
		bitmap = memCache_.getBitmap(slug);
	    if (bitmap != null) {
	    	Logger.notify(TAG, "getServiceIcon(serviceSlug=" + slug + ") - Memory cache hit");
	    } else {
	    	bitmap = decodeServiceIcon(slug);
	    	if (bitmap != null) {
	    		memCache_.putBitmap(slug, bitmap);
	    	}
	    }
	    return bitmap;
	}

	private Bitmap decodeServiceIcon(String serviceSlug) {
		// An empty slug throws here. Slugs matching no case return null, are not put in memory,
		// and are decoded again on every call.
		switch (serviceSlug.charAt(0)) {
		    case 'd': // dropbox
			    return BitmapFactory.decodeResource(resources_, R.drawable.service_dropbox);
		    case 'f': // facebook, flickr
			    switch (serviceSlug.charAt(1)) {
			        case 'a': // facebook
			            return BitmapFactory.decodeResource(resources_, R.drawable.service_facebook);
			        case 'l': // flickr
			            return BitmapFactory.decodeResource(resources_, R.drawable.service_flickr);
			    }
		    break;
		    // Every slug starting with 'g' gets the same icon.
		    case 'g': // google, google docs
			    return BitmapFactory.decodeResource(resources_, R.drawable.service_googledocs);
		    case 'i': // instagram, instapaper
		    	// "instagram" and "instapaper" share their first letters, so they are told apart
		    	// by their last letter.
		    	switch (serviceSlug.charAt(serviceSlug.length()-1)) {
		            case 'm': // instagram
		                return BitmapFactory.decodeResource(resources_, R.drawable.service_instagram);
		            case 'r': // instapaper
		                return BitmapFactory.decodeResource(resources_, R.drawable.service_instapaper);
		    	}
		    break;
		   	case 'p': // picasa
		   		return BitmapFactory.decodeResource(resources_, R.drawable.service_picasa);
		   	case 't': // tumblr, twitter
		   	   	switch (serviceSlug.charAt(1)) {
		   	   		case 'u': // tumblr
		   	   			return BitmapFactory.decodeResource(resources_, R.drawable.service_tumblr);
		   	   		case 'w': // twitter
		   	   			return BitmapFactory.decodeResource(resources_, R.drawable.service_twitter);
		   	   	}
		   	break;
		}
		return null;
	}
	
	//
	// Methods to work only with the Memory Cache
	//
	
	public Bitmap getBitmapFromMemoryCache(final String key) {
		Bitmap bitmap = null;
		
		if (key != null && key.length() > 0) {
	        bitmap = memCache_.getBitmap(key);
		    if (bitmap != null) {
		    	Logger.notify(TAG, "getBitmapFromMemoryCache(key=" + key + ") - Memory cache hit");
		    }
		}

		return bitmap;
	}
	
	/**
	 * Async load a Bitmap in the cache and retrieve the results using the provided callback.
	 * All operations are carried out in a background thread except for the listener callback which
	 * will take place in the calling thread's message loop.
	 * 
	 * 
	 * @param key
	 * @param postProcessing
	 */
	public CacheRequest requestBitmap(Object token, final String key, final String url, PostProcessing postProcessing, CacheRequestListener listener) {
		CacheRequest cacheRequest;
		boolean schedule = false;
		
		// Get or add cache request to hash
		cacheRequest = cacheRequests_.get(url);
		if (cacheRequest == null) {
			schedule = true;
			cacheRequest = new CacheRequest(key, url, postProcessing);
		}
		// Add listener to request
		cacheRequest.addListener(token, listener);
		
		// Schedule if needed
		if (schedule) {
			// The request is put in the map before its task is submitted, so later calls for the
			// same url join it instead of starting another download.
			cacheRequests_.put(url, cacheRequest);
			cacheRequest.task_ = executorService_.submit(new ImageDownloaderRunnable(context_, cacheRequest));
		}
		
		return cacheRequest;
	}
	
	public void cancelBitmapRequest(CacheRequest cacheRequest) {
		CacheRequest cacheRequest_;
		Iterator<String> iterator = cacheRequests_.keySet().iterator();
	    while (iterator.hasNext()) {
            String key = iterator.next();
            // Lookup
            cacheRequest_ = cacheRequests_.get(key);
	        if (cacheRequest_ != null && cacheRequest_ == cacheRequest) {
	        	// A request is only cancelled once it has no listeners left and its task has not
	        	// started. Once run() has called markAsRunning, the entry stays and the handler
	        	// removes it when the download finishes.
	        	if (cacheRequest_.listeners_.size() <= 0) {
	        		if (cacheRequest_.task_ != null && cacheRequest_.isRunning_ == false) {
	        			// cancel(false) does not interrupt a running task. It only stops a task
	        			// that has not started.
	        			cacheRequest_.task_.cancel(false);
	        		    // Remove request
		        		iterator.remove();
	        		}
	        	}
	        	// The loop stops at the first identical request, whether or not it was removed.
	        	break;
	        }
	    }
	}
	
	//
	// Convenience method to work with both the Memory and Disk
	// caching mechanisms.  
	//
	
	private Bitmap getBitmap(final String key) {
		// Lookup item in Memory cache
		Bitmap bitmap = memCache_.getBitmap(key);
		if (bitmap != null) {
	    	Logger.notify(TAG, "getBitmap(key=" + key + ") - Memory cache hit");
	    } else {
            // If not cached, check disk cache
			bitmap = loadFromDiskCache(key);
			if (bitmap != null) {
				// Store into Memory cache
				memCache_.putBitmap(key, bitmap);
				Logger.notify(TAG, "getBitmap(key=" + key + ") - Disk cache hit");
			}
        }
		return bitmap;
	}
	
	public Bitmap getBitmapOrDownload(final String key, final String url, final PostProcessing postProcessing) {
		// A null or empty key or url returns null before any cache lookup.
		if (key == null || key.length() <= 0) return null;
		if (url == null || url.length() <= 0) return null;
		
		// Lookup item in Memory cache
		Bitmap bitmap = memCache_.getBitmap(key);
		if (bitmap != null) {
	    	Logger.notify(TAG, "getBitmapOrDownload(key=" + key + ") - Memory cache hit");
	    } else {
            // If not cached, check disk cache
			bitmap = loadFromDiskCache(key);
			if (bitmap != null) {
				// Store into Memory cache
				memCache_.putBitmap(key, bitmap);
				Logger.notify(TAG, "getBitmapOrDownload(key=" + key + ") - Disk cache hit");
			} else {
				// If not cached, download from network
				bitmap = downloadImage(url);
				
				// Post-processing is only applied to freshly downloaded images. Memory and disk
				// hits are returned as stored.
				if (bitmap != null) {
					// Process bitmap if necessary
					if (postProcessing != null) {
						bitmap = postProcessing.doPostProcessing(bitmap);
					}
					if (bitmap != null) {
					    // Store into Memory cache
					    memCache_.putBitmap(key, bitmap);
					    // Store into Disk cache
					    saveToDiskCache(key, bitmap);
					    Logger.notify(TAG, "getBitmapOrDownload(key=" + key + ") - Network hit");
					}
				}
			}
	    }
		
		return bitmap;
	}
	
    /**
     * Reads the bitmap input stream from the cache file specified by the key.
     * 
     * @param key
     * @return the Bitmap or null if one is not in the Disk Cache matching the provided key
     */
    private Bitmap loadFromDiskCache(String key) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		
		if (diskCache_ == null) {
			Logger.warn(TAG, "loadFromDiskCache(key=" + key + ") - No Disk Cache");
		} else {
		    try {
			    snapshot = diskCache_.get(key);
			    if (snapshot != null) {
			    	// A stream that cannot be decoded gives null. The finally block still closes
			    	// the snapshot after this return.
			    	bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
				    return bitmap;
			    }
		    } catch (IOException e) {
			    Logger.warn(TAG, "loadFromDiskCache(key=" + key + ") - Unable to load entry from DiskCache - " + e.getMessage());
		    } finally {
			    if (snapshot != null) {
				    snapshot.close();
			    }
		    }
		    // This is also reached after an IOException, with bitmap still null.
		    Logger.warn(TAG, "loadFromDiskCache(key=" + key + ") - Entry is NOT in DiskCache");
		}
		return bitmap;
    }
    
    /**
     * Saves the Bitmap to the Disk Cache.  Where the key points to the saved 
     * bitmap's file.
     * 
     * @param key
     * @param bitmap
     */
    private void saveToDiskCache(String key, Bitmap bitmap) {
		DiskLruCache.Editor editor = null;
		OutputStream out = null;
		
		if (diskCache_ == null) {
			Logger.warn(TAG, "saveToDiskCache(key=" + key + ") - No Disk Cache");
		} else {
		    try {
			    editor = diskCache_.edit(key);
			    // A null editor means the entry cannot be edited now, so the save is skipped.
			    if (editor == null) {
			    	return;
			    }
		    } catch (IOException e) {
			    Logger.warn(TAG, "saveToDiskCache(key=" + key + ") - Unable to add entry to DiskCache - " + e.getMessage());
			    return;
		    }
		    
		    // Write image bytes to disk
		    try {
			    out = editor.newOutputStream(0);
			    // PNG is lossless, so the quality argument has no effect on the output.
			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			    out.close();
			    // The entry only becomes visible after commit, which follows the stream close.
			    editor.commit();
		    } catch (IOException e) {
			    Logger.warn(TAG, "saveToDiskCache(key=" + key + ") - Unable to insert entry to DiskCache - " + e.getMessage());
			    return;
		    }
		}
    }
	
    /**
     * Downloads the image found at specified url.  
     * 
     * @param url
     * @return Bitmap or NULL if retreival was unsuccessful
     */
    protected Bitmap downloadImage(String url) {
		boolean shouldRetryCookieExpired = false;
		int retryCount = 0;
	   
		do {
			// A retry only happens after HttpHelper has handled the expired cookie. If it reports
			// failure, no second request is made.
			if (shouldRetryCookieExpired) {
	        	// ask UI to handle COOKIE expired
	        	if (!HttpHelper.getInstance().onTorlarioCookieExpired()) {
	        		return null;
	        	}
	        	shouldRetryCookieExpired = false;
			}

	    	// prepare the HTTP request
	    	final HttpGet httpRequest = new HttpGet(url);
	    	// Only hosts inside the API domain get the session cookie. Images from other hosts are
	    	// fetched without it.
	    	final boolean torlarioHost = isHostInDomain(httpRequest.getURI().getHost(), ApiContract.getDomain(context_));
	    	if (torlarioHost) {
	    		httpRequest.addHeader("Cookie", CookieStore.getInstance().getCookie(ApiContract.getCookieDomain(context_)));
	    	}
	
	    	// execute the request
	    	Bitmap bitmap;
	    	HttpResponse httpResponse;
			try {
			    httpResponse = HttpHelper.getInstance().execute(httpRequest);
			} catch (IOException e) {
				Logger.error(TAG, "downloadImage(url=" + url + ") - " + e.getMessage()); 
				return null;
			}
	    	if (httpResponse == null) {
	    		Logger.error(TAG, "downloadImage(url=" + url + ") - No Http Response");
	    		return null;
	    	}
	    	
	    	// check status code
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
	    	if (statusCode == HttpStatus.SC_OK) {
        		// download image
    	    	InputStream httpBody;
				try {
					httpBody = httpResponse.getEntity().getContent();
				} catch (IllegalStateException e) {
					Logger.error(TAG, "downloadImage(url=" + url + ") - Unable to get Http Body - " + e.getMessage()); 
					return null;
				} catch (IOException e) {
					Logger.error(TAG, "downloadImage(url=" + url + ") - Unable to get Http Body - " + e.getMessage()); 
					return null;
				}
	            bitmap = BitmapFactory.decodeStream(httpBody);  
	            // close input stream
	            try {
					httpBody.close();
				} catch (IOException e) {
					// ignore
				}
	            // consume content
	            HttpHelper.contentConsumed(httpResponse);
	            return bitmap;
	    	}

	    	// Failures from other hosts are logged with the request headers and body and are never
	    	// retried. For the API domain, only a 401 leads to a retry.
	    	if (torlarioHost == false) {
	    		final String body = HttpHelper.readHttpBody(httpResponse);
	    		// debug
	    		Logger.error(TAG, "downloadImage(url=" + url + ") - statusCode=" + httpResponse.getStatusLine().getStatusCode());
	    		// dump request info
	    		for (Header header : httpRequest.getAllHeaders()) {
			    	Logger.error(TAG, "header[" + header.getName() + "]=" + header.getValue()); 
	    		}
	    		// show possible error
	    		Logger.error(TAG, "body=" + body);
	    	} else {
	    		// handle COOKIE expired
	    		shouldRetryCookieExpired = (statusCode == HttpStatus.SC_UNAUTHORIZED);
	    	}
	        
        	// consume content
	    	HttpHelper.contentConsumed(httpResponse);
	   	} while (shouldRetryCookieExpired && ++retryCount<2);
	   	
		return null;
	}
	
	/**
	 * A leading dot on the domain is dropped before matching. With ".example.com", both
	 * "example.com" and "img.example.com" match, but "badexample.com" does not. A null host or an
	 * empty domain gives false.
	 */
	private static boolean isHostInDomain(String host, String domain) {
		if (host == null || domain == null || domain.length() == 0) {
			return false;
		}
		final String baseDomain = domain.startsWith(".") ? domain.substring(1) : domain;
		return host.equals(baseDomain) || host.endsWith("." + baseDomain);
	}
	
	protected void removeCacheRequest(CacheRequest cacheRequest) {
		CacheRequest cacheRequest_;
		Iterator<String> iterator = cacheRequests_.keySet().iterator();
	    while (iterator.hasNext()) {
            String key = iterator.next();
            cacheRequest_ = cacheRequests_.get(key);
	        // Entries are matched by identity, and at most one is removed.
	        if (cacheRequest_ != null && cacheRequest_ == cacheRequest) {
	        	// Remove reference from hash-map
	        	iterator.remove();
	        	break;
	        }
	    }
	}
	
	private class AsyncDiskCacheInitializationTask extends AsyncTask<Void, Void, DiskLruCache> {
	    @Override
	    protected DiskLruCache doInBackground(Void... unused) {
        	final File diskCacheDir;
            // The path is fixed on external storage and does not depend on the running package
            // name.
            String cachePath = Environment.getExternalStorageDirectory() + "/Android/data/com.torlario.media.apps.android.torlario/cache/";
            diskCacheDir = new File(cachePath);
	    	final DiskLruCache diskCache;
	    	try {
                // The value count is 1, so every entry uses stream index 0. Raising APP_VERSION
                // makes DiskLruCache drop the entries already on disk.
                diskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, 1, 100*1024*1024); // 100MB Disk Cache
            } catch (IOException e) {
                // Unable to create cache
        		Logger.error(Cache.TAG, "Unable to initialize disk cache - " + e.getMessage());
                return null;
            }
            return diskCache;
	    }
	 
	    @Override
	    protected void onPostExecute(DiskLruCache diskCache) {
	        // On failure, diskCache_ keeps its previous value, which is null after construction or
	        // wipeClean.
	        if (diskCache != null) {
	        	diskCache_ = diskCache;
	        }
	    }
	}
	
	public static class CacheRequest {
		private Future<?> task_ = null;
		private Object syncObject_ = new Object();
		private boolean isRunning_ = false;
	    private ConcurrentHashMap<Object, CacheRequestListener> listeners_ = new ConcurrentHashMap<Object, CacheRequestListener>();
	    private String key_, url_;
	    private PostProcessing postProcessing_;
	    
	    /**
	     * Constructor
	     * 
	     * @param key
	     * @param url
	     * @param postProcessing
	     */
	    public CacheRequest(String key, String url, PostProcessing postProcessing) {
	    	key_ = key;
			url_ = url;
			postProcessing_ = postProcessing;
	    }
	     
	    /**
	     * Process the bitmap
	     * 
	     * @param bitmap
	     * @return the processed bitmap
	     */
	    public Bitmap schedulePostProcessing(Bitmap bitmap) {
	     	// With no post-processing, the input bitmap is returned unchanged.
	     	return (postProcessing_ != null) ? postProcessing_.doPostProcessing(bitmap) : bitmap;
	    }
	    
	    /**
	     * Adds a CacheRequestListener to the request.
	     * 
	     * @param token
	     * @param listener
	     */
	    public void addListener(Object token, CacheRequestListener listener) {
	    	// Listeners are keyed by token, so adding again with the same token replaces the
	    	// earlier listener.
	    	listeners_.put(token, listener);
	    }
	    
	    /**
	     * Removes the specified CacheRequestListener
	     * 
	     * @param listener
	     */
	    public void removeListener(CacheRequestListener listener) {
		    Iterator<Object> iterator = listeners_.keySet().iterator();
		    while (iterator.hasNext()) {
	            Object token = iterator.next();
	            // Lookup
	            CacheRequestListener listener_ = listeners_.get(token);
		        // Listeners are compared by identity, and only the first token holding this
		        // listener is removed.
		        if (listener_ != null && listener_ == listener) {
		        	iterator.remove();
		        	break;
		        }
		    }
	    }
	    
	    protected void emitSuccess(Bitmap bitmap) {
	    	// Extract Listener
	    	Iterator<Object> iterator = listeners_.keySet().iterator();
		    while (iterator.hasNext()) {
	            Object token = iterator.next();
	            CacheRequestListener listener = listeners_.get(token);
	            if (listener != null) {
		            listener.onRequestCompleteWithSuccess(token, this, bitmap);
	            }
	        }
	    }
	    
	    protected void emitError() {
	    	// Extract Listener
	    	Iterator<Object> iterator = listeners_.keySet().iterator();
		    while (iterator.hasNext()) {
	            Object token = iterator.next();
	            CacheRequestListener listener = listeners_.get(token);
	            if (listener != null) {
		            listener.onRequestCompleteWithError(token, this);
	            }
	        }
	    }
	    
	    protected void markAsRunning() {
	    	synchronized (syncObject_) {
	    		isRunning_ = true;
	    	}
	    }
	    
	    protected boolean isRunning() {
	    	synchronized (syncObject_) {
	    		return isRunning_;
	    	}
	    }
	}
	
	public static interface CacheRequestListener {
		public void onRequestCompleteWithSuccess(Object object, CacheRequest cacheRequest, Bitmap bitmap);
		public void onRequestCompleteWithError(Object object, CacheRequest cacheRequest);
	}
	
	public static interface PostProcessing {
	    public Bitmap doPostProcessing(Bitmap bitmap);
	}
	
	private class ImageDownloaderListener extends Handler {
	 
	    // Our handle to the cache request
	    private CacheRequest cacheRequest_;

	    /**
	     * Constructor
	     * 
	     */
	    public ImageDownloaderListener(CacheRequest cacheRequest) {
	    	cacheRequest_ = cacheRequest;
	    }
	 
	    /**
	     * Handles messages sent from the ImageDownloaderRunnable
	     * 
	     */
	    @Override
	    public void handleMessage(Message msg) {
	     	// Figure out what message was sent
	        switch (msg.what) {
	          case ImageDownloaderRunnable.DOWNLOAD_SUCCESS: {
	        	Bitmap bitmap = (Bitmap) msg.obj;
	        	// Update memory cache
	        	if (bitmap != null && cacheRequest_ != null && cacheRequest_.key_ != null) {
		        	// The post-processed bitmap is what gets cached, in memory and on disk.
		        	memCache_.putBitmap(cacheRequest_.key_, bitmap);
				    // Store into Disk cache
				    saveToDiskCache(cacheRequest_.key_, bitmap);
		            // Returns the Bitmap to the listeners
		            cacheRequest_.emitSuccess(bitmap);
	        	}
	        	// Remove request
	        	removeCacheRequest(cacheRequest_);
	            break;
	          }
	          case ImageDownloaderRunnable.DOWNLOAD_ERROR: {
	        	// Notify the listeners of the failure
	            cacheRequest_.emitError();
	        	// Remove request
	        	removeCacheRequest(cacheRequest_);
	            break;
	          }
	          default:
	            super.handleMessage(msg);
	        }
	    }
	}
	
	private class ImageDownloaderRunnable implements Runnable {

    	/**
    	 * These are the only message codes the listener handles. Any other code goes to Handler's
    	 * default handling.
    	 */
    	public static final int DOWNLOAD_SUCCESS = 0x0100;  
    	public static final int DOWNLOAD_ERROR = 0x0101; 
		
		private Context context_;
	    // Our handle to the cache request
	    private CacheRequest cacheRequest_;
		// The handler to send messages back to the ImageDownloaderListener
        private Handler handler_;
		
	    public ImageDownloaderRunnable(Context context, CacheRequest cacheRequest) {
	    	// The listener handler is created on the thread calling requestBitmap, so that thread
	    	// needs a Looper. All listener callbacks, and the memory and disk cache writes in
	    	// handleMessage, run on that thread.
	    	handler_ = new ImageDownloaderListener(cacheRequest);
	    	context_ = context;
	    	cacheRequest_ = cacheRequest;
	    }

		@Override
		public void run() {
			// Mark cache as running
			cacheRequest_.markAsRunning();
			
			// Locals
	        Bitmap bitmap;
	        Handler handler = handler_;
	        
	        // Memory and disk are checked before the network. Post-processing is only applied to
	        // freshly downloaded images, since cached ones were stored already processed.
	        bitmap = getBitmap(cacheRequest_.key_);
	        if (bitmap == null) {
		        bitmap = downloadImage(cacheRequest_.url_);
		        if (bitmap == null) {
		        	// Download failed
		        	Logger.error(TAG, "ImageDownloaderRunnable: Download FAILURE");
		        } else {
		        	Logger.notify(TAG, "ImageDownloaderRunnable: key=" + cacheRequest_.key_ + ", url=" + cacheRequest_.url_ + " - Network hit");
		        	bitmap = cacheRequest_.schedulePostProcessing(bitmap);
		        }
	        }
	        // DOWNLOAD_SUCCESS is only sent with a non-null bitmap. A failed download or
	        // post-processing that returns null sends DOWNLOAD_ERROR.
	        if (bitmap != null) {
		        // Create Message to be sent back to the ImageDownloaderListener
		        handler.sendMessage(Message.obtain(handler, DOWNLOAD_SUCCESS, bitmap));
	        } else {
		        handler.sendMessage(Message.obtain(handler, DOWNLOAD_ERROR));
	        }
		}
	}
}
