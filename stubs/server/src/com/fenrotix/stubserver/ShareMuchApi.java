/*
 * Stand-in for the ShareMuch backend: the API scripts under /ufiselect/ and their in-memory state.
 * Written from ShareMuchClient's forms and ResponseParser's reads: every answer is
 * {"response":{"result":int,"message":string,...}}, ints are JSON ints, ids are strings (except
 * User.owner and the message-board ids, which the app reads as ints), and a paged list ends with
 * "nextPage":"". The catalogue (categories, tags, videos, playlists, a few users with their
 * bookmarks, blink feed, intros, report reasons) comes from seed.json; everything else from the app.
 */
package com.fenrotix.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

class ShareMuchApi {
    static final String PACKAGE_NAME = "com.fenrotix.ufiselect";

    // result codes of api/response/BaseResponse
    static final int ERR_SUCCESS = 0;
    static final int ERR_QUERY_FAIL = -2;
    static final int ERR_INVALID_ARGS = -3;
    static final int ERR_NOT_EXIST = -4;
    static final int ERR_ALREADY_EXIST = -5;
    static final int ERR_HASH = -6;
    static final int ERR_NOT_SUPPORTED = -7;
    static final int ERR_PRIVACY = -8;

    private static final int HOT_MARK = 5;     // hotCount from which an item carries hot=1

    static class User {
        String id;
        String fbId = "";
        String fbName = "";
        int exp, rank, hot;
        List<String> categories = new ArrayList<String>();              // shown category uids, in order
        LinkedHashSet<String> follows = new LinkedHashSet<String>();    // "type:uid"; video types = watch later
        LinkedHashMap<String, JSONObject> watch = new LinkedHashMap<String, JSONObject>(); // newest last
        List<JSONObject> searches = new ArrayList<JSONObject>();        // newest first
        List<JSONObject> mails = new ArrayList<JSONObject>();           // newest first
    }

    static class Device {
        String deviceId, ownUserId, userId;
        String moduleType = "", deviceName = "", osType = "", pushToken = "", appVer = "", frmVer = "", packageName = "";
        String lastLoginTime;
    }

    static class Bookmark {
        String id, owner, title, folder = "", description = "", publishedAt, updateTime;
        int category, privacy, hot, views;
        JSONObject filter = new JSONObject();
        List<String> videos = new ArrayList<String>();
        List<String> tags = new ArrayList<String>();
    }

    static class Msg {
        int id, hide;
        String board, poster, message, createTime, reply = "", replyCreateTime = "";
    }

    private final ShareMuchServer m_Server;
    private final String m_BaseUrl;
    private final Map<String, User> m_Users = new LinkedHashMap<String, User>();
    private final Map<String, Device> m_Devices = new LinkedHashMap<String, Device>();
    private final Map<String, Bookmark> m_Bookmarks = new LinkedHashMap<String, Bookmark>();
    private final Map<String, JSONObject> m_Categories = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> m_Tags = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> m_Videos = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> m_Playlists = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> m_BlinkFeed = new ArrayList<JSONObject>();
    private final List<JSONObject> m_Intros = new ArrayList<JSONObject>();
    private final List<JSONObject> m_Reasons = new ArrayList<JSONObject>();
    private final Map<String, Map<String, Integer>> m_Likes = new HashMap<String, Map<String, Integer>>(); // "type:uid" -> userId -> 1 like / 2 unlike
    private final List<Msg> m_Msgs = new ArrayList<Msg>();
    private final List<String> m_ShortLinks = new ArrayList<String>();
    private final List<String> m_DefaultCategories = new ArrayList<String>();
    private int m_NextUser = 1001, m_NextBookmark = 5001, m_NextMail = 1, m_NextMsg = 1;

    ShareMuchApi(ShareMuchServer server, String baseUrl) throws IOException {
        m_Server = server;
        m_BaseUrl = baseUrl;
        InputStream in = ShareMuchServer.class.getResourceAsStream("seed.json");
        if (in == null)
            throw new IOException("seed.json is not on the class path beside ShareMuchServer");
        JSONObject seed = (JSONObject) JSONValue.parse(new String(ShareMuchServer.readAll(in), "UTF-8"));
        for (Object o : (JSONArray) seed.get("categories")) {
            JSONObject c = (JSONObject) o;
            m_Categories.put(str(c.get("uid")), c);
            if (num(c.get("follow")) == 1)
                m_DefaultCategories.add(str(c.get("uid")));
        }
        for (Object o : (JSONArray) seed.get("tags"))
            m_Tags.put(str(((JSONObject) o).get("uid")), (JSONObject) o);
        for (Object o : (JSONArray) seed.get("videos")) {
            JSONObject v = (JSONObject) o;
            v.put("type", seedType(v));
            m_Videos.put(str(v.get("uid")), v);
        }
        for (Object o : (JSONArray) seed.get("playlists"))
            m_Playlists.put(str(((JSONObject) o).get("uid")), (JSONObject) o);
        for (Object o : (JSONArray) seed.get("users")) {
            JSONObject u = (JSONObject) o;
            User user = new User();
            user.id = str(u.get("userId"));
            user.fbId = str(u.get("fbId"));
            user.fbName = str(u.get("fbName"));
            user.exp = num(u.get("exp"));
            user.rank = num(u.get("rank"));
            user.hot = num(u.get("hot"));
            user.categories.addAll(m_DefaultCategories);
            m_Users.put(user.id, user);
            for (Object ob : (JSONArray) u.get("bookmarks")) {
                JSONObject s = (JSONObject) ob;
                Bookmark b = new Bookmark();
                b.id = str(s.get("uid"));
                b.owner = user.id;
                b.title = str(s.get("title"));
                b.category = num(s.get("category"));
                b.folder = m_Categories.containsKey(String.valueOf(b.category)) ? str(m_Categories.get(String.valueOf(b.category)).get("title")) : "";
                b.privacy = num(s.get("privacy"));
                b.filter.put("keyword", str(s.get("keyword")));
                b.hot = num(s.get("hot"));
                b.publishedAt = b.updateTime = str(s.get("publishedAt"));
                for (Object t : (JSONArray) s.get("tags"))
                    b.tags.add(str(t));
                for (Object v : (JSONArray) s.get("videos"))
                    b.videos.add(str(v));
                m_Bookmarks.put(b.id, b);
            }
        }
        for (Object o : (JSONArray) seed.get("blinkfeed"))
            m_BlinkFeed.add((JSONObject) o);
        for (Object o : (JSONArray) seed.get("intros"))
            m_Intros.add((JSONObject) o);
        for (Object o : (JSONArray) seed.get("reports"))
            m_Reasons.add((JSONObject) o);
    }

    /** Answers one script; never throws, so the HTTP status is always 200. */
    synchronized String call(String script, Map<String, String> p) {
        JSONObject r;
        try {
            r = dispatch(script, p);
        } catch (IllegalArgumentException e) {    // missing or malformed fields (NumberFormatException too)
            r = result(ERR_INVALID_ARGS, "invalid arguments: " + e.getMessage());
        } catch (RuntimeException e) {
            r = result(ERR_QUERY_FAIL, "query failed: " + e);
        }
        JSONObject envelope = new JSONObject();
        envelope.put("response", r);
        return envelope.toJSONString();
    }

