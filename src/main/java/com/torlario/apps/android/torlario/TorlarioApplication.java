/*
 * Sets up process-wide services when the app starts and exposes them to the rest of the program.
 * onCreate runs crash reporting first, then metrics, records the screen size in static fields,
 * creates the shared Cache and initialises the cookie store and HTTP helper with this context.
 * Other classes reach the cache through the application instance and the screen size and
 * crash-reporting flag through static getters.
 */
package com.torlario.apps.android.torlario;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.utils.CookieStore;
import com.torlario.apps.android.torlario.utils.HttpHelper;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.Metrics;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends only the listed report fields to the form URI with basic authentication and shows the
 * toast string to the user when a crash is caught.
 */
@ReportsCrashes(formKey = "",
        formUri = "https://api.crashreports.example/crashes",
        formUriBasicAuthLogin = "CRASH_REPORT_LOGIN",
        formUriBasicAuthPassword = "CRASH_REPORT_PASSWORD",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_test,
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.STACK_TRACE,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.DUMPSYS_MEMINFO,
                ReportField.DEVICE_FEATURES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SHARED_PREFERENCES,
                ReportField.CUSTOM_DATA,
        }
)
public class TorlarioApplication extends Application {

    // Derived from the class name, so it reads "TorlarioApplication"; renaming the class changes
    // this value.
    public static final String PREF_NAME = TorlarioApplication.class.getSimpleName();

    private static final String TAG = TorlarioApplication.class.getSimpleName();

    // Filled once in onCreate and never refreshed, so they stay zero until then and keep the
    // start-up size after a rotation.
    private static int screenWidth_;
    private static int screenHeight_;

    private Cache cache_ = null;

    // Static so code without an application reference can check whether crash reporting is live
    // before using it.
    private static boolean isACRAInitialized_ = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is started before anything else so that failures in the later
        // initialisation steps are reported.
        initACRA();
        Metrics.getInstance().init(getApplicationContext());

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        TorlarioApplication.screenWidth_ = display.getWidth();
        TorlarioApplication.screenHeight_ = display.getHeight();

        // The cache exists only from here on; getCacheSupport and getCache return null if called
        // before onCreate.
        cache_ = new Cache(this);
        CookieStore.getInstance().init(this);
        HttpHelper.getInstance().init(this);
    }

    // Returns the same instance as getCache.
    public Cache getCacheSupport() {
        return cache_;
    }

    public static int getScreenWidth() {
        return screenWidth_;
    }

    public static int getScreenHeight() {
        return screenHeight_;
    }

    public final static boolean isACRAInitialized() {
        return isACRAInitialized_;
    }

    private void initACRA() {
        ACRA.init(this);
        isACRAInitialized_ = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.error(TAG, "!!!!onLowMemory!!!!");
    }

    public Cache getCache() {
        return cache_;
    }

    // Uses the root of external storage when it is mounted and writable, otherwise falls back to
    // the app's private cache directory.
    public String getStoragePath() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)){
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return getCacheDir().getAbsolutePath();
        }
    }

}
