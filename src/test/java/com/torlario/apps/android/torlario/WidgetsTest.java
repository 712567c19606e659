/*
 * Drives the app's custom widgets under Robolectric and checks what they show: the stream list's
 * per-day section headers, the pull-to-refresh container, the flex grid's top item across a data
 * change, and the shell activity's sliding front layer. Each test builds a plain or Shell activity
 * and fills a widget with fixed data. It then feeds the widget synthetic touch or key events
 * through the touch and pullDown helpers. settle advances the main looper one 16 ms frame at a
 * time, so animations progress between checks of the awaited condition. streamList stores the
 * inflated section header in header_, which pinnedHeader and the date test read afterwards, so it
 * must run before them.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlario.apps.android.torlario.adapter.ItemsAdapter;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.FlexGridView;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the widgets the screens rest on: the stream's date header, the shell's layers, the pull to refresh. */
@Config(qualifiers = "w480dp-h800dp")
public class WidgetsTest extends AppTestCase {

    /**
     * Cursor columns in the order each row below fills them; every addRow needs exactly one value
     * per column, 24 in all, or MatrixCursor throws.
     */
    private static final String[] COLUMNS = {"_id", "content_id", "content_ref", "content_connection_id",
            "content_service_id", "content_name", "content_description", "content_date", "content_image_thumbnail",
            "content_image_preview", "content_image_original", "content_kind", "content_url", "content_source",
            "content_verb", "service_id", "content_kinds", "content_total", "collection_name", "collection_id",
            "content_author_name", "content_collection_count", "content_permalink", "content_shared"};

    /**
     * Set by streamList and read by pinnedHeader, so it holds the header of the most recently
     * built list only.
     */
    private View header_;

    /** The stream's list as StreamFragment builds it: 3 links of one day, then 20 of the day before. */
    private PullToRefreshExtendedListView streamList(Activity activity) {
        activity.setContentView(R.layout.stream_pager_list);
        PullToRefreshExtendedListView pull = (PullToRefreshExtendedListView) activity.findViewById(R.id.pulltorefresh_view);
        ExtendedListView list = pull.getRefreshableView();
        ItemsAdapter items = new ItemsAdapter(activity, list, R.layout.loading_item);
        header_ = activity.getLayoutInflater().inflate(R.layout.stream_pager_list_section_header, list, false);
        list.setSectionHeader(header_, 229);
        list.setExtendedAdapter(new ExtendedListViewBaseAdapter(items));
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Rows 0 to 2 carry noon UTC on 2 March 2020 and rows 3 to 22 noon UTC on 1 March, so the
        // day changes between the third and fourth rows.
        for (int i = 0; i < 23; i++) {
            String date = i < 3 ? "2020-03-02T12:00:00.000 UTC" : "2020-03-01T12:00:00.000 UTC";
            cursor.addRow(new Object[] {i + 1, "i" + i, "r" + i, "c", "s", "Item " + i, "About " + i, date, null,
                    null, null, "link", "http://localhost/" + i, "web", "post", "web", "link", 1, null, null,
                    null, 0, null, 0});
        }
        items.changeCursor(cursor);
        // changeCursor only hands the data over and the rows appear after a layout pass, so the
        // helper waits for children before returning.
        waitFor("the rows", () -> list.getChildCount() > 0);
        return pull;
    }

    private String label(int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Uses the same noon UTC instants as the rows; the milliseconds left from getInstance do
        // not matter, since the long date format prints only the day.
        calendar.set(2020, Calendar.MARCH, day, 12, 0, 0);
        return DateFormat.getLongDateFormat(app_).format(calendar.getTime());
    }

    /** The text the pinned header shows once the list has drawn. */
    private String pinnedHeader(ExtendedListView list) {
        // Draws the whole list into an offscreen ARGB_8888 bitmap of its own size, so anything the
        // list updates while drawing is current before the header text is read.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((TextView) header_.findViewById(R.id.section_header_text)).getText().toString();
    }

    @Test
    public void streamSectionHeaderFollowsTheFirstVisibleDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExtendedListView list = streamList(activity).getRefreshableView();
        // Child 0 is the first row of 2 March and child 3 the first of 1 March, so both show the
        // placeholder; child 1 continues the same day and hides it.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.section_header_placeholder).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.section_header_placeholder).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.section_header_placeholder).getVisibility());
        assertEquals(label(2), pinnedHeader(list));
        assertEquals(header_.findViewById(R.id.section_header_text).getHeight(), header_.getHeight());

