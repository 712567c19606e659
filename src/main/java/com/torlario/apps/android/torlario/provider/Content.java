/*
 * Maps content URIs under one authority to tables of a local SQLite cache. A static UriMatcher
 * turns each URI into an int code, and every public entry point switches on that code. For reads,
 * the code picks the tables, joins, filters and columns of a QueryBuilder query; for writes, it
 * picks a single table. The hasAnAccount_ flag decides whether query, insert and delete touch the
 * database at all. onCreate sets that flag and onAccountsUpdated keeps it current. Writes call
 * notifyChange on chosen URIs, so cursors that registered those URIs with setNotificationUri
 * re-query. applyBatch runs a list of operations through these same methods inside one database
 * transaction.
 */
package com.torlario.apps.android.torlario.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider over the app's local SQLite cache. Every query, insert and delete first checks
 * hasAnAccount_: with no account of type "com.torlario.apps.android", query returns null, insert
 * returns null and delete returns -1 without touching the database. Removing the last account
 * wipes the database.
 */
public class Content extends ContentProvider implements OnAccountsUpdateListener {
    /**
     * Tag passed to Logger by onCreate and onAccountsUpdated.
     */
    private static final String TAG = Content.class.getSimpleName();
    
    /**
     * Match codes are grouped by hundreds per area, but only their distinctness matters: match
     * returns one of them and each switch below branches on it. For example, "service/state"
     * yields 101 and reaches the SERVICE_STATE branches.
     */
    private static final int SERVICE = 100;
    private static final int SERVICE_STATE = 101;

    /**
     * In these paths '*' matches exactly one segment of any text, so the connection id is always
     * path segment 1.
     */
    private static final int CONNECTION = 200;
    private static final int CONNECTION_CONTENT = 201;
    private static final int CONNECTION_CONTENT_RELATION = 202;
    private static final int CONNECTION_CONTENT_COLLECTION = 203;
    private static final int CONNECTION_CONTENT_STACK = 204;

    /**
     * Lists of content drawn from every connection, filtered only by hidden state and, for images,
     * by kind.
     */
    private static final int ALL_ITEMS = 300;
    private static final int ALL_ITEMS_IMAGES = 301;

    /**
     * Content lists narrowed by content_verb; rows with a NULL verb fall into all three.
     */
    private static final int VERB_POST = 400;
    private static final int VERB_LIKE = 401;
    private static final int VERB_SHARE = 402;
    
    /**
     * Local collections, their items, and the reverse lookup from an item to its collections.
     */
    private static final int COLLECTION = 500;
    private static final int COLLECTION_CONTENT = 501;
    private static final int COLLECTION_CONTENT_RELATION = 502;
    private static final int COLLECTION_CONTENT_COLLECTIONS = 503;
    
    /**
     * Table content_hidden; it is used only for insert and delete, and query throws for it.
     */
    private static final int HIDDEN = 600;

    /**
     * Friends, their collections and the items in those collections, each paired with a relation
     * table.
     */
    private static final int FRIEND = 700;
    private static final int FRIEND_COLLECTION = 701;
    private static final int FRIEND_COLLECTION_RELATION = 702;
    private static final int FRIEND_COLLECTION_CONTENT = 703;
    private static final int FRIEND_COLLECTION_CONTENT_RELATION = 704;

    /**
     * Public content of a friend, joined through its own relation table.
     */
    private static final int FRIEND_PUBLIC_CONTENT = 705;
    private static final int FRIEND_PUBLIC_CONTENT_RELATION = 706;
    
    /**
     * SEARCH_CONTENT reads the content rows whose ref is present in content_search;
     * FOLLOWED_COLLECTIONS reads friend collections flagged as followed.
     */
    private static final int SEARCH_CONTENT = 801;
    private static final int FOLLOWED_COLLECTIONS = 802;
    
    /**
     * Notification rows, plus two fixed unread views and a grouped summary.
     */
    private static final int NOTIFICATION = 901;
    private static final int NOTIFICATION_FACEBOOK_JOIN = 902;
    private static final int NOTIFICATION_FOLLOW_COLLECTION = 903;
    private static final int NOTIFICATION_FOLLOW_COLLECTION_SUMMARY = 904;

    /**
     * Plain table facebook_friend, with no joins.
     */
    private static final int FACEBOOK_FRIEND = 1000;

    /**
     * Built once when the class loads and shared by all instances; after building it is only read
     * through match.
     */
    private final static UriMatcher uriMatcher_ = buildUriMatcher();
    
    /**
     * Registers each path pattern with its code. The root is NO_MATCH, so a URI matching no
     * pattern returns NO_MATCH and lands in the throwing default branch of each switch.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The same string is passed as the account type in hasAnAccount, so the authority and the
        // required account type stay tied to one value.
        final String authority = "com.torlario.apps.android";
        
        matcher.addURI(authority, "service", SERVICE);
        matcher.addURI(authority, "service/state", SERVICE_STATE);
        
        matcher.addURI(authority, "connection", CONNECTION);
        // Segments are counted from 0 after the authority. "connection/42/content" matches
        // CONNECTION_CONTENT, while "connection/42/content/7/stack" has five segments and matches
        // CONNECTION_CONTENT_STACK. Query reads segments 1 and 3 of the longer forms.
        matcher.addURI(authority, "connection/*/content", CONNECTION_CONTENT);
        matcher.addURI(authority, "connection/*/content_relation", CONNECTION_CONTENT_RELATION);
        matcher.addURI(authority, "connection/*/content/*/collection", CONNECTION_CONTENT_COLLECTION);
        matcher.addURI(authority, "connection/*/content/*/stack", CONNECTION_CONTENT_STACK);
        
