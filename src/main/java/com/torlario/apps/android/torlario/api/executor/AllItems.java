/*
 * Fetches a list of items with a GET request whose query string is built from an
 * ItemsRequestArgument, then turns the JSON array in the response into Item objects that getItems
 * returns. setRequestArguments must be called before forgeRequest, because forgeRequest reads the
 * arguments without a null check.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.torlario.utils.FakeCrashReporter;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class AllItems extends ExecutorInterface {
    private final static String TAG = AllItems.class.getSimpleName();

    private ItemsRequestArgument requestArguments_ = null;
    /**
     * Created once and never cleared, so items from repeated processResponseData calls on one
     * instance accumulate here.
     */
    private ArrayList<Item> items_ = new ArrayList<Item>();

    public AllItems(Context context) {
        super(context);
    }

    public void setRequestArguments(ItemsRequestArgument requestArguments) {
        requestArguments_ = requestArguments;
    }

    /**
     * Parameters are appended in a fixed order, and a null value is left out. The first parameter
     * present gets "?", unless the URL (a next page) already has a query, and each later one gets
     * "&". For example, connection "c1" and sort "name" give <base>?connection=c1&sort=name.
     */
    public HttpRequestBase forgeRequest() {
        StringBuilder url = new StringBuilder();
        url.append(requestArguments_.getUrlRequest());

        // Starting from whether the base URL already has a query keeps a next-page URL such as
        // <base>?page=2 from getting a second "?"; each appended parameter then sets this flag so
        // later ones use "&".
        boolean questionMarkAdded = (url.indexOf("?") >= 0);
        String connectionId = requestArguments_.getConnectionId();

        if (connectionId != null) {
            if (questionMarkAdded == false) {
                url.append("?");
                questionMarkAdded = true;
            } else {
                url.append("&");
            }

            url.append("connection=");
            url.append(FakeCrashReporter.safeEncode(connectionId));
        }

        String path = requestArguments_.getPath();

        if (path != null) {
            if (questionMarkAdded == false) {
                url.append("?");
                questionMarkAdded = true;
            } else {
                url.append("&");
            }

            url.append("path=");
            url.append(FakeCrashReporter.safeEncode(path));
        }

        String sort = requestArguments_.getSort();

        if (sort != null) {
            if (questionMarkAdded == false) {
                url.append("?");
                questionMarkAdded = true;
            } else {
                url.append("&");
            }

            url.append("sort=");
            url.append(FakeCrashReporter.safeEncode(sort));
        }

        String verb = requestArguments_.getVerb();

        if (verb != null) {
            if (questionMarkAdded == false) {
                url.append("?");
                questionMarkAdded = true;
            } else {
                url.append("&");
            }

            url.append("verb=");
            url.append(FakeCrashReporter.safeEncode(verb));
        }

        // getFilters must return a list, possibly empty, since size() is called on it directly.
        ArrayList<String> filters = requestArguments_.getFilters();

        // All filters share one filter parameter, joined by a literal comma added after each value
        // goes through safeEncode, so filters a and b give filter=a,b.
        if (filters.size() > 0) {
            if (questionMarkAdded == false) {
                url.append("?");
                questionMarkAdded = true;
            } else {
                url.append("&");
            }

            url.append("filter=");

            int size = filters.size();

            for (int i = 0; i < size; ++i) {
                String filter = filters.get(i);

                if (i > 0) {
                    url.append(",");
                }

                url.append(FakeCrashReporter.safeEncode(filter));
            }
        }

        String urlRequest = url.toString();

        Logger.info(TAG, "urlRequest="+ urlRequest);

        return new HttpGet(urlRequest);
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        
        // Only a top-level JSON array is accepted; any other payload makes the method return false
        // and adds nothing.
        if (object instanceof JSONArray == false) {
            Logger.warn(TAG, "Invalid array");
            return false;
        }

        JSONArray array = (JSONArray)object;

        int size = array.length();
    
        for (int i = 0; i < size; ++i) {
            JSONObject jsonObject = null;
            
            // getJSONObject throws for an element that is not an object, leaving jsonObject null
            // so that element is skipped rather than failing the whole page.
            try {
                jsonObject = array.getJSONObject(i);
            } catch (JSONException e) {
            }

            if (jsonObject == null) {
                Logger.warn(TAG, "Unable to parse json object as an Item");
                continue;
            }

            Item item = Item.fromJSON(jsonObject);

            if (item == null) {
                Logger.warn(TAG, "Unable to process json item as an Item");
                continue;
            }
            
            items_.add(item);
        }

        // Returns true even when every element was skipped, so an empty getItems result does not
        // mean the request failed.
        return true;
    }

    public ArrayList<Item> getItems() {
        return items_;
    }
}
