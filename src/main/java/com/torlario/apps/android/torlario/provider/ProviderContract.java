/*
 * Defines the public contract of an Android content provider under one authority: the URI paths
 * clients address, the column names of each table or view, and string constants for content kinds,
 * verbs and notification types. Column names live in package-private interfaces, and public nested
 * classes implement one or more of them together with BaseColumns, so each class carries its own
 * column names plus _ID and _COUNT. Most classes also expose a fixed CONTENT_URI or static
 * builders that compose on one another: connection URIs are the base for content and relation
 * URIs, and friend URIs are the base for friend collection and public content URIs. Matching
 * parsers read identifiers back by fixed path-segment index or by query parameter, so a builder
 * and its parser must keep the same segment layout. Nothing but static final constants is held, so
 * no call order is required.
 */
package com.torlario.apps.android.torlario.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants, nested column interfaces and nested classes; it has no instance
 * state, and all URIs below are built once when the class is initialised.
 */
public class ProviderContract
{
    /** Content Provider Authority **/
    public static final String CONTENT_AUTHORITY = "com.torlario.apps.android";

    /** Content Provider path **/
    public static final String PATH_CONNECTIONS = "connection";
    /**
     * Each path string is appended as one segment under the base URI by the nested classes, so the
     * same string can mean different things depending on the segments before it.
     */
    public static final String PATH_SERVICES = "service";
    public static final String PATH_CONTENT = "content";
    /**
     * Used only by FriendPublicContentRelation, where it follows the content segment, giving
     * friend/{id}/content/relation.
     */
    public static final String PATH_CONTENT_RELATION = "relation";
    public static final String PATH_STACK = "stack";
    public static final String PATH_COLLECTION = "collection";
    /**
     * Same string as PATH_CONNECTION_CONTENT_RELATION; the two kinds of URI differ only by their
     * leading segments, collection/{id}/content_relation versus connection/{id}/content_relation.
     */
    public static final String PATH_COLLECTION_CONTENT_RELATION = "content_relation";
    /**
     * Same string as PATH_CONTENT; Collection.buildCollectionUri puts it last
     * (collection/{id}/content) while CollectionContent.buildCollectionUri puts it first
     * (content/{id}/collection).
     */
    public static final String PATH_COLLECTION_CONTENT = "content";
    public static final String PATH_CONNECTION_CONTENT_RELATION = "content_relation";
    public static final String PATH_COLLECTION_RELATION = "collection_relation";
    /**
     * Combined with PATH_CONTENT by ContentSearch to form search/content.
     */
    public static final String PATH_SEARCH = "search";
    /**
     * Friend URIs start with this segment and carry the friend id right after it, which is the
     * segment Friend.getFriendId reads.
     */
    public static final String PATH_FRIEND = "friend";
    public static final String PATH_FACEBOOK = "facebook";
    public static final String PATH_FOLLOWED_COLLECTIONS = "followed_collections";
    public static final String PATH_HIDDEN = "hidden";
    /**
     * Appended after the services path by Service.STATE_CONTENT_URI, giving service/state.
     */
    public static final String PATH_STATE = "state";
    public static final String PATH_ALL_ITEMS = "allitems";
    /**
     * Shared by AllItems.CONTENT_IMAGES_URI (allitems/images) and Content.buildContentImageUri
     * (connection/{id}/content/images).
     */
    public static final String PATH_ALL_ITEMS_IMAGES = "images";
    public static final String PATH_NOTIFICATION = "notification";
    public static final String PATH_NOTIFICATION_FACEBOOK_JOIN = "facebook_join";
    public static final String PATH_NOTIFICATION_FOLLOW_COLLECTION = "follow_collection";
    /**
     * Appended below the follow_collection path, so the summary URI is
     * notification/follow_collection/summary.
     */
    public static final String PATH_NOTIFICATION_FOLLOW_COLLECTION_SUMMARY = "summary";

    /** Base URI. (content://com.torlario.apps.android) **/
    private final static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Service Kinds
     */
    public interface Kinds
    {
        /**
         * Unlike the Verbs values, none of these kind strings is used inside this class to build a
         * URI.
         */
        public final static String DOCUMENT = "document";
        public final static String MUSIC = "music";
        public final static String VIDEO = "video";
        public final static String IMAGE = "image";
        public final static String FOLDER = "folder";
        public final static String STACK = "stack";
        public final static String LINK = "link";
    }

    /**
     * Service Verbs
     */
    public interface Verbs
    {
        public final static String POST = "post";
        public final static String SHARE = "share";
        public final static String LIKE = "like";
    }

    /**
     * Column names exposed through Service, where BaseColumns adds _ID and _COUNT beside them.
     */
    interface ServiceColumns
    {
        /** Type: TEXT **/
        String SERVICE_ID = "service_id";

        /** Type: TEXT **/
        String SERVICE_NAME = "service_name";

        /** Type: TEXT **/
        String SERVICE_DESCRIPTION = "service_description";

        /** Type: TEXT **/
        String SERVICE_LINK = "service_link";