    synchronized String shortLink(String code) {
        try {
            return m_ShortLinks.get(Integer.parseInt(code) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject dispatch(String script, Map<String, String> p) {
        String deviceId = need(p, "deviceId");
        if (!need(p, "h").equals(String.valueOf(hash(deviceId))))
            return result(ERR_HASH, "hash error");
        Device dev = device(deviceId);
        User me = m_Users.get(dev.userId);
        switch (script) {
            case "sd_register2": return sdRegister2(dev, me, p);
            case "sd_bind": return sdBind(dev, me, p);
            case "sd_unbind": return sdUnbind(dev, me, p);
            case "get_bind_device_list": return getBindDeviceList(me);
            case "get_category_type_list": return getCategoryTypeList(me);
            case "set_category_type_list": return setCategoryTypeList(me, p);
            case "get_category_tag_list2": return getCategoryTagList2(me, p);
            case "get_category_tag_content_list2": return getCategoryTagContentList2(me, p);
            case "get_blinkfeed2": return getBlinkfeed2(me, p);
            case "get_hot_list": return getHotList(me, p);
            case "get_bookmark_list2": return getBookmarkList2(me, p);
            case "get_bookmark": return getBookmark(me, p);
            case "add_bookmark": return addBookmark(me, p);
            case "update_bookmark": return updateBookmark(me, p);
            case "delete_bookmark": return deleteBookmark(me, p);
            case "add_to_bookmark2": return addToBookmark2(me, p);
            case "add_playlist_to_bookmark": return addPlaylistToBookmark(me, p);
            case "get_playlist_content": return getPlaylistContent(me, p);
            case "get_video_detail2": return getVideoDetail2(me, p);
            case "search": return search(me, p);
            case "add_watch_record": return addWatchRecord(me, p);
            case "get_watch_record": return getWatchRecord(me, p);
            case "clear_watch_record": me.watch.clear(); return ok();
            case "get_search_record": return page(me.searches, p, "listItem");
            case "clear_search_record": me.searches.clear(); return ok();
            case "get_follow2": return getFollow2(me, p);
            case "add_follow": return addFollow(me, p);
            case "delete_follow": return deleteFollow(me, p);
            case "add_like": return addLike(me, p);
            case "get_user_info": return getUserInfo(me, p);
            case "get_user_friend_list": return getUserFriendList(me, p);
            case "get_user_id": return getUserId(p);
            case "add_recommended2": return addRecommended2(me, p);
            case "user_msg_board": return userMsgBoard(me, p);
            case "get_mailbox2": return page(me.mails, p, "mailItem");
            case "get_mailbox_unread_count": return getMailboxUnreadCount(me);
            case "delete_mailbox": return deleteMailbox(me, p);
            case "update_mailbox_readflag": return updateMailboxReadflag(me, p);
            case "add_mailbox_lock": return addMailboxLock(me, p);
            case "add_customer_service": return addCustomerService(dev, me, p);
            case "get_report_list": return page(reasons(), null, "listItem");
            case "add_report": return addReport(me, p);
            case "get_intros": return getIntros();
            case "get_shortener_url": return getShortenerUrl(p);
            case "add_behavior": return addBehavior(dev, me, p);
            case "add_share_result": return addShareResult(me, p);
            default: return result(ERR_NOT_SUPPORTED, "not supported: " + script);
        }
    }

    // ---- devices and accounts ----

    synchronized String pushToken(String deviceId) {
        Device dev = m_Devices.get(deviceId);
        return dev == null ? "" : dev.pushToken;
    }

    private Device device(String deviceId) {
        Device dev = m_Devices.get(deviceId);
        if (dev == null) {
            dev = new Device();
            dev.deviceId = deviceId;
            dev.ownUserId = dev.userId = newUser().id;
            dev.lastLoginTime = now();
            m_Devices.put(deviceId, dev);
        }
        return dev;
    }

    private User newUser() {
        User user = new User();
        user.id = String.valueOf(m_NextUser++);
        user.categories.addAll(m_DefaultCategories);
        m_Users.put(user.id, user);
        return user;
    }

    private JSONObject sdRegister2(Device dev, User me, Map<String, String> p) {
        dev.moduleType = opt(p, "moduleType");
        dev.frmVer = opt(p, "frmVer");
        dev.appVer = opt(p, "appVer");
        dev.pushToken = opt(p, "pushToken");
        dev.osType = opt(p, "osType");
        dev.deviceName = opt(p, "deviceName");
        dev.packageName = opt(p, "packageName");
        dev.lastLoginTime = now();
        JSONObject config = new JSONObject();
        config.put("appUpdateMethod", ShareMuchServer.appUpdateMethod);
        config.put("AndroidPackageName", PACKAGE_NAME);
        config.put("AndroidPackageNameLite", PACKAGE_NAME + ".lite");
        return ok("userId", me.id, "bindStatus", me.fbId.isEmpty() ? 0 : 1,
                "backgroundPlayStatus", ShareMuchServer.backgroundPlayStatus, "dynamicConfig", config);
    }

    /** Joins this device to the user that has the Facebook id, or gives the id to this device's user. */
    private JSONObject sdBind(Device dev, User me, Map<String, String> p) {
        String fbId = need(p, "fbId");
        User owner = null;
        for (User u : m_Users.values())
            if (u.fbId.equals(fbId))
                owner = u;
        if (owner == null) {
            owner = me;
            owner.fbId = fbId;
        }
        if (!opt(p, "fbName").isEmpty())
            owner.fbName = opt(p, "fbName");
        dev.userId = owner.id;
        return ok("userId", owner.id);
    }

    /** Takes a device (this one or another of the account) back to an unbound user of its own. */
    private JSONObject sdUnbind(Device dev, User me, Map<String, String> p) {
        Device target = m_Devices.get(need(p, "unbindDeviceId"));
        if (me.fbId.isEmpty() || target == null || !target.userId.equals(me.id))
            return result(ERR_NOT_EXIST, "device is not bound to this account");
        if (target.ownUserId.equals(target.userId))
            target.ownUserId = newUser().id;
        target.userId = target.ownUserId;
        return ok("userId", dev.userId);
    }

    private JSONObject getBindDeviceList(User me) {
        JSONObject groups = new JSONObject();
        groups.put("Phone", new JSONArray());
        groups.put("PC", new JSONArray());
        groups.put("Pad", new JSONArray());
        if (!me.fbId.isEmpty()) {
            for (Device d : m_Devices.values()) {
                if (!d.userId.equals(me.id))
                    continue;
                String group = d.moduleType.startsWith("Pad_") ? "Pad" : d.moduleType.startsWith("PC") ? "PC" : "Phone";
                ((JSONArray) groups.get(group)).add(obj("deviceId", d.deviceId, "moduleType", d.moduleType,
                        "deviceName", d.deviceName, "osType", d.osType, "lastLoginTime", d.lastLoginTime));
            }
        }
        return ok("listItem", groups);
    }

    // ---- categories, tags, blink feed, hot lists ----

    private JSONObject getCategoryTypeList(User me) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String uid : me.categories)
            items.add(obj("type", 7, "uid", uid, "title", str(m_Categories.get(uid).get("title")), "follow", 1));
        for (JSONObject c : m_Categories.values())
            if (!me.categories.contains(str(c.get("uid"))))
                items.add(obj("type", 7, "uid", str(c.get("uid")), "title", str(c.get("title")), "follow", 0));
        return page(items, null, "listItem");
    }

    private JSONObject setCategoryTypeList(User me, Map<String, String> p) {
        String list = p.get("category");
        if (list == null)
            throw new IllegalArgumentException("category");
        List<String> ids = new ArrayList<String>();
        for (String id : list.split(",")) {
            id = id.trim();
            if (id.isEmpty() || ids.contains(id))
                continue;
            if (!m_Categories.containsKey(id))
                return result(ERR_NOT_EXIST, "no such category: " + id);
            ids.add(id);
        }
        me.categories = ids;
        return ok();
    }

    private JSONObject getCategoryTagList2(User me, Map<String, String> p) {
        String categoryId = need(p, "categoryId");
        if (!m_Categories.containsKey(categoryId))
            return result(ERR_NOT_EXIST, "no such category: " + categoryId);
        List<JSONObject> tags = new ArrayList<JSONObject>();
        for (JSONObject t : m_Tags.values())
            if (String.valueOf(num(t.get("categoryId"))).equals(categoryId))
                tags.add(tagItem(t, me));
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Bookmark b : m_Bookmarks.values())
            if (b.privacy == 2 && String.valueOf(b.category).equals(categoryId))
                items.add(bookmarkItem(b, me));
        for (JSONObject pl : m_Playlists.values())
            if (String.valueOf(num(pl.get("categoryId"))).equals(categoryId))
                items.add(playlistItem(pl, me));
        sort(tags, p.get("order"));
        sort(items, p.get("order"));
        tags.addAll(items);
        return page(tags, p, "listItem");
    }

