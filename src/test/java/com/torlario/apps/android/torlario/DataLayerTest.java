/*
 * Exercises the API executors, sync executors, content provider and image cache directly rather
 * than through screens, checking results locally through the content resolver and on the
 * replacement server through server_.read. run executes an executor on its own thread, joins it
 * and returns the boolean from execute. Sync executors report to receiver_, which fails on result
 * code 2 and keeps each code-3 bundle in finished_, so tests wait on finished_'s size to know how
 * many jobs have ended. count queries the provider with optional bound selection arguments.
 */
package com.torlario.apps.android.torlario;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.api.executor.AllItems;
import com.torlario.apps.android.torlario.api.executor.Collection;
import com.torlario.apps.android.torlario.api.executor.Collections;
import com.torlario.apps.android.torlario.api.executor.CreateCollection;
import com.torlario.apps.android.torlario.api.executor.ExecutorInterface;
import com.torlario.apps.android.torlario.api.executor.ProfileSelf;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncCollectionContent;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncFollowedCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncHidden;
import com.torlario.apps.android.torlario.sync.executors.SyncItems;
import com.torlario.apps.android.torlario.sync.workers.TaskCollectionContent;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the data layer's jobs rest on, against the replacement server: the response envelope,
 * signing in again once, pagination, pruning, and bound selection arguments.
 */
public class DataLayerTest extends AppTestCase {

    /**
     * Bundle key for the next page's URL in a finished items sync; null after the last page, as
     * the pagination test asserts.
     */
    private static final String NEXT_PAGE = "com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE";

    /**
     * Ordered by completion; tests index it assuming one job runs at a time.
     */
    private final List<Bundle> finished_ = new ArrayList<Bundle>();
    /**
     * Code 2 fails the test at once, code 3 records a finished job, and any other code is ignored.
     */
    private final SyncReceiver.AsyncResultReceiver receiver_ = (code, bundle) -> {
        assertTrue("sync error", code != 2);
        if (code == 3) {
            finished_.add(bundle);
        }
    };

