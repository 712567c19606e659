/*
 * Sends analytics events to Mixpanel through one shared instance. init must run first, because it
 * stores the context and the Mixpanel client that every other method uses. It then registers
 * platform, app and display details as super properties, which Mixpanel attaches to each tracked
 * event. superProperties_ accumulates every property and is re-registered whole on each change.
 * Events go out only when a registration date is stored in shared preferences, and before each
 * event the stored user id is re-read so it follows sign-in and sign-out.
 */
package com.torlario.apps.android.torlario.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mixpanel.android.mpmetrics.MPMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class Metrics {

	/**
	 * A named value for one event; track puts each pair into that event's property object.
	 */
	public static class PropertyPair {
    	protected String name;
    	protected Object value;

    	public PropertyPair(String name, Object value) {
    		this.name = name;
    		this.value = value;
    	}
    }

	private static final String METRICS_PROPERTY_APPLICATION_VERSION = "App Version";
	private static final String METRICS_PROPERTY_APPLICATION_ID = "App Id";
	private static final String METRICS_PROPERTY_DISPLAY_WIDTH = "Display Width";
	private static final String METRICS_PROPERTY_DISPLAY_HEIGHT = "Display Height";
	private static final String METRICS_PROPERTY_DISPLAY_DENSITY = "Display Density";
	private static final String METRICS_PROPERTY_DISPLAY_DENSITY_STRING = "Display Density String";
	private static final String METRICS_PROPERTY_USER_ID = "distinct_id";
	private static final String METRICS_PROPERTY_PLATFORM = "Platform";
	private static final String METRICS_PROPERTY_REGISTRATION_DATE = "Registration Date";
	private static final String METRICS_TRACK_APPLICATION_CLOSED = "App Closed";
	private static final String METRICS_TRACK_APPLICATION_OPENED = "App Opened";
	private static final String METRICS_TRACK_SIGN_UP = "Sign Up";
	private static final String METRICS_TOKEN = "YOUR_MIXPANEL_TOKEN";
	private static final String TAG = Metrics.class.getSimpleName();

	/**
	 * Parallel to DensityStrings: the density at index i is named by the string at the same index,
	 * so both arrays must keep the same order and length.
	 */
	private static final int [] DensityToDensityStringIndex = new int[] {
		DisplayMetrics.DENSITY_HIGH,
		DisplayMetrics.DENSITY_LOW,
		DisplayMetrics.DENSITY_MEDIUM,
		DisplayMetrics.DENSITY_TV,
		DisplayMetrics.DENSITY_XHIGH,
	};
	private static final String [] DensityStrings = new String[] { "hdpi", "ldpi", "mdpi", "tv", "xhigh" };

	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static Metrics metrics_ = null;
	private Context context_ = null;
	private MPMetrics mpMetrics_ = null;
	private JSONObject superProperties_ = new JSONObject();
	/**
	 * Set when the app-opened event is sent and cleared by applicationStop, so repeated starts in
	 * between report once.
	 */
	private boolean applicationStarted_ = false;

	private Metrics() {
	}

	public static Metrics getInstance() {
		if (metrics_ == null)
			metrics_ = new Metrics();
		return metrics_;
	}

	public void init(Context context) {
        context_ = context;

        mpMetrics_ = MPMetrics.getInstance(context, METRICS_TOKEN);

        registerSuperProperty(METRICS_PROPERTY_PLATFORM, "Android");

        updateAppVersion();
        updateDisplayMetrics();
	}

	public void applicationStart() {
		// A user with no stored registration date is not reported, and the start stays unreported
		// so a later call can still send it.
		if (!didApplicationStartReported() && hasUserInformation())
		{
			applicationStarted_ = true;
			updateUserRegistrationDate();
			track(METRICS_TRACK_APPLICATION_OPENED);
		}
	}

	public void applicationStop() {
		if (didApplicationStartReported())
		{
			applicationStarted_ = false;
		}
	}

	public void justSignedUp() {
		if (hasUserInformation())
		{
			track(METRICS_TRACK_SIGN_UP);
		}
	}

	private boolean didApplicationStartReported() {
		return applicationStarted_;
	}

	private boolean hasUserInformation() {
		// A stored registration date is taken as the sign that a user is known.
		SharedPreferences sp = context_.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
        return sp.getString("torlario_user_registration_date", null) != null;
	}

	// Reports only the date part of the stored registration date (everything before the 'T').
	private void updateUserRegistrationDate() {
		SharedPreferences sp = context_.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
		// Not null here, because the only caller runs after hasUserInformation found a value; a
		// value whose T sits at index 10 is cut to its first 10 characters, while a value with no
		// T, or a T at index 0, is kept whole.
		String date = sp.getString("torlario_user_registration_date", null);
		int pos = date.indexOf('T');
		if (pos > 0) {
			date = date.substring(0, pos);
		}

		registerSuperProperty(METRICS_PROPERTY_REGISTRATION_DATE, date);
	}

    public void track(String event, PropertyPair ... properties) {
    	// make sure the user id is up to date
    	updateUserId();

    	// With no pairs the property object stays null and only super properties go with the
    	// event; a later pair with the same name replaces an earlier one, and a pair that put
    	// rejects is dropped.
    	JSONObject object = null;
    	int count = properties.length;

    	if (count > 0) {
	    	object = new JSONObject();
	    	for (int i = 0; i < count; i++) {
                try {
                	object.put(properties[i].name, properties[i].value);
                } catch (JSONException e) {}
            }
    	}

    	mpMetrics_.track(event, object);
    }

    public void flush() {
    	mpMetrics_.flush();
    }

    /* Called every time an event is tracked. Registering and unregistering
     * only touches the in-memory superProperties_ map.
     *
     * @see Metrics#track(String, PropertyPair...)
     */
    private void updateUserId() {
    	SharedPreferences sp = context_.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
    	String id = sp.getString("torlario_user_id", null);
    	if (id != null) {
    		registerUserId(id);
    	} else {
    		unregisterUserId();
    	}
    }

    /** Registers the user id as MixPanel's distinct_id super property.
     *
     * @param userId the stored user id
     */
    private void registerUserId(String userId) {
		registerSuperProperty(METRICS_PROPERTY_USER_ID, userId);
    }

    private void unregisterUserId() {
    	superProperties_.remove(METRICS_PROPERTY_USER_ID);
    	mpMetrics_.registerSuperProperties(superProperties_);
    }

	/**
	 * If the package can't be found, neither the app id nor the version is registered; otherwise
	 * name 1.2 and code 7 give the version 1.2/7 followed by a space.
	 */
	private void updateAppVersion() {
		String appId = context_.getPackageName();
		String appVersion = null;

		try {
            PackageManager pm = context_.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context_.getPackageName(), 0);
			appVersion = pi.versionName + "/" + pi.versionCode + " ";
        } catch (PackageManager.NameNotFoundException e) {
			return;
        }

		registerSuperProperty(METRICS_PROPERTY_APPLICATION_ID, appId);
		if (appVersion != null) {
			registerSuperProperty(METRICS_PROPERTY_APPLICATION_VERSION, appVersion);
		}
	}

	private void updateDisplayMetrics() {
		WindowManager wm = (WindowManager)context_.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		display.getMetrics(displayMetrics);

		int densityIndex = -1;
		int density = displayMetrics.densityDpi;

		// A density missing from the table keeps index -1 and is reported as unknown, while the
		// raw dpi value is still sent.
		for (int i = 0; i != DensityToDensityStringIndex.length; i++) {
			if (DensityToDensityStringIndex[i] == density) {
				densityIndex = i;
				break;
			}
		}

		registerSuperProperty(METRICS_PROPERTY_DISPLAY_WIDTH, displayMetrics.widthPixels);
		registerSuperProperty(METRICS_PROPERTY_DISPLAY_HEIGHT, displayMetrics.heightPixels);
		registerSuperProperty(METRICS_PROPERTY_DISPLAY_DENSITY, density);
		if (densityIndex == -1) {
			registerSuperProperty(METRICS_PROPERTY_DISPLAY_DENSITY_STRING, "unknown");
		} else {
			registerSuperProperty(METRICS_PROPERTY_DISPLAY_DENSITY_STRING, DensityStrings[densityIndex]);
		}
	}

	/**
	 * Every property change re-registers the full map, so the client holds the latest set; a value
	 * that put rejects is skipped silently.
	 */
	private void registerSuperProperty(String property, Object value) {
    	try {
			superProperties_.put(property, value);
			mpMetrics_.registerSuperProperties(superProperties_);
		} catch (JSONException e) {
		}
    }
}
