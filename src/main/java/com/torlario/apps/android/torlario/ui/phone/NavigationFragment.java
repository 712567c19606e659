/*
 * Shows the phone navigation sidebar as a list whose rows open the profile, trail, collections,
 * followed collections or settings screens, or sign out. Each list position is mapped through
 * navigations_ to a NAVIGATION_* id, and that id indexes the name and icon tables. On resume a
 * SyncProfile task is started, and the counters and profile fields are read from the
 * "authenticator_facebook" shared preferences. When the task reports an error or finishes through
 * the result receiver, the preferences are read again and the adapter redraws; on pause a running
 * task is cancelled. The first row shows the profile picture, taken from the memory cache or
 * downloaded in the background by the adapter's renderer.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncProfile;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.utils.ImageHelper;

/**
 * Fragment for the navigation sidebar
 * 
 */
public class NavigationFragment extends ListFragment implements
  SyncReceiver.AsyncResultReceiver {
  
  /**
   * These ids index navigationNames_ and navigationIcons_, so the entries of both tables must stay
   * in the order of these values, 0 to 7.
   */
  public static final int NAVIGATION_CONTENT = 0;
  public static final int NAVIGATION_PROFILE = 1;
  public static final int NAVIGATION_TRAIL = 2;
  public static final int NAVIGATION_COLLECTIONS = 3;
  public static final int NAVIGATION_FOLLOWED_COLLECTIONS = 4;
  public static final int NAVIGATION_ACTIVITIES = 5;
  public static final int NAVIGATION_SETTINGS = 6;
  public static final int NAVIGATION_SIGN_OUT = 7;
  
  /**
   * Passed to SyncProfile and checked again in onProgress, so that only results carrying this
   * token reach onProfileSyncProgress.
   */
  private static final int SYNC_PROFILE_TOKEN = 1;
  
  /**
   * Indexed by NAVIGATION_* id, not by list position.
   */
  private static final int[] navigationNames_ = {
    R.string.navigation_home,
    R.string.navigation_profile,
    R.string.navigation_trail,
    R.string.navigation_collections,
    R.string.navigation_followed_collections,
    R.string.navigation_activities,
    R.string.navigation_settings,
    R.string.navigation_sign_out
  };
  
  private static final int[] navigationIcons_ = {
    R.raw.empty,  // Home
    R.raw.empty,  // Profile
    R.drawable.phone_actionbar_navigation_item_timeline,  // My timeline
    R.drawable.phone_actionbar_navigation_item_collections,  // My collections
    R.drawable.phone_actionbar_navigation_item_followed_collections,  // My followed collections
    R.raw.empty,  // My activity
    R.drawable.phone_actionbar_navigation_item_settings,  // Settings
    R.drawable.phone_actionbar_navigation_item_signout  // Sign out
  };

  /**
   * Maps list position to navigation id. Position 0 is the profile row and the last position is
   * sign-out, which the adapter's view types rely on. NAVIGATION_CONTENT and NAVIGATION_ACTIVITIES
   * have no row here.
   */
  private static final int[] navigations_ = {
    NAVIGATION_PROFILE,
    NAVIGATION_TRAIL,
    NAVIGATION_COLLECTIONS,
    NAVIGATION_FOLLOWED_COLLECTIONS,
    NAVIGATION_SETTINGS,
    NAVIGATION_SIGN_OUT
  };
    
  /**
   * Set in onCreate to forward SyncProfile progress to this fragment's onProgress.
   */
  private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
  
  private NavigationAdapter navigationAdapter_ = null;
  
  /**
   * Kept so the task can be cancelled on pause and replaced once it has finished.
   */
  private SyncProfile syncProfile_ = null;
  
  /**
   * Copies of preference values written by updateProfileInformation and read by the adapter;
   * strings default to null and counters to 0 when the key is absent.
   */
  private String userId_ = null;
  private int numUnreadItems_ = 0;
  private int totalCollections_ = 0;
  private int totalItems_ = 0;
  private int totalFollowedCollections_ = 0;
  private String profilePicture_ = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created in onCreate, so it exists before onResume starts the sync that reports to it.
    asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
    asyncResultReceiver_.setReceiver(this);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter is only created in onCreateView, so it is null if no view was ever built.
    if (navigationAdapter_ != null) {
      // Recycles the adapter's default profile bitmap.
      navigationAdapter_.cleanup();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_navigation, container, false);
    ListView listView = (ListView) v.findViewById(android.R.id.list);

    View searchContainer = v.findViewById(R.id.search_container);
    searchContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CoreActivity coreActivity = (CoreActivity) getActivity();
        Intent intent = new Intent(coreActivity, SearchActivity.class);
        // Collections are searched when the main fragment is the collections list, and the trail
        // for everything else.
        int searchIn = SearchActivity.SEARCH_IN_TRAIL;
        Fragment fragment = coreActivity.getMainFragment();
        if (fragment != null && fragment instanceof CollectionsListFragment) {
          searchIn = SearchActivity.SEARCH_IN_COLLECTIONS;
        }
        intent.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_IN", searchIn);
        // Started from the activity, so the result is delivered there under request code
        // HomeActivity.ACTIVITY_SEARCH.
        coreActivity.startActivityForResult(intent, HomeActivity.ACTIVITY_SEARCH);
      }
    });
    
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // A value of 0 makes the list's cache color hint transparent.
    listView.setCacheColorHint(0);
    
    // A new adapter for each view; it is attached to the list in onResume, not here.
    navigationAdapter_ = new NavigationAdapter(getActivity());
    
    final ImageView torlarioLogo =  (ImageView) v.findViewById(R.id.torlario_logo);
    torlarioLogo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Taps that arrive while the fragment is not resumed or is detached, or while the activity
        // is finishing, are ignored.
        if (isResumed() && !isDetached()) {
          BaseActivity baseActivity = (BaseActivity) getActivity();
          if (baseActivity != null && !baseActivity.isFinishing()) {
            baseActivity.onMenuAbout();
          }
        }
      }
    });
    
    // Pressed feedback: darkens the logo on touch down and clears the filter on every other
    // action, including move, up and cancel.
    torlarioLogo.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          Drawable d = torlarioLogo.getDrawable();
          if (d != null) {
            d.setColorFilter(0xaa000000, PorterDuff.Mode.MULTIPLY);
            torlarioLogo.setImageDrawable(d);
          }
        } else {
          Drawable d = torlarioLogo.getDrawable();
          if (d != null) {
            d.setColorFilter(null);
            torlarioLogo.setImageDrawable(d);
          }
        }
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        return false;
      }
    });
    
    return v;
  }

  @Override
  public void onPause() {
    super.onPause();    
    // Stops a running profile sync so it does not go on working for a paused fragment.
    cancelIO();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The sync is started, the stored values are read so the rows show the last known counts, and
    // then the adapter is attached.
    scheduleSyncProfile();
    updateProfileInformation();
    setListAdapter(navigationAdapter_);
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    BaseActivity baseActivity = (BaseActivity) getActivity();
    
    // Example: position 2 maps to NAVIGATION_COLLECTIONS, which gives a new
    // CollectionsListFragment.
    int navigationIndex = navigations_[position];
    
    // For sign-out instanceFromId returns null, and that null is passed to setMainFragment before
    // onMenuSignOut runs.
    Fragment newFragment = instanceFromId(navigationIndex);
    baseActivity.setMainFragment(newFragment, false);
    
    if (navigationIndex == NAVIGATION_SIGN_OUT) {
      baseActivity.onMenuSignOut();
    }
  }
  
  /**
   * Maps the current main fragment back to a navigation id; null, StreamFragment and any unmatched
   * type all give NAVIGATION_TRAIL.
   */
  public static final int idFromInstance(Fragment fragment) {
    if (fragment == null || fragment instanceof StreamFragment) {
      return NAVIGATION_TRAIL;
    } else if (fragment instanceof UserProfileFragment) {
      return NAVIGATION_PROFILE;
    } else if (fragment instanceof CollectionsListFragment) {
      return NAVIGATION_COLLECTIONS;
    } else if (fragment instanceof FollowedCollectionsFragment) {
      return NAVIGATION_FOLLOWED_COLLECTIONS;
    } else if (fragment instanceof SettingsFragment) {
      return NAVIGATION_SETTINGS;
    }
    return NAVIGATION_TRAIL;
  }

  /**
   * Returns a new fragment on each call, and null for ids without a screen here: content,
   * activities, sign-out and any unknown value.
   */
  public static final Fragment instanceFromId(int navigationIndex) {
    Fragment ret = null;
    switch (navigationIndex) {
      case NAVIGATION_PROFILE:
        ret = new UserProfileFragment();
        break;
      case NAVIGATION_TRAIL:
        ret = new StreamFragment();
        break;
      case NAVIGATION_COLLECTIONS:
        ret = new CollectionsListFragment();
        break;
      case NAVIGATION_FOLLOWED_COLLECTIONS:
        ret = new FollowedCollectionsFragment();
        break;
      case NAVIGATION_SETTINGS:
        ret = new SettingsFragment();
        break;
      default:
        break;
    }
    return ret;
  }

  /**
   * Pause path: cancelIO leads to cancelNetworkRequest, which leads to cancelSyncProfile.
   */
  private void cancelIO() {
    cancelNetworkRequest();
  }
  
  private void cancelNetworkRequest() {
    cancelSyncProfile();
  }
  
  public void onProgress(int resultCode, Bundle resultData) {
    // Results that arrive while the fragment is detached or not resumed are dropped; the next
    // onResume reads the preferences again in any case.
    if (getActivity() != null && isResumed()) { 
      if (resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN") == NavigationFragment.SYNC_PROFILE_TOKEN) {
        onProfileSyncProgress(resultCode, resultData);
      }
    }
  }
  
  /**
   * Schedule for user profile synchronization with the Torlario profile.
   */
  private void scheduleSyncProfile() {
    // An AsyncTask cannot be executed twice, so a missing or finished task is replaced by a new
    // one before execute.
    if (!isSyncProfileRunning()) {
      if (syncProfile_ == null ||
          syncProfile_.getStatus() == AsyncTask.Status.FINISHED
      ) {
        syncProfile_ = new SyncProfile(getActivity(), NavigationFragment.SYNC_PROFILE_TOKEN, asyncResultReceiver_);
      }
      syncProfile_.execute();
    }
  }

  /**
   * Cancel user profile synchronization with the Torlario profile.
   */
  private void cancelSyncProfile() {
    if (syncProfile_ != null &&
        syncProfile_.getStatus() == AsyncTask.Status.RUNNING
    ) {
      // Passing true allows the worker thread to be interrupted; the reference is dropped so the
      // next schedule builds a new task.
      syncProfile_.cancel(true);
      syncProfile_ = null;
    }
  }
  
  /**
   * Check whether user profile synchronization with the Torlario profile is running.
   * @return true if the synchronization process is running; false otherwise.
   */
  private boolean isSyncProfileRunning() {
    // A pending, finished or missing task all count as not running.
    if (syncProfile_ != null &&
        syncProfile_.getStatus() == AsyncTask.Status.RUNNING
    ) {
      return true;
    }
    return false;
  }
  
  private void onProfileSyncProgress(int resultCode, Bundle resultData) {
    // Both error and finish reread the preferences, so after an error the rows keep whatever
    // values were already stored; other codes are ignored.
    switch (resultCode) {
      case SyncContract.STATUS_ERROR:
        updateProfileInformation();
        break;
      case SyncContract.STATUS_FINISHED:
        updateProfileInformation();
        break;
    }
  }

  /**
   * Fallback order: first and last name (both non-empty), then torlario_user_name, then the name
   * of the single account of that type. Returns null if none applies, or if there are zero or
   * several accounts.
   */
  private CharSequence forgeProfileName() {
    CharSequence profileName = null;
    
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
    
    String firstName = sharedPreferences.getString("torlario_user_firstname", null);
    String lastName = sharedPreferences.getString("torlario_user_lastname", null);
    
    // Construct profile name
    if (firstName != null && lastName != null && firstName.length() != 0 && lastName.length() != 0) {
      // Both names are HTML-escaped before markup is added, so characters such as < show
      // literally; for example "Ann" and "Lee" become a bold "Ann" followed by " Lee".
      profileName = Html.fromHtml("<b>"+ TextUtils.htmlEncode(firstName) + "</b> " + TextUtils.htmlEncode(lastName));
    }
    
    if (profileName == null) {
      String userName = sharedPreferences.getString("torlario_user_name", null);
      if (userName != null && userName.length() != 0) {
        profileName = userName;
      }
    }
    
    // Get a username from the Torlario account
    if (profileName == null) {
      AccountManager accountManager = AccountManager.get(getActivity());
      Account [] accounts = accountManager.getAccountsByType("com.torlario.apps.android");
      // With zero accounts, or with more than one, the name stays null.
      if (accounts.length == 1) {
        Account account = accounts[0];
        profileName = account.name;
      }
    }
    
    return profileName;
  }
  
  private void updateProfileInformation() {
    // Same preferences file that forgeProfileName reads.
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
    
    userId_ = sharedPreferences.getString("torlario_user_id", null);
    numUnreadItems_ = sharedPreferences.getInt("torlario_user_unread_items", 0);
    totalCollections_ = sharedPreferences.getInt("torlario_user_total_collections", 0);
    totalFollowedCollections_ = sharedPreferences.getInt("torlario_user_total_followed_collections", 0);
    totalItems_ = sharedPreferences.getInt("torlario_user_total_items", 0);
    profilePicture_ = sharedPreferences.getString("torlario_user_picture", null);
    
    // Redraws the rows with the new values; the profile row also rebuilds its name through
    // forgeProfileName.
    navigationAdapter_.notifyDataSetChanged();
  }
  
  /**
   * Builds one row per navigations_ entry and reads the outer fragment's fields directly, so each
   * redraw shows what updateProfileInformation last stored.
   */
  private class NavigationAdapter extends BaseAdapter {
    
    private Context context_ = null;
    private LayoutInflater layoutInflater_ = null;
    private Cache cache_;
    private int profilePictureSize_;
    private Bitmap defaultProfilePicture_ = null;

    /**
     * Used for both downloaded and default pictures. A bitmap is scaled only when a side exceeds
     * profilePictureSize_, then its corners are rounded with radius size/16; for example, a size
     * of 64 px gives a radius of 4.
     */
    private Cache.PostProcessing postProcessing_ = new Cache.PostProcessing() {
      public Bitmap doPostProcessing(Bitmap bitmap) {
        Bitmap b = (bitmap.getWidth() > profilePictureSize_ || bitmap.getHeight() > profilePictureSize_)
          ? ImageHelper.scaleBitmap(bitmap, profilePictureSize_, profilePictureSize_)
          : bitmap;
        return ImageHelper.roundCorners(b, profilePictureSize_/16f);
      }
    };
    
    public NavigationAdapter(Context context) {
      context_ = context;
      cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
      layoutInflater_ = LayoutInflater.from(context);
      // Must be set before the next line, which post-processes with this size; postProcessing_
      // itself is already set, because field initializers run before the constructor body.
      profilePictureSize_ = context_.getResources().getDimensionPixelOffset(R.dimen.profile_picture_size);
      defaultProfilePicture_ = postProcessing_.doPostProcessing(BitmapFactory.decodeResource(context_.getResources(), R.drawable.phone_profile_picture));
    }
    
    public void cleanup() {
      if (defaultProfilePicture_ != null) {
        defaultProfilePicture_.recycle();
      }
    }
    
    public int getViewTypeCount() {
      return 3;
    }
    
    public int getItemViewType(int position) {
      // Example with six rows: position 0 gives type 0 (profile), position 5 gives type 2 (last),
      // and positions 1 to 4 give type 1. These types must match the layout choice in getView so
      // that a recycled view always has the right layout.
      return position == 0 ? 0 : (position == navigations_.length - 1 ? 2 : 1);
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      
      if (convertView == null) {
        if (position == 0) {
          convertView = layoutInflater_.inflate(R.layout.navigation_list_item_profile, parent, false);
        } else if (position == navigations_.length - 1) {
          convertView = layoutInflater_.inflate(R.layout.navigation_list_item_last, parent, false);
        } else {
          convertView = layoutInflater_.inflate(R.layout.navigation_list_item, parent, false);
        }
        
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.navigation_list_item_icon);
        holder.name = (TextView) convertView.findViewById(R.id.navigation_list_item_name);
        holder.badge = (TextView) convertView.findViewById(R.id.navigation_list_item_badge_count);
        convertView.setTag(R.id.itemview_tag, holder);
      } else {
        holder = (ViewHolder) convertView.getTag(R.id.itemview_tag);
      }
      
      // Records the row this view now shows, so the renderer's update can tell whether the view
      // still belongs to that row.
      holder.index = position;
      
      int navigationIndex = navigations_[position];
      int badgeCount = 0;
      switch (navigationIndex) {
        case NAVIGATION_CONTENT:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          badgeCount = totalItems_;
          break;
        case NAVIGATION_PROFILE:
          // The key is the user id plus "_flist", the same key render uses when it downloads the
          // picture.
          Bitmap icon = cache_.getBitmapFromMemoryCache(userId_ + "_flist");
          if (icon != null) {
            holder.icon.setImageBitmap(icon);
          } else {
            holder.icon.setImageBitmap(defaultProfilePicture_);
            // The placeholder shows at once; a background load starts only when both the user id
            // and the picture value are non-empty.
            if (userId_ != null && profilePicture_ != null && profilePicture_.length() > 0) {
              itemRenderer_.renderView(convertView, position);
            }
          }
          holder.name.setText(forgeProfileName());
          
          break;
        case NAVIGATION_TRAIL:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          badgeCount = numUnreadItems_;
          break;
        case NAVIGATION_COLLECTIONS:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          badgeCount = totalCollections_;
          break;
        case NAVIGATION_FOLLOWED_COLLECTIONS:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          badgeCount = totalFollowedCollections_;
          break;
        case NAVIGATION_ACTIVITIES:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          badgeCount = 0;
          break;
        case NAVIGATION_SETTINGS:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          break;
        case NAVIGATION_SIGN_OUT:
          holder.icon.setImageResource(navigationIcons_[navigationIndex]);
          holder.name.setText(getResources().getString(navigationNames_[navigationIndex]));
          break;
        default:
          holder.icon.setImageResource(R.raw.empty);
          holder.name.setText("");
          break;
      }
      
      // A count of zero hides the badge; settings and sign-out never set a count, so their badges
      // stay hidden.
      if (badgeCount == 0) {
        holder.badge.setVisibility(View.GONE);
      } else {
        holder.badge.setVisibility(View.VISIBLE);
        holder.badge.setText(""+ badgeCount);
      }

      return convertView;
    }
    
    public long getItemId(int position) {
      return position;
    }
    
    public Object getItem(int position) {
      // Returns the string resource id of the row's name, not its text.
      return navigationNames_[navigations_[position]];
    }
    
    public int getCount() {
      return navigations_.length;
    }
    
    private class ViewHolder {
      ImageView icon;
      TextView name;
      TextView badge;
      public int index;
    }
    
    /**
     * Loads the profile picture for renderView: render fetches it from the cache or downloads it
     * with the same key and post-processing, and update applies the result.
     */
    private ViewRenderer<Integer, Pair<Integer, Bitmap>> itemRenderer_ = new ViewRenderer<Integer, Pair<Integer, Bitmap>>(5, 1, false, 10) {
      protected void prepare(View view, Integer index, int pass) {}
      
      protected Pair<Integer, Bitmap> render(Integer index, int pass) {
        String cacheTag = userId_ + "_flist";
        // May return null, in which case update falls back to the default picture.
        Bitmap picture = cache_.getBitmapOrDownload(cacheTag, profilePicture_, postProcessing_);
        return Pair.create(index, picture);
      }
      
      protected void update(View view, Pair<Integer, Bitmap> result, int pass) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.itemview_tag);
        // The view may have been recycled for another position since the render started; in that
        // case the result is dropped.
        if (holder != null &&
            holder.index == result.first
        ) {
          if (result.second != null) {
            holder.icon.setImageBitmap(result.second);
          } else {
            holder.icon.setImageBitmap(defaultProfilePicture_);
          }
        }
      }
    };

  }

}