        /** Type: TEXT **/
        String SERVICE_KINDS = "service_kinds";
    }

    /**
     * Column names exposed through Connection; ids, name and handle are TEXT while the timestamps
     * and flag columns are INTEGER per the type notes.
     */
    interface ConnectionColumns
    {
        /** Type: TEXT **/
        String CONNECTION_ID = "connection_id";

        /** Type: TEXT **/
        String CONNECTION_NAME = "connection_name";

        /** Type: TEXT **/
        String CONNECTION_SERVICE_ID = "connection_service_id";

        /** Empty Type: INTEGER(Boolean) **/
        String CONNECTION_SHARED = "connection_shared";

        /** Type: INTEGER **/
        String CONNECTION_CREATED = "connection_created";

        /** Type: INTEGER **/
        String CONNECTION_UPDATED = "connection_updated";

        /** Type: TEXT **/
        String CONNECTION_HANDLE = "connection_handle";

        /** Empty Type: INTEGER **/
        String CONNECTION_ERROR = "connection_error";

        /** Empty Type: INTEGER **/
        String CONNECTION_REMOVABLE = "connection_removable";
    }

    /**
     * Implemented by five classes, Content, AllItems, VerbLike, VerbPost and VerbShare, so rows
     * behind all of those URIs are read with the same column names.
     */
    interface ContentColumns
    {
        /** Type: TEXT **/
        String CONTENT_NAME = "content_name";
        /** Type: TEXT **/
        String CONTENT_URL = "content_url";
        /** Type: TEXT **/
        String CONTENT_AUTHOR_NAME = "content_author_name";
        /** Type: TEXT **/
        String CONTENT_AUTHOR_URL = "content_author_url";
        /** Type: TEXT **/
        String CONTENT_AUTHOR_PICTURE = "content_author_picture";
        /** Type: TEXT **/
        String CONTENT_AUTHOR_MESSAGE = "content_author_message";
        /** Type: TEXT **/
        String CONTENT_KIND = "content_kind";
        /** Type: TEXT **/
        String CONTENT_KINDS = "content_kinds";
        /** Empty Type: INTEGER **/
        String CONTENT_TOTAL = "content_total";
        /** Type: INTEGER **/
        String CONTENT_DATE = "content_date";
        /** Type: TEXT **/
        String CONTENT_DESCRIPTION = "content_description";
        /** Type: REAL **/
        String CONTENT_GEO_LAT = "content_geo_lat";
        /** Type: REAL **/
        String CONTENT_GEO_LONG = "content_geo_long";
        /** Type: TEXT **/
        String CONTENT_IMAGE_ORIGINAL = "content_image_original";
        /** Type: TEXT **/
        String CONTENT_IMAGE_PREVIEW = "content_image_preview";
        /** Type: TEXT **/
        String CONTENT_IMAGE_THUMBNAIL = "content_image_thumbnail";
        /** Type: TEXT **/
        String CONTENT_ID = "content_id";
        /** Type: TEXT **/
        String CONTENT_VERB = "content_verb";
        /** Type: TEXT **/
        String CONTENT_SERVICE_ID = "content_service_id";
        /** Type: TEXT **/
        String CONTENT_CONNECTION_ID = "content_connection_id";
        /** Empty Type: INTEGER **/
        String CONTENT_SOURCE = "content_source";
        /** Type: TEXT **/
        String CONTENT_REF = "content_ref";
        /** Empty Type: INTEGER(Boolean) **/
        String CONTENT_AUTHOR_FOLLOWING = "content_author_following";
        /** Empty Type: INTEGER(Boolean) **/
        String CONTENT_IN_STACK = "content_in_stack";
        /** Empty Type: INTEGER(Boolean) **/
        String CONTENT_SHARED = "content_shared";
        /** Empty Type: TEXT **/
        String CONTENT_PERMALINK = "content_permalink";
    }

    /**
     * Column names exposed through Collection, whose URIs are not scoped to a connection or a
     * friend.
     */
    interface CollectionColumns
    {
        /** Type: TEXT **/
        String COLLECTION_ID = "collection_id";
        /** Type: TEXT **/
        String COLLECTION_NAME = "collection_name";
        /** Type: TEXT **/
        String COLLECTION_DESCRIPTION = "collection_description";
        /** Empty Type: INTEGER(Boolean) **/
        String COLLECTION_SHARED = "collection_shared";
        /** Empty Type: TEXT **/
        String COLLECTION_COVER_IMAGE = "collection_cover_image";
        /** Type: INTEGER **/
        String COLLECTION_CREATION_DATE = "collection_creation_date";
        /** Type: INTEGER **/
        String COLLECTION_UPDATE_DATE = "collection_update_date";
        /** Type: INTEGER **/
        String COLLECTION_TOTAL = "collection_total";
        /** Empty Type: INTEGER **/
        String COLLECTION_FOLLOWERS_COUNT = "collection_followers_count";
    }