    private JSONObject getCategoryTagContentList2(User me, Map<String, String> p) {
        String tagId = need(p, "uid");
        if (!m_Tags.containsKey(tagId))
            return result(ERR_NOT_EXIST, "no such tag: " + tagId);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Bookmark b : m_Bookmarks.values())
            if (b.privacy == 2 && b.tags.contains(tagId))
                items.add(bookmarkItem(b, me));
        for (JSONObject pl : m_Playlists.values())
            if (strings(pl.get("tags")).contains(tagId))
                items.add(playlistItem(pl, me));
        sort(items, p.get("order"));
        return page(items, p, "listItem");
    }

    private JSONObject getBlinkfeed2(User me, Map<String, String> p) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject ref : m_BlinkFeed) {
            JSONObject item = item(num(ref.get("type")), str(ref.get("uid")), me);
            if (item != null)
                items.add(item);
        }
        return page(items, p, "listItem");
    }

    private JSONObject getHotList(User me, Map<String, String> p) {
        int type = Integer.parseInt(need(p, "type"));
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (type == 1) {
            for (Bookmark b : m_Bookmarks.values())
                if (b.privacy == 2 && hotCount(b) > 0)
                    items.add(bookmarkItem(b, me));
        } else if (type == 3) {
            for (User u : m_Users.values())
                if (hotCount(u) > 0)
                    items.add(userItem(u, me));
        } else {
            return result(ERR_NOT_SUPPORTED, "no hot list of type " + type);
        }
        sort(items, p.get("order"));
        return page(items, p, "listItem");
    }

    // ---- bookmarks ----

    private JSONObject getBookmarkList2(User me, Map<String, String> p) {
        List<String> owners = new ArrayList<String>();
        String userIds = opt(p, "userIds");
        for (String id : userIds.isEmpty() ? new String[] { me.id } : userIds.split(",")) {
            if (!m_Users.containsKey(id.trim()))
                return result(ERR_NOT_EXIST, "no such user: " + id);
            owners.add(id.trim());
        }
        String bookmarkId = opt(p, "bookmarkId");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Bookmark b : m_Bookmarks.values())
            if (owners.contains(b.owner) && canSee(b, me) && (bookmarkId.isEmpty() || b.id.equals(bookmarkId)))
                items.add(bookmarkItem(b, me));
        sort(items, p.get("order"));
        return page(items, p, "listItem");
    }

    private JSONObject getBookmark(User me, Map<String, String> p) {
        String bookmarkId = need(p, "bookmarkId");
        JSONObject info;
        if (bookmarkId.equals("-1")) {
            JSONArray list = new JSONArray();
            for (String key : me.follows)
                if (isVideoType(typeOf(key)) && m_Videos.containsKey(uidOf(key)))
                    list.add(videoItem(m_Videos.get(uidOf(key)), me));
            info = obj("uid", "-1", "owner", me.id, "title", "Watch later", "privacy", 0, "category", 0,
                    "videoCount", list.size(), "filter", obj("keyword", ""), "listItem", list, "nextPage", "");
        } else {
            Bookmark b = m_Bookmarks.get(bookmarkId);
            if (b == null)
                return result(ERR_NOT_EXIST, "no such bookmark: " + bookmarkId);
            if (!canSee(b, me))
                return result(ERR_PRIVACY, "this bookmark is private");
            if (!b.owner.equals(me.id))
                b.views++;
            info = bookmarkItem(b, me);
            info.remove("type");
            JSONArray list = new JSONArray();
            for (String uid : b.videos)
                list.add(videoItem(m_Videos.get(uid), me));
            info.put("position", 0);
            info.put("creator", name(m_Users.get(b.owner)));
            info.put("category", b.category);
            info.put("description", b.description);
            info.put("tags", join(b.tags));
            info.put("listItem", list);
            info.put("nextPage", "");
        }
        return ok("bookmarkInfo", info, "nextPage", "");
    }

    private JSONObject addBookmark(User me, Map<String, String> p) {
        JSONObject info = json(need(p, "bookmarkInfo"));
        if (str(info.get("title")).isEmpty())
            throw new IllegalArgumentException("bookmarkInfo.title");
        Bookmark b = newBookmark(me, str(info.get("title")));
        applyBookmarkInfo(b, info, me);
        return ok("bookmarkId", b.id);
    }

    /** Fields absent from bookmarkInfo keep their values; a present listItem replaces the videos in its order. */
    private JSONObject updateBookmark(User me, Map<String, String> p) {
        String bookmarkId = need(p, "bookmarkId");
        JSONObject info = json(need(p, "bookmarkInfo"));
        if (bookmarkId.equals("-1")) {
            if (info.get("listItem") instanceof JSONArray) {
                for (Iterator<String> it = me.follows.iterator(); it.hasNext(); )
                    if (isVideoType(typeOf(it.next())))
                        it.remove();
                for (Object o : (JSONArray) info.get("listItem")) {
                    String uid = registerVideo((JSONObject) o);
                    if (uid != null)
                        me.follows.add(num(m_Videos.get(uid).get("type")) + ":" + uid);
                }
            }
            return ok();
        }
        Bookmark b = m_Bookmarks.get(bookmarkId);
        if (b == null)
            return result(ERR_NOT_EXIST, "no such bookmark: " + bookmarkId);
        if (!b.owner.equals(me.id))
            return result(ERR_PRIVACY, "not your bookmark");
        applyBookmarkInfo(b, info, me);
        return ok();
    }

    private void applyBookmarkInfo(Bookmark b, JSONObject info, User me) {
        if (!str(info.get("title")).isEmpty())
            b.title = str(info.get("title"));
        if (info.containsKey("folder"))
            b.folder = str(info.get("folder"));
        if (info.containsKey("description"))
            b.description = str(info.get("description"));
        if (info.containsKey("category"))
            b.category = num(info.get("category"));
        if (info.containsKey("privacy"))
            b.privacy = num(info.get("privacy"));
        if (info.get("filter") instanceof JSONObject)
            b.filter = (JSONObject) info.get("filter");
        if (info.get("listItem") instanceof JSONArray) {
            b.videos.clear();
            for (Object o : (JSONArray) info.get("listItem")) {
                String uid = registerVideo((JSONObject) o);
                if (uid != null && !b.videos.contains(uid))
                    b.videos.add(uid);
            }
        }
        b.updateTime = now();
    }

    private JSONObject deleteBookmark(User me, Map<String, String> p) {
        String bookmarkId = need(p, "bookmarkId");
        Bookmark b = m_Bookmarks.get(bookmarkId);
        if (b == null)
            return result(ERR_NOT_EXIST, "no such bookmark: " + bookmarkId);
        if (!b.owner.equals(me.id))
            return result(ERR_PRIVACY, "not your bookmark");
        m_Bookmarks.remove(bookmarkId);
        for (User u : m_Users.values())
            u.follows.remove("1:" + bookmarkId);
        return ok();
    }

    private JSONObject addToBookmark2(User me, Map<String, String> p) {
        String[] uids = need(p, "uids").split(",");
        int type = Integer.parseInt(need(p, "type"));
        List<String> videos = new ArrayList<String>();
        for (String uid : uids) {
            uid = uid.trim();
            if (isVideoType(type)) {
                videos.add(ensureVideo(uid, type));
            } else if (type == 1 && m_Bookmarks.containsKey(uid) && canSee(m_Bookmarks.get(uid), me)) {
                videos.addAll(m_Bookmarks.get(uid).videos);
            } else if (type == 2 && m_Playlists.containsKey(uid)) {
                videos.addAll(strings(m_Playlists.get(uid).get("videos")));
            } else {
                return result(ERR_NOT_EXIST, "no item " + uid + " of type " + type);
            }
        }
        String bookmarkId = opt(p, "bookmarkId");
        if (bookmarkId.equals("-1")) {
            for (String uid : videos)
                me.follows.add(num(m_Videos.get(uid).get("type")) + ":" + uid);
            int count = 0;
            for (String key : me.follows)
                if (isVideoType(typeOf(key)))
                    count++;
            return ok("bookmarkId", "-1", "videoCount", count);
        }
        Bookmark b;
        if (bookmarkId.isEmpty()) {
            // filter is Filter JSON (its keyword names the new bookmark) or a plain title from a share
            String filter = opt(p, "filter");
            JSONObject f = filter.startsWith("{") ? json(filter) : null;
            String title = f != null ? str(f.get("keyword")) : filter;
            b = newBookmark(me, title.isEmpty() ? "New bookmark" : title);
            if (f != null)
                b.filter = f;
            if (!opt(p, "categoryId").isEmpty() && m_Categories.containsKey(opt(p, "categoryId"))) {
                b.category = Integer.parseInt(opt(p, "categoryId"));
                b.folder = str(m_Categories.get(opt(p, "categoryId")).get("title"));
            }
        } else {
            b = m_Bookmarks.get(bookmarkId);
            if (b == null)
                return result(ERR_NOT_EXIST, "no such bookmark: " + bookmarkId);
            if (!b.owner.equals(me.id))
                return result(ERR_PRIVACY, "not your bookmark");
        }
        int before = b.videos.size();
        for (String uid : videos)
            if (!b.videos.contains(uid))
                b.videos.add(uid);
        b.updateTime = now();
        // new videos in a bookmark reach its followers as a "follow update" mail (type 4) that opens it
        for (User u : m_Users.values())
            if (b.videos.size() > before && u.follows.contains("1:" + b.id))
                addMail(u, obj("type", 4, "message", "New videos in \"" + b.title + "\"", "imgUrl", img("bookmark", b.id),
                        "uid", b.id, "uidType", 1));
        return ok("bookmarkId", b.id, "videoCount", b.videos.size());
    }

    private JSONObject addPlaylistToBookmark(User me, Map<String, String> p) {
        String title = need(p, "title");
        String uid = need(p, "uid");
        Bookmark b = newBookmark(me, title);
        if (m_Playlists.containsKey(uid))
            b.videos.addAll(strings(m_Playlists.get(uid).get("videos")));
        return ok("bookmarkId", b.id);
    }

    private Bookmark newBookmark(User owner, String title) {
        Bookmark b = new Bookmark();
        b.id = String.valueOf(m_NextBookmark++);
        b.owner = owner.id;
        b.title = title;
        b.filter.put("keyword", "");
        b.publishedAt = b.updateTime = now();
        m_Bookmarks.put(b.id, b);
        return b;
    }

    private boolean canSee(Bookmark b, User viewer) {
        if (b.owner.equals(viewer.id) || b.privacy == 2)
            return true;
        // friends: the two users follow each other
        return b.privacy == 1 && viewer.follows.contains("3:" + b.owner) && m_Users.get(b.owner).follows.contains("3:" + viewer.id);
    }

    // ---- videos, playlists, search, records ----

    private JSONObject getPlaylistContent(User me, Map<String, String> p) {
        String playlistId = need(p, "playlistId");
        JSONObject pl = m_Playlists.get(playlistId);
        if (pl == null)
            return result(ERR_NOT_EXIST, "no such playlist: " + playlistId);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String uid : strings(pl.get("videos")))
            items.add(videoItem(m_Videos.get(uid), me));
        return page(items, null, "listItem");
    }

    private JSONObject getVideoDetail2(User me, Map<String, String> p) {
        String uid = need(p, "uid");
        JSONObject v = m_Videos.get(uid);
        if (v == null)
            return result(ERR_NOT_EXIST, "no such video: " + uid);
        JSONObject detail = videoItem(v, me);
        detail.put("description", str(v.get("description")));
        detail.put("likeCount", num(v.get("likeCount")) + likeCount(num(v.get("type")) + ":" + uid));
        detail.put("hateCount", num(v.get("hateCount")));
        return ok("listItem", detail);
    }

    private JSONObject search(User me, Map<String, String> p) {
        int type = Integer.parseInt(need(p, "type"));
        JSONObject filter = json(need(p, "filter"));
        String keyword = str(filter.get("keyword"));
        List<JSONObject> items = new ArrayList<JSONObject>();
        switch (type) {
            case 1:
                for (Bookmark b : m_Bookmarks.values())
                    if (canSee(b, me) && matches(keyword, b.title, str(b.filter.get("keyword")), b.folder))
                        items.add(bookmarkItem(b, me));
                break;
            case 2:
                for (JSONObject pl : m_Playlists.values())
                    if (matches(keyword, str(pl.get("title")), str(pl.get("owner"))))
                        items.add(playlistItem(pl, me));
                break;
            case 3:
                for (User u : m_Users.values())
                    if (matches(keyword, name(u)))
                        items.add(userItem(u, me));
                break;
            case 5:
            case 12:
            case 18:
                for (JSONObject v : m_Videos.values())
                    if (num(v.get("type")) == type && matches(keyword, str(v.get("title")), str(v.get("owner")), str(v.get("description")))
                            && passes(filter, v))
                        items.add(videoItem(v, me));
                break;
            case 6:
                for (JSONObject t : m_Tags.values())
                    if (matches(keyword, str(t.get("title"))))
                        items.add(tagItem(t, me));
                break;
            default:
                return result(ERR_NOT_SUPPORTED, "no search of type " + type);
        }
        String sort = str(filter.get("sort"));
        if (isVideoType(type) && !sort.isEmpty()) {
            // the YouTube-side sort of the filter
            if (sort.equals("date"))
                sort(items, "updateTimeDesc");
            else if (sort.equals("title"))
                sort(items, "titleAsc");
            else if (sort.equals("viewCount") || sort.equals("rating"))
                Collections.sort(items, byInt(sort.equals("viewCount") ? "viewCount" : "likeCount", true));
        } else {
            sort(items, p.get("order"));
        }
        if (opt(p, "nextPage").isEmpty()) {
            for (Iterator<JSONObject> it = me.searches.iterator(); it.hasNext(); ) {
                JSONObject s = it.next();
                if (str(s.get("title")).equals(keyword) && num(s.get("uidType")) == type)
                    it.remove();
            }
            me.searches.add(0, obj("type", 9, "title", keyword, "imgUrl", items.isEmpty() ? "" : str(items.get(0).get("imgUrl")),
                    "filter", filter, "order", opt(p, "order"), "uidType", type));
        }
        return page(items, p, "listItem");
    }

    /**
     * The filter's video fields, as the provider applies them: duration "short" is under 4 minutes,
     * "medium" 4 to 20, "long" over 20; publishedAfter / publishedBefore bound the upload date; definition
     * "high" keeps HD videos (the seed's "definition":"hd"), "standard" the others. Empty or "any" keeps all.
     */
    private static boolean passes(JSONObject filter, JSONObject v) {
        int seconds = num(v.get("duration"));
        String duration = str(filter.get("duration")), definition = str(filter.get("definition"));
        String after = str(filter.get("publishedAfter")), before = str(filter.get("publishedBefore"));
        String publishedAt = str(v.get("publishedAt"));
        boolean hd = "hd".equals(str(v.get("definition")));
        return (!duration.equals("short") || seconds < 240)
                && (!duration.equals("medium") || seconds >= 240 && seconds <= 1200)
                && (!duration.equals("long") || seconds > 1200)
                && (after.isEmpty() || publishedAt.compareTo(after) >= 0)
                && (before.isEmpty() || publishedAt.compareTo(before) < 0)
                && (!definition.equals("high") || hd)
                && (!definition.equals("standard") || !hd);
    }

    private JSONObject addWatchRecord(User me, Map<String, String> p) {
        JSONObject item = json(need(p, "listItem"));
        String uid = registerVideo(item);
        if (uid == null)
            throw new IllegalArgumentException("listItem.uid");
        String watched = str(item.get("lastWatchedAt"));
        me.watch.remove(uid);
        me.watch.put(uid, obj("point", num(item.get("point")), "lastWatchedAt", watched.isEmpty() ? now() : watched,
                "useChromecast", opt(p, "useChromecast")));
        return ok();
    }

    private JSONObject getWatchRecord(User me, Map<String, String> p) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String uid : me.watch.keySet())
            items.add(0, videoItem(m_Videos.get(uid), me));
        return page(items, p, "listItem");
    }

    /** Adds a video the app posts (a ListItem JSON) to the known videos; returns its uid, or null without one. */
    private String registerVideo(JSONObject item) {
        String uid = str(item.get("uid"));
        if (uid.isEmpty())
            return null;
        if (!m_Videos.containsKey(uid)) {
            JSONObject v = obj("uid", uid, "type", isVideoType(num(item.get("type"))) ? num(item.get("type")) : 5,
                    "title", str(item.get("title")).isEmpty() ? uid : str(item.get("title")),
                    "owner", str(item.get("owner")), "description", "",
                    "publishedAt", str(item.get("publishedAt")).isEmpty() ? now() : str(item.get("publishedAt")),
                    "duration", num(item.get("duration")), "viewCount", num(item.get("viewCount")));
            m_Videos.put(uid, v);
        }
        return uid;
    }

    private String ensureVideo(String uid, int type) {
        return registerVideo(obj("uid", uid, "type", type));
    }

    // ---- follows, likes, users ----

    /** The followed bookmarks, playlists, channels and tags (users are in the friend list, videos in watch later). */
    private JSONObject getFollow2(User me, Map<String, String> p) {
        User u = userParam(me, p);
        if (u == null)
            return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String key : u.follows) {
            if (typeOf(key) == 3 || isVideoType(typeOf(key)))
                continue;
            JSONObject item = item(typeOf(key), uidOf(key), me);
            if (item != null)
                items.add(item);
        }
        sort(items, p.get("order"));
        return page(items, p, "listItem");
    }

    private JSONObject addFollow(User me, Map<String, String> p) {
        int type = Integer.parseInt(need(p, "type"));
        String uid = need(p, "uid");
        if (isVideoType(type))
            ensureVideo(uid, type);
        else if (item(type, uid, me) == null)
            return result(ERR_NOT_EXIST, "no item " + uid + " of type " + type);
        if (!me.follows.add(type + ":" + uid))
            return result(ERR_ALREADY_EXIST, isVideoType(type) ? "already in watch later" : "already followed");
        return ok();
    }

    private JSONObject deleteFollow(User me, Map<String, String> p) {
        String key = Integer.parseInt(need(p, "type")) + ":" + need(p, "uid");
        if (!me.follows.remove(key))
            return result(ERR_NOT_EXIST, "not followed");
        return ok();
    }

    private JSONObject addLike(User me, Map<String, String> p) {
        int type = Integer.parseInt(need(p, "type"));
        String uid = need(p, "uid");
        int like = Integer.parseInt(need(p, "like"));
        if (like < 0 || like > 2)
            throw new IllegalArgumentException("like");
        if (isVideoType(type))
            ensureVideo(uid, type);
        else if (item(type, uid, me) == null)
            return result(ERR_NOT_EXIST, "no item " + uid + " of type " + type);
        String key = type + ":" + uid;
        if (!m_Likes.containsKey(key))
            m_Likes.put(key, new HashMap<String, Integer>());
        if (like == 0)
            m_Likes.get(key).remove(me.id);
        else
            m_Likes.get(key).put(me.id, like);
        return ok("uid", uid, "type", type, "likeCount", likeCount(key), "likeStatus", like);
    }

    private JSONObject getUserInfo(User me, Map<String, String> p) {
        User u = userParam(me, p);
        if (u == null)
            return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
        int bookmarks = 0, views = 0, useTime = 0;
        for (Bookmark b : m_Bookmarks.values()) {
            if (b.owner.equals(u.id) && canSee(b, me)) {
                bookmarks++;
                views += b.views;
            }
        }
        synchronized (m_Server.behaviors) {
            for (JSONObject behavior : m_Server.behaviors)
                if (str(behavior.get("userId")).equals(u.id))
                    useTime += num(behavior.get("useTime"));
        }
        JSONObject info = obj("fbId", u.fbId, "fbName", name(u), "exp", u.exp, "bookmarkAmount", bookmarks,
                "bookmarkViewAmount", views, "followAmount", following(u).size(), "followByAmount", followers(u).size(),
                "totalUseTime", String.valueOf(useTime), "friendAmount", friends(u), "rank", u.rank,
                "owner", Integer.parseInt(u.id), "imgUrl", img("user", u.id), "coverImgUrl", img("cover", u.id),
                "likeCount", likeCount("3:" + u.id), "followStatus", me.follows.contains("3:" + u.id) ? 1 : 0,
                "likeStatus", likeStatus("3:" + u.id, me));
        return ok("listItem", info);
    }

    private JSONObject getUserFriendList(User me, Map<String, String> p) {
        User u = userParam(me, p);
        if (u == null)
            return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
        JSONArray follows = new JSONArray();
        for (User f : following(u))
            follows.add(userItem(f, me));
        JSONArray followedBy = new JSONArray();
        for (User f : followers(u))
            followedBy.add(userItem(f, me));
        return ok("followListItem", follows, "followByListItem", followedBy);
    }

    private JSONObject getUserId(Map<String, String> p) {
        JSONArray out = new JSONArray();
        Object ids = JSONValue.parse(need(p, "ids"));
        if (!(ids instanceof JSONArray))
            throw new IllegalArgumentException("ids");
        for (Object o : (JSONArray) ids) {
            JSONObject id = (JSONObject) o;
            for (User u : m_Users.values())
                if ("fb".equals(str(id.get("type"))) && !u.fbId.isEmpty() && u.fbId.equals(str(id.get("id"))))
                    out.add(obj("id", u.fbId, "type", "fb", "userId", u.id));
        }
        return ok("userListItem", out);
    }

    private User userParam(User me, Map<String, String> p) {
        return opt(p, "userId").isEmpty() ? me : m_Users.get(opt(p, "userId"));
    }

    private List<User> following(User u) {
        List<User> list = new ArrayList<User>();
        for (String key : u.follows)
            if (typeOf(key) == 3 && m_Users.containsKey(uidOf(key)))
                list.add(m_Users.get(uidOf(key)));
        return list;
    }

    private List<User> followers(User u) {
        List<User> list = new ArrayList<User>();
        for (User other : m_Users.values())
            if (other.follows.contains("3:" + u.id))
                list.add(other);
        return list;
    }

    private int friends(User u) {
        int n = 0;
        for (User f : following(u))
            if (f.follows.contains("3:" + u.id))
                n++;
        return n;
    }

    // ---- message boards ----

    private JSONObject userMsgBoard(User me, Map<String, String> p) {
        int type = Integer.parseInt(need(p, "type"));
        if (type == 1) {
            User u = userParam(me, p);
            if (u == null)
                return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
            JSONArray list = new JSONArray();
            for (Msg m : m_Msgs) {
                if (!m.board.equals(u.id) || (m.hide == 1 && !me.id.equals(m.board) && !me.id.equals(m.poster)))
                    continue;
                User poster = m_Users.get(m.poster);
                list.add(0, obj("msgId", m.id, "message", m.message, "msgOwnerId", Integer.parseInt(m.poster),
                        "msgOwnerName", name(poster), "msgOwnerImg", img("user", m.poster), "msgCreateTime", m.createTime,
                        "reply", m.reply, "replyCreateTime", m.replyCreateTime, "hideStatus", m.hide));
            }
            return ok("msgItem", list);
        }
        if (type == 2) {
            User u = m_Users.get(need(p, "userId"));
            if (u == null)
                return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
            Msg m = new Msg();
            m.id = m_NextMsg++;
            m.board = u.id;
            m.poster = me.id;
            m.message = need(p, "message");
            m.createTime = now();
            m_Msgs.add(m);
            return ok("msgId", m.id);
        }
        if (type < 3 || type > 6)
            return result(ERR_NOT_SUPPORTED, "no message board action " + type);
        int msgId = Integer.parseInt(need(p, "msgId"));
        Msg m = null;
        for (Msg each : m_Msgs)
            if (each.id == msgId)
                m = each;
        if (m == null)
            return result(ERR_NOT_EXIST, "no such message: " + msgId);
        // only the board's owner replies, hides and deletes replies; the poster may also delete
        if (!me.id.equals(m.board) && !(type == 4 && me.id.equals(m.poster)))
            return result(ERR_PRIVACY, "not your message board");
        if (type == 3) {
            m.reply = need(p, "reply");
            m.replyCreateTime = now();
        } else if (type == 4) {
            m_Msgs.remove(m);
        } else if (type == 5) {
            m.reply = "";
            m.replyCreateTime = "";
        } else {
            m.hide = Integer.parseInt(need(p, "hideStatus"));
        }
        return ok();
    }

    // ---- mails, reports, customer service ----

    private JSONObject addRecommended2(User me, Map<String, String> p) {
        User to = m_Users.get(need(p, "userId"));
        if (to == null)
            return result(ERR_NOT_EXIST, "no such user: " + p.get("userId"));
        String uid = need(p, "videoId");
        int type = m_Bookmarks.containsKey(uid) ? 1 : m_Playlists.containsKey(uid) ? 2 : num(m_Videos.get(ensureVideo(uid, 5)).get("type"));
        JSONObject item = item(type, uid, me);
        if (item == null)
            return result(ERR_NOT_EXIST, "no such item: " + uid);
        String message = opt(p, "message").isEmpty() ? name(me) + " recommends " + str(item.get("title")) : opt(p, "message");
        addMail(to, obj("type", 3, "message", message, "imgUrl", str(item.get("imgUrl")), "videoId", uid, "fbId", me.fbId,
                "uid", uid, "uidType", type, "importUid", uid, "importType", type));
        return ok();
    }

    private JSONObject addReport(User me, Map<String, String> p) {
        String uid = need(p, "bookmarkId");
        String reportId = need(p, "reportId");
        JSONObject reason = null;
        for (JSONObject r : m_Reasons)
            if (str(r.get("uid")).equals(reportId))
                reason = r;
        int type = m_Bookmarks.containsKey(uid) ? 1 : m_Playlists.containsKey(uid) ? 2 : m_Videos.containsKey(uid)
                ? num(m_Videos.get(uid).get("type")) : 3;
        JSONObject item = item(type, uid, me);
        if (reason == null || item == null)
            return result(ERR_NOT_EXIST, reason == null ? "no such report reason: " + reportId : "no such item: " + uid);
        m_Server.reports.add(obj("userId", me.id, "uid", uid, "uidType", type, "reportId", reportId, "time", now()));
        addMail(me, obj("type", 1, "message", "Thank you for your report on \"" + str(item.get("title")) + "\" ("
                + str(reason.get("title")) + "). We will review it.", "imgUrl", str(item.get("imgUrl")),
                "uid", uid, "uidType", type, "reportUserId", Integer.parseInt(me.id)));
        return ok();
    }

    private JSONObject addCustomerService(Device dev, User me, Map<String, String> p) {
        String msg = need(p, "msg");
        m_Server.customerService.add(obj("userId", me.id, "deviceId", dev.deviceId, "msg", msg, "time", now()));
        addMail(me, obj("type", 2, "message", "Thank you for your feedback, we will answer soon: " + msg, "imgUrl", "", "reply", 0));
        return ok();
    }

    private void addMail(User to, JSONObject mail) {
        mail.put("id", String.valueOf(m_NextMail++));
        mail.put("lockStatus", 0);
        mail.put("readFlag", 0);
        mail.put("createTime", now());
        to.mails.add(0, mail);
    }

    private JSONObject getMailboxUnreadCount(User me) {
        int count = 0;
        for (JSONObject mail : me.mails)
            if (num(mail.get("readFlag")) == 0)
                count++;
        return ok("count", count);
    }

    private JSONObject mail(User me, String id) {
        for (JSONObject mail : me.mails)
            if (str(mail.get("id")).equals(id))
                return mail;
        return null;
    }

    private JSONObject deleteMailbox(User me, Map<String, String> p) {
        String id = need(p, "id");
        if (id.equals("all")) {
            for (Iterator<JSONObject> it = me.mails.iterator(); it.hasNext(); )
                if (num(it.next().get("lockStatus")) == 0)
                    it.remove();
            return ok();
        }
        JSONObject mail = mail(me, id);
        if (mail == null)
            return result(ERR_NOT_EXIST, "no such mail: " + id);
        if (num(mail.get("lockStatus")) == 1)
            return result(ERR_NOT_SUPPORTED, "the mail is locked");
        me.mails.remove(mail);
        return ok();
    }

    private JSONObject updateMailboxReadflag(User me, Map<String, String> p) {
        String ids = need(p, "ids");
        for (JSONObject mail : me.mails)
            if (ids.equals("-1") || ("," + ids + ",").contains("," + str(mail.get("id")) + ","))
                mail.put("readFlag", 1);
        return ok();
    }

    private JSONObject addMailboxLock(User me, Map<String, String> p) {
        JSONObject mail = mail(me, need(p, "id"));
        if (mail == null)
            return result(ERR_NOT_EXIST, "no such mail: " + p.get("id"));
        mail.put("lockStatus", Integer.parseInt(need(p, "lock")) == 1 ? 1 : 0);
        return ok();
    }

    private List<JSONObject> reasons() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject r : m_Reasons)
            list.add(obj("type", 10, "uid", str(r.get("uid")), "title", str(r.get("title"))));
        return list;
    }

    // ---- intros, short links, behaviours, share results ----

    private JSONObject getIntros() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < m_Intros.size(); i++)
            list.add(obj("imgUrl", img("intro", String.valueOf(i + 1)), "title", str(m_Intros.get(i).get("title")),
                    "content", str(m_Intros.get(i).get("content"))));
        return ok("intros", list);
    }

    private JSONObject getShortenerUrl(Map<String, String> p) {
        String link = need(p, "shareLink");
        m_Server.shortenerLinks.add(link);
        if (ShareMuchServer.shortenerDown)
            return result(ERR_QUERY_FAIL, "the shortener is unavailable");
        if (!m_ShortLinks.contains(link))
            m_ShortLinks.add(link);
        return ok("shortenerUrl", m_BaseUrl + "/s/" + (m_ShortLinks.indexOf(link) + 1));
    }

    private JSONObject addBehavior(Device dev, User me, Map<String, String> p) {
        Object list = JSONValue.parse(need(p, "behaviors"));
        if (!(list instanceof JSONArray))
            throw new IllegalArgumentException("behaviors");
        for (Object o : (JSONArray) list) {
            JSONObject behavior = (JSONObject) o;
            behavior.put("userId", me.id);
            behavior.put("deviceId", dev.deviceId);
            behavior.put("appVer", opt(p, "appVer"));
            m_Server.behaviors.add(behavior);
        }
        return ok();
    }

    private JSONObject addShareResult(User me, Map<String, String> p) {
        m_Server.shareResults.add(obj("userId", me.id, "fbId", opt(p, "fbId"), "url", need(p, "url")));
        return ok();
    }

    // ---- list items as ListItem reads them ----

    /** The ListItem of any followable item, or null when it does not exist. */
    private JSONObject item(int type, String uid, User viewer) {
        if (type == 1 && m_Bookmarks.containsKey(uid) && canSee(m_Bookmarks.get(uid), viewer))
            return bookmarkItem(m_Bookmarks.get(uid), viewer);
        if (type == 2 && m_Playlists.containsKey(uid))
            return playlistItem(m_Playlists.get(uid), viewer);
        if (type == 3 && m_Users.containsKey(uid))
            return userItem(m_Users.get(uid), viewer);
        if (isVideoType(type) && m_Videos.containsKey(uid))
            return videoItem(m_Videos.get(uid), viewer);
        if (type == 6 && m_Tags.containsKey(uid))
            return tagItem(m_Tags.get(uid), viewer);
        return null;
    }

    private JSONObject bookmarkItem(Bookmark b, User viewer) {
        User owner = m_Users.get(b.owner);
        String key = "1:" + b.id;
        int hot = hotCount(b);
        String imgUrl = b.videos.isEmpty() ? img("bookmark", b.id) : img("video", b.videos.get(0));
        return obj("type", 1, "uid", b.id, "title", b.title, "owner", b.owner, "fbId", owner.fbId, "imgUrl", imgUrl,
                "publishedAt", b.publishedAt, "updateTime", b.updateTime, "subscriberCount", followerCount(key),
                "viewCount", b.views, "videoCount", b.videos.size(), "follow", viewer.follows.contains(key) ? 1 : 0,
                "likeCount", likeCount(key), "likeStatus", likeStatus(key, viewer), "hot", hot >= HOT_MARK ? 1 : 0,
                "hotCount", hot, "folder", b.folder, "privacy", b.privacy, "categoryId", b.category, "filter", b.filter);
    }

    private JSONObject playlistItem(JSONObject pl, User viewer) {
        String uid = str(pl.get("uid"));
        String key = "2:" + uid;
        int hot = num(pl.get("hot")) + followerCount(key) + likeCount(key);
        return obj("type", 2, "uid", uid, "title", str(pl.get("title")), "owner", str(pl.get("owner")),
                "imgUrl", img("playlist", uid), "publishedAt", str(pl.get("publishedAt")), "updateTime", str(pl.get("publishedAt")),
                "videoCount", strings(pl.get("videos")).size(), "follow", viewer.follows.contains(key) ? 1 : 0,
                "hot", hot >= HOT_MARK ? 1 : 0, "hotCount", hot, "likeCount", likeCount(key), "likeStatus", likeStatus(key, viewer),
                "categoryId", num(pl.get("categoryId")));
    }

    private JSONObject userItem(User u, User viewer) {
        String key = "3:" + u.id;
        int bookmarks = 0;
        for (Bookmark b : m_Bookmarks.values())
            if (b.owner.equals(u.id) && canSee(b, viewer))
                bookmarks++;
        int hot = hotCount(u);
        return obj("type", 3, "uid", u.id, "owner", u.id, "title", name(u), "fbId", u.fbId, "exp", u.exp,
                "bookmarkAmount", bookmarks, "followAmount", following(u).size(), "subscriberCount", followers(u).size(),
                "useTime", "0", "friendAmount", friends(u), "rank", u.rank, "imgUrl", img("user", u.id),
                "coverImgUrl", img("cover", u.id), "follow", viewer.follows.contains(key) ? 1 : 0, "likeCount", likeCount(key),
                "likeStatus", likeStatus(key, viewer), "hot", hot >= HOT_MARK ? 1 : 0, "hotCount", hot, "updateTime", "");
    }

    private JSONObject videoItem(JSONObject v, User viewer) {
        String uid = str(v.get("uid"));
        int type = num(v.get("type"));
        JSONObject record = viewer.watch.get(uid);
        return obj("type", type, "uid", uid, "title", str(v.get("title")), "owner", str(v.get("owner")),
                "imgUrl", img("video", uid), "publishedAt", str(v.get("publishedAt")), "updateTime", str(v.get("publishedAt")),
                "duration", num(v.get("duration")), "viewCount", num(v.get("viewCount")),
                "likeCount", num(v.get("likeCount")), "follow", viewer.follows.contains(type + ":" + uid) ? 1 : 0,
                "point", record == null ? 0 : num(record.get("point")),
                "lastWatchedAt", record == null ? "" : str(record.get("lastWatchedAt")));
    }

    private JSONObject tagItem(JSONObject t, User viewer) {
        String uid = str(t.get("uid"));
        String key = "6:" + uid;
        int count = 0;
        for (Bookmark b : m_Bookmarks.values())
            if (b.privacy == 2 && b.tags.contains(uid))
                count++;
        for (JSONObject pl : m_Playlists.values())
            if (strings(pl.get("tags")).contains(uid))
                count++;
        int hot = num(t.get("hot")) + followerCount(key);
        return obj("type", 6, "uid", uid, "title", str(t.get("title")), "imgUrl", img("tag", uid), "viewCount", 0,
                "videoCount", count, "categoryId", num(t.get("categoryId")), "follow", viewer.follows.contains(key) ? 1 : 0,
                "hot", hot >= HOT_MARK ? 1 : 0, "hotCount", hot, "updateTime", "");
    }

    private int hotCount(Bookmark b) {
        return b.hot + followerCount("1:" + b.id) + likeCount("1:" + b.id);
    }

    private int hotCount(User u) {
        return u.hot + followerCount("3:" + u.id) + likeCount("3:" + u.id);
    }

    private int followerCount(String key) {
        int n = 0;
        for (User u : m_Users.values())
            if (u.follows.contains(key))
                n++;
        return n;
    }

    private int likeCount(String key) {
        int n = 0;
        if (m_Likes.containsKey(key))
            for (Integer status : m_Likes.get(key).values())
                if (status == 1)
                    n++;
        return n;
    }

    private int likeStatus(String key, User viewer) {
        Integer status = m_Likes.containsKey(key) ? m_Likes.get(key).get(viewer.id) : null;
        return status == null ? 0 : status;
    }

    private String img(String kind, String id) {
        return m_BaseUrl + "/img/" + kind + "_" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".png";
    }

    private static String name(User u) {
        return u.fbName.isEmpty() ? "ShareMuch user " + u.id : u.fbName;
    }

    // ---- paging and order ----

    /** One page of items under key, with nextPage the opaque offset of the next page, or "" on the last one. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> p, String key) {
        int from = 0;
        if (p != null && opt(p, "nextPage").matches("\\d+"))
            from = Math.min(Integer.parseInt(opt(p, "nextPage")), items.size());
        int to = p == null ? items.size() : Math.min(items.size(), from + ShareMuchServer.pageSize);
        JSONArray list = new JSONArray();
        list.addAll(items.subList(from, to));
        return ok(key, list, "nextPage", to < items.size() ? String.valueOf(to) : "");
    }

    /** Orders of data/Order.java; any other value keeps the natural order. */
    private static void sort(List<JSONObject> items, String order) {
        Comparator<JSONObject> c;
        if ("hotList".equals(order))
            c = byInt("hotCount", true);
        else if ("updateTimeDesc".equals(order) || "updateTimeAsc".equals(order))
            c = byString("updateTime", order.endsWith("Desc"));
        else if ("titleDesc".equals(order) || "titleAsc".equals(order))
            c = byString("title", order.endsWith("Desc"));
        else if ("videoCountDesc".equals(order) || "videoCountAsc".equals(order))
            c = byInt("videoCount", order.endsWith("Desc"));
        else
            return;
        Collections.sort(items, c);
    }

    private static Comparator<JSONObject> byInt(final String key, final boolean desc) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int r = Integer.compare(num(a.get(key)), num(b.get(key)));
                return desc ? -r : r;
            }
        };
    }

    private static Comparator<JSONObject> byString(final String key, final boolean desc) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int r = str(a.get(key)).compareToIgnoreCase(str(b.get(key)));
                return desc ? -r : r;
            }
        };
    }

    // ---- small helpers ----

    private static boolean matches(String keyword, String... texts) {
        String all = "";
        for (String text : texts)
            all += " " + text.toLowerCase();
        for (String word : keyword.toLowerCase().trim().split("\\s+"))
            if (all.contains(word))
                return true;
        return false;
    }

    /** A seed video's provider type: its own "type" (12 DailyMotion, 18 Youku), else 5 (YouTube). */
    static int seedType(JSONObject video) {
        return video.get("type") == null ? 5 : num(video.get("type"));
    }

    private static boolean isVideoType(int type) {
        return type == 5 || type == 12 || type == 18;
    }

    private static int typeOf(String key) {
        return Integer.parseInt(key.substring(0, key.indexOf(':')));
    }

    private static String uidOf(String key) {
        return key.substring(key.indexOf(':') + 1);
    }

    static long hash(String deviceId) {
        Adler32 adler = new Adler32();
        adler.update(String.format("uFI (%s) sPACE", deviceId).getBytes());
        return adler.getValue();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException(key);
        return value;
    }

    private static String opt(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key);
    }

    private static JSONObject json(String text) {
        Object o = JSONValue.parse(text);
        if (!(o instanceof JSONObject))
            throw new IllegalArgumentException("not a JSON object: " + text);
        return (JSONObject) o;
    }

    private static List<String> strings(Object array) {
        List<String> list = new ArrayList<String>();
        if (array instanceof JSONArray)
            for (Object o : (JSONArray) array)
                list.add(str(o));
        return list;
    }

    private static String join(List<String> list) {
        String s = "";
        for (String item : list)
            s += (s.isEmpty() ? "" : ",") + item;
        return s;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static int num(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2)
            o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JSONObject result(int result, String message) {
        return obj("result", result, "message", message);
    }

    private static JSONObject ok(Object... keyValues) {
        JSONObject o = obj(keyValues);
        o.put("result", ERR_SUCCESS);
        o.put("message", "success");
        return o;
    }
}