        matcher.addURI(authority, "allitems", ALL_ITEMS);
        matcher.addURI(authority, "allitems/images", ALL_ITEMS_IMAGES);
        
        matcher.addURI(authority, "verb/post", VERB_POST);
        matcher.addURI(authority, "verb/like", VERB_LIKE);
        matcher.addURI(authority, "verb/share", VERB_SHARE);

        matcher.addURI(authority, "collection", COLLECTION);
        matcher.addURI(authority, "collection/*/content", COLLECTION_CONTENT);
        matcher.addURI(authority, "collection/*/content_relation", COLLECTION_CONTENT_RELATION);
        // This pattern starts with "content", not "collection". Segment 1 is the item id that the
        // COLLECTION_CONTENT_COLLECTIONS query reads back.
        matcher.addURI(authority, "content/*/collection", COLLECTION_CONTENT_COLLECTIONS);
        
        
        matcher.addURI(authority, "hidden", HIDDEN);
        
        matcher.addURI(authority, "friend", FRIEND);
        matcher.addURI(authority, "friend/*/collection", FRIEND_COLLECTION);
        matcher.addURI(authority, "friend/*/collection_relation", FRIEND_COLLECTION_RELATION);
        matcher.addURI(authority, "friend/*/collection/*/content", FRIEND_COLLECTION_CONTENT);
        matcher.addURI(authority, "friend/*/collection/*/content_relation", FRIEND_COLLECTION_CONTENT_RELATION);

        matcher.addURI(authority, "friend/*/content", FRIEND_PUBLIC_CONTENT);
        matcher.addURI(authority, "friend/*/content/relation", FRIEND_PUBLIC_CONTENT_RELATION);

        matcher.addURI(authority, "search/content", SEARCH_CONTENT);
        matcher.addURI(authority, "followed_collections", FOLLOWED_COLLECTIONS);
        
        matcher.addURI(authority, "notification", NOTIFICATION);
        matcher.addURI(authority, "notification/facebook_join", NOTIFICATION_FACEBOOK_JOIN);
        matcher.addURI(authority, "notification/follow_collection", NOTIFICATION_FOLLOW_COLLECTION);
        matcher.addURI(authority, "notification/follow_collection/summary", NOTIFICATION_FOLLOW_COLLECTION_SUMMARY);
        
        matcher.addURI(authority, "facebook", FACEBOOK_FRIEND);
        