    /**
     * Repeats most ContentColumns entries under a collection_content prefix and adds three item
     * columns for the item id and its creation and update dates; implemented by CollectionContent.
     */
    interface CollectionContentColumns
    {
        /** Type: TEXT **/
        String COLLECTION_CONTENT_NAME = "collection_content_name";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_URL = "collection_content_url";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_AUTHOR_NAME = "collection_content_author_name";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_AUTHOR_URL = "collection_content_author_url";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_AUTHOR_PICTURE = "collecton_content_author_picture";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_AUTHOR_MESSAGE = "collection_content_author_message";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_KIND = "collection_content_kind";
        /** Type: INTEGER **/
        String COLLECTION_CONTENT_DATE = "collection_content_date";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_DESCRIPTION = "collection_contentdescription";
        /** Type: REAL **/
        String COLLECTION_CONTENT_GEO_LAT = "collection_content_geo_lat";
        /** Type: REAL **/
        String COLLECTION_CONTENT_GEO_LONG = "collection_content_geo_long";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_IMAGE_ORIGINAL = "collection_content_image_original";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_IMAGE_PREVIEW = "collection_content_image_preview";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_IMAGE_THUMBNAIL = "collection_content_image_thumbnail";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_ID = "collection_content_id";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_VERB = "collection_content_verb";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_SERVICE_ID = "collection_content_service_id";
        /** Empty Type: INTEGER **/
        String COLLECTION_CONTENT_SOURCE = "collection_content_source";
        /** Type: TEXT **/
        String COLLECTION_CONTENT_REF = "collection_content_ref";
        /** Empty Type: INTEGER(Boolean) **/
        String COLLECTION_CONTENT_AUTHOR_FOLLOWING = "collection_content_author_following";
        /** Empty Type: INTEGER(Boolean) **/
        String COLLECTION_CONTENT_SHARED = "collection_content_shared";
        /** Type: INTEGER **/
        String COLLECTION_CONTENT_ITEM_ID = "collection_content_item_id";
        /** Type: INTEGER **/
        String COLLECTION_CONTENT_ITEM_CREATION_DATE = "collection_content_item_creation_date";
        /** Type: INTEGER **/
        String COLLECTION_CONTENT_ITEM_UPDATE_DATE = "collection_content_item_update_date";
    }

    /**
     * Column names for CollectionContentRelation rows, whose URIs come from
     * CollectionContentRelation.buildBaseContentUri.
     */
    interface CollectionContentRelationColumns
    {
        /** Type: TEXT **/
        String COLLECTION_CONTENT_RELATION_COLLECTION_ID = "collection_content_relation_collection_id";
        /**
         * Carries no type note, unlike the collection id column above it.
         */
        String COLLECTION_CONTENT_RELATION_COLLECTION_ITEM_ID = "collection_content_relation_collection_item_id";
    }