    @Test
    public void anErrorEnvelopeGivesItsMetaAndAnyOtherBodyFails() throws Exception {
        signInAsDemo();
        // "col-none" is unknown to the server: execute returns false and the executor exposes the
        // envelope's meta fields.
        Collection missing = new Collection(app_, "col-none");
        assertFalse(run(missing));
        assertEquals(404, missing.getErrorCode());
        assertEquals("Collection", missing.getErrorType());
        assertEquals("Collection not found.", missing.getErrorMessage());

        // A non-JSON body (an image) and a JSON body without "data", both with status 200.
        String image = ApiContract.getProxyImage(app_).replace("__ITEM_ID__", "r-demo-01")
                .replace("__WIDTH__", "8").replace("__HEIGHT__", "8");
        // The proxy template with its placeholders filled returns image bytes, not JSON, so the
        // call must fail.
        assertFalse(run(new Collections(app_, image)));
        // Port 0 lets the system pick a free port; the handler answers every path with an envelope
        // that has meta but no data.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "{\"meta\":{\"code\":200}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            Collections noData = new Collections(app_, "http://127.0.0.1:" + other.getAddress().getPort() + "/collections");
            assertFalse(run(noData));
            // Status 200 is not enough: without "data" the executor fails with this message.
            assertEquals("Unable to get data entry", noData.getErrorMessage());
        } finally {
            // In finally so a failed assertion does not leave the listener open; 0 stops without
            // delay.
            other.stop(0);
        }
    }

    @Test
    public void anExpiredSessionSignsInAgainAndRetriesOnlyOnce() throws Exception {
        signInAsDemo();
        AtomicInteger requests = new AtomicInteger();
        // Expiring sessions inside each forgeRequest makes every attempt fail authentication, the
        // retry after signing in again included.
        ProfileSelf alwaysExpired = new ProfileSelf(app_) {
            @Override
            public HttpRequestBase forgeRequest() {
                requests.incrementAndGet();
                server_.expireSessions();
                return super.forgeRequest();
            }
        };
        assertFalse(run(alwaysExpired));
        // Exactly two requests: the first attempt and one retry.
        assertEquals(2, requests.get());
        assertEquals("Not Authenticated.", alwaysExpired.getErrorMessage());
    }

    @Test
    public void aNextPageKeepsItsQueryWhenTheStreamAddsAVerb() {
        signInAsDemo();
        // A null URL starts from the first page; the verb filters the stream to posts.
        new SyncItems(app_, 1, receiver_).sync(postsFrom(null));
        waitFor("the first page", () -> finished_.size() == 1);
        String next = finished_.get(0).getString(NEXT_PAGE);
        assertEquals(10, count(ProviderContract.AllItems.CONTENT_URI, null));

        AllItems nextPage = new AllItems(app_);
        nextPage.setRequestArguments(postsFrom(next));
        // The next-page URL already has a query, so the verb is appended with "&" and the query is
        // kept.
        assertEquals(next + "&verb=post", nextPage.forgeRequest().getURI().toString());

        new SyncItems(app_, 1, receiver_).sync(postsFrom(next));
        waitFor("the next page", () -> finished_.size() == 2);
        assertNull(finished_.get(1).getString(NEXT_PAGE));
        // The second page adds one post: 10 + 1 = 11, and the unfiltered count of 11 shows nothing
        // else was stored.
        assertEquals(11, count(ProviderContract.AllItems.CONTENT_URI, "content_verb = ?", "post"));
        assertEquals(11, count(ProviderContract.AllItems.CONTENT_URI, null));
    }

    @Test
    public void onlyAFirstPageDeletesStoredItemsItDidNotReturn() {
        signInAsDemo();
        new SyncItems(app_, 1, receiver_).sync(new ItemsRequestArgument(app_));
        waitFor("the first page", () -> finished_.size() == 1);
        // A local-only item the server never returns: 10 + 1 = 11.
        storeItem("gone-1");
        assertEquals(11, count(ProviderContract.AllItems.CONTENT_URI, null));

        ItemsRequestArgument nextPage = new ItemsRequestArgument(app_);
        nextPage.setUrlRequest(finished_.get(0).getString(NEXT_PAGE));
        new SyncItems(app_, 1, receiver_).sync(nextPage);
        waitFor("the next page", () -> finished_.size() == 2);
        // A next page adds four and deletes nothing: 11 + 4 = 15, the stale item included.
        assertEquals(15, count(ProviderContract.AllItems.CONTENT_URI, null));

        // The first page again: the stale item and the next page's items are gone.
        new SyncItems(app_, 1, receiver_).sync(new ItemsRequestArgument(app_));
        waitFor("the first page again", () -> finished_.size() == 3);
        // The first page again prunes the stale item and the four next-page items, back to 10.
        assertEquals(0, count(ProviderContract.AllItems.CONTENT_URI, "content_id = ?", "gone-1"));
        assertEquals(10, count(ProviderContract.AllItems.CONTENT_URI, null));
    }

    @Test
    public void aNewCollectionsNameReachesTheServerWhole() throws Exception {
        signInAsDemo();
        // The name is read back from the server, so any loss of the non-ASCII characters in the
        // request body fails the match.
        assertTrue(run(new CreateCollection(app_, "Kyoto \u4eac\u90fd", false)));
        List<?> collections = (List<?>) server_.read("u-demo", "/collections");
        assertTrue(collections.stream().anyMatch(c -> "Kyoto \u4eac\u90fd".equals(((Map<?, ?>) c).get("name"))));
    }

    @Test
    public void collectionsTheServerDidNotReturnAreDeleted() {
        signInAsDemo();
        ContentValues values = new ContentValues();
        // A local row the server does not have.
        values.put("collection_id", "col-gone");
        values.put("collection_name", "Gone");
        app_.getContentResolver().insert(ProviderContract.Collection.CONTENT_URI, values);
        new SyncCollections(app_, 1, receiver_).syncCollections();
        waitFor("the collections", () -> finished_.size() == 1);
        assertEquals(0, count(ProviderContract.Collection.CONTENT_URI, "collection_id = ?", "col-gone"));
        // Only the three seeded collections remain.
        assertEquals(3, count(ProviderContract.Collection.CONTENT_URI, null));
    }

    @Test
    public void removingByRefFindsTheCollectionItemIdStoredLocally() {
        signInAsDemo();
        Uri reading = ProviderContract.Collection.buildCollectionUri("col-demo-reading");
        // Loads the collection's three items first, so the local rows the removal looks up exist.
        new SyncCollectionContent(app_, 1, receiver_).sync("col-demo-reading");
        waitFor("the collection's items", () -> finished_.size() == 1);
        assertEquals(3, count(reading, null));

        SyncReceiver.DetachableAsyncResultReceiver taskReceiver = new SyncReceiver.DetachableAsyncResultReceiver();
        taskReceiver.setReceiver(receiver_);
        TaskCollectionContent task = new TaskCollectionContent(app_, taskReceiver);
        // Only the ref is given, with null in the other two places; the collection item id has to
        // come from the local rows.
        task.removeItem("col-demo-reading", null, null, "r-demo-03");
        // The task reports through taskReceiver to receiver_, so its end makes finished_ reach
        // two.
        SyncService.getInstance().pushTask(app_, 2, task);
        waitFor("the removal", () -> finished_.size() == 2);
        assertEquals(0, count(reading, "collection_content_ref = ?", "r-demo-03"));
        List<?> items = (List<?>) server_.read("u-demo", "/collections/col-demo-reading/items");
        assertEquals(2, items.size());
        for (Object item : items) {
            // "ci-2" is the server-side collection item id the test expects to be found for
            // "r-demo-03".
            assertFalse("ci-2".equals(((Map<?, ?>) item).get("id")));
        }
    }

    @Test
    public void followedCollectionsAreUpdatedThroughTheirOwnUri() {
        signInAsDemo();
        new SyncFollowedCollections(app_, 1, receiver_).execute();
        waitFor("the followed collections", () -> finished_.size() == 1);
        // The seed has one followed collection.
        assertEquals(1, count(ProviderContract.FollowedCollections.CONTENT_URI, null));

        // What SyncFollowedCollections writes when the server lists none.
        ContentValues values = new ContentValues();
        values.put("friend_collection_followed", false);
        // With no selection, the update touches the one row; once its flag is false, that URI's
        // query no longer returns it.
        assertEquals(1, app_.getContentResolver().update(ProviderContract.FollowedCollections.CONTENT_URI, values, null, null));
        assertEquals(0, count(ProviderContract.FollowedCollections.CONTENT_URI, null));
    }

    @Test
    public void anItemHiddenThenUnhiddenIsOnTheServerAgain() {
        signInAsDemo();
        // true hides the item, after which the server's search for its title finds nothing; false
        // brings it back.
        new SyncHidden(app_, 1, receiver_).sync("r-demo-01", true);
        waitFor("the hide", () -> finished_.size() == 1);
        assertTrue(((List<?>) server_.read("u-demo", "/items?q=Sourdough")).isEmpty());
        new SyncHidden(app_, 1, receiver_).sync("r-demo-01", false);
        waitFor("the unhide", () -> finished_.size() == 2);
        assertEquals(1, ((List<?>) server_.read("u-demo", "/items?q=Sourdough")).size());
    }

    @Test
    public void aPictureFoundInTheCacheIsNotPostProcessedAgain() {
        signInAsDemo();
        Cache cache = ((TorlarioApplication) app_).getCacheSupport();
        String image = ApiContract.getProxyImage(app_).replace("__ITEM_ID__", "r-demo-02")
                .replace("__WIDTH__", "64").replace("__HEIGHT__", "64");
        // Halves each side: a 64 × 64 download becomes 32 wide.
        Cache.PostProcessing half = bitmap -> Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
                bitmap.getHeight() / 2, true);
        List<Bitmap> pictures = new ArrayList<Bitmap>();
        Cache.CacheRequestListener listener = new Cache.CacheRequestListener() {
            public void onRequestCompleteWithSuccess(Object token, Cache.CacheRequest request, Bitmap bitmap) {
                pictures.add(bitmap);
            }
            public void onRequestCompleteWithError(Object token, Cache.CacheRequest request) {
                pictures.add(null);
            }
        };
        // Both requests use the same key, so the second is served from the cache; a width of 32
        // rather than 16 shows the stored bitmap was not halved again.
        cache.requestBitmap(this, "r-demo-02_half", image, half, listener);
        waitFor("the download", () -> pictures.size() == 1);
        cache.requestBitmap(this, "r-demo-02_half", image, half, listener);
        waitFor("the cached picture", () -> pictures.size() == 2);
        assertEquals(32, pictures.get(0).getWidth());
        assertEquals(32, pictures.get(1).getWidth());
    }

    private ItemsRequestArgument postsFrom(String url) {
        // A null URL asks for the first page.
        ItemsRequestArgument arguments = new ItemsRequestArgument(app_);
        arguments.setVerb("post");
        arguments.setUrlRequest(url);
        return arguments;
    }

    private void storeItem(String id) {
        ContentValues values = new ContentValues();
        values.put("content_id", id);
        values.put("content_ref", "r-" + id);
        values.put("content_name", id);
        values.put("content_kind", "link");
        values.put("content_service_id", "svc-bookmarks");
        values.put("content_connection_id", "conn-demo-bookmarks");
        // Inserted under the bookmarks connection's base URI; content_id is what the pruning check
        // later looks for.
        app_.getContentResolver().insert(ProviderContract.Content.buildBaseContentUri("conn-demo-bookmarks"), values);
    }

    private int count(Uri uri, String selection, String... args) {
        // No arguments become null rather than an empty array.
        Cursor cursor = app_.getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs the executor off the main thread, as the app's jobs do. */
    private static boolean run(ExecutorInterface executor) throws InterruptedException {
        // An array lets the lambda write the result; join makes that write visible to this thread.
        boolean[] result = new boolean[1];
        Thread thread = new Thread(() -> result[0] = executor.execute());
        thread.start();
        thread.join();
        return result[0];
    }
}
