/*
 * Defines and maintains the app's local SQLite database as a SQLiteOpenHelper: the framework calls
 * onCreate for a new file and onUpgrade when the stored version is below DATABASE_VERSION.
 * onCreate builds every table named in Tables, then adds AFTER DELETE triggers that cascade
 * removals from parent rows to their link and child rows. onUpgrade does not migrate data: it
 * drops every table and calls onCreate again, so any version bump empties the database. wipeClean
 * deletes all rows but keeps the schema, the triggers and the stored version, and the triggers
 * fire during its deletes.
 */
package com.torlario.apps.android.torlario.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Each instance points at the same database file. Schema creation and upgrades run lazily, the
 * first time a readable or writable database is requested, not in the constructor.
 */
public class Database extends SQLiteOpenHelper {

	private static final String TAG = Database.class.getSimpleName();

	/**
	 * Changing this name makes the helper open, and build the schema in, a different file, leaving
	 * the old file untouched on the device.
	 */
	private static final String DATABASE_NAME = "torlario.db";

	/**
	 * Raising this value makes the next open call onUpgrade, which drops and rebuilds everything.
	 * For example, a device whose file records version 70 gets onUpgrade(db, 70, 71), and all its
	 * rows are lost.
	 */
	private static final int DATABASE_VERSION = 71;

	/**
	 * Table names shared by the DDL, the triggers, onUpgrade and wipeClean. A table added here
	 * must also be created in onCreate, dropped in onUpgrade and cleared in wipeClean, or it will
	 * survive upgrades and wipes.
	 */
	public interface Tables {

		String SERVICE = "service";

		String CONNECTION = "connection";

		String CONTENT = "content";

		/**
		 * Holds only content_ref values, so the content trigger can drop the entry when the
		 * matching content row goes.
		 */
		String CONTENT_HIDDEN = "content_hidden";

		String CONTENT_SEARCH = "content_search";

		String CONTENT_RELATION = "content_relation";

		String CONTENT_RELATED_COLLECTION = "content_related_collection";

		String CONTENT_IN_STACK = "content_in_stack";

		String COLLECTION = "collection";

		String COLLECTION_CONTENT = "collection_content";

		String COLLECTION_CONTENT_RELATION = "collection_content_relation";

		String FRIEND = "friend";

		String FRIEND_COLLECTION = "friend_collection";

		String FRIEND_COLLECTION_RELATION = "friend_collection_relation";

		String FRIEND_COLLECTION_CONTENT = "friend_collection_content";

		String FRIEND_COLLECTION_CONTENT_RELATION = "friend_collection_content_relation";

		String FRIEND_PUBLIC_CONTENT = "friend_public_content";

		String FRIEND_PUBLIC_CONTENT_RELATION = "friend_public_content_relation";

		String NOTIFICATION = "notification";

		String FACEBOOK_FRIEND = "facebook_friend";

	}

