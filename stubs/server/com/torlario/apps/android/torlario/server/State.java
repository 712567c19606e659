// Replacement of the app's backend, for the start command and tests: the data it keeps (read from
// the seed file at start, changed by requests) and the JSON each record is sent as.
package com.torlario.apps.android.torlario.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class State {
    static final class User {
        String id_, username_, email_, password_, firstName_, lastName_, created_;
        String facebookId_, facebookToken_, lastSeen_;
        boolean activated_;
        final Set<String> friends_ = new LinkedHashSet<String>();
        final List<String[]> facebookFriends_ = new ArrayList<String[]>();  // {facebookId, name}
        final Set<String> pushTokens_ = new LinkedHashSet<String>();

        String fullName() {
            return (firstName_ + " " + lastName_).trim();
        }
    }

    static final class Service {
        String id_, name_, description_;
        List<String> kinds_;
    }

    static final class Connection {
        String id_, userId_, serviceId_, name_, handle_, created_, updated_, error_;
        boolean shared_, removable_;
    }

    static final class Item {
        String id_, ref_, connectionId_, url_, name_, description_, verb_, kind_, date_, source_;
        List<String> paths_;
        Map<String, Object> author_;
        boolean hidden_, shared_;
    }

    static final class Collection {
        String id_, userId_, name_, description_, created_, updated_;
        boolean shared_;
        final Set<String> followers_ = new LinkedHashSet<String>();
        final List<Entry> entries_ = new ArrayList<Entry>();
    }

    /** One item in a collection. */
    static final class Entry {
        String id_, ref_, created_, updated_;
    }

    final Map<String, User> users_ = new LinkedHashMap<String, User>();
    final Map<String, Service> services_ = new LinkedHashMap<String, Service>();
    final Map<String, Connection> connections_ = new LinkedHashMap<String, Connection>();
    final Map<String, Item> items_ = new LinkedHashMap<String, Item>();  // by ref
    final Map<String, Collection> collections_ = new LinkedHashMap<String, Collection>();
    private final String baseUrl_;
    private int nextId_ = 1000;

    @SuppressWarnings("unchecked")
    State(Map<String, Object> seed, String baseUrl) {
        baseUrl_ = baseUrl;
        for (Map<String, Object> s : list(seed.get("services"))) {
            Service service = new Service();
            service.id_ = str(s, "id");
            service.name_ = str(s, "name");
            service.description_ = str(s, "description");
            service.kinds_ = (List<String>) (List<?>) list(s.get("kinds"));
            services_.put(service.id_, service);
        }
        for (Map<String, Object> u : list(seed.get("users"))) {
            User user = new User();
            user.id_ = str(u, "id");
            user.username_ = str(u, "username");
            user.email_ = str(u, "email");
            user.password_ = str(u, "password");
            user.firstName_ = str(u, "firstName");
            user.lastName_ = str(u, "lastName");
            user.created_ = str(u, "created");
            user.facebookId_ = str(u, "facebookId");
            user.facebookToken_ = str(u, "facebookToken");
            user.activated_ = Boolean.TRUE.equals(u.get("activated"));
            for (Object friend : list(u.get("friends"))) {
                user.friends_.add((String) friend);
            }
            for (Map<String, Object> f : list(u.get("facebookFriends"))) {
                user.facebookFriends_.add(new String[] { str(f, "facebookId"), str(f, "name") });
            }
            users_.put(user.id_, user);
        }
        for (User user : users_.values()) {
            for (String friend : user.friends_) {
                users_.get(friend).friends_.add(user.id_);
            }
        }
        for (Map<String, Object> c : list(seed.get("connections"))) {
            Connection connection = new Connection();
            connection.id_ = str(c, "id");
            connection.userId_ = str(c, "user");
            connection.serviceId_ = str(c, "service");
            connection.name_ = str(c, "name");
            connection.handle_ = str(c, "handle");
            connection.created_ = str(c, "created");
            connection.updated_ = str(c, "updated");
            connection.error_ = str(c, "error");
            connection.shared_ = Boolean.TRUE.equals(c.get("shared"));
            connection.removable_ = !Boolean.FALSE.equals(c.get("removable"));
            connections_.put(connection.id_, connection);
        }
        for (Map<String, Object> i : list(seed.get("items"))) {
            Item item = new Item();
            item.id_ = str(i, "id");
            item.ref_ = str(i, "ref");
            item.connectionId_ = str(i, "connection");
            item.url_ = str(i, "url");
            item.name_ = str(i, "name");
            item.description_ = str(i, "description");
            item.verb_ = str(i, "verb");
            item.kind_ = str(i, "kind");
            item.date_ = str(i, "date");
            item.source_ = str(i, "source");
            item.paths_ = i.containsKey("paths") ? (List<String>) i.get("paths") : List.of("/");
            item.author_ = (Map<String, Object>) i.get("author");
            item.hidden_ = Boolean.TRUE.equals(i.get("hidden"));
            item.shared_ = Boolean.TRUE.equals(i.get("shared"));
            items_.put(item.ref_, item);
        }
        for (Map<String, Object> c : list(seed.get("collections"))) {
            Collection collection = new Collection();
            collection.id_ = str(c, "id");
            collection.userId_ = str(c, "user");
            collection.name_ = str(c, "name");
            collection.description_ = str(c, "description");
            collection.created_ = str(c, "created");
            collection.updated_ = str(c, "updated");
            collection.shared_ = Boolean.TRUE.equals(c.get("shared"));
            for (Object follower : list(c.get("followers"))) {
                collection.followers_.add((String) follower);
            }
            for (Map<String, Object> e : list(c.get("items"))) {
                Entry entry = new Entry();
                entry.id_ = str(e, "id");
                entry.ref_ = str(e, "ref");
                entry.created_ = str(e, "created");
                entry.updated_ = entry.created_;
                collection.entries_.add(entry);
            }
            collections_.put(collection.id_, collection);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId_++);
    }

    /** Dates of profiles, connections and collections: "2024-05-01T10:00:00.000 UTC". */
    static String now() {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
    }

    /** Item dates: "2024-05-01T10:00:00.000Z". */
    static String itemNow() {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    private static String format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    String image(String id, int width, int height) {
        return baseUrl_ + "/images/" + id + "?width=" + width + "&height=" + height;
    }

    User ownerOf(Item item) {
        return users_.get(connections_.get(item.connectionId_).userId_);
    }

    /** The user's own items, hidden ones included, in stored order. */
    List<Item> itemsOf(User user) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : items_.values()) {
            if (ownerOf(item) == user) {
                result.add(item);
            }
        }
        return result;
    }

    List<Collection> collectionsOf(User user, boolean sharedOnly) {
        List<Collection> result = new ArrayList<Collection>();
        for (Collection collection : collections_.values()) {
            if (collection.userId_.equals(user.id_) && (collection.shared_ || !sharedOnly)) {
                result.add(collection);
            }
        }
        result.sort((a, b) -> b.updated_.compareTo(a.updated_));
        return result;
    }

    List<Collection> followedBy(User user) {
        List<Collection> result = new ArrayList<Collection>();
        for (Collection collection : collections_.values()) {
            if (collection.shared_ && collection.followers_.contains(user.id_)) {
                result.add(collection);
            }
        }
        return result;
    }

    /** Removes an item and every collection entry that holds it. */
    void removeItem(Item item) {
        items_.remove(item.ref_);
        for (Collection collection : collections_.values()) {
            collection.entries_.removeIf(entry -> entry.ref_.equals(item.ref_));
        }
    }

    Map<String, Object> profile(User user, boolean self) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", user.id_);
        map.put("name", user.fullName());
        map.put("firstName", user.firstName_);
        map.put("lastName", user.lastName_);
        map.put("username", user.username_);
        if (self) {
            map.put("email", user.email_);
        }
        map.put("picture", image(user.id_, 128, 128));
        map.put("activated", user.activated_);
        if (self) {
            int recent = 0;
            int total = 0;
            for (Item item : itemsOf(user)) {
                if (!item.hidden_) {
                    total++;
                    if (user.lastSeen_ == null || item.date_.compareTo(user.lastSeen_) > 0) {
                        recent++;
                    }
                }
            }
            map.put("recentItems", recent);
            map.put("totalItems", total);
            map.put("totalCollections", collectionsOf(user, false).size());
            map.put("totalFollowedCollections", followedBy(user).size());
        }
        map.put("totalPublicCollections", collectionsOf(user, true).size());
        map.put("created", user.created_);
        return map;
    }

    Map<String, Object> friend(User user) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", user.id_);
        map.put("name", user.fullName());
        map.put("firstName", user.firstName_);
        map.put("lastName", user.lastName_);
        map.put("username", user.username_);
        map.put("picture", image(user.id_, 128, 128));
        map.put("totalPublicCollections", collectionsOf(user, true).size());
        return map;
    }

    Map<String, Object> facebookFriend(String[] facebookFriend) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (User user : users_.values()) {
            if (facebookFriend[0].equals(user.facebookId_)) {
                map.put("id", user.id_);
            }
        }
        map.put("facebookId", facebookFriend[0]);
        map.put("name", facebookFriend[1]);
        return map;
    }

    Map<String, Object> service(Service service) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", service.id_);
        map.put("name", service.name_);
        map.put("description", service.description_);
        map.put("kinds", service.kinds_);
        map.put("link", baseUrl_ + "/services/" + service.id_ + "/authorize");
        return map;
    }

    Map<String, Object> connection(Connection connection) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", connection.id_);
        map.put("name", connection.name_);
        map.put("handle", connection.handle_);
        map.put("created", connection.created_);
        map.put("updated", connection.updated_);
        map.put("error", connection.error_);
        map.put("shared", connection.shared_);
        map.put("removable", connection.removable_);
        map.put("service", service(services_.get(connection.serviceId_)));
        return map;
    }

    Map<String, Object> item(Item item, User viewer) {
        Connection connection = connections_.get(item.connectionId_);
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", item.id_);
        map.put("ref", item.ref_);
        map.put("url", item.url_);
        map.put("name", item.name_);
        map.put("description", item.description_);
        map.put("verb", item.verb_);
        map.put("kind", item.kind_);
        map.put("date", item.date_);
        map.put("paths", item.paths_);
        map.put("source", item.source_);
        map.put("author", item.author_);
        if (item.kind_.startsWith("i")) {
            Map<String, Object> images = new LinkedHashMap<String, Object>();
            images.put("thumbnail", image(item.ref_, 236, 236));
            images.put("preview", image(item.ref_, 640, 640));
            images.put("original", image(item.ref_, 1280, 1280));
            map.put("images", images);
        }
        map.put("hasImage", map.containsKey("images"));
        map.put("hidden", item.hidden_);
        map.put("shared", item.shared_);
        map.put("permalink", baseUrl_ + "/p/" + item.ref_);
        map.put("connection", connection(connection));
        map.put("service", service(services_.get(connection.serviceId_)));
        List<Object> in = new ArrayList<Object>();
        for (Collection collection : collectionsOf(viewer, false)) {
            for (Entry entry : collection.entries_) {
                if (entry.ref_.equals(item.ref_)) {
                    in.add(collection(collection, viewer));
                    break;
                }
            }
        }
        map.put("collectionsEntities", in);
        return map;
    }

    Map<String, Object> collection(Collection collection, User viewer) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", collection.id_);
        map.put("name", collection.name_);
        map.put("description", collection.description_);
        map.put("created", collection.created_);
        map.put("updated", collection.updated_);
        if (!collection.entries_.isEmpty()) {
            map.put("coverImage", collection.entries_.get(collection.entries_.size() - 1).ref_);
        }
        map.put("total", collection.entries_.size());
        map.put("followersCount", collection.followers_.size());
        map.put("shared", collection.shared_);
        map.put("followed", collection.followers_.contains(viewer.id_));
        map.put("user", profile(users_.get(collection.userId_), false));
        return map;
    }

    Map<String, Object> entry(Entry entry, User viewer) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", entry.id_);
        map.put("created", entry.created_);
        map.put("updated", entry.updated_);
        map.put("item", item(items_.get(entry.ref_), viewer));
        return map;
    }
}
