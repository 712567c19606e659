package com.torlario.apps.android.torlario.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders a result for a view off the UI thread and hands it back to the view on the UI thread.
 * renderView() runs prepare() at once, then render() for each pass on a worker thread, then
 * update() with that pass's result. Only the newest renderView() of a view counts: a view that is
 * rendered again (a recycled row) skips the remaining passes of its older request and never gets
 * their results.
 */
public abstract class ViewRenderer<I, O> {

	private final ThreadPoolExecutor executor_;
	private final int passCount_;
	private final boolean firstPassImmediate_;
	private final Handler handler_ = new Handler(Looper.getMainLooper());
	private final Map<View, Object> requests_ = Collections.synchronizedMap(new WeakHashMap<View, Object>());

	/**
	 * @param threadCount worker threads rendering at the same time
	 * @param passCount passes per view; render() and update() get the pass index 0..passCount-1
	 * @param firstPassImmediate if true, pass 0 is rendered and applied on the calling thread
	 * @param threadPriority android.os.Process priority of the workers, e.g. 10 (background)
	 */
	public ViewRenderer(int threadCount, int passCount, boolean firstPassImmediate, final int threadPriority) {
		passCount_ = passCount;
		firstPassImmediate_ = firstPassImmediate;
		executor_ = new ThreadPoolExecutor(threadCount, threadCount, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable runnable) {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Process.setThreadPriority(threadPriority);
								runnable.run();
							}
						}, "ViewRenderer");
						thread.setDaemon(true);
						return thread;
					}
				});
		executor_.allowCoreThreadTimeOut(true);
	}

	/**
	 * Runs on the UI thread before any render; gets the number of passes.
	 */
	protected abstract void prepare(View view, I input, int passCount);

	/**
	 * Runs on a worker thread (unless the first pass is immediate).
	 */
	protected abstract O render(I input, int pass);

	/**
	 * Runs on the UI thread with the result of render() for the same pass.
	 */
	protected abstract void update(View view, O output, int pass);

	/**
	 * Call on the UI thread.
	 */
	public void renderView(final View view, final I input) {
		final Object request = new Object();
		requests_.put(view, request);
		prepare(view, input, passCount_);

		int firstPass = 0;
		if (firstPassImmediate_ && passCount_ > 0) {
			update(view, render(input, 0), 0);
			firstPass = 1;
		}
		if (firstPass >= passCount_) {
			return;
		}
		final int fromPass = firstPass;
		executor_.execute(new Runnable() {
			@Override
			public void run() {
				for (int pass = fromPass; pass < passCount_; pass++) {
					if (requests_.get(view) != request) {
						return;
					}
					final O output = render(input, pass);
					final int donePass = pass;
					handler_.post(new Runnable() {
						@Override
						public void run() {
							if (requests_.get(view) == request) {
								update(view, output, donePass);
							}
						}
					});
				}
			}
		});
	}
}
