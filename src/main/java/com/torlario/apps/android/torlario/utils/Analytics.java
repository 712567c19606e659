/*
 * Forwards page views and events to GoogleAnalyticsTracker through one background thread held by a
 * singleton that is created lazily. track and trackEvent only wrap the tracker call in a Runnable
 * and add it to a static blocking queue. TrackerThread takes the tasks in FIFO order, sets five
 * custom variables before each one and then runs it. The constructor collects the device strings
 * first and queues the session-start task before starting the thread, so the session is set up
 * before any page view or event is sent.
 */
package com.torlario.apps.android.torlario.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torlario.apps.android.torlario.R;

import java.util.concurrent.LinkedBlockingQueue;

public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * Created by the first getInstance call and then reused; the context it keeps is the
     * application context, held in a static field.
     */
    private static Analytics instance_;
    private static Context applicationContext_;
    private static GoogleAnalyticsTracker gaTracker_;

    private static Object syncObject_ = new Object();
    /**
     * Unbounded FIFO shared by every caller and the single consumer thread; adding never blocks
     * the caller.
     */
    private static LinkedBlockingQueue<Runnable> taskQueue_ = new LinkedBlockingQueue<Runnable>();

    private static final String PROPERTY_APPLICATION_VERSION = "application_version";
    private static final String PROPERTY_USER_ID = "user_id";
    private static final String PROPERTY_DISPLAY_INFO = "display_info";
    private static final String PROPERTY_OS_VERSION = "os_version";
    private static final String PROPERTY_DEVICE_INFO = "device_info";

    private static String UA_CODE = "UA-XXXXXXXX-X";
    private static int DISPATCH_PERIOD = 300;

    /**
     * Scope codes passed as the last argument of setCustomVar: the user id is set per session and
     * the other four values per visitor.
     */
    private static final int VISITOR_SCOPE = 1; 
    private static final int SESSION_SCOPE = 2; 
    private static final int PAGE_SCOPE = 3; 

    /**
     * Custom-variable slots 1 to 5, one for each property the worker sets before every task.
     */
    private int LEVEL_0 = 1; 
    private int LEVEL_1 = 2; 
    private int LEVEL_2 = 3; 
    private int LEVEL_3 = 4; 
    private int LEVEL_4 = 5; 

    private String applicationVersion_;
    private String displayInfo_;
    private String OSVersion_;
    private String deviceInfo_;

    /**
     * Loops for the life of the process: take blocks until a task arrives, and an interrupt is
     * swallowed so the loop simply waits again.
     */
    private class TrackerThread extends Thread {
        public TrackerThread() {
            super(TrackerThread.class.getSimpleName());
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Runnable task = taskQueue_.take();

                    // Set custom variables
                    gaTracker_.setCustomVar(LEVEL_0, PROPERTY_APPLICATION_VERSION, applicationVersion_, VISITOR_SCOPE);
                    // The user id is read from preferences again for every task, so a change after
                    // startup shows up on the next hit sent.
                    gaTracker_.setCustomVar(LEVEL_1, PROPERTY_USER_ID, getUserId(), SESSION_SCOPE);
                    gaTracker_.setCustomVar(LEVEL_2, PROPERTY_DISPLAY_INFO, displayInfo_, VISITOR_SCOPE);
                    gaTracker_.setCustomVar(LEVEL_3, PROPERTY_OS_VERSION, OSVersion_, VISITOR_SCOPE);
                    gaTracker_.setCustomVar(LEVEL_4, PROPERTY_DEVICE_INFO, deviceInfo_, VISITOR_SCOPE);

                    // The task runs after the custom variables are set, so every hit, including
                    // the session-start task, carries them.
                    task.run();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Parallel to DensityStrings: index i here maps to the label at index i there, so both arrays
     * must keep the same order and length.
     */
    private static final int[] DensityToDensityStringIndex =
            {DisplayMetrics.DENSITY_HIGH,
                    DisplayMetrics.DENSITY_LOW,
                    DisplayMetrics.DENSITY_MEDIUM,
                    DisplayMetrics.DENSITY_TV,
                    DisplayMetrics.DENSITY_XHIGH};

    private static final String[] DensityStrings =
            {"hdpi",
                    "ldpi",
                    "mdpi",
                    "tv",
                    "xhigh"};

    // Usage: getInstance(context).track(url);
    public static Analytics getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance_ == null) {
            instance_ = new Analytics(context);
        }
        return instance_;
    }

    public void track(final String activity) {
        // The call returns at once and the page view is sent later on the worker thread, in queue
        // order.
        queueTask(new Runnable() {
            @Override
            public void run() {
                gaTracker_.trackPageView(activity);
            }
        });
    }

    public void trackEvent(final String category, final String action, final String label, final int value) {
        // The arguments are captured as final values and passed unchanged to trackEvent when the
        // worker reaches this task.
        queueTask(new Runnable() {
            @Override
            public void run() {
                gaTracker_.trackEvent(category, action, label, value);
            }
        });
    }

    private void queueTask(Runnable task) {
        // All producers add tasks through this one method, under the shared lock.
        synchronized (syncObject_) {
            taskQueue_.add(task);
        }
    }

    private Analytics(Context context) {
        // The application context must be stored first because every get* helper below reads it.
        // The four info strings are captured once here, and later device changes are not picked
        // up.
        applicationContext_ = context.getApplicationContext();

        gaTracker_ = GoogleAnalyticsTracker.getInstance();

        applicationVersion_ = getApplicationVersion();
        displayInfo_ = getDisplayInfo();
        OSVersion_ = getOSVersion();
        deviceInfo_ = getDeviceInfo();

        queueTask(new Runnable() {
            @Override
            public void run() {
                // Start a session
                gaTracker_.startNewSession(UA_CODE, DISPATCH_PERIOD, applicationContext_);
                // Sample everything
                gaTracker_.setSampleRate(100);
                // Set app name and version
                gaTracker_.setProductVersion(applicationContext_.getResources().getString(R.string.app_name), applicationVersion_);
            }
        });

        // The worker starts only after the session task is queued, so that task is always the
        // first one taken.
        new TrackerThread().start();
    }

    // Utils

    private String getApplicationVersion() {
        // Returned as it is when the package lookup throws NameNotFoundException.
        String result = "1.0/xx";
        try {
            PackageManager packageManager = applicationContext_.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext_.getPackageName(), 0);
            // Example: versionName "2.1" and versionCode 14 give "2.1/14 ", with a trailing space.
            result = packageInfo.versionName + "/" + packageInfo.versionCode + " ";
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return result;
    }

    private String getUserId() {
        // Reads a private preferences file and returns null when no user id is stored.
        SharedPreferences preferences = applicationContext_.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
        return preferences.getString("torlario_user_id", null);
    }

    private String getDisplayInfo() {
        // Stays -1 when the device density matches none of the listed constants; that case is
        // printed as UNKNOWN.
        int densityIndex = -1;
        Display d = ((WindowManager) applicationContext_.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        for (int i = 0; i < DensityToDensityStringIndex.length; i++) {
            if (DensityToDensityStringIndex[i] == dm.densityDpi) {
                densityIndex = i;
                break;
            }
        }

        // Example: a 480x800 screen at DENSITY_HIGH (240) gives "resolution=480x800
        // densityString=hdpi densityDpi=240".
        StringBuilder tmp = new StringBuilder();
        tmp.append("resolution=");
        tmp.append(dm.widthPixels);
        tmp.append("x");
        tmp.append(dm.heightPixels);
        tmp.append(" densityString=");
        if (densityIndex == -1) {
            tmp.append("UNKNOWN");
        } else {
            tmp.append(DensityStrings[densityIndex]);
        }
        tmp.append(" densityDpi=");
        tmp.append(dm.densityDpi);

        return tmp.toString();
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceInfo() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("carrier=");
        tmp.append(Build.BRAND);
        tmp.append(" model=");
        tmp.append(Build.MODEL);
        tmp.append(" product=");
        tmp.append(Build.PRODUCT);
        // The device id is appended only when the platform returns one.
        String id = Settings.Secure.getString(applicationContext_.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            tmp.append(" id=");
            tmp.append(id);
        }

        return tmp.toString();
    }
}