        // Row 5 is a 1 March row, so once it is at the top the pinned header must switch to the
        // earlier day.
        list.setSelection(5);
        waitFor("the scroll", () -> list.getFirstVisiblePosition() == 5);
        assertEquals(label(1), pinnedHeader(list));
    }

    @Test
    public void pullAtTheTopRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshExtendedListView pull = streamList(activity);
        // A one-element array, so the lambda can increment the count.
        int[] refreshes = {0};
        pull.setOnRefreshListener(() -> refreshes[0]++);
        pull.setLastUpdateText("Last update: today");
        // Runs the pending layout, so the header's height includes the last-update line before the
        // pull starts.
        shadowOf(Looper.getMainLooper()).idle();

        pullDown(pull);
        assertEquals(1, refreshes[0]);
        View header = pull.findViewById(R.id.pull_to_refresh_text);
        // The text view's grandparent is taken as the whole header; it is fully shown when the
        // container is scrolled up by that view's height.
        settle("the header shown", () -> pull.getScrollY() == -((View) header.getParent().getParent()).getHeight());
        assertEquals(app_.getString(R.string.pull_to_refresh_refreshing_label), ((TextView) header).getText().toString());
        assertTrue(pull.findViewById(R.id.pull_to_refresh_last_update).isShown());

        pull.onRefreshComplete();
        settle("the header hidden", () -> pull.getScrollY() == 0);
        // With row 5 at the top the list is not ready for a pull, so the next pullDown must not
        // refresh.
        pull.getRefreshableView().setSelection(5);
        waitFor("the scroll", () -> pull.getRefreshableView().getFirstVisiblePosition() == 5);
        pullDown(pull);
        pull.getRefreshableView().setSelection(0);
        waitFor("the scroll", () -> pull.getRefreshableView().getFirstVisiblePosition() == 0);
        // Back at the top but with pulling disabled, the next pullDown must be ignored too,
        // leaving the count at 1.
        pull.setPullToRefreshEnabled(false);
        pullDown(pull);
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void flexGridKeepsItsTopItemWhenItsDataChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlexGridView grid = new FlexGridView(activity);
        // simple_list_item_1 rows are single TextViews, which topItem relies on when it casts.
        ArrayAdapter<String> items = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        for (int i = 0; i < 40; i++) {
            items.add("Item " + i);
        }
        grid.setAdapter(items);
        activity.setContentView(grid);
        settle("the items", () -> grid.getChildCount() > 0);

        // Drags up from y 700 to y 100 in 50 px steps, scrolling the grid's content upward.
        touch(grid, MotionEvent.ACTION_DOWN, 200, 700);
        for (int y = 650; y >= 100; y -= 50) {
            touch(grid, MotionEvent.ACTION_MOVE, 200, y);
        }
        // Advances 500 ms with the finger held still, so the final move and lift come with no
        // recent motion and the release should add no fling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(grid, MotionEvent.ACTION_MOVE, 200, 100);
        touch(grid, MotionEvent.ACTION_UP, 200, 100);
        settle("the scroll", () -> !"Item 0".equals(topItem(grid)));
        String top = topItem(grid);

        // The grid must lay out again after the data change and still put the same item at the
        // top.
        items.notifyDataSetChanged();
        settle("the new layout", () -> !grid.isLayoutRequested());
        assertEquals(top, topItem(grid));
    }

    /** The text of the grid's highest child. */
    private static String topItem(ViewGroup grid) {
        // Keeps the child with the smallest top, and a tie keeps the earlier child; with no
        // children getChildAt(0) is null and the method fails with a NullPointerException.
        View top = grid.getChildAt(0);
        for (int i = 1; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTop() < top.getTop()) {
                top = grid.getChildAt(i);
            }
        }
        return ((TextView) top).getText().toString();
    }

    public static class Shell extends CoreActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registers a left action button with the verb_post icon and an empty Fragment before
            // the test opens the left side.
            setLeftActionButtonFragment(R.drawable.verb_post, new Fragment());
        }
    }

    @Test
    public void shellPlacesTheFrontAndPinsTheTapStrip() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        View root = shell.findViewById(R.id.root_layout);
        View front = shell.findViewById(R.id.activity_front);
        View strip = shell.findViewById(R.id.core_activity_right_tap_inhibitor);
        // With the left side open, the front is expected to leave exactly w pixels of the root
        // uncovered at the right, and the tap strip fills that gap.
        int w = app_.getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
        int shadow = app_.getResources().getDrawable(R.drawable.dropshadow_phone_left).getIntrinsicWidth();

        // A full MENU press, down then up, opens the left side.
        shell.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shell.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // For example, with a 480 px root and a 48 px bar, the front is scrolled to -432 and the
        // strip spans 432 to 480.
        settle("the left side open", () -> strip.isShown() && front.getScrollX() == -(root.getWidth() - w));
        // The front overhangs each side of the root by the left drop shadow's intrinsic width.
        assertEquals(-shadow, front.getLeft());
        assertEquals(root.getWidth() + 2 * shadow, front.getWidth());
        assertEquals(root.getWidth() - w, strip.getLeft());
        assertEquals(root.getWidth(), strip.getRight());

        // Taps the middle of the strip, w / 2 in from the right edge, which is expected to close
        // the left side again.
        touch(root, MotionEvent.ACTION_DOWN, root.getWidth() - w / 2, 400);
        touch(root, MotionEvent.ACTION_UP, root.getWidth() - w / 2, 400);
        settle("the left side closed", () -> !strip.isShown() && front.getScrollX() == 0);
    }

    /** Waits while animations run: they go by the main looper's clock. */
    private static void settle(String what, BooleanSupplier done) {
        // Advances the looper by one 16 ms frame before each check, so running animations move
        // forward while waiting.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return done.getAsBoolean();
        });
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and metaState 0 sets no modifier
        // keys.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch is done, so it must not be used
        // afterwards.
        event.recycle();
    }

    private static void pullDown(View view) {
        // Drags from y 100 down to y 600 in 40 px steps, 500 px in all; at the container's
        // friction of 2 this scrolls it 250 px, enough to reach the release state if the header is
        // at most 250 px tall.
        touch(view, MotionEvent.ACTION_DOWN, 200, 100);
        for (int y = 120; y <= 600; y += 40) {
            touch(view, MotionEvent.ACTION_MOVE, 200, y);
        }
        touch(view, MotionEvent.ACTION_UP, 200, 600);
    }
}