	public Database(Context context) {
		// The null cursor factory makes queries return the framework's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs on a file with no schema, and again from onUpgrade after every table is dropped.
		// Each CREATE TABLE below has no IF NOT EXISTS, so it relies on the tables being absent.
		// In every table here, a UNIQUE ... ON CONFLICT REPLACE clause makes an insert with an
		// existing key delete the old row and insert the new one, which receives a fresh _id.
		Logger.info(TAG,
				"[>] onCreate(version="+db.getVersion()+")");

		// Tables
		db.execSQL("CREATE TABLE " + Tables.SERVICE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "service_id TEXT NOT NULL,"
				+ "service_name TEXT NOT NULL,"
				+ "service_description TEXT NOT NULL,"
				+ "service_link TEXT NOT NULL,"
				+ "service_kinds TEXT NOT NULL,"
				+ "UNIQUE (service_id) ON CONFLICT REPLACE)");

		// connection_service_id is matched against service.service_id by the service delete
		// trigger. The shared and removable flags default to 1 (true) when an insert omits them.
		db.execSQL("CREATE TABLE " + Tables.CONNECTION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "connection_id TEXT NOT NULL,"
				+ "connection_service_id TEXT NOT NULL,"
				+ "connection_name TEXT NOT NULL,"
				+ "connection_handle TEXT NOT NULL,"
				+ "connection_created DATE,"
				+ "connection_updated DATE,"
				+ "connection_error TEXT,"
				+ "connection_shared BOOLEAN DEFAULT 1,"
				+ "connection_removable BOOLEAN DEFAULT 1,"
				+ "UNIQUE (connection_id) ON CONFLICT REPLACE)");

		// The key is the pair (content_id, content_connection_id), so the same content_id under
		// two connections is stored as two rows. Geo columns default to 0.0 rather than NULL.
		// BOOLEAN columns get numeric affinity, so the '0' text defaults are stored as integer 0.
		db.execSQL("CREATE TABLE " + Tables.CONTENT + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_id TEXT NOT NULL,"
				+ "content_ref TEXT NOT NULL,"
				+ "content_service_id TEXT NOT NULL,"
				+ "content_connection_id TEXT NOT NULL,"
				+ "content_url TEXT,"
				+ "content_name TEXT NOT NULL,"
				+ "content_description TEXT,"
				+ "content_date DATE,"
				+ "content_image_thumbnail TEXT,"
				+ "content_image_preview TEXT,"
				+ "content_image_original TEXT,"
				+ "content_kind TEXT NOT NULL,"
				+ "content_source TEXT,"
				+ "content_geo_lat REAL DEFAULT 0.0,"
				+ "content_geo_long REAL DEFAULT 0.0,"
				+ "content_verb TEXT,"
				+ "content_kinds TEXT,"
				+ "content_total INTEGER DEFAULT 0,"
				+ "content_in_stack BOOLEAN DEFAULT '0',"
				+ "content_author_name TEXT DEFAULT NULL,"
				+ "content_author_url TEXT DEFAULT NULL,"
				+ "content_author_following BOOLEAN DEFAULT '0',"
				+ "content_author_picture TEXT DEFAULT NULL,"
				+ "content_author_message TEXT DEFAULT NULL,"
				+ "content_permalink TEXT DEFAULT NULL,"
				+ "content_shared BOOLEAN DEFAULT 0,"
				+ "UNIQUE (content_id, content_connection_id) ON CONFLICT REPLACE)");

		// Links a parent content item to a child within one connection. Inserting the same triple
		// again replaces the row rather than duplicating it.
		db.execSQL("CREATE TABLE " + Tables.CONTENT_RELATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_relation_connection_id TEXT NOT NULL,"
				+ "content_relation_parent_content_id TEXT NOT NULL,"
				+ "content_relation_content_id TEXT NOT NULL,"
				+ "UNIQUE (content_relation_connection_id, content_relation_parent_content_id, content_relation_content_id) ON CONFLICT REPLACE)");

		// ON CONFLICT IGNORE keeps the first row for a ref and silently skips later inserts of the
		// same ref, so the original _id is preserved.
		db.execSQL("CREATE TABLE " + Tables.CONTENT_HIDDEN + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_hidden_content_ref TEXT NOT NULL,"
				+ "UNIQUE (content_hidden_content_ref) ON CONFLICT IGNORE)");

		db.execSQL("CREATE TABLE " + Tables.CONTENT_SEARCH + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_search_content_ref TEXT NOT NULL,"
				+ "UNIQUE (content_search_content_ref) ON CONFLICT IGNORE)");

		// Keyed by collection_id alone. Deleting a row here fires on_collection_deleted, which
		// clears that collection's link rows.
		db.execSQL("CREATE TABLE " + Tables.COLLECTION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "collection_id TEXT NOT NULL,"
				+ "collection_name TEXT NOT NULL,"
				+ "collection_description TEXT,"
				+ "collection_creation_date TEXT,"
				+ "collection_update_date TEXT,"
				+ "collection_total INTEGER,"
				+ "collection_cover_image STRING,"
				+ "collection_shared BOOLEAN DEFAULT 0,"
				+ "collection_followers_count INTEGER,"
				+ "UNIQUE (collection_id) ON CONFLICT REPLACE)");

		// Links a content item, scoped by connection, to a collection. No delete trigger is
		// created on this table, so removing its rows cascades nothing.
		db.execSQL("CREATE TABLE " + Tables.CONTENT_RELATED_COLLECTION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_related_collection_connection_id TEXT NOT NULL,"
				+ "content_related_collection_content_id TEXT NOT NULL,"
				+ "content_related_collection_collection_id TEXT NOT NULL,"
				+ "UNIQUE (content_related_collection_connection_id, content_related_collection_content_id, content_related_collection_collection_id) ON CONFLICT REPLACE)");

		// Membership of a content item in a stack. The stack is itself a content id of the same
		// connection, and the content trigger clears rows on both sides.
		db.execSQL("CREATE TABLE " + Tables.CONTENT_IN_STACK + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "content_in_stack_connection_id TEXT NOT NULL,"
				+ "content_in_stack_stack_id TEXT NOT NULL,"
				+ "content_in_stack_content_id TEXT NOT NULL,"
				+ "UNIQUE (content_in_stack_connection_id, content_in_stack_stack_id, content_in_stack_content_id) ON CONFLICT REPLACE)");

		// Unlike CONTENT, this table is keyed only by collection_content_item_id. It copies
		// content fields, and collection_content_ref is what the content trigger uses to remove
		// copies when the source content row is deleted.
		db.execSQL("CREATE TABLE " + Tables.COLLECTION_CONTENT + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "collection_content_item_id TEXT NOT NULL,"
				+ "collection_content_item_creation_date DATE,"
				+ "collection_content_item_update_date DATE,"
				+ "collection_content_id TEXT NOT NULL,"
				+ "collection_content_ref TEXT NOT NULL,"
				+ "collection_content_service_id TEXT DEFAULT NULL,"
				+ "collection_content_url TEXT,"
				+ "collection_content_name TEXT NOT NULL,"
				+ "collection_contentdescription TEXT,"
				+ "collection_content_date DATE,"
				+ "collection_content_image_thumbnail TEXT,"
				+ "collection_content_image_preview TEXT,"
				+ "collection_content_image_original TEXT,"
				+ "collection_content_kind TEXT NOT NULL,"
				+ "collection_content_source TEXT,"
				+ "collection_content_geo_lat REAL DEFAULT 0.0,"
				+ "collection_content_geo_long REAL DEFAULT 0.0,"
				+ "collection_content_verb TEXT,"
				+ "collection_content_author_name TEXT DEFAULT NULL,"
				+ "collection_content_author_url TEXT DEFAULT NULL,"
				+ "collection_content_author_following BOOLEAN DEFAULT '0',"
				+ "collecton_content_author_picture TEXT DEFAULT NULL,"
				+ "collection_content_author_message TEXT DEFAULT NULL,"
				+ "collection_content_permalink TEXT DEFAULT NULL,"
				+ "collection_content_shared BOOLEAN DEFAULT 0,"
				+ "UNIQUE (collection_content_item_id) ON CONFLICT REPLACE)");

		// Each row ties an item to a collection. Deleting it also deletes the item row, through
		// on_collection_content_relation_deleted.
		db.execSQL("CREATE TABLE " + Tables.COLLECTION_CONTENT_RELATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "collection_content_relation_collection_id TEXT NOT NULL,"
				+ "collection_content_relation_collection_item_id TEXT NOT NULL,"
				+ "UNIQUE (collection_content_relation_collection_id, collection_content_relation_collection_item_id) ON CONFLICT REPLACE)");

		// Profile fields default to NULL and the public collection count defaults to 0, so partial
		// inserts succeed as long as friend_id is given.
		db.execSQL("CREATE TABLE " + Tables.FRIEND + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_id TEXT NOT NULL,"
				+ "friend_username TEXT DEFAULT NULL,"
				+ "friend_name TEXT DEFAULT NULL,"
				+ "friend_firstname TEXT DEFAULT NULL,"
				+ "friend_lastname TEXT DEFAULT NULL,"
				+ "friend_picture TEXT DEFAULT NULL,"
				+ "friend_total_public_collections INTEGER DEFAULT 0,"
				+ "UNIQUE (friend_id) ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE " + Tables.FRIEND_COLLECTION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_collection_id TEXT NOT NULL,"
				+ "friend_collection_name TEXT NOT NULL,"
				+ "friend_collection_description TEXT,"
				+ "friend_collection_created TEXT,"
				+ "friend_collection_updated TEXT,"
				+ "friend_collection_cover_image TEXT,"
				+ "friend_collection_total INTEGER,"
				+ "friend_collection_followed BOOLEAN DEFAULT 0,"
				+ "friend_collection_followers_count INTEGER,"
				+ "UNIQUE (friend_collection_id) ON CONFLICT REPLACE)");

		// Deleting a friend or a friend collection removes rows here, and each removal here then
		// deletes the friend collection itself.
		db.execSQL("CREATE TABLE " + Tables.FRIEND_COLLECTION_RELATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_collection_relation_collection_id TEXT NOT NULL,"
				+ "friend_collection_relation_friend_id TEXT NOT NULL,"
				+ "UNIQUE (friend_collection_relation_collection_id, friend_collection_relation_friend_id) ON CONFLICT REPLACE)");

		// Keyed by item id alone. Items are reached from collections only through
		// FRIEND_COLLECTION_CONTENT_RELATION.
		db.execSQL("CREATE TABLE " + Tables.FRIEND_COLLECTION_CONTENT + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_collection_content_item_id TEXT NOT NULL,"
				+ "friend_collection_content_item_creation_date DATE,"
				+ "friend_collection_content_item_update_date DATE,"
				+ "friend_collection_content_id TEXT NOT NULL,"
				+ "friend_collection_content_ref TEXT NOT NULL,"
				+ "friend_collection_content_url TEXT,"
				+ "friend_collection_content_name TEXT NOT NULL,"
				+ "friend_collection_contentdescription TEXT,"
				+ "friend_collection_content_date DATE,"
				+ "friend_collection_content_kind TEXT NOT NULL,"
				+ "friend_collection_content_geo_lat REAL DEFAULT 0.0,"
				+ "friend_collection_content_geo_long REAL DEFAULT 0.0,"
				+ "friend_collection_content_has_image BOOLEAN DEFAULT 0,"
				+ "UNIQUE (friend_collection_content_item_id) ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE " + Tables.FRIEND_COLLECTION_CONTENT_RELATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_collection_content_relation_collection_id TEXT NOT NULL,"
				+ "friend_collection_content_relation_collection_item_id TEXT NOT NULL,"
				+ "UNIQUE (friend_collection_content_relation_collection_id, friend_collection_content_relation_collection_item_id) ON CONFLICT REPLACE)");

		// Public content of friends, keyed by friend_public_content_id alone. It is tied to
		// friends through FRIEND_PUBLIC_CONTENT_RELATION.
		db.execSQL("CREATE TABLE " + Tables.FRIEND_PUBLIC_CONTENT + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_public_content_id TEXT NOT NULL,"
				+ "friend_public_content_name TEXT NOT NULL,"
				+ "friend_public_content_description TEXT,"
				+ "friend_public_content_service_id TEXT NOT NULL,"
				+ "friend_public_content_kind TEXT NOT NULL,"
				+ "friend_public_content_date DATE,"
				+ "friend_public_content_url TEXT,"
				+ "friend_public_content_geo_lat REAL DEFAULT 0.0,"
				+ "friend_public_content_geo_long REAL DEFAULT 0.0,"
				+ "friend_public_content_shared BOOLEAN DEFAULT 0,"
				+ "friend_public_content_has_image BOOLEAN DEFAULT 0,"
				+ "friend_public_content_verb TEXT,"
				+ "friend_public_content_source TEXT,"
				+ "friend_public_content_author_url TEXT DEFAULT NULL,"
				+ "friend_public_content_author_name TEXT DEFAULT NULL,"
				+ "friend_public_content_author_picture TEXT DEFAULT NULL,"
				+ "friend_public_content_author_message TEXT DEFAULT NULL,"
				+ "UNIQUE (friend_public_content_id) ON CONFLICT REPLACE)");

		// IGNORE keeps an existing friend/content link untouched on a repeated insert, so its _id
		// does not change.
		db.execSQL("CREATE TABLE " + Tables.FRIEND_PUBLIC_CONTENT_RELATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "friend_public_content_relation_friend_id TEXT NOT NULL,"
				+ "friend_public_content_relation_public_content_id TEXT NOT NULL, "
				+ "UNIQUE (friend_public_content_relation_friend_id, friend_public_content_relation_public_content_id) ON CONFLICT IGNORE)");

		// Duplicates of (type, friend, collection) are skipped. SQLite treats NULLs as distinct in
		// UNIQUE, so rows whose notification_collection_id is NULL never conflict with each other.
		db.execSQL("CREATE TABLE " + Tables.NOTIFICATION + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "notification_type TEXT NOT NULL,"
				+ "notification_friend_id TEXT NOT NULL,"
				+ "notification_collection_id TEXT DEFAULT NULL,"
				+ "notification_read BOOLEAN DEFAULT 0,"
				+ "notification_date DATE,"
				+ "UNIQUE (notification_type, notification_friend_id,notification_collection_id) ON CONFLICT IGNORE)");

		db.execSQL("CREATE TABLE " + Tables.FACEBOOK_FRIEND + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "facebook_friend_id TEXT NOT NULL,"
				+ "facebook_friend_name TEXT NOT NULL,"
				+ "UNIQUE (facebook_friend_id) ON CONFLICT REPLACE)");

		// Triggers
		db.execSQL("CREATE TRIGGER on_service_deleted AFTER DELETE ON " + Tables.SERVICE + " "
				+ "BEGIN "
				+	"DELETE FROM " + Tables.CONNECTION + " WHERE connection_service_id = old.service_id; "
				+ "END;");

		// Together with on_service_deleted, this forms a chain: deleting a service deletes its
		// connections, each connection deletion deletes its content, and that fires
		// on_content_deleted.
		db.execSQL("CREATE TRIGGER on_connection_deleted AFTER DELETE ON " + Tables.CONNECTION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.CONTENT + " WHERE content_connection_id = old.connection_id; "
				+ "END;");

		// Clears every row that references the deleted content. Relations where it is the parent
		// are matched within its connection, but relations where it is the child are matched by
		// content_id alone, across all connections. Stack rows go both when it is a member and
		// when it is the stack. Collection copies with the same ref are deleted, which in turn
		// fires on_collection_content_deleted.
		db.execSQL("CREATE TRIGGER on_content_deleted AFTER DELETE ON " + Tables.CONTENT + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.CONTENT_RELATION + " WHERE content_relation_parent_content_id = old.content_id AND content_relation_connection_id = old.content_connection_id;"
				+ 	"DELETE FROM " + Tables.CONTENT_RELATION + " WHERE content_relation_content_id = old.content_id;"
				+ 	"DELETE FROM " + Tables.CONTENT_HIDDEN + " WHERE content_hidden_content_ref = old.content_ref;"
				+ 	"DELETE FROM " + Tables.CONTENT_SEARCH + " WHERE content_search_content_ref = old.content_ref;"
				+ 	"DELETE FROM " + Tables.CONTENT_RELATED_COLLECTION + " WHERE content_related_collection_content_id = old.content_id AND content_related_collection_connection_id = old.content_connection_id;"
				+ 	"DELETE FROM " + Tables.CONTENT_IN_STACK + " WHERE content_in_stack_content_id = old.content_id AND content_in_stack_connection_id = old.content_connection_id;"
				+ 	"DELETE FROM " + Tables.CONTENT_IN_STACK + " WHERE content_in_stack_stack_id = old.content_id AND content_in_stack_connection_id = old.content_connection_id;"
				+ 	"DELETE FROM " + Tables.COLLECTION_CONTENT + " WHERE collection_content_ref = old.content_ref; "
				+ "END;");

		// Removes only the link rows. The COLLECTION_CONTENT_RELATION deletions then delete the
		// linked items through on_collection_content_relation_deleted.
		db.execSQL("CREATE TRIGGER on_collection_deleted AFTER DELETE ON " + Tables.COLLECTION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.CONTENT_RELATED_COLLECTION + " WHERE content_related_collection_collection_id = old.collection_id;"
				+ 	"DELETE FROM " + Tables.COLLECTION_CONTENT_RELATION + " WHERE collection_content_relation_collection_id = old.collection_id; "
				+ "END;");

		// No trigger by this name is created afterwards, so after this statement the table has
		// none under that name.
		db.execSQL("DROP TRIGGER IF EXISTS on_content_related_collection_deleted;");

		// This trigger and the next form a pair: deleting either a link row or an item row removes
		// the other, so links and items are always deleted together.
		db.execSQL("CREATE TRIGGER on_collection_content_relation_deleted AFTER DELETE ON " + Tables.COLLECTION_CONTENT_RELATION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.COLLECTION_CONTENT + " WHERE collection_content_item_id = old.collection_content_relation_collection_item_id; "
				+ "END;");

		db.execSQL("CREATE TRIGGER on_collection_content_deleted AFTER DELETE ON " + Tables.COLLECTION_CONTENT + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.COLLECTION_CONTENT_RELATION + " WHERE collection_content_relation_collection_item_id = old.collection_content_item_id; "
				+ "END;");

		// Trace: deleting friend F removes F's collection links.
		// on_friend_collection_relation_deleted then deletes those collections, whose own trigger
		// removes links to every other friend and their item links, and those item links delete
		// the items. F's public content links are removed the same way, which deletes that
		// content.
		db.execSQL("CREATE TRIGGER on_friend_deleted AFTER DELETE ON " + Tables.FRIEND + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION_RELATION + " WHERE friend_collection_relation_friend_id = old.friend_id;"
				+ 	"DELETE FROM " + Tables.FRIEND_PUBLIC_CONTENT_RELATION + " WHERE friend_public_content_relation_friend_id = old.friend_id; "
				+ "END;");

		db.execSQL("CREATE TRIGGER on_friend_collection_deleted AFTER DELETE ON " + Tables.FRIEND_COLLECTION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION_RELATION + " WHERE friend_collection_relation_collection_id = old.friend_collection_id;"
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION_CONTENT_RELATION + " WHERE friend_collection_content_relation_collection_id = old.friend_collection_id; "
				+ "END;");

		// Deleting any single link deletes the whole collection, even if other friends are still
		// linked to it.
		db.execSQL("CREATE TRIGGER on_friend_collection_relation_deleted AFTER DELETE ON " + Tables.FRIEND_COLLECTION_RELATION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION + " WHERE friend_collection_id = old.friend_collection_relation_collection_id; "
				+ "END;");

		db.execSQL("CREATE TRIGGER on_friend_collection_content_deleted AFTER DELETE ON " + Tables.FRIEND_COLLECTION_CONTENT + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION_CONTENT_RELATION + " WHERE friend_collection_content_relation_collection_item_id = old.friend_collection_content_item_id; "
				+ "END;");

		db.execSQL("CREATE TRIGGER on_friend_collection_content_relation_deleted AFTER DELETE ON " + Tables.FRIEND_COLLECTION_CONTENT_RELATION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_COLLECTION_CONTENT + " WHERE friend_collection_content_item_id = old.friend_collection_content_relation_collection_item_id; "
				+ "END;");

		// Paired with the trigger below: removing either a public content row or one of its links
		// deletes the content and all of its links.
		db.execSQL("CREATE TRIGGER on_friend_public_content_deleted AFTER DELETE ON " + Tables.FRIEND_PUBLIC_CONTENT + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_PUBLIC_CONTENT_RELATION + " WHERE friend_public_content_relation_public_content_id = old.friend_public_content_id; "
				+ "END;");


		db.execSQL("CREATE TRIGGER on_friend_public_content_relation_deleted AFTER DELETE ON " + Tables.FRIEND_PUBLIC_CONTENT_RELATION + " "
				+ "BEGIN "
				+ 	"DELETE FROM " + Tables.FRIEND_PUBLIC_CONTENT + " WHERE friend_public_content_id = old.friend_public_content_relation_public_content_id; "
				+ "END;");

		Logger.info(TAG,
				"[<] onCreate()");
	}