    /**
     * Represents the actual services.
     */
    public static class Service implements ServiceColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SERVICES)
                .build();
        /**
         * Built from CONTENT_URI, so it always shares its prefix and resolves to
         * .../service/state.
         */
        public static final Uri STATE_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(PATH_STATE)
                .build();
        /**
         * The vnd.android.cursor.dir prefix is Android's MIME convention for a set of rows rather
         * than a single item.
         */
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.service";

        public Service()
        {
        }

        /**
         * appendPath encodes the id as exactly one segment, so an id containing a slash stays one
         * segment; e.g. id abc gives .../service/abc.
         */
        public static Uri buildServiceUri(String serviceId)
        {
            return CONTENT_URI.buildUpon().appendPath(serviceId).build();
        }
    }

    /**
     * Represents the actual connections.
     */
    public static class Connection implements ConnectionColumns, BaseColumns {
        /**
         * Resolves to .../connection; buildConnectionUri appends an id to it.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONNECTIONS)
                .build();
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.service";

        public Connection()
        {
        }

        /**
         * Base for every per-connection URI in ContentRelation and Content; e.g. id 7 gives
         * .../connection/7.
         */
        public static Uri buildConnectionUri(String connectionId)
        {
            return CONTENT_URI.buildUpon().appendPath(connectionId).build();
        }

        /**
         * Works for any URI built on buildConnectionUri because the id always sits right after the
         * connection segment.
         */
        public static String getConnectionId(Uri uri)
        {
            // Index 1 is the segment after connection, e.g. .../connection/7/content/images
            // returns 7; getPathSegments decodes segments, so the value matches what the builder
            // was given, and a URI with fewer than two segments makes List.get throw
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Has no fixed CONTENT_URI; its only URI hangs under one connection.
     */
    public static class ContentRelation implements ContentRelationColumns, BaseColumns {
        public ContentRelation()
        {
        }

        /**
         * Produces .../connection/{id}/content_relation, so Connection.getConnectionId can read
         * the id back from it.
         */
        public static Uri buildBaseContentUri(String connectionId)
        {
            return Connection.buildConnectionUri(connectionId).buildUpon().appendPath(PATH_CONNECTION_CONTENT_RELATION).build();
        }
    }

    /**
     * Has no fixed CONTENT_URI; every content URI is scoped to one connection through
     * buildBaseContentUri, which the other builders here extend.
     */
    public static class Content implements ContentColumns, BaseColumns {

        /**
         * Extra column name outside ContentColumns; CollectionContent declares the identical
         * string, so both classes name the same column label.
         */
        public static final String COLLECTION_COUNT = "content_collection_count";


        /**
         * Same MIME string as AllItems.CONTENT_TYPE.
         */
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.content";

        public Content()
        {
        }

        /**
         * Produces .../connection/{id}/content, keeping the connection id at path index 1 for
         * Connection.getConnectionId.
         */
        public static Uri buildBaseContentUri(String connectionId)
        {
            return Connection.buildConnectionUri(connectionId).buildUpon().appendPath(PATH_CONTENT).build();
        }

        /**
         * Keeps the base path and adds the parent as a query parameter rather than a segment, e.g.
         * connection 7 and parent p1 give .../connection/7/content?parent=p1; appendQueryParameter
         * encodes the value.
         */
        public static Uri buildContentUri(String connectionId, String parentId)
        {
            return buildBaseContentUri(connectionId).buildUpon().appendQueryParameter("parent", parentId).build();
        }

        /**
         * Produces .../connection/{id}/content/images, ending with the same segment as
         * AllItems.CONTENT_IMAGES_URI.
         */
        public static Uri buildContentImageUri(String connectionId)
        {
            return buildBaseContentUri(connectionId).buildUpon().appendPath(PATH_ALL_ITEMS_IMAGES).build();
        }

        /**
         * Places the content ref between content and collection, e.g. ref r1 on connection 7 gives
         * .../connection/7/content/r1/collection, with the ref at path index 3.
         */
        public static Uri buildCollectionUri(String connectionId, String contentRef)
        {
            return buildBaseContentUri(connectionId).buildUpon().appendPath(contentRef).appendPath(PATH_COLLECTION).build();
        }

        /**
         * Same five-segment layout as buildCollectionUri, with the content id at index 3 and stack
         * last, e.g. .../connection/7/content/x1/stack.
         */
        public static Uri buildStackUri(String connectionId, String contentId)
        {
            return buildBaseContentUri(connectionId).buildUpon().appendPath(contentId).appendPath(PATH_STACK).build();
        }
    }

    /**
     * Uses the same ContentColumns as Content but is addressed without any connection id.
     */
    public static class AllItems implements ContentColumns, BaseColumns {
        /**
         * Resolves to .../allitems.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALL_ITEMS)
                .build();
        /**
         * Resolves to .../allitems/images, built from CONTENT_URI so it shares the allitems
         * prefix.
         */
        public static final Uri CONTENT_IMAGES_URI = CONTENT_URI.buildUpon().appendPath(PATH_ALL_ITEMS_IMAGES).build();
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.content";

        public AllItems()
        {
        }
    }
    
    /**
     * Column names exposed through FacebookFriend; both are TEXT.
     */
    interface FacebookFriendColumns {
        /** Type: TEXT **/
        String FACEBOOK_FRIEND_ID = "facebook_friend_id";
        /** Type: TEXT **/
        String FACEBOOK_FRIEND_NAME = "facebook_friend_name";
    }
    /**
     * Addressed only by the fixed .../facebook URI; it offers no builders or parsers.
     */
    public static class FacebookFriend implements FacebookFriendColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FACEBOOK)
                .build();

        public FacebookFriend()
        {
        }
    }
    
    /**
     * Also implemented by FollowedCollections, so friend columns appear there next to friend
     * collection columns.
     */
    interface FriendColumns {
        /** Type: TEXT **/
        String FRIEND_ID = "friend_id";
        /** Type: TEXT **/
        String FRIEND_NAME = "friend_name";
        /** Type: TEXT **/
        String FRIEND_PICTURE = "friend_picture";
        /** Type: TEXT **/
        String FRIEND_USERNAME = "friend_username";
        /** Type: TEXT **/
        String FRIEND_FIRSTNAME = "friend_firstname";
        /** Type: TEXT **/
        String FRIEND_LASTNAME = "friend_lastname";
        /** Type: INTEGER **/
        String FRIEND_TOTAL_PUBLIC_COLLECTIONS = "friend_total_public_collections";
    }
    
    /**
     * Root of all friend URIs; every friend builder in this contract starts from CONTENT_URI
     * followed by a friend id.
     */
    public static class Friend implements FriendColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FRIEND)
                .build();
        
        public Friend()
        {
        }
        /**
         * Index 1 is the segment after friend, so it returns the id from URIs of every friend
         * builder here, e.g. .../friend/f9/collection gives f9; a URI with fewer than two segments
         * makes List.get throw IndexOutOfBoundsException.
         */
        public static String getFriendId(Uri uri) {
            return uri.getPathSegments().get(1);
                    
        }
        
        /**
         * Produces friend/{id}/collection, the base for FriendCollection.buildCollectionUri and
         * FriendCollectionContentRelation.buildUri.
         */
        public static Uri buildFriendCollectionUri(String friendId) {
            return CONTENT_URI.buildUpon().appendPath(friendId).appendPath(PATH_COLLECTION).build();
        }
        
        /**
         * Produces friend/{id}/content, the base for FriendPublicContentRelation.buildUri.
         */
        public static Uri buildFriendPublicContentUri(String friendId) {
            return CONTENT_URI.buildUpon().appendPath(friendId).appendPath(PATH_CONTENT).build();
        }
    }
    
    /**
     * Column names exposed through FriendCollection and FollowedCollections;
     * FRIEND_COLLECTION_FOLLOWED stores a boolean as INTEGER.
     */
    interface FriendCollectionColumns {
        /** Type: TEXT **/
        String FRIEND_COLLECTION_ID = "friend_collection_id";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_NAME = "friend_collection_name";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_DESCRIPTION = "friend_collection_description";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_CREATED = "friend_collection_created";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_UPDATED = "friend_collection_updated";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_COVER_IMAGE = "friend_collection_cover_image";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_TOTAL = "friend_collection_total";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_FOLLOWERS_COUNT = "friend_collection_followers_count";
        /** Type: INTEGER(Boolean) **/
        String FRIEND_COLLECTION_FOLLOWED = "friend_collection_followed";
    }

    /**
     * Its URIs nest a collection under a friend, so both Friend.getFriendId and getCollectionId
     * apply to them.
     */
    public static class FriendCollection implements FriendCollectionColumns, BaseColumns {
        public FriendCollection()
        {
        }

        /**
         * Friend f9 and collection c3 give .../friend/f9/collection/c3/content.
         */
        public static Uri buildCollectionUri(String friendId, String collectionId)
        {
            return Friend.buildFriendCollectionUri(friendId).buildUpon().appendPath(collectionId).appendPath(PATH_COLLECTION_CONTENT).build();
        }

        /**
         * Relies on the layout from buildCollectionUri; FriendCollectionContentRelation.buildUri
         * uses the same first four segments, so it works there too.
         */
        public static String getCollectionId(Uri uri)
        {
            // Index 3 counts friend (0), friend id (1), collection (2), so the example above
            // returns c3.
            return  uri.getPathSegments().get(3);
        }
    }

    /**
     * The only nested class here without BaseColumns, so it exposes no _ID or _COUNT, only the
     * friend and friend collection column names.
     */
    public static class FollowedCollections implements FriendCollectionColumns, FriendColumns {
        /**
         * Resolves to .../followed_collections, a fixed URI not scoped to any friend id.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FOLLOWED_COLLECTIONS)
                .build();

        public FollowedCollections()
        {
        }
    }

    /**
     * Differs from CollectionContentColumns by a has-image flag instead of three image URL columns
     * and by having no author or verb columns.
     */
    interface FriendCollectionContentColumns {
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_NAME = "friend_collection_content_name";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_URL = "friend_collection_content_url";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_KIND = "friend_collection_content_kind";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_CONTENT_DATE = "friend_collection_content_date";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_DESCRIPTION = "friend_collection_contentdescription";
        /** Type: REAL **/
        String FRIEND_COLLECTION_CONTENT_GEO_LAT = "friend_collection_content_geo_lat";
        /** Type: REAL **/
        String FRIEND_COLLECTION_CONTENT_GEO_LONG = "friend_collection_content_geo_long";
        /** Type: INTEGER(Boolean) **/
        String FRIEND_COLLECTION_CONTENT_HAS_IMAGE = "friend_collection_content_has_image";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_ID = "friend_collection_content_id";
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_REF = "friend_collection_content_ref";

        /** Type: INTEGER **/
        String FRIEND_COLLECTION_CONTENT_ITEM_ID = "friend_collection_content_item_id";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_CONTENT_ITEM_CREATION_DATE = "friend_collection_content_item_creation_date";
        /** Type: INTEGER **/
        String FRIEND_COLLECTION_CONTENT_ITEM_UPDATE_DATE = "friend_collection_content_item_update_date"; 
    }

    /**
     * Column holder only; it exposes no URI of its own.
     */
    public static class FriendCollectionContent implements FriendCollectionContentColumns, BaseColumns {
        public FriendCollectionContent() {}
    }
    
    /**
     * Column names for FriendCollectionRelation rows; only the collection id carries a type note.
     */
    interface FriendCollectionRelationColumns {
        /** Type: TEXT **/
        String FRIEND_COLLECTION_RELATION_COLLECTION_ID = "friend_collection_relation_collection_id";
        String FRIEND_COLLECTION_RELATION_FRIEND_ID = "friend_collection_relation_friend_id";
    }

    /**
     * Its URI sits under a friend, so Friend.getFriendId reads the friend id back from it.
     */
    public static class FriendCollectionRelation implements FriendCollectionRelationColumns, BaseColumns {
        public FriendCollectionRelation() {}

        /**
         * Produces friend/{id}/collection_relation.
         */
        public static Uri buildUri(String friendId) {
            return Friend.CONTENT_URI.buildUpon().appendPath(friendId).appendPath(PATH_COLLECTION_RELATION).build();
        }
    }
    
    /**
     * Column names for FriendCollectionContentRelation rows.
     */
    interface FriendCollectionContentRelationColumns {
        /** Type: TEXT **/
        String FRIEND_COLLECTION_CONTENT_RELATION_COLLECTION_ID = "friend_collection_content_relation_collection_id";
        String FRIEND_COLLECTION_CONTENT_RELATION_COLLECTION_ITEM_ID = "friend_collection_content_relation_collection_item_id";
    }

    /**
     * Its URI extends FriendCollection's layout, so both the friend id and the collection id are
     * readable by the existing parsers.
     */
    public static class FriendCollectionContentRelation implements FriendCollectionContentRelationColumns, BaseColumns {
        public FriendCollectionContentRelation() {}

        /**
         * Friend f9 and collection c3 give .../friend/f9/collection/c3/content_relation, keeping
         * the collection id at index 3.
         */
        public static Uri buildUri(String friendId, String collectionId) {
            return Friend.buildFriendCollectionUri(friendId).buildUpon().appendPath(collectionId).appendPath(PATH_COLLECTION_CONTENT_RELATION).build();
        }
    }

    /**
     * Unlike most column interfaces here, none of these names carries a type note.
     */
    interface FriendPublicContentColumns {
        String FRIEND_PUBLIC_CONTENT_AUTHOR_MESSAGE = "friend_public_content_author_message";
        String FRIEND_PUBLIC_CONTENT_AUTHOR_NAME = "friend_public_content_author_name";
        String FRIEND_PUBLIC_CONTENT_AUTHOR_PICTURE = "friend_public_content_author_picture";
        String FRIEND_PUBLIC_CONTENT_AUTHOR_URL = "friend_public_content_author_url";
        String FRIEND_PUBLIC_CONTENT_DATE = "friend_public_content_date";
        String FRIEND_PUBLIC_CONTENT_DESCRIPTION = "friend_public_content_description";
        String FRIEND_PUBLIC_CONTENT_GEO_LAT = "friend_public_content_geo_lat";
        String FRIEND_PUBLIC_CONTENT_GEO_LONG = "friend_public_content_geo_long";
        String FRIEND_PUBLIC_CONTENT_HAS_IMAGE = "friend_public_content_has_image";
        String FRIEND_PUBLIC_CONTENT_ID = "friend_public_content_id";
        String FRIEND_PUBLIC_CONTENT_KIND = "friend_public_content_kind";
        String FRIEND_PUBLIC_CONTENT_NAME = "friend_public_content_name";
        String FRIEND_PUBLIC_CONTENT_SERVICE_ID = "friend_public_content_service_id";
        String FRIEND_PUBLIC_CONTENT_SHARED = "friend_public_content_shared";
        String FRIEND_PUBLIC_CONTENT_SOURCE = "friend_public_content_source";
        String FRIEND_PUBLIC_CONTENT_URL = "friend_public_content_url";
        String FRIEND_PUBLIC_CONTENT_VERB = "friend_public_content_verb";
    }

    /**
     * Column holder only; it exposes no URI of its own.
     */
    public static class FriendPublicContent implements FriendPublicContentColumns, BaseColumns {
        public FriendPublicContent() {}
    }

    /**
     * Column names for FriendPublicContentRelation rows.
     */
    interface FriendPublicContentRelationColumns {
        String FRIEND_PUBLIC_CONTENT_RELATION_FRIEND_ID = "friend_public_content_relation_friend_id";
        String FRIEND_PUBLIC_CONTENT_RELATION_PUBLIC_CONTENT_ID = "friend_public_content_relation_public_content_id";
    }

    public static class FriendPublicContentRelation implements FriendPublicContentRelationColumns, BaseColumns {
        public FriendPublicContentRelation() {}

        /**
         * Produces friend/{id}/content/relation, one segment deeper than
         * Friend.buildFriendPublicContentUri.
         */
        public static Uri buildUri(String friendId) {
            return Friend.buildFriendPublicContentUri(friendId).buildUpon().appendPath(PATH_CONTENT_RELATION).build();
        }
    }
    
    /**
     * Column name for ContentSearch rows.
     */
    interface ContentSearchColumns
    {
        /** Type: TEXT **/
        String CONTENT_SEARCH_CONTENT_REF = "content_search_content_ref";
    }

    public static class ContentSearch implements ContentSearchColumns, BaseColumns {
        /**
         * Resolves to .../search/content, a fixed two-segment URI with no builder for parameters.
         */
        public final static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(PATH_CONTENT).build();

        public ContentSearch() {}
    }
    
    /**
     * Resolves its collections under .../collection, not under a connection or friend.
     */
    public static class Collection implements CollectionColumns, BaseColumns {
        public final static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COLLECTION).build();
        public final static String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.collection";

        /**
         * Produces collection/{id}/content, while CollectionContent.buildCollectionUri orders the
         * same words as content/{id}/collection; CollectionContent.getCollectionId reads index 1
         * and so gets the id from either layout.
         */
        public static Uri buildCollectionUri(String collectionId)
        {
            return CONTENT_URI.buildUpon().appendPath(collectionId).appendPath(PATH_COLLECTION_CONTENT).build();
        }
    }
    
    /**
     * Implements ContentHiddenColumns, which is declared further down; Java allows member types to
     * be used before their declaration.
     */
    public static class ContentHidden implements ContentHiddenColumns, BaseColumns {
        /**
         * Resolves to .../hidden.
         */
        public final static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HIDDEN).build();

        public ContentHidden() {}
    }
    
    /**
     * Rows use the collection_content column names, and its URI starts with the content segment
     * rather than collection.
     */
    public static class CollectionContent implements CollectionContentColumns, BaseColumns {
        /**
         * Same string as Content.COLLECTION_COUNT, outside CollectionContentColumns.
         */
        public static final String COLLECTION_COUNT = "content_collection_count";

        public CollectionContent()
        {
        }

        /**
         * Collection c3 gives .../content/c3/collection.
         */
        public static Uri buildCollectionUri(String collectionId)
        {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_COLLECTION_CONTENT).appendPath(collectionId).appendPath(PATH_COLLECTION).build();
        }

        /**
         * Index 1 is the segment right after the first one, which holds the collection id both
         * here and in Collection.buildCollectionUri; fewer than two segments make List.get throw
         * IndexOutOfBoundsException.
         */
        public static String getCollectionId(Uri uri)
        {
            return  uri.getPathSegments().get(1);
        }
    }

    /**
     * Its URI hangs under Collection.CONTENT_URI rather than under a connection.
     */
    public static class CollectionContentRelation implements CollectionContentRelationColumns, BaseColumns {
        public CollectionContentRelation()
        {
        }

        /**
         * Produces collection/{id}/content_relation, which differs from ContentRelation's URI only
         * by the leading segment.
         */
        public static Uri buildBaseContentUri(String collectionId)
        {
            return Collection.CONTENT_URI.buildUpon().appendPath(collectionId).appendPath(PATH_COLLECTION_CONTENT_RELATION).build();
        }
    }

    /**
     * Implemented by ContentRelation; none of these names carries a type note.
     */
    interface ContentRelationColumns {
        String CONTENT_RELATION_ID = "content_relation_content_id";
        String CONTENT_RELATION_PARENT_ID = "content_relation_parent_content_id";
        String CONTENT_RELATION_CONNECTION_ID = "content_relation_connection_id";
    }
    
    /**
     * Implemented by ContentHidden.
     */
    interface ContentHiddenColumns {
        String CONTENT_HIDDEN_CONTENT_REF = "content_hidden_content_ref";
    }

    /**
     * Public, unlike the package-private column interfaces, so code outside the package can name
     * these constants directly.
     */
    public interface ContentInStackColumns {
        String CONTENT_IN_STACK_CONTENT_ID = "content_in_stack_content_id";
        String CONTENT_IN_STACK_CONNECTION_ID = "content_in_stack_connection_id";
        String CONTENT_IN_STACK_STACK_ID = "content_in_stack_stack_id";
    }

    /**
     * Also public, so its three column names can be used directly outside the package.
     */
    public interface ContentRelatedCollection {
        String CONTENT_RELATED_COLLECTION_CONTENT_ID = "content_related_collection_content_id";
        String CONTENT_RELATED_COLLECTION_CONNECTION_ID = "content_related_collection_connection_id";
        String CONTENT_RELATED_COLLECTION_COLLECTION_ID = "content_related_collection_collection_id";
    }

    /**
     * Besides its columns, it holds the notification URIs and the encoding and decoding of the
     * read and by query parameters.
     */
    public static class Notification implements NotificationColumns, BaseColumns {
        /**
         * Extra column names outside NotificationColumns, available only through this class.
         */
        public static final String NOTIFICATION_FOLLOW_COLLECTION_COLLECTIONS_FOLLOWED_COUNT = "notification_follow_collection_collections_followed_count";
        public static final String NOTIFICATION_FOLLOW_COLLECTION_FOLLOWERS_COUNT = "notification_follow_collection_followers_count";
        /**
         * Type codes spelled differently from the facebook_join and follow_collection path
         * segments.
         */
        public static final String NOTIFICATION_TYPE_FACEBOOK_JOIN = "fbJoin";
        public static final String NOTIFICATION_TYPE_FOLLOW_COLLECTION = "followCol";

        /**
         * Resolves to .../notification, the base for the three URIs below and for both
         * query-parameter builders.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION).build();
        public final static Uri FACEBOOK_JOIN_URI = CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION_FACEBOOK_JOIN).build();
        public final static Uri FOLLOW_COLLECTION_URI = CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION_FOLLOW_COLLECTION).build();
        /**
         * Built from FOLLOW_COLLECTION_URI, giving .../notification/follow_collection/summary.
         */
        public final static Uri FOLLOW_COLLECTION_SUMMARY_URI = FOLLOW_COLLECTION_URI.buildUpon().appendPath(PATH_NOTIFICATION_FOLLOW_COLLECTION_SUMMARY).build();
        /**
         * Values written to and parsed from the read query parameter; 0 selects unread and 1
         * selects read.
         */
        public static final int ONLY_UNREAD = 0;
        public static final int ONLY_READ = 1;
        public static final String READ_PARAMETER = "read";
        /**
         * Values of the by query parameter; any value other than SUMMARY_BY_FRIEND is read back as
         * SUMMARY_BY_COLLECTION.
         */
        public final static int SUMMARY_BY_FRIEND = 1;
        public final static int SUMMARY_BY_COLLECTION = 2;
        public static final String SUMMARY_BY_PARAMETER = "by";

        /**
         * Produces .../notification?read=1, which getReadParameter decodes as ONLY_READ.
         */
        public static Uri readNotifications() {
            return CONTENT_URI.buildUpon().appendQueryParameter(READ_PARAMETER, Integer.toString(ONLY_READ)).build();
        }
        /**
         * Produces .../notification?read=0, which getReadParameter decodes as ONLY_UNREAD.
         */
        public static Uri unreadNotifications() {
            return CONTENT_URI.buildUpon().appendQueryParameter(READ_PARAMETER, Integer.toString(ONLY_UNREAD)).build();
        }
        /**
         * Decodes the read parameter to exactly ONLY_READ or ONLY_UNREAD: missing or empty gives
         * 0, "1" gives 1, "5" gives 0, and a non-numeric value such as "abc" makes
         * Integer.parseInt throw NumberFormatException.
         */
        public static int getReadParameter(Uri uri) {
            String parameter = uri.getQueryParameter(READ_PARAMETER);
            int read = ONLY_READ;
            // A URI with no read parameter, such as plain CONTENT_URI, is treated as asking for
            // unread notifications.
            if (parameter == null || parameter.length() == 0) {
                read = ONLY_UNREAD;
            } else {
                read = Integer.parseInt(parameter);
                // Any parsed number other than 1, including negatives, is folded to ONLY_UNREAD so
                // callers only ever see the two defined values.
                if (read != ONLY_READ) {
                    read = ONLY_UNREAD;
                }
            }
            
            return read;
        }
        
        /**
         * Decodes the by parameter to exactly one of the two summary values: missing or empty
         * gives 2, "1" gives 1, "3" gives 2, and a non-numeric value makes Integer.parseInt throw
         * NumberFormatException.
         */
        public static int getSummaryBy(Uri uri) {
            String parameter = uri.getQueryParameter(SUMMARY_BY_PARAMETER);
            int by = SUMMARY_BY_COLLECTION;
            if (parameter == null || parameter.length() == 0) {
                by = SUMMARY_BY_COLLECTION;
            } else {
                by = Integer.parseInt(parameter);
                // Any parsed number other than SUMMARY_BY_FRIEND, including 0 and negatives, falls
                // back to SUMMARY_BY_COLLECTION.
                if (by != SUMMARY_BY_FRIEND) {
                    by = SUMMARY_BY_COLLECTION;
                }
            }
            
            return by;
        }
        
        /**
         * Writes the given int without a range check, e.g. summaryBy(1) gives .../summary?by=1; a
         * value such as 0 is still written but reads back through getSummaryBy as 2.
         */
        public static Uri summaryBy(int by) {
            return FOLLOW_COLLECTION_SUMMARY_URI.buildUpon().appendQueryParameter(SUMMARY_BY_PARAMETER, Integer.toString(by)).build();
        }

        
    }
    
    /**
     * Implemented by Notification; only NOTIFICATION_TYPE carries a type note.
     */
    interface NotificationColumns
    {
        /** Type: TEXT **/
        String NOTIFICATION_TYPE = "notification_type";
        String NOTIFICATION_READ = "notification_read";
        String NOTIFICATION_DATE = "notification_date";
        String NOTIFICATION_FRIEND_ID = "notification_friend_id";
        String NOTIFICATION_COLLECTION_ID = "notification_collection_id";
    }

    /**
     * Uses ContentColumns at .../verb/like, with the last segment taken from Verbs.LIKE.
     */
    public static class VerbLike implements ContentColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("verb").appendPath(Verbs.LIKE).build();

        public VerbLike() {}
    }

    /**
     * Uses ContentColumns at .../verb/post, with the last segment taken from Verbs.POST.
     */
    public static class VerbPost implements ContentColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("verb").appendPath(Verbs.POST).build();

        public VerbPost() {}
    }

    /**
     * Uses ContentColumns at .../verb/share, with the last segment taken from Verbs.SHARE.
     */
    public static class VerbShare implements ContentColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("verb").appendPath(Verbs.SHARE).build();

        public VerbShare() {}
    }
}
