/*
 * Shows another user's public profile: a two-page pager of their public items and public
 * collections, two toggle buttons kept in step with the current page, and an action bar showing
 * the user's name and a decorated picture. On resume it queries the local friend row for the user
 * id and starts a background profile sync. When the sync reports finished or error, the query runs
 * again, and its first row fills the name, collection count and picture fields that updateProfile
 * and updateProfilePicture render. The picture comes from the memory cache or from an async cache
 * request, post-processed to sit centred inside the overlay drawable. On pause the cache listener
 * is dropped and both the sync and the query are cancelled.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncPublicProfile;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.FriendPublicCollectionsFragment;
import com.torlario.apps.android.torlario.ui.phone.FriendPublicItemsFragment;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.ImageHelper;

public class PublicProfileActivity extends BaseActivity implements Cache.CacheRequestListener,
        SyncReceiver.AsyncResultReceiver, DetachableAsyncQueryHandler.AsyncQueryListener {
    /**
     * Intent extra naming the user whose profile is shown; read once in onCreate and then used by
     * the sync, the friend query, the picture cache keys and both pager pages.
     */
    public static final String EXTRA_USER_ID = "com.torlario.apps.android.torlario.extra.USER_ID";

    /**
     * Both tokens are 1, but they are matched in different places: this one against the TOKEN
     * extra in onProgress, the query token against the handler token in onQueryComplete. The
     * shared value therefore never mixes the two.
     */
    private static final int TASK_SYNC_PROFILE_TOKEN = 0x01;
    private static final int QUERY_FRIEND_PROFILE_TOKEN = 0x01;

    private ToggleButton buttonLibrary_;
    private ToggleButton buttonCollections_;

    private ViewPager fragmentPager_;

    private DetachableAsyncQueryHandler asyncQueryHandler_;
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
    private Cache cache_;
    /**
     * Set while a picture load is in flight, which stops updateProfilePicture from starting a
     * second load. Both completion callbacks clear it, and so does onPause.
     */
    private Cache.CacheRequest cacheRequest_ = null;

    private String userId_;

    /**
     * Kept across resumes until its task reaches FINISHED; set to null only when it is cancelled
     * while running.
     */
    private SyncPublicProfile syncPublicProfile_ = null;

    /**
     * These profile fields are filled from the first row of the friend query; they stay null or 0
     * until that query returns a row.
     */
    private String name_ = null;
    private String firstname_ = null;
    private String lastname_ = null;
    private int totalPublicCollections_ = 0;
    private String picture_ = null;

    /**
     * Overlay drawn above the picture; its intrinsic width and height set the size of the canvas
     * that the post-processing draws into, so both layers line up.
     */
    private Drawable profilePictureDecorator_ = null;
    /**
     * Bitmap layer currently shown in the action bar icon, kept so its callback can be cleared
     * when it is replaced or in onStop.
     */
    private BitmapDrawable profilePicture_ = null;
    private Cache.PostProcessing postProcessing_ = null;
    private int profilePictureSize_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_profile);
        setupSubActivity();

        // Get the intent if activity has been created from it
        final Intent intent = getIntent();
        // Without an intent there is no user id to show, so the activity closes at once.
        if (intent == null) {
            this.finish();
            return;
        }

        profilePictureDecorator_ = getResources().getDrawable(R.drawable.phone_profile_picture_overlay_light);
        profilePictureSize_ = getResources().getDimensionPixelOffset(R.dimen.profile_picture_size);
        cache_ = ((TorlarioApplication) getApplicationContext()).getCacheSupport();
        // The post-processor gets the overlay size and the target picture size, so every bitmap it
        // returns matches the overlay exactly when the two are layered.
        postProcessing_ = new ProfilePicturePostProcessing(profilePictureDecorator_.getIntrinsicWidth(),
                profilePictureDecorator_.getIntrinsicHeight(), profilePictureSize_);

        // create an async query handler for this activity
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(getContentResolver(), this);

        // create a DetachableAsyncResultReceiver and binds self with it
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);

        // Now get intent extras
        userId_ = intent.getStringExtra(EXTRA_USER_ID);

        buttonLibrary_ = (ToggleButton) findViewById(R.id.button_library);
        buttonCollections_ = (ToggleButton) findViewById(R.id.button_collections);

        final View buttonLibraryTop = findViewById(R.id.button_library_top);
        final View buttonCollectionsTop = findViewById(R.id.button_collections_top);

        // Fragment pager
        fragmentPager_ = (ViewPager) findViewById(R.id.fragment_pager);

        // Create navigation pager
        NavigationPagerAdapter pagerFragments = new NavigationPagerAdapter(getSupportFragmentManager());
        fragmentPager_.setAdapter(pagerFragments);
        // A page change keeps the toggles mutually exclusive: page 0 checks Library and any other
        // page checks Collections. updateProfile then runs again and reapplies the collections
        // labels.
        fragmentPager_.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    buttonLibrary_.setChecked(true);
                    buttonCollections_.setChecked(false);
                } else {
                    buttonLibrary_.setChecked(false);
                    buttonCollections_.setChecked(true);
                }
                updateProfile();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // On/Off buttons
        buttonLibrary_.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A tap cannot turn off the toggle of the page that is showing: if Library is
                // unchecked while page 0 is current, it is forced back on.
                if (fragmentPager_.getCurrentItem() == 0 && !isChecked) {
                    // Keeps checked
                    buttonLibrary_.setChecked(true);
                }
                // The checked state also decides which top indicator is visible; only the checked
                // button's indicator shows.
                if (isChecked) {
                    buttonLibraryTop.setVisibility(View.VISIBLE);
                    buttonCollectionsTop.setVisibility(View.GONE);
                }
            }
        });
        buttonCollections_.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as for Library, applied to page 1: Collections stays checked while its
                // page is current.
                if (fragmentPager_.getCurrentItem() == 1 && !isChecked) {
                    // Keeps checked
                    buttonCollections_.setChecked(true);
                }
                if (isChecked) {
                    buttonLibraryTop.setVisibility(View.GONE);
                    buttonCollectionsTop.setVisibility(View.VISIBLE);
                }
            }
        });

        buttonLibrary_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the pager raises onPageSelected, which sets both toggles to match the new
                // page.
                fragmentPager_.setCurrentItem(0, true);
            }
        });

        buttonCollections_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentPager_.setCurrentItem(1, true);
            }
        });

        // Make "Library" selected
        fragmentPager_.setCurrentItem(0);
        // Library is checked explicitly so that the initial toggle state and its top indicator
        // match page 0.
        buttonLibrary_.setChecked(true);

        ActionBar actionBar = getTheActionBar();
        actionBar.hideIcon();
        actionBar.showIconAsUp(true);
        actionBar.setTitle("");
        actionBar.showTitle();

        hideActionBarDropShadow();
        actionBar.setOnActionBarClickListener(new ActionBar.OnActionBarClickListener() {
            @Override
            public void onActionBarClicked() {
                // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
                // this finds the fragment of the current page. Tapping the action bar then scrolls
                // that page to the top when it is a BaseFragment.
                String fragmentName = "android:switcher:" + fragmentPager_.getId() + ":"
                        + fragmentPager_.getCurrentItem();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
                if (fragment != null && fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onScrollToTop();
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is a layer of every LayerDrawable built in renderProfilePicture; clearing
        // its callback drops its link to the last of them.
        profilePictureDecorator_.setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the picture is redrawn from the fields of the last query (it returns
        // early if there is no picture yet), the query then refreshes from local data, and the
        // sync fetches newer data that triggers another query.
        updateProfilePicture();
        getTheActionBar().showIcon();
        scheduleQueryFriendProfile();
        scheduleSyncProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches from a pending picture request so it cannot call back into a paused activity.
        // With cacheRequest_ null, the next onResume starts a fresh request.
        if (cacheRequest_ != null) {
            cacheRequest_.removeListener(this);
            cacheRequest_ = null;
        }

        cancelIO();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops the picture drawable while the activity is off screen, and onResume renders it
        // again. The action bar icon is cleared only when the activity is not finishing.
        if (profilePicture_ != null) {
            if (!isFinishing()) {
                getTheActionBar().setIconDrawable(null);
            }
            profilePicture_.setCallback(null);
            profilePicture_ = null;
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onTorlarioAccountDestroyed() {
        // Cancel on-going I/O
        cancelIO();

        // Call super
        super.onTorlarioAccountDestroyed();
    }

    @Override
    protected boolean onConnectivityChange(boolean connectivity) {
        // A sync starts only when connectivity comes back and none is already running.
        if (connectivity && !isSyncProfileRunning()) {
            scheduleSyncProfile();
        }
        return false;
    }

    private void cancelIO() {
        cancelSyncProfile();
        cancelQueryFriendProfile();
    }

    private void updateProfile() {
        CharSequence profileName = null;

        // Name choice: when first and last name are both non-empty, the title is "<b>first</b>
        // last", with each part HTML-escaped. Otherwise name_ is used if it is non-empty, and
        // otherwise the title is set to null.
        if (firstname_ != null && lastname_ != null && firstname_.length() != 0 && lastname_.length() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("<b>").append(TextUtils.htmlEncode(firstname_)).append("</b> ").append(TextUtils.htmlEncode(lastname_));
            profileName = Html.fromHtml(builder.toString());
        }
        if (profileName == null && name_ != null && name_.length() != 0) {
            profileName = name_;
        }
        getTheActionBar().setTitle(profileName);
        getTheActionBar().showTitle();

        // Update buttons
        StringBuilder onTitle = new StringBuilder();
        // Both labels use the collections_off string, with the on label in bold. A count is added
        // only when it is above zero; for example, 3 gives "... (3)".
        onTitle.append("<b>").append(getResources().getText(R.string.collections_off)).append("</b>");
        if (totalPublicCollections_ > 0) {
            onTitle.append(" (").append(totalPublicCollections_).append(")");
        }
        buttonCollections_.setTextOn(Html.fromHtml(onTitle.toString()));

        StringBuilder offTitle = new StringBuilder();
        offTitle.append(getResources().getText(R.string.collections_off));
        if (totalPublicCollections_ > 0) {
            offTitle.append(" (").append(totalPublicCollections_).append(")");
        }
        buttonCollections_.setTextOff(Html.fromHtml(offTitle.toString()));
        // Setting the same checked state again makes the toggle show the new on or off text.
        buttonCollections_.setChecked(buttonCollections_.isChecked());
    }

    // Sync receiver
    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        // Results that arrive while the activity is finishing are ignored.
        if (isFinishing()) {
            return;
        }
        // The sync reports its token in this extra; only the profile sync token is acted on.
        final int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
        switch (token) {
        case TASK_SYNC_PROFILE_TOKEN:
            onProfileSyncProgress(resultCode, resultData);
            break;
        default:
            break;
        }
    }

    // Async Query Listener
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The cursor is closed here on the finishing path and for unknown tokens. For the friend
        // query, onFriendProfileQueryComplete becomes responsible for closing it.
        if (isFinishing()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        switch (token) {
        case QUERY_FRIEND_PROFILE_TOKEN:
            onFriendProfileQueryComplete(cursor);
            break;
        default:
            if (cursor != null) {
                cursor.close();
            }
            break;
        }
    }

    // Sync friend profile
    private void scheduleSyncProfile() {
        // Only one sync runs at a time. An AsyncTask runs only once, so a new task is built when
        // none exists or the last one has FINISHED; a task that is still PENDING is reused.
        if (isSyncProfileRunning()) {
            return;
        }

        if (syncPublicProfile_ == null || syncPublicProfile_.getStatus() == AsyncTask.Status.FINISHED) {
            syncPublicProfile_ = new SyncPublicProfile(getApplicationContext(), TASK_SYNC_PROFILE_TOKEN, this);
        }

        syncPublicProfile_.sync(userId_);
    }

    private void cancelSyncProfile() {
        // Only a RUNNING task is cancelled and dropped; a PENDING one is left in place.
        if (syncPublicProfile_ != null && syncPublicProfile_.getStatus() == AsyncTask.Status.RUNNING) {
            syncPublicProfile_.cancel(true);
            syncPublicProfile_ = null;
        }
    }

    private boolean isSyncProfileRunning() {
        return (syncPublicProfile_ != null && syncPublicProfile_.getStatus() == AsyncTask.Status.RUNNING);
    }

    private void onProfileSyncProgress(int resultCode, Bundle resultData) {
        // Both finished and error re-read the local friend row, so the screen shows whatever is
        // stored after the sync; other result codes are ignored.
        switch (resultCode) {
        case SyncContract.STATUS_ERROR:
            scheduleQueryFriendProfile();
            break;
        case SyncContract.STATUS_FINISHED:
            scheduleQueryFriendProfile();
            break;
        default:
            break;
        }
    }

    private void scheduleQueryFriendProfile() {
        // Selects the friend row whose friend_id equals the user id; the cookie 0 is never read by
        // onQueryComplete.
        asyncQueryHandler_.startQuery(QUERY_FRIEND_PROFILE_TOKEN, Integer.valueOf(0), ProviderContract.Friend.CONTENT_URI, null,
                "friend.friend_id = ?", new String[] { String.valueOf(userId_) }, null);
    }

    private void cancelQueryFriendProfile() {
        // Cancels any pending operation started with the friend query token.
        asyncQueryHandler_.cancelOperation(QUERY_FRIEND_PROFILE_TOKEN);
    }

    private void onFriendProfileQueryComplete(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so a cursor lacking any of these names fails here.
                final int columnIndexName = cursor
                        .getColumnIndexOrThrow("friend_name");
                final int columnIndexFirstName = cursor
                        .getColumnIndexOrThrow("friend_firstname");
                final int columnIndexLastName = cursor
                        .getColumnIndexOrThrow("friend_lastname");
                cursor.getColumnIndexOrThrow("friend_username");
                final int columnIndexPicture = cursor.getColumnIndexOrThrow("friend_picture");
                final int columnIndexTotalPublicCollections = cursor
                        .getColumnIndexOrThrow("friend_total_public_collections");
                // Only the first row is read; any further rows are ignored.
                if (cursor.moveToFirst()) {
                    name_ = cursor.getString(columnIndexName);
                    firstname_ = cursor.getString(columnIndexFirstName);
                    lastname_ = cursor.getString(columnIndexLastName);
                    totalPublicCollections_ = cursor.getInt(columnIndexTotalPublicCollections);
                    picture_ = cursor.getString(columnIndexPicture);

                    updateProfile();
                    updateProfilePicture();
                }
            }
            cursor.close();
        }
    }

    private void updateProfilePicture() {
        // A request already in flight will deliver the picture through the completion callbacks,
        // so none is started here.
        if (cacheRequest_ != null) {
            return;
        }

        if (picture_ == null || picture_.length() == 0) {
            return;
        }

        // The memory cache key is the user id plus "_flist"; for example, id 42 gives "42_flist".
        // A hit renders at once, and a miss asks the cache to load picture_, run the
        // post-processing and report back to this activity.
        final Bitmap bitmap = cache_.getBitmapFromMemoryCache(userId_ + "_flist");
        if (bitmap != null) {
            renderProfilePicture(bitmap);
        } else {
            cacheRequest_ = cache_.requestBitmap(userId_, userId_ + "_flist", picture_, postProcessing_, this);
        }
    }

    private void renderProfilePicture(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);
        // The picture is the bottom layer and the shared overlay is drawn on top of it.
        Drawable[] layers = new Drawable[2];
        layers[0] = drawable;
        layers[1] = profilePictureDecorator_;
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // Render image in action bar
        getTheActionBar().setIconDrawable(layerDrawable);

        // The previous bitmap layer's callback is cleared before it is replaced, so only the
        // newest layer stays linked.
        if (profilePicture_ != null) {
            profilePicture_.setCallback(null);
        }
        profilePicture_ = drawable;
    }

    /**
     * Two pages: position 0 is the user's public items, and any other position (only 1, given the
     * count) is their public collections. Both are built with the user id.
     */
    private class NavigationPagerAdapter extends FragmentPagerAdapter {
        public NavigationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (position == 0) {
                FriendPublicItemsFragment itemsFragment = new FriendPublicItemsFragment();
                itemsFragment.setUserId(userId_);
                fragment = itemsFragment;
            } else {
                FriendPublicCollectionsFragment collectionsFragment = new FriendPublicCollectionsFragment();
                collectionsFragment.setUserID(userId_);
                fragment = collectionsFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onRequestCompleteWithSuccess(Object token, Cache.CacheRequest cacheRequest, Bitmap bitmap) {
        // The request is cleared first, so a later updateProfilePicture can start a new one;
        // rendering is skipped while finishing.
        cacheRequest_ = null;
        if (!isFinishing()) {
            renderProfilePicture(bitmap);
        }
    }

    @Override
    public void onRequestCompleteWithError(Object token, Cache.CacheRequest cacheRequest) {
        cacheRequest_ = null;
        if (!isFinishing()) {
            // On error, the overlay image itself is decoded and run through the same
            // post-processing, and the result is shown as the picture layer.
            renderProfilePicture(postProcessing_.doPostProcessing(BitmapFactory.decodeResource(getResources(),
                            R.drawable.phone_profile_picture_overlay_light)));
        }
    }

    /**
     * Shrinks the picture to the target size, rounds its corners and centres it on a transparent
     * canvas the size of the overlay. The corner radius uses the activity's profilePictureSize_,
     * which is the same value passed in as size.
     */
    private class ProfilePicturePostProcessing implements Cache.PostProcessing {
        private int decoratorWidth_;
        private int decoratorHeight_;
        private int size_;

        public ProfilePicturePostProcessing(int decoratorWidth, int decoratorHeight, int size) {
            decoratorWidth_ = decoratorWidth;
            decoratorHeight_ = decoratorHeight;
            size_ = size;
        }

        @Override
        public Bitmap doPostProcessing(Bitmap bitmap) {
            // Scale
            if (bitmap.getWidth() > size_ || bitmap.getHeight() > size_) {
                bitmap = ImageHelper.scaleBitmap(bitmap, size_, size_);
            }
            // Round corners
            bitmap = ImageHelper.roundCorners(bitmap, (float) profilePictureSize_ / 16);
            Bitmap output = Bitmap.createBitmap(decoratorWidth_, decoratorHeight_, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Matrix matrix = new Matrix();
            // Centring uses integer division; for example, an overlay 70 wide and a bitmap 64 wide
            // give an x offset of 35 - 32 = 3.
            matrix.setTranslate(decoratorWidth_ / 2 - bitmap.getWidth() / 2, decoratorHeight_ / 2
                    - bitmap.getHeight() / 2);
            canvas.concat(matrix);

            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setAntiAlias(true);
            drawable.setFilterBitmap(true);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
            drawable.setCallback(null);
            // Recycle
            bitmap.recycle();

            return output;
        }

    }
}