	/**
	 * Ignores oldVersion and newVersion and always rebuilds from scratch. Any upgrade path loses
	 * all cached rows, which must then be reloaded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.info(TAG,
				"[>] onUpgrade(oldVersion=" + oldVersion + ", newVersion=" + newVersion+", isReadOnly="+db.isReadOnly()+")");
		// Dropping a table also drops the triggers attached to it, so onCreate can recreate them
		// without name clashes. IF EXISTS lets the drops succeed when an older schema lacked some
		// of these tables.
		db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONNECTION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT_HIDDEN);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT_SEARCH);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT_RELATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.COLLECTION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT_RELATED_COLLECTION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENT_IN_STACK);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.COLLECTION_CONTENT);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.COLLECTION_CONTENT_RELATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_COLLECTION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_COLLECTION_RELATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_COLLECTION_CONTENT);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_COLLECTION_CONTENT_RELATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_PUBLIC_CONTENT);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIEND_PUBLIC_CONTENT_RELATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATION);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FACEBOOK_FRIEND);
		// Rebuilds the tables and triggers on the same database handle the framework passed in.
		onCreate(db);
		Logger.info(TAG,
				"[<] onUpgrade(oldVersion=" + oldVersion + ", newVersion="+newVersion+")");
	}

	/**
	 * getWritableDatabase may first run onCreate or onUpgrade if the file is new or out of date.
	 * No transaction is opened here, so each DELETE commits on its own. Deleting rows does not
	 * reset the AUTOINCREMENT counters, so new _id values continue after the old maximum.
	 */
	public void wipeClean() {
		SQLiteDatabase db = getWritableDatabase();
		// The delete triggers fire here as well: clearing services already cascades into
		// connections, content and their links. The later statements remove whatever rows the
		// cascades did not reach.
		db.execSQL("DELETE FROM " + Tables.SERVICE);
		db.execSQL("DELETE FROM " + Tables.CONNECTION);
		db.execSQL("DELETE FROM " + Tables.CONTENT);
		db.execSQL("DELETE FROM " + Tables.CONTENT_HIDDEN);
		db.execSQL("DELETE FROM " + Tables.CONTENT_SEARCH);
		db.execSQL("DELETE FROM " + Tables.CONTENT_RELATION);
		db.execSQL("DELETE FROM " + Tables.COLLECTION);
		db.execSQL("DELETE FROM " + Tables.CONTENT_RELATED_COLLECTION);
		db.execSQL("DELETE FROM " + Tables.CONTENT_IN_STACK);
		db.execSQL("DELETE FROM " + Tables.COLLECTION_CONTENT);
		db.execSQL("DELETE FROM " + Tables.COLLECTION_CONTENT_RELATION);
		db.execSQL("DELETE FROM " + Tables.FRIEND);
		db.execSQL("DELETE FROM " + Tables.FRIEND_COLLECTION);
		db.execSQL("DELETE FROM " + Tables.FRIEND_COLLECTION_RELATION);
		db.execSQL("DELETE FROM " + Tables.FRIEND_COLLECTION_CONTENT);
		db.execSQL("DELETE FROM " + Tables.FRIEND_COLLECTION_CONTENT_RELATION);
		db.execSQL("DELETE FROM " + Tables.FRIEND_PUBLIC_CONTENT);
		db.execSQL("DELETE FROM " + Tables.FRIEND_PUBLIC_CONTENT_RELATION);
		db.execSQL("DELETE FROM " + Tables.NOTIFICATION);
		// After this statement every table is empty, while the schema and the stored version stay
		// as they were.
		db.execSQL("DELETE FROM " + Tables.FACEBOOK_FRIEND);
	}
}
