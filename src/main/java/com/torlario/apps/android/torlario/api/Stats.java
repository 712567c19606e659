/*
 * Builds a read-only set of five counters from a JSON object: fromJSON walks every key of the
 * object and copies the value of each recognised key into the matching field, and the getters then
 * return those fields. A null object yields null rather than a Stats with all counters at zero.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

public class Stats {
    /**
     * All counters start at 0, so a key missing from the JSON leaves its counter at 0.
     */
    private int itemsCount_ = 0;
    private int collectionsCount_ = 0;
    private int publicCollectionsCount_ = 0;
    private int followingCollectionsCount_ = 0;
    private int recentItemsCount_ = 0;

    public static Stats fromJSON(JSONObject objectStats) {
        if (objectStats == null) {
            return null;
        }

        Stats stats = new Stats();

        Iterator it = objectStats.keys();

        // Keys not matched below are ignored, and the order of keys in the object does not matter,
        // since each key writes only its own field.
        while (it.hasNext()) {
            String key = (String)it.next();

            if (key.equals("itemsCount")) {
                stats.itemsCount_ = JsonHelper.getIntegerNoThrow(objectStats, key);
            } else if (key.equals("collectionsCount")) {
                stats.collectionsCount_ = JsonHelper.getIntegerNoThrow(objectStats, key);
            } else if (key.equals("publicCollectionsCount")) {
                stats.publicCollectionsCount_ = JsonHelper.getIntegerNoThrow(objectStats, key);
            } else if (key.equals("followingCollectionsCount")) {
                stats.followingCollectionsCount_ = JsonHelper.getIntegerNoThrow(objectStats, key);
            } else if (key.equals("recentItemsCount")) {
                stats.recentItemsCount_ = JsonHelper.getIntegerNoThrow(objectStats, key);
            }
        }

        return stats;
    }

    public int getItemsCount() {
        return itemsCount_;
    }

    public int getCollectionsCount() {
        return collectionsCount_;
    }

    public int getPublicCollectionsCount() {
        return publicCollectionsCount_;
    }

    public int getFollowingCollectionsCount() {
        return followingCollectionsCount_;
    }

    public int getRecentItemsCount() {
        return recentItemsCount_;
    }
}
