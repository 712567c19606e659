/*
 * Drives the app's screens through Robolectric as a signed-in user would, then checks each outcome
 * both in the views and in the replacement server's stored state, read through server_.read as
 * "u-demo". Screens are built by start, which records each controller in screens_ so endTheScreens
 * can take them down after the test, before AppTestCase's own wait for background work. Loading is
 * asynchronous, so every step that depends on data polls with waitFor. The static helpers row and
 * find locate views by leading text or by a predicate, walking the view tree depth-first.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.CollectionContentActivity;
import com.torlario.apps.android.torlario.ui.CollectionSelectionActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.CollectionsListFragment;
import com.torlario.apps.android.torlario.ui.widget.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's collections, from home signed in as demo, against the replacement server. */
public class CollectionsTest extends AppTestCase {

    /**
     * Set only by openStream; it stays null in tests that build their screen from an intent of
     * their own.
     */
    private HomeActivity home_;
    /**
     * Holds every controller made by start, plus any added by hand; endTheScreens walks it in
     * insertion order.
     */
    private final List<ActivityController<?>> screens_ = new ArrayList<ActivityController<?>>();

    /** Screens left running would go on drawing into the next test. */
    @After
    public void endTheScreens() {
        // JUnit runs a subclass's @After before the base class's, so screens are torn down before
        // stopServer waits for background work and stops the server.
        for (ActivityController<?> screen : screens_) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The counts and visibility asserted here rest on the seed that AppTestCase loads: three
     * collections, "Spring photos" public with two items and one follower, "Reading list" private.
     */
    @Test
    public void gridShowsTheCollectionsAndAPullBringsItBackInLineWithTheServer() {
        AdapterView<?> grid = collectionsGrid();
        View spring = row(grid, "Spring photos");
        assertEquals("2 items (1 follower)", text(spring, R.id.collection_item_total));
        assertEquals(View.VISIBLE, spring.findViewById(R.id.collection_is_public).getVisibility());
        assertEquals(View.GONE, row(grid, "Reading list").findViewById(R.id.collection_is_public).getVisibility());
        assertFalse(home_.getMainFragment().getView().findViewById(android.R.id.empty).isShown());

        // Only the local row goes; the server still has it, which is what the pull below brings
        // back.
        app_.getContentResolver().delete(ProviderContract.Collection.CONTENT_URI, "collection_id = ?",
                new String[] {"col-demo-ideas"});
        waitFor("two collections", () -> grid.getChildCount() == 2);
        // pull fakes a drag on the pull-to-refresh view; "Ideas" reappearing shows that the
        // refresh fetched from the server.
        pull(home_.getMainFragment().getView().findViewById(R.id.pulltorefresh_view));
        waitFor("the pulled collection", () -> row(grid, "Ideas") != null);
    }

    @Test
    public void renameFromALongPress() {
        AdapterView<?> grid = collectionsGrid();
        longPress(grid, row(grid, "Ideas"));
        choose(home_, "Rename");
        rename(home_, "Side projects");
        waitFor("the new name", () -> row(grid, "Side projects") != null);
        // Read from the server, not the grid, so a rename that only touched the local row fails
        // here.
        assertEquals("Side projects", collection("col-demo-ideas").get("name"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        AdapterView<?> grid = collectionsGrid();
        longPress(grid, row(grid, "Ideas"));
        choose(home_, "Rename");
        // Whitespace-only input must be refused like empty input: the toast shows, the dialog
        // stays added and the server name is unchanged.
        rename(home_, "   ");
        assertEquals(app_.getString(R.string.collection_input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog(home_, "DIALOG_RENAME").isAdded());
        assertEquals("Ideas", collection("col-demo-ideas").get("name"));
    }

    @Test
    public void deleteAfterTheNotice() {
        AdapterView<?> grid = collectionsGrid();
        longPress(grid, row(grid, "Ideas"));
        choose(home_, "Delete");
        dialog(home_, "DIALOG_DELETE_NOTICE").getView().findViewById(R.id.dialog_button_ok).performClick();
        waitFor("the grid without it", () -> grid.getChildCount() == 2);
        // Once deleted, the server answers that id with an error envelope, whose message is what
        // the map holds.
        assertEquals("Collection not found.", collection("col-demo-ideas").get("error_message"));
    }

    /**
     * Opens "Reading list" from the grid, makes it public with the action switch, then removes one
     * item in remove mode.
     */
    @Test
    public void contentSwitchesToPublicAndRemovesAnItemInRemoveMode() {
        AdapterView<?> grid = collectionsGrid();
        View reading = row(grid, "Reading list");
        grid.performItemClick(reading, grid.getPositionForView(reading), 0);
        // The click only records an intent on the shadow; start builds the content screen from it.
        CollectionContentActivity content = start(CollectionContentActivity.class, shadowOf(home_).getNextStartedActivity());
        AdapterView<?> items = (AdapterView<?>) content.findViewById(R.id.grid);
        waitFor("three items", () -> items.getChildCount() == 3);
        assertFalse(content.findViewById(android.R.id.empty).isShown());

        action(content, a -> a instanceof ActionBar.ActionSwitch).findViewById(R.id.actionbar_compat_action_button).performClick();
        waitFor("a public collection", () -> Boolean.TRUE.equals(collection("col-demo-reading").get("shared")));

        longPress(items, row(items, "Sourdough starter guide"));
        row(items, "Sourdough starter guide").findViewById(R.id.remove_button).performClick();
        // refs is the server's item list as text, so contains looks for the ref anywhere in it.
        waitFor("the item out", () -> !refs("col-demo-reading").contains("r-demo-01"));
        waitFor("two items", () -> items.getChildCount() == 2);
    }

    @Test
    public void aRecreatedContentScreenKeepsItsActions() {
        signInAsDemo();
        Intent intent = new Intent(app_, CollectionContentActivity.class)
                .putExtra(CollectionContentActivity.EXTRA_SELECTED_COLLECTION_ID, "col-demo-reading");
        ActivityController<CollectionContentActivity> controller =
                Robolectric.buildActivity(CollectionContentActivity.class, intent).setup();
        // Added by hand because start is not used; recreate rebuilds the activity, and the switch
        // action must still be in its decor view afterwards.
        screens_.add(controller);
        controller.recreate();
        assertNotNull(action(controller.get(), a -> a instanceof ActionBar.ActionSwitch));
    }

    @Test
    public void aCollectionGoneFromTheServerShowsNotFound() {
        signInAsDemo();
        Intent intent = new Intent(app_, CollectionContentActivity.class)
                .putExtra(CollectionContentActivity.EXTRA_SELECTED_COLLECTION_ID, "col-gone");
        CollectionContentActivity content = start(CollectionContentActivity.class, intent);
        waitFor("the not-found state", () -> text(content.findViewById(android.R.id.empty), R.id.empty_screen_title)
                .equals(app_.getString(R.string.empty_screen_title_collection_not_found)));
    }

    @Test
    public void theStreamButtonAddsTheItemThenRemovesIt() {
        Intent intent = selectionFromStream("Sourdough starter guide");
        tapCollection(intent, "Ideas");
        waitFor("the item in Ideas", () -> refs("col-demo-ideas").contains("r-demo-01"));
        tapCollection(intent, "Ideas");
        waitFor("the item out of Ideas", () -> !refs("col-demo-ideas").contains("r-demo-01"));
    }

    @Test
    public void plusCreatesAPrivateCollectionWithTheItemFromAnOpenLink() {
        openStream();
        ListView stream = ((ListFragment) home_.getMainFragment()).getListView();
        waitFor("the link", () -> row(stream, "Sourdough starter guide") != null);
        View row = row(stream, "Sourdough starter guide");
        stream.performItemClick(row, stream.getPositionForView(row), 0);
        OpenLinkActivity open = start(OpenLinkActivity.class, shadowOf(home_).getNextStartedActivity());
        TextView button = (TextView) open.findViewById(R.id.collection_button);
        // The button first shows the collection the item already belongs to.
        waitFor("the item's collection", () -> button.getText().toString().equals("Reading list"));
        button.performClick();
        CollectionSelectionActivity selection = start(CollectionSelectionActivity.class, shadowOf(open).getNextStartedActivity());
        action(selection, a -> a instanceof ActionBar.ActionButton).performClick();
        // Idles so the dialog fragment is added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View form = dialog(selection, "DIALOG_CREATE_COLLECTION").getView();
        ((EditText) form.findViewById(R.id.input)).setText("Coffee");
        // One click on the form's switch; the test then expects the new collection to be stored as
        // not shared.
        find(form, v -> v instanceof SwitchButton).performClick();
        form.findViewById(R.id.dialog_button_ok).performClick();
        waitFor("the new collection", () -> named("Coffee") != null);
        Map<?, ?> coffee = named("Coffee");
        assertEquals(false, coffee.get("shared"));
        // The id is assigned by the server; the open-link item must end up in the new collection.
        waitFor("the item in it", () -> refs((String) coffee.get("id")).contains("r-demo-01"));
    }

    // -------------------------------------------------------------------------------------------

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens_.add(controller);
        return controller.get();
    }

    private void openStream() {
        signInAsDemo();
        // Written before home is started, so the flag is already set when the activity is created.
        app_.getSharedPreferences("TourActivity", 0).edit().putBoolean("tour_has_been_displayed", true).commit();
        // No intent: home opens on its default fragment, which the callers cast to ListFragment as
        // the stream.
        home_ = start(HomeActivity.class, null);
    }

    /** Home, switched to "My collections" from the navigation panel, once the grid is loaded. */
    private AdapterView<?> collectionsGrid() {
        openStream();
        ListView navigation = ((ListFragment) home_.getSupportFragmentManager().findFragmentByTag("left_fragment"))
                .getListView();
        // Clicks position 2 of the left panel's list, with a null view and the position as id.
        navigation.performItemClick(null, 2, 2);
        // The fragment swap is asynchronous, so both the type and a created view are awaited
        // before the grid is looked up.
        waitFor("the collections list", () -> home_.getMainFragment() instanceof CollectionsListFragment
                && home_.getMainFragment().getView() != null);
        AdapterView<?> grid = (AdapterView<?>) home_.getMainFragment().getView().findViewById(R.id.grid);
        // getChildCount counts laid-out rows, so this also waits for the adapter to fill with the
        // three seeded collections.
        waitFor("three collections", () -> grid.getChildCount() == 3);
        return grid;
    }

    private Intent selectionFromStream(String title) {
        openStream();
        ListView stream = ((ListFragment) home_.getMainFragment()).getListView();
        waitFor("the item", () -> row(stream, title) != null);
        row(stream, title).findViewById(R.id.collection_button).performClick();
        // The intent is taken from the shadow, not launched, so callers can start the selection
        // screen more than once.
        return shadowOf(home_).getNextStartedActivity();
    }

    private void tapCollection(Intent intent, String name) {
        CollectionSelectionActivity selection = start(CollectionSelectionActivity.class, intent);
        ListView list = ((ListFragment) selection.getSupportFragmentManager()
                .findFragmentById(R.id.collection_selection_list)).getListView();
        waitFor("the collection", () -> row(list, name) != null);
        View row = row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // A pick finishes the selection screen; waiting for that keeps the next tap from
        // overlapping this one.
        waitFor("the screen to close", selection::isFinishing);
    }

    private static void longPress(AdapterView<?> grid, View row) {
        int position = grid.getPositionForView(row);
        // Calls the long-click listener directly instead of sending touches; assertTrue checks
        // that it consumed the press. The idle then lets posted dialog work run.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, row, position, grid.getItemIdAtPosition(position)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(FragmentActivity activity, String choice) {
        // Picks an entry of the rename/delete choice dialog by its leading text.
        ListView choices = (ListView) dialog(activity, "DIALOG_RENAME_DELETE").getView().findViewById(R.id.choice_list);
        waitFor("the choices", () -> row(choices, choice) != null);
        View row = row(choices, choice);
        choices.performItemClick(row, choices.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rename(FragmentActivity activity, String name) {
        View form = dialog(activity, "DIALOG_RENAME").getView();
        ((EditText) form.findViewById(R.id.input)).setText(name);
        form.findViewById(R.id.dialog_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Null when no fragment has the tag; a ClassCastException if the tagged fragment is not a
        // DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View action(Activity activity, Predicate<ActionBar.Action> which) {
        // Action views carry their ActionBar.Action as the tag; the first match in depth-first
        // order wins.
        return find(activity.getWindow().getDecorView(),
                v -> v.getTag() instanceof ActionBar.Action && which.test((ActionBar.Action) v.getTag()));
    }

    /** Pulls the view down past its header and lets go. */
    private static void pull(View view) {
        // Every event shares one time. x stays at 100 while y goes from 10 to 610, with 20 moves
        // 30 apart (40, 70 … 610).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 610; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
    }

    private static View row(AdapterView<?> view, String text) {
        // Searches only rows currently laid out and matches by prefix, so "Ideas" also matches a
        // longer text starting with it; null means not shown yet.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (find(view.getChildAt(i), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) != null) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    private static View find(View view, Predicate<View> which) {
        // Pre-order: the root is tested before its children.
        if (which.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Map<?, ?> collection(String id) {
        return (Map<?, ?>) server_.read("u-demo", "/collections/" + id);
    }

    private Map<?, ?> named(String name) {
        // First exact name match in the server's list, or null.
        for (Object c : (List<?>) server_.read("u-demo", "/collections")) {
            if (name.equals(((Map<?, ?>) c).get("name"))) {
                return (Map<?, ?>) c;
            }
        }
        return null;
    }

    private String refs(String collectionId) {
        // Rendered as text, so a ref also matches as part of a longer value.
        return String.valueOf(server_.read("u-demo", "/collections/" + collectionId + "/items"));
    }
}
