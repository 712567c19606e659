/*
 * Drives image loading for the children of an AdapterView from its scroll, touch and selection
 * events. While the view is idle or being dragged, each visible child's tag is passed to the
 * updater to schedule a download; when a fling starts, downloads are cancelled. When a fling ends,
 * a finger lifts or an item is selected, a MESSAGE_BIND message goes to a Handler on the thread
 * that built the helper, and performBind binds images for every attached child and redraws the
 * view. The two onScroll methods and onScrollStateChanged override no listener, so the owner must
 * call them, and this object must be registered as the touch and item-selected listener.
 */
package com.torlario.apps.android.torlario.utils;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

public class AdapterViewDownloadHelper implements OnTouchListener, OnItemSelectedListener {

    /**
     * Callbacks the helper drives; scheduleDownload and bindImage receive a child view's tag,
     * which is null for a child with no tag.
     */
    public static interface AdapterViewUpdater {
        public void cancelDownloads();

        public void scheduleDownload(Object o);

        public void bindImage(Object o);
    }

    /**
     * Delay in milliseconds before the bind when a fling stops while a finger is still down; with
     * the finger up the bind is sent at once.
     */
    private static final int DELAY = 225;

    private static final int MESSAGE_BIND = 1;
    private static final int MESSAGE_DOWNLOAD = 2;

    /**
     * Static, so it holds no hidden reference to a helper; the helper travels in msg.obj instead.
     * Because no Looper is passed, it runs on the Looper of the thread that created the helper.
     */
    private static class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_BIND:
                    AdapterViewDownloadHelper helper = (AdapterViewDownloadHelper) msg.obj;
                    helper.performBind();
                    break;
                case MESSAGE_DOWNLOAD:
                    break;
            }
        }
    }

    private AdapterViewUpdater updater_ = null;

    private Handler scrollHandler_ = new ScrollHandler();

    /**
     * Starts idle so onScroll calls made before any state change still schedule downloads.
     */
    private int lastScrollState_ = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * True until a touch event other than up or cancel arrives; it picks zero or DELAY when a
     * fling ends.
     */
    private boolean isFingerUp_ = true;

    private boolean isBindPending_;

    private int lastFirstVisibleItem_ = -1;

    private AdapterView<?> adapterView_ = null;

    public AdapterViewDownloadHelper(AdapterView<?> av, AdapterViewUpdater updater) {
        adapterView_ = av;
        updater_ = updater;
    }

    /**
     * Only while idle does each scroll callback request downloads for all attached children.
     * During a drag or fling nothing happens here, and onScrollStateChanged handles those states.
     */
    public void onScroll(AdapterView<?> adapterView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (lastScrollState_ == OnScrollListener.SCROLL_STATE_IDLE) {
            lastFirstVisibleItem_ = firstVisibleItem;
            int childCount = adapterView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = adapterView.getChildAt(i);
                if (childView != null) {
                    Object data = childView.getTag();
                    updater_.scheduleDownload(data);
                }
            }
        }
    }

    /**
     * Grid-style variant: the column count and the position arrays are not consulted, and unlike
     * the list variant it does not record the first visible position.
     */
    public void onScroll(AdapterView<?> adapterView, int numColumns, int[] firstVisibleItem, int[] lastVisibleItem,
                         int totalItemCount) {
        if (lastScrollState_ == OnScrollListener.SCROLL_STATE_IDLE) {
            int childCount = adapterView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = adapterView.getChildAt(i);
                if (childView != null) {
                    Object data = childView.getTag();
                    updater_.scheduleDownload(data);
                }
            }
        }
    }

    /**
     * Leaving a fling queues a bind, and entering one drops any queued bind. The download branch
     * below then runs for the new state.
     */
    public void onScrollStateChanged(AdapterView<?> adapterView, int scrollState) {

        if (lastScrollState_ == OnScrollListener.SCROLL_STATE_FLING && scrollState != OnScrollListener.SCROLL_STATE_FLING) {
            Handler handler = scrollHandler_;
            // The new message is not queued yet when removeMessages runs, so only an older pending
            // bind is dropped and at most one stays queued.
            Message msg = handler.obtainMessage(MESSAGE_BIND, this);
            handler.removeMessages(MESSAGE_BIND);
            // Example: a fling stopped by the finger landing reports TOUCH_SCROLL with isFingerUp_
            // false, so the bind waits 225 ms. A fling that coasts to IDLE after the lift binds
            // with no delay.
            handler.sendMessageDelayed(msg, isFingerUp_ ? 0 : DELAY);
            isBindPending_ = true;
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            isBindPending_ = false;
            scrollHandler_.removeMessages(MESSAGE_BIND);
        }

        // Idle and touch scrolling both request downloads for the visible children; only the fling
        // state reaches cancelDownloads.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            int childCount = adapterView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = adapterView.getChildAt(i);
                if (childView != null) {
                    Object data = childView.getTag();
                    updater_.scheduleDownload(data);
                }
            }
        } else {
            updater_.cancelDownloads();
        }

        // Stored last so the checks above compare the previous state with the new one.
        lastScrollState_ = scrollState;
    }

    /**
     * Returns false so the view still handles the touch. A lift or cancel outside a fling binds at
     * once. A lift that starts a fling leaves the bind to the end of the fling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        isFingerUp_ = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        if (isFingerUp_ && lastScrollState_ != OnScrollListener.SCROLL_STATE_FLING) {
            scheduleBind();
        }
        return false;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A selection while the stored state is not idle forces it back to idle and binds
        // immediately.
        if (lastScrollState_ != OnScrollListener.SCROLL_STATE_IDLE) {
            lastScrollState_ = OnScrollListener.SCROLL_STATE_IDLE;
            scheduleBind();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void performBind() {
        // Runs on the handler's thread. It uses the view given to the constructor, not the one
        // passed to the callbacks, and gives each attached child's tag to bindImage. The view is
        // then invalidated so it redraws with the bound images.
        isBindPending_ = false;

        AdapterView<?> av = adapterView_;
        int childCount = av.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = av.getChildAt(i);
            if (childView != null) {
                Object data = childView.getTag();
                updater_.bindImage(data);
            }
        }

        av.invalidate();
    }

    private void scheduleBind() {
        // Unlike the fling-end path, this always sends with no delay, and it replaces any bind
        // that is already queued.
        Handler handler = scrollHandler_;
        Message msg = handler.obtainMessage(MESSAGE_BIND, this);
        handler.removeMessages(MESSAGE_BIND);
        isBindPending_ = true;
        handler.sendMessage(msg);
    }

}