        return matcher;
    }

    /**
     * Obtained in onCreate; used to register the listener and to count accounts of the app type.
     */
    private AccountManager accountManager_;
    /**
     * Created in onCreate. Every method here gets its readable or writable SQLiteDatabase from it,
     * and onAccountsUpdated wipes it.
     */
    private Database database_;
    /**
     * False until onCreate runs; afterwards each onAccountsUpdated callback rewrites it.
     */
    private boolean hasAnAccount_ = false;
    
    /**
     * Registers the listener before reading the account state. Because registration asks for no
     * immediate callback, the explicit hasAnAccount() call below is the only thing that sets the
     * initial value. Any change after registration arrives through onAccountsUpdated.
     */
    @Override
    public boolean onCreate() {
        Logger.info(TAG, "[>] onCreate()");

        accountManager_ = AccountManager.get(getContext());
        database_ = new Database(getContext());
        
        registerAccountListener();
        hasAnAccount_ = hasAnAccount();
        
        Logger.info(TAG, "[<] onCreate()");
        
        // Returns true even when no account exists; the provider stays loaded and only its gated
        // methods refuse work.
        return true;
    }
    
    /**
     * Removes the account listener so AccountManager stops calling back into this instance, then
     * lets the base class finish.
     */
    @Override
    public void shutdown() {
        unregisterAccountListener();
        super.shutdown();
    }

    /**
     * Twelve codes return a directory MIME type. Every other code throws
     * UnsupportedOperationException, including codes that query, insert or delete accept, such as
     * SERVICE_STATE, FRIEND and NOTIFICATION.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher_.match(uri)) {
            case SERVICE:
            case CONNECTION_CONTENT_STACK:
            case CONNECTION:
                // All three types are "cursor.dir" types, so no code here is typed as a single
                // item.
                return "vnd.android.cursor.dir/vnd.service";

            case CONNECTION_CONTENT:
            case ALL_ITEMS:
            case ALL_ITEMS_IMAGES:
            case VERB_POST:
            case VERB_LIKE:
            case VERB_SHARE:
                return "vnd.android.cursor.dir/vnd.content";
                
            case COLLECTION:
            case COLLECTION_CONTENT:
            case CONNECTION_CONTENT_COLLECTION:
                return "vnd.android.cursor.dir/vnd.collection";


            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Each branch builds its own tables, joins and columns. The caller's projection is honoured
     * only for SERVICE and COLLECTION, and sortOrder only where a branch passes it on. Only some
     * branches call setNotificationUri; cursors from the other branches are not refreshed by
     * notifyChange.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String whereSelection, String[] whereSelectionArgs, String sortOrder) {
        final Cursor cursor;

        // With no account this returns null rather than an empty cursor, so callers must check for
        // null before reading.
        if (!hasAnAccount_) {
            cursor = null;
        } else {
            // The same readable database serves every branch; nothing in query writes.
            final SQLiteDatabase db = database_.getReadableDatabase();

            switch (uriMatcher_.match(uri)) {
                case SERVICE:
                    // The only branch that passes projection, selection and sortOrder straight to
                    // SQLiteDatabase.query. A null projection therefore returns every column of
                    // service.
                    cursor = db.query("service", projection, whereSelection, whereSelectionArgs, null, null, sortOrder);
                    // Ties the cursor to the request URI, so a notifyChange on that URI, or on a
                    // descendant of it, marks the cursor for re-query.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case SERVICE_STATE:
                    // The left join keeps services that have no connection; their connection
                    // columns come back NULL. A service with two connections yields two rows, and
                    // sorting by service_id keeps those rows next to each other.
                    cursor = new QueryBuilder()
                    .tables("service")
                    .leftJoin("connection", new QueryBuilder.JoinOnPair(
                    "service.service_id", "connection.connection_service_id"))
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .orderBy("service.service_id")
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case CONNECTION:
                    // The inner join drops any connection whose connection_service_id has no
                    // matching service row. Rows are ordered by connection name, and sortOrder is
                    // ignored.
                    cursor = new QueryBuilder().tables("connection")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "connection.connection_service_id", "service.service_id"))
                    .whereSelection(whereSelection, whereSelectionArgs).orderBy("connection.connection_name")
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case CONNECTION_CONTENT: {
                        // Connection id taken from the request URI; it filters content below
                        // together with the parent id.
                        final String connectionId = ProviderContract.Connection.getConnectionId(uri);
                        // Without a "parent" query parameter, the parent id becomes the empty
                        // string, so only rows whose relation parent is "" are listed. For
                        // example, "?parent=abc" lists the children of abc. Rows stored with a
                        // NULL parent match neither case.
                        String parentId = uri.getQueryParameter("parent");
                        if (parentId == null) {
                            parentId = "";
                        }
                        // The relation is joined on both content id and connection id, so it pairs
                        // rows only within the same connection. Only content.* is returned, sorted
                        // case-insensitively by name. No notification URI is set on this cursor.
                        cursor = new QueryBuilder().tables("content")
                        .join("content_relation", new QueryBuilder.JoinOnPair(
                        "content.content_id", "content_relation.content_relation_content_id"),
                        new QueryBuilder.JoinOnPair(
                        "content.content_connection_id", "content_relation.content_relation_connection_id"))
                        
                        .where("content.content_connection_id", connectionId)
                        .where("content_relation.content_relation_parent_content_id", parentId)
                        .whereSelection(whereSelection, whereSelectionArgs)
                        .columns("content.*")
                        .orderBy("LOWER(content.content_name)")
                        .query(db);
                    }
                    break;
                    
                case ALL_ITEMS:
                    // The left join on content_hidden combined with "ref IS NULL" keeps only
                    // content that has no hidden row. The collection joins produce one row per
                    // collection an item belongs to. Grouping by connection and content id folds
                    // those rows back into one. For example, an item in two collections yields two
                    // joined rows, then one row with content_collection_count 2. An item in no
                    // collection has NULL collection columns and a count of 0, because COUNT skips
                    // NULLs.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    
                    .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                    new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_content_id", "content.content_id"))
                    
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    
                    .columns("content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .columns("COUNT(collection.collection_id) AS content_collection_count")

                    .orderBy(sortOrder)
                    .query(db);
                    
                    // Observers on this URI are told when content_related_collection or collection
                    // rows change through the URIs notified by insert and delete.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case ALL_ITEMS_IMAGES:
                    // Applies the same hidden filter as ALL_ITEMS, adds a kind filter for images
                    // and omits the collection joins. Rows therefore carry no collection name, id
                    // or count.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    .whereSelection("content_kind = 'image'")
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    .columns("content.*", "service.service_id AS service_id")
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case VERB_POST:
                    // Same shape as ALL_ITEMS, plus a verb filter. The "OR content_verb IS NULL"
                    // part means an item with no verb also appears in the like and share lists.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    
                    .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                    new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_content_id", "content.content_id"))
                    
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    
                    .whereSelection("(content.content_verb = 'post' OR content.content_verb IS NULL)")
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    
                    .columns("content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .columns("COUNT(collection.collection_id) AS content_collection_count")
                    
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case VERB_LIKE:
                    // Identical to VERB_POST except that the verb literal is 'like'.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    
                    .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                    new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_content_id", "content.content_id"))
                    
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    
                    .whereSelection("(content.content_verb = 'like' OR content.content_verb IS NULL)")
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    
                    .columns("content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .columns("COUNT(collection.collection_id) AS content_collection_count")
                    
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case VERB_SHARE:
                    // Identical to VERB_POST except that the verb literal is 'share'.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    
                    .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                    new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_content_id", "content.content_id"))
                    
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    
                    .whereSelection("(content.content_verb = 'share' OR content.content_verb IS NULL)")
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    
                    .columns("content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .columns("COUNT(collection.collection_id) AS content_collection_count")
                    
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;

                // For "connection/{c}/content/{i}/collection", segment 1 is the connection id and
                // segment 3 the item id. The caller's selection, projection and sortOrder are all
                // ignored here.
                case CONNECTION_CONTENT_COLLECTION:
                    final List<String> connectionContentCollectionPathSegments = uri.getPathSegments();
                    final String connectionContentCollectionConnectionId = connectionContentCollectionPathSegments.get(1);
                    final String connectionContentCollectionContentId = connectionContentCollectionPathSegments.get(3);

                    // Lists the collections linked to one item of one connection, ordered
                    // case-insensitively by collection name. The inner join drops link rows whose
                    // collection no longer exists.
                    cursor = new QueryBuilder()
                    .tables("collection")
                    .join("content_related_collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    .where("content_related_collection.content_related_collection_connection_id", connectionContentCollectionConnectionId)
                    .where("content_related_collection.content_related_collection_content_id", connectionContentCollectionContentId)
                    .columns("collection.*")
                    .orderBy("LOWER(collection.collection_name)")
                    .query(db);
                    break;
                    
                case COLLECTION:
                    // Returns collection.* and then any columns named in projection. A null
                    // projection adds nothing beyond collection.*.
                    cursor = new QueryBuilder()
                    .tables("collection")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("collection.*")
                    .columns(projection)
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;
                    
                case COLLECTION_CONTENT:
                    // Collection id parsed from the request URI; it selects the relation rows
                    // below.
                    final String uriCollectionId = ProviderContract.CollectionContent.getCollectionId(uri);
                    
                    // Items are reached through their relation rows, filtered to the one
                    // collection. The collection is left-joined, so a relation row pointing at a
                    // missing collection still yields an item, with NULL collection columns. The
                    // inner join on service drops items whose service id has no service row.
                    cursor = new QueryBuilder()
                    .tables("collection_content")
                    .join("collection_content_relation", new QueryBuilder.JoinOnPair(
                    "collection_content.collection_content_item_id", "collection_content_relation.collection_content_relation_collection_item_id"))
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "collection_content_relation.collection_content_relation_collection_id"))
                    .join("service", new QueryBuilder.JoinOnPair(
                    "collection_content.collection_content_service_id", "service.service_id"))
                    .where("collection_content_relation.collection_content_relation_collection_id", uriCollectionId)
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("collection_content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .orderBy(sortOrder)
                    .query(db);
                    
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;

                case COLLECTION_CONTENT_COLLECTIONS:
                    // For "content/{i}/collection", segment 1 is the item id.
                    final List<String> collectionContentCollectionsPathSegments = uri.getPathSegments();
                    final String collectionContentCollectionsContentId = collectionContentCollectionsPathSegments.get(1);

                    // Reverse lookup: every collection whose relation rows list this item, with
                    // the relation columns appended. Selection, projection and sortOrder are
                    // ignored, and no notification URI is set.
                    cursor = new QueryBuilder()
                    .tables("collection")
                    .join("collection_content_relation", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "collection_content_relation.collection_content_relation_collection_id"))
                    .where("collection_content_relation.collection_content_relation_collection_item_id", collectionContentCollectionsContentId)
                    .columns("collection.*")
                    .columns("collection_content_relation.*")
                    .orderBy("LOWER(collection.collection_name)")
                    .query(db);
                    break;
                    
                case FRIEND:
                    // Returns every column of friend. Insert and delete notify on FRIEND, but this
                    // cursor is not registered for notifications.
                    cursor = new QueryBuilder()
                    .tables("friend")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case FRIEND_COLLECTION:
                    // Friend id from the URI; only collections linked to this friend through
                    // friend_collection_relation are returned.
                    final String friendCollectionFriendId = ProviderContract.Friend.getFriendId(uri);
                    
                    cursor = new QueryBuilder()
                    .tables("friend_collection")
                    .join("friend_collection_relation", new QueryBuilder.JoinOnPair(
                    "friend_collection.friend_collection_id", "friend_collection_relation.friend_collection_relation_collection_id"))
                    .where("friend_collection_relation.friend_collection_relation_friend_id", friendCollectionFriendId)
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("friend_collection.*")
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case FRIEND_COLLECTION_CONTENT:
                    ProviderContract.Friend.getFriendId(uri);
                    // Collection id from the URI; it alone filters the items below.
                    final String friendCollectionContentCollectionId = ProviderContract.FriendCollection.getCollectionId(uri);
                    
                    // Items are reached through their relation rows. The inner join on
                    // friend_collection adds that collection's name and id as aliased columns and
                    // drops items whose collection row is missing.
                    cursor = new QueryBuilder()
                    .tables("friend_collection_content")
                    .join("friend_collection_content_relation", new QueryBuilder.JoinOnPair(
                    "friend_collection_content.friend_collection_content_item_id", "friend_collection_content_relation.friend_collection_content_relation_collection_item_id"))
                    .join("friend_collection", new QueryBuilder.JoinOnPair(
                    "friend_collection_content_relation.friend_collection_content_relation_collection_id", "friend_collection.friend_collection_id"))
                    .where("friend_collection_content_relation.friend_collection_content_relation_collection_id", friendCollectionContentCollectionId)
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("friend_collection_content.*",
                    "friend_collection.friend_collection_name AS friend_collection_name",
                    "friend_collection.friend_collection_id AS friend_collection_id")
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case FRIEND_PUBLIC_CONTENT:
                    // Friend id from the URI; it selects the relation rows that point at public
                    // content.
                    final String friendPublicContentFriendId = ProviderContract.Friend.getFriendId(uri);
                    
                    cursor = new QueryBuilder()
                    .tables("friend_public_content")
                    .join("friend_public_content_relation", new QueryBuilder.JoinOnPair(
                    "friend_public_content.friend_public_content_id", "friend_public_content_relation.friend_public_content_relation_public_content_id"))
                    .where("friend_public_content_relation.friend_public_content_relation_friend_id", friendPublicContentFriendId)
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("friend_public_content.*")
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case SEARCH_CONTENT:
                    // The left join on content_search plus "IS NOT NULL" keeps only content that
                    // has a search row. content_search works as a result list filled by insert on
                    // SEARCH_CONTENT and emptied by delete. Hidden content is still excluded, and
                    // the grouping and collection count work as in ALL_ITEMS.
                    cursor = new QueryBuilder()
                    .tables("content")
                    .join("service", new QueryBuilder.JoinOnPair(
                    "content.content_service_id", "service.service_id"))
                    
                    .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                    new QueryBuilder.JoinOnPair(
                    "content_related_collection.content_related_collection_content_id", "content.content_id"))
                    
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                    
                    .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_hidden.content_hidden_content_ref"))
                    
                    .leftJoin("content_search", new QueryBuilder.JoinOnPair(
                    "content.content_ref", "content_search.content_search_content_ref"))
                    
                    .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                    .whereSelection("content_search.content_search_content_ref IS NOT NULL")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .groupBy("content.content_connection_id", "content.content_id")
                    .columns("content.*", "service.service_id AS service_id",
                    "collection.collection_name AS collection_name",
                    "collection.collection_id AS collection_id")
                    .columns("COUNT(collection.collection_id) AS content_collection_count")
                    .orderBy(sortOrder)
                    .query(db);
                    
                    break;
                    
                case CONNECTION_CONTENT_STACK: {
                        // For "connection/{c}/content/{s}/stack", segment 1 is the connection id
                        // and segment 3 the stack id.
                        final List<String> stackPathSegments = uri.getPathSegments();
                        final String stackConnectionId = stackPathSegments.get(1);
                        final String stackStackId = stackPathSegments.get(3);
                        // Starts from the content_in_stack rows of one stack and joins the content
                        // they name, matching both content id and connection id. The hidden
                        // filter, grouping and collection count then work as in ALL_ITEMS.
                        cursor = new QueryBuilder().tables("content_in_stack")
                        .join("content", new QueryBuilder.JoinOnPair(
                        "content_in_stack.content_in_stack_content_id", "content.content_id"),
                        new QueryBuilder.JoinOnPair(
                        "content_in_stack.content_in_stack_connection_id", "content.content_connection_id"))
                        .join("service", new QueryBuilder.JoinOnPair(
                        "content.content_service_id", "service.service_id"))
                        
                        .leftJoin("content_related_collection", new QueryBuilder.JoinOnPair(
                        "content_related_collection.content_related_collection_connection_id", "content.content_connection_id"),
                        new QueryBuilder.JoinOnPair(
                        "content_related_collection.content_related_collection_content_id", "content.content_id"))
                        
                        .leftJoin("collection", new QueryBuilder.JoinOnPair(
                        "collection.collection_id", "content_related_collection.content_related_collection_collection_id"))
                        
                        .leftJoin("content_hidden", new QueryBuilder.JoinOnPair(
                        "content.content_ref", "content_hidden.content_hidden_content_ref"))
                        
                        .where("content_in_stack.content_in_stack_connection_id", stackConnectionId)
                        .where("content_in_stack.content_in_stack_stack_id", stackStackId)
                        .whereSelection("content_hidden.content_hidden_content_ref IS NULL")
                        .whereSelection(whereSelection, whereSelectionArgs)
                        .groupBy("content.content_connection_id", "content.content_id")
                        .columns("content.*", "service.service_id AS service_id",
                        "collection.collection_name AS collection_name",
                        "collection.collection_id AS collection_id")
                        .columns("COUNT(collection.collection_id) AS content_collection_count")
                        .orderBy(sortOrder)
                        .query(db);
                    }
                    break;
                    
                case FOLLOWED_COLLECTIONS:
                    // Keeps friend collections whose followed column equals '1' and joins the
                    // owning friend's id, name and picture. A collection linked to two friends
                    // appears once for each friend.
                    cursor = new QueryBuilder()
                    .tables("friend_collection")
                    .join("friend_collection_relation", new QueryBuilder.JoinOnPair(
                    "friend_collection.friend_collection_id", "friend_collection_relation.friend_collection_relation_collection_id"))
                    .join("friend", new QueryBuilder.JoinOnPair(
                    "friend_collection_relation.friend_collection_relation_friend_id", "friend.friend_id"))
                    .whereSelection("friend_collection.friend_collection_followed = '1'")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .columns("friend_collection.*", "friend.friend_id", "friend.friend_name", "friend.friend_picture")
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case NOTIFICATION:
                    // Read flag parsed from the URI. Concatenating it with "" turns it into text,
                    // so a flag of 0 filters notification_read = "0".
                    final int read = ProviderContract.Notification.getReadParameter(uri);
                    // The inner join on friend drops notifications with no friend row. Collection
                    // is left-joined, so notifications that name no collection keep NULL
                    // collection columns.
                    cursor = new QueryBuilder()
                    .tables("notification")
                    .join("friend", new QueryBuilder.JoinOnPair(
                    "notification.notification_friend_id", "friend.friend_id"))
                    .leftJoin("collection", new QueryBuilder.JoinOnPair(
                    "notification.notification_collection_id", "collection.collection_id"))
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .where("notification.notification_read", "" + read)
                    .columns("notification.*")
                    .columns("friend.friend_id", "friend.friend_username", "friend.friend_name",
                    "friend.friend_firstname", "friend.friend_lastname", "friend.friend_picture",
                    "friend.friend_total_public_collections")
                    .columns("collection.collection_id", "collection.collection_name",
                    "collection.collection_description", "collection.collection_creation_date",
                    "collection.collection_update_date", "collection.collection_total",
                    "collection.collection_cover_image", "collection.collection_shared",
                    "collection.collection_followers_count")
                    .orderBy(sortOrder)
                    .query(db);
                    break;
                    
                case NOTIFICATION_FACEBOOK_JOIN:
                    // Fixed filters: unread "fbJoin" rows only. The caller's selection and
                    // sortOrder are ignored. Only friend columns come back, one row per matching
                    // notification, so a friend with two such rows appears twice.
                    cursor = new QueryBuilder()
                    .tables("notification")
                    .join("friend", new QueryBuilder.JoinOnPair(
                    "notification.notification_friend_id", "friend.friend_id"))
                    .where("notification.notification_type", "fbJoin")
                    .where("notification.notification_read", "0")
                    .columns("friend.*")
                    .query(db);
                    break;
                    
                case NOTIFICATION_FOLLOW_COLLECTION:
                    // Unread "followCol" rows joined to both friend and collection. The inner
                    // joins drop rows missing either side. The caller's selection and sortOrder
                    // are ignored.
                    cursor = new QueryBuilder()
                    .tables("notification")
                    .join("friend", new QueryBuilder.JoinOnPair(
                    "notification.notification_friend_id", "friend.friend_id"))
                    .join("collection", new QueryBuilder.JoinOnPair(
                    "notification.notification_collection_id", "collection.collection_id"))
                    .where("notification.notification_type", "followCol")
                    .where("notification.notification_read", "0")
                    .columns("friend.*")
                    .columns("collection.*")
                    .query(db);
                    break;
                    
                case NOTIFICATION_FOLLOW_COLLECTION_SUMMARY: {
                        // Chooses the grouping key; any value other than SUMMARY_BY_COLLECTION
                        // groups by friend.
                        final int summaryBy = ProviderContract.Notification
                        .getSummaryBy(uri);
                        final QueryBuilder qb = new QueryBuilder();
        
                        // Summary grouped by collection, otherwise grouped by friend
                        if (summaryBy == ProviderContract.Notification.SUMMARY_BY_COLLECTION) {
                            // One row per collection. COUNT counts notification rows, not distinct
                            // friends: unread followCol rows for collection X from friends A, B
                            // and A give a count of 3.
                            qb.tables("notification")
                            .join("collection", new QueryBuilder.JoinOnPair(
                            "notification.notification_collection_id", "collection.collection_id"))
                            .groupBy("notification.notification_collection_id")
                            .where("notification.notification_type", "followCol")
                            .where("notification.notification_read", "0")
                            .columns("COUNT(notification.notification_friend_id) AS notification_follow_collection_followers_count")
                            .columns("collection.collection_name");
                        } else {
                            // One row per friend, with the number of that friend's unread
                            // followCol rows as the collections-followed count, again counting
                            // rows rather than distinct collections.
                            qb.tables("notification")
                            .join("friend", new QueryBuilder.JoinOnPair(
                            "notification.notification_friend_id", "friend.friend_id"))
                            .groupBy("notification.notification_friend_id")
                            .where("notification.notification_type", "followCol")
                            .where("notification.notification_read", "0")
                            .columns("COUNT(notification.notification_collection_id) AS notification_follow_collection_collections_followed_count")
                            .columns("friend.*");
                        }
        
                        // Runs whichever builder was chosen. Neither summary takes the caller's
                        // selection or sortOrder.
                        cursor = qb.query(db);
                    }
                    break;
                    
                case FACEBOOK_FRIEND:
                    // Plain table read with the caller's selection and sortOrder; no notification
                    // URI is set.
                    cursor = new QueryBuilder()
                    .tables("facebook_friend")
                    .whereSelection(whereSelection, whereSelectionArgs)
                    .orderBy(sortOrder)
                    .query(db);
                    break;

                default:
                    // Also reached by codes that only writes accept, such as HIDDEN or the
                    // *_RELATION codes, as well as by unmatched URIs.
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        // Null when no account exists; otherwise the cursor built by the matched branch.
        return cursor;
    }
    
    /**
     * Returns -1 when no account exists, which callers can tell apart from 0 rows deleted.
     * Observers are notified only when a branch sets notifyChange and at least one row went away.
     */
    @Override
    public int delete(Uri uri, String whereSelection, String[] whereSelectionArgs) {
        final int numRowDeleted;
        
        if (!hasAnAccount_) {
            numRowDeleted = -1;
        } else {
            final SQLiteDatabase db = database_.getWritableDatabase();
            boolean notifyChange = false;
            // Defaults to the request URI; a branch may point it at a wider list URI instead.
            Uri notifyUri = uri;
    
            switch (uriMatcher_.match(uri)) {
                case SERVICE:
                    // A null selection makes SQLiteDatabase.delete remove every row of the table
                    // and return how many it removed.
                    numRowDeleted = db.delete("service", whereSelection, whereSelectionArgs);
                    break;
                    
                case CONNECTION:
                    numRowDeleted = db.delete("connection", whereSelection, whereSelectionArgs);
                    break;
                case CONNECTION_CONTENT:
                    // The connection id in the URI is not applied here; the caller's selection
                    // alone decides which content rows go. ALL_ITEMS below deletes from the same
                    // table the same way.
                    numRowDeleted = db.delete("content", whereSelection, whereSelectionArgs);
                    break;
                case CONNECTION_CONTENT_STACK:
                    numRowDeleted = db.delete("content_in_stack", whereSelection, whereSelectionArgs);
                    break;
                
                case ALL_ITEMS:
                    numRowDeleted = db.delete("content", whereSelection, whereSelectionArgs);
                    break;

                // Removing item-to-collection links changes what the collection lists show, so the
                // notification goes to the collection list URI rather than the request URI.
                case CONNECTION_CONTENT_COLLECTION:
                    numRowDeleted = db.delete("content_related_collection", whereSelection, whereSelectionArgs);
                    notifyUri = ProviderContract.Collection.CONTENT_URI;
                    notifyChange = true;
                    break;
                    
                case COLLECTION:
                    numRowDeleted = db.delete("collection", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case COLLECTION_CONTENT:
                    numRowDeleted = db.delete("collection_content", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case COLLECTION_CONTENT_RELATION:
                    numRowDeleted = db.delete("collection_content_relation", whereSelection, whereSelectionArgs);
                    break;
                    
                // Deleting hidden rows makes content reappear in the lists that filter on
                // content_hidden. Notifying HIDDEN reaches only observers registered on that URI.
                case HIDDEN:
                    numRowDeleted = db.delete("content_hidden", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FRIEND:
                    numRowDeleted = db.delete("friend", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FRIEND_COLLECTION:
                    numRowDeleted = db.delete("friend_collection", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FRIEND_COLLECTION_CONTENT:
                    numRowDeleted = db.delete("friend_collection_content", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FRIEND_PUBLIC_CONTENT:
                    numRowDeleted = db.delete("friend_public_content_relation", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FRIEND_PUBLIC_CONTENT_RELATION:
                    numRowDeleted = db.delete("friend_public_content_relation", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                // Clears search results; the notification reaches observers registered on
                // SEARCH_CONTENT.
                case SEARCH_CONTENT:
                    numRowDeleted = db.delete("content_search", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case NOTIFICATION:
                    numRowDeleted = db.delete("notification", whereSelection, whereSelectionArgs);
                    notifyChange = true;
                    break;
                    
                case FACEBOOK_FRIEND:
                    numRowDeleted = db.delete("facebook_friend", whereSelection, whereSelectionArgs);
                    break;
                    
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            
            // With zero rows deleted, nothing changed, so observers are not disturbed.
            if (numRowDeleted > 0 && notifyChange) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        
        return numRowDeleted;
    }

    /**
     * Returns null with no account. SERVICE and CONNECTION return a URI built from the new row id,
     * and every other branch returns the request URI unchanged. Each branch copies values and
     * forces _ID to NULL, so an id passed by the caller is never stored and the database chooses
     * the key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!hasAnAccount_) {
            uri = null;
        } else {
            final SQLiteDatabase db = database_.getWritableDatabase();
            // A fresh copy per branch, so the caller's ContentValues are never modified.
            final ContentValues cv;
            
            switch (uriMatcher_.match(uri)) {
                case SERVICE:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    // insertOrThrow throws SQLException on failure instead of returning -1, so the
                    // id below is always a real row id. The _ID null-column hack would allow an
                    // otherwise empty row, though cv always holds _ID here.
                    long serviceRowId = db.insertOrThrow("service", BaseColumns._ID, cv);
                    // For example, row id 12 is passed as "12" to build the service URI that the
                    // caller receives.
                    uri = ProviderContract.Service.buildServiceUri(Long.toString(serviceRowId));
                    break;
                    
                case CONNECTION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    long connectionRowId = db.insertOrThrow("connection", BaseColumns._ID, cv);
                    uri = ProviderContract.Connection.buildConnectionUri(Long.toString(connectionRowId));
                    break;
                    
                case CONNECTION_CONTENT:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content", BaseColumns._ID, cv);
                    break;
                    
                case CONNECTION_CONTENT_STACK:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content_in_stack", BaseColumns._ID, cv);
                    break;
                    
                case CONNECTION_CONTENT_RELATION:
                    // The connection id comes from the URI, not the values. It is put after
                    // putAll, so it overrides any content_relation_connection_id the caller
                    // supplied: a URI for connection 3 stores 3 whatever the values say.
                    final String connectionId = ProviderContract.Connection.getConnectionId(uri);
                    
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.put("content_relation_connection_id", connectionId);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content_relation", BaseColumns._ID, cv);
                    break;
                    
                case CONNECTION_CONTENT_COLLECTION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content_related_collection", BaseColumns._ID, cv);
                    // The notification goes to the request URI itself, unlike delete on this code,
                    // which notifies the collection list URI.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;

                case ALL_ITEMS:
                // Both list codes write to the same content table. The image filter of
                // ALL_ITEMS_IMAGES is not applied on insert; content_kind is whatever the values
                // hold.
                case ALL_ITEMS_IMAGES:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content", BaseColumns._ID, cv);
                    break;
                    
                case COLLECTION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("collection", BaseColumns._ID, cv);
                    // Only some inserts notify; inserts into relation tables, content and
                    // collection_content leave observers unaware until another change fires.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                case COLLECTION_CONTENT:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("collection_content", BaseColumns._ID, cv);
                    break;
                    
                case COLLECTION_CONTENT_RELATION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("collection_content_relation", BaseColumns._ID, cv);
                    break;
                    
                case HIDDEN:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content_hidden", BaseColumns._ID, cv);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                case FRIEND:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend", BaseColumns._ID, cv);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                case FRIEND_COLLECTION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_collection", BaseColumns._ID, cv);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                case FRIEND_COLLECTION_RELATION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_collection_relation", BaseColumns._ID, cv);
                    break;
                    
                case FRIEND_COLLECTION_CONTENT:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_collection_content", BaseColumns._ID, cv);
                    break;
                    
                case FRIEND_COLLECTION_CONTENT_RELATION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_collection_content_relation", BaseColumns._ID, cv);
                    break;

                case FRIEND_PUBLIC_CONTENT:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_public_content", BaseColumns._ID, cv);
                    break;
                    
                case FRIEND_PUBLIC_CONTENT_RELATION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("friend_public_content_relation", BaseColumns._ID, cv);
                    break;
                    
                case SEARCH_CONTENT:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("content_search", BaseColumns._ID, cv);
                    // Adding a search result notifies SEARCH_CONTENT observers, though the
                    // SEARCH_CONTENT cursor from query is not registered for notifications.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;

                case NOTIFICATION:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("notification", BaseColumns._ID, cv);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                case FACEBOOK_FRIEND:
                    cv = new ContentValues();
                    cv.putAll(values);
                    cv.putNull(BaseColumns._ID);
                    db.insertOrThrow("facebook_friend", BaseColumns._ID, cv);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                    
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        
        return uri;
    }

    /**
     * Writes straight to one table per code and returns the number of rows changed. No branch
     * calls notifyChange, so observers re-query only when another write notifies them. A null
     * selection updates every row of the table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereSelection, String[] whereSelectionArgs) {
        final SQLiteDatabase db = database_.getWritableDatabase();
        final int numRowUpdated;
        
        switch (uriMatcher_.match(uri)) {
            case CONNECTION:
                numRowUpdated = db.update("connection", values, whereSelection, whereSelectionArgs);
                break;
                
            case CONNECTION_CONTENT:
                numRowUpdated = db.update("content", values, whereSelection, whereSelectionArgs);
                break;
                
            case COLLECTION:
                numRowUpdated = db.update("collection", values, whereSelection, whereSelectionArgs);
                break;
                
            case COLLECTION_CONTENT:
                numRowUpdated = db.update("collection_content", values, whereSelection, whereSelectionArgs);
                break;
                
            case FRIEND_COLLECTION:
                numRowUpdated = db.update("friend_collection", values, whereSelection, whereSelectionArgs);
                break;
                
            // Writes friend_collection exactly as FRIEND_COLLECTION does. Changing
            // friend_collection_followed here changes what the FOLLOWED_COLLECTIONS query returns.
            case FOLLOWED_COLLECTIONS:
                numRowUpdated = db.update("friend_collection", values, whereSelection, whereSelectionArgs);
                break;
                
            case NOTIFICATION:
                numRowUpdated = db.update("notification", values, whereSelection, whereSelectionArgs);
                break;
                
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        return numRowUpdated;
    }

    /**
     * Runs every operation inside one transaction on the writable database. Each operation is
     * dispatched back to this provider's insert, update or delete. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all earlier writes of the
     * batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = database_.getWritableDatabase();
        db.beginTransaction();

        try {
            // One result slot per operation; an empty list commits an empty transaction and
            // returns a zero-length array.
            final int operationsCount = operations.size();
            final ContentProviderResult[] result = new ContentProviderResult[operationsCount];
            
            for (int a = 0; a < operationsCount; a++) {
                // The results array and the index a are passed along, so an operation can use
                // back-references to results earlier in the batch; slots at a and beyond are still
                // null.
                result[a] = operations.get(a).apply(this, result, a);
            }

            // Reached only after every operation returned normally; this marks the transaction for
            // commit.
            db.setTransactionSuccessful();
            
            return result;
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise, including
            // when an exception is leaving the try block.
            db.endTransaction();
        }
    }
    
    /**
     * Ignores the accounts array and recounts accounts of the app type itself. A change to any
     * other account only re-confirms the flag. When the last matching account goes, the database
     * is wiped and the service and connection URIs are notified so their cursors re-query and find
     * empty tables. Cursors on other URIs get no notification here.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Logger.info(TAG, "[>] onAccountsUpdated");
        
        hasAnAccount_ = hasAnAccount();
        
        if (!hasAnAccount_) {
            Logger.info(TAG, "onAccountsUpdated: no account found. Cleaning database");
            database_.wipeClean();
            getContext().getContentResolver().notifyChange(ProviderContract.Service.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ProviderContract.Connection.CONTENT_URI, null);
        }

        Logger.info(TAG, "[<] onAccountsUpdated");
    }
    
    /**
     * A null handler delivers callbacks on the main thread. Passing false asks for no immediate
     * callback, which is why onCreate reads the account state itself. The catch swallows the
     * IllegalStateException that AccountManager throws for a listener that is already added,
     * leaving the existing registration in place.
     */
    private void registerAccountListener() {
        try {
            accountManager_.addOnAccountsUpdatedListener(this, null, false);
        } catch (IllegalStateException e) {
        }
    }
    
    /**
     * Any IllegalStateException from removal is ignored, so shutdown always goes on to
     * super.shutdown().
     */
    private void unregisterAccountListener() {
        try {
            accountManager_.removeOnAccountsUpdatedListener(this);
        } catch (IllegalStateException e) {
        }
    }
    
    private boolean hasAnAccount() {
        // getAccountsByType returns an empty array, not null, when no account of this type exists,
        // so the length test below is enough.
        final Account[] availableAccounts = accountManager_.getAccountsByType("com.torlario.apps.android");
        return availableAccounts.length != 0;
    }
    
}
