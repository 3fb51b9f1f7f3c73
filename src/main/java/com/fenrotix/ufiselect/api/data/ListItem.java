/*
 * Holds one list entry read from JSON, such as a bookmark, playlist, owner, channel, video, tag,
 * category or search record, in one flat set of public fields. The JSON constructor reads only the
 * keys that belong to the item's type code. getJSONObject writes a per-type subset back, and
 * toString returns that JSON as text. The Parcel constructor and writeToParcel move the fields
 * across Android parcels and must keep the same field order. The no-argument constructor fills
 * every field with empty strings, zeros and a fresh Filter for items built locally.
 */
package com.fenrotix.ufiselect.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

/**
 * One record type serves every kind of entry: type decides which fields are meaningful, and fields
 * outside that type's set stay at whatever the constructor that built the item left them.
 */
public class ListItem implements Parcelable {
    /**
     * Codes in the 9000 range share the type field with the ITEM_TYPE_ codes below. getJSONObject
     * writes TYPE_MYBOOKMARK like a bookmark and has its own branch for TYPE_MYFOLLOWER; every
     * other 9000-range code yields an empty JSON object.
     */
    public static final int TYPE_MY_HOMEPAGE = 9001;
    /**
     * Each mail code is this base plus a MailItem type code: 8001 = 8000 + TYPE_REPROT (1), 8002
     * adds TYPE_CUSTOM_SERVICE (2), and 8003 adds TYPE_RECOMMENDED (3).
     */
    public static final int BASE_MAILITEM_INDEX = 8000;
    public static final int TYPE_MAIL_REPORT = 8001;
    public static final int TYPE_MAIL_CUSTOM_SERVICE = 8002;
    public static final int TYPE_MAIL_RECOMMENDED = 8003;
    public static final int TYPE_MYBOOKMARK = 9002;
    public static final int TYPE_MYFOLLOWER = 9003;
    public static final int TYPE_MY_FB_FRIEND_BOOKMARK_LIST = 9004;
    public static final int TYPE_CHANNEL_VIDEO_INFO = 9005;
    public static final int TYPE_CHANNEL_PLAYLIST_CONTENT = 9006;
    public static final int TYPE_MY_WATCH_RECORD = 9007;
    public static final int TYPE_FACEBOOK_USER_WITHOUT_APP = 9008;
    public static final int TYPE_FACEBOOK_USER_INFO = 9009;
    public static final int TYPE_FACEBOOK_NEWS_FEED_VIDEO = 9010;
    public static final int TYPE_3RD_PARTY_VIDEO = 9011;
    public static final int TYPE_HOT_BOOKMARK = 9012;
    public static final int TYPE_HOT_OWNER = 9013;
    public static final int TYPE_FACEBOOK_SHARE_SINGLE_VIDEO = 9014;
    /**
     * Every TYPE_ code from 9001 to 9014 is this base plus a small offset.
     */
    public static final int BASE_CUSTOMIZED_INDEX = 9000;

    /**
     * Android reads this static field to rebuild items from a parcel; it hands each parcel to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel src) {
            return new ListItem(src);
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };
    /**
     * Item type codes are read from the "type" key of a JSON object. isVideo counts 5, 12 and 18
     * as videos, but not the detail codes 11, 13 and 19.
     */
    public static final int ITEM_TYPE_UNKNOWN = 0;
    public static final int ITEM_TYPE_BOOKMARK = 1;
    public static final int ITEM_TYPE_PLAYLIST = 2;
    public static final int ITEM_TYPE_OWNER = 3;
    public static final int ITEM_TYPE_CHANNEL = 4;
    public static final int ITEM_TYPE_VIDEO_YOUTUBE = 5;
    public static final int ITEM_TYPE_TAG = 6;
    public static final int ITEM_TYPE_CATEGORY = 7;
    public static final int ITEM_TYPE_BLINK_FEED_LIST = 8;
    public static final int ITEM_TYPE_SEARCH_RECORD = 9;
    public static final int ITEM_TYPE_REPORT_BOOKMARK_ITEM = 10;
    public static final int ITEM_TYPE_VIDEO_DETAIL_YOUTUBE = 11;
    public static final int ITEM_TYPE_VIDEO_DAILYMOTION = 12;
    public static final int ITEM_TYPE_VIDEO_DETAIL_DAILYMOTION = 13;
    public static final int ITEM_TYPE_HOT_BOOKMARK = 16;
    public static final int ITEM_TYPE_HOT_OWNER = 17;
    public static final int ITEM_TYPE_VIDEO_YOUKU = 18;
    public static final int ITEM_TYPE_VIDEO_DETAIL_YOUKU = 19;
    /**
     * Holds either an ITEM_TYPE_ code or a TYPE_ code, and it picks which keys the JSON
     * constructor reads and getJSONObject writes.
     */
    public int type;
    public String title;
    public String uid;
    public String owner;
    public String publishedAt;
    public int duration;
    public int subscriberCount;
    public int viewCount;
    public int videoCount;
    public int point;
    public int follow;
    public String lastWatchedAt;
    public int bookmarkAmount;
    public int followAmount;
    public String useTime;
    public int friendAmount;
    public int rank;
    public String imgUrl;
    public String coverImgUrl;
    public String fbId;
    public int exp;
    public int categoryId;
    public int likeCount;
    public int likeStatus;
    public int hot;
    public int hotCount;
    public String message;
    public int reply;
    public String bookmarkId;
    public String videoId;
    public String folder;
    /**
     * Set only by the no-arg constructor, and by the JSON constructor for bookmarks and search
     * records. It is not written to parcels, so an item rebuilt from a parcel has a null filter.
     */
    public Filter filter;
    /**
     * Read only for search records, and not written to parcels.
     */
    public String order;
    /**
     * Read only for search records, and not written to parcels, so it comes back as 0 after
     * parceling.
     */
    public int uidType;
    public int privacy;
    /**
     * For bookmarks this is copied from the parsed filter's keyword. Unlike filter, it is written
     * to and read from parcels.
     */
    public String keyword;

    /**
     * Builds an empty item for local use: strings start as "", numbers at 0 and filter as a new
     * Filter, so no field is null.
     */
    public ListItem() {
        type = ITEM_TYPE_UNKNOWN;
        title = "";
        uid = "";
        owner = "";
        publishedAt = "";
        duration = 0;
        subscriberCount = 0;
        viewCount = 0;
        videoCount = 0;
        point = 0;
        follow = 0;
        lastWatchedAt = "";
        bookmarkAmount = 0;
        followAmount = 0;
        useTime = "";
        friendAmount = 0;
        rank = 0;
        imgUrl = "";
        coverImgUrl = "";
        fbId = "";
        exp = 0;
        categoryId = 0;
        likeCount = 0;
        likeStatus = 0;
        hot = 0;
        hotCount = 0;
        message = "";
        reply = 0;
        bookmarkId = "";
        videoId = "";
        folder = "";
        filter = new Filter();
        order = "";
        uidType = 0;
        privacy = 0;
        keyword = "";
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names; adding or moving a field on one side only shifts every later value. filter,
     * order and uidType are not read, so they stay null, null and 0.
     */
    private ListItem(Parcel src) {
        type = src.readInt();
        title = src.readString();
        uid = src.readString();
        owner = src.readString();
        publishedAt = src.readString();
        duration = src.readInt();
        subscriberCount = src.readInt();
        viewCount = src.readInt();
        videoCount = src.readInt();
        point = src.readInt();
        follow = src.readInt();
        lastWatchedAt = src.readString();
        bookmarkAmount = src.readInt();
        followAmount = src.readInt();
        useTime = src.readString();
        friendAmount = src.readInt();
        rank = src.readInt();
        imgUrl = src.readString();
        coverImgUrl = src.readString();
        fbId = src.readString();
        exp = src.readInt();
        categoryId = src.readInt();
        likeCount = src.readInt();
        likeStatus = src.readInt();
        hot = src.readInt();
        hotCount = src.readInt();
        message = src.readString();
        reply = src.readInt();
        bookmarkId = src.readString();
        videoId = src.readString();
        folder = src.readString();
        privacy = src.readInt();
        keyword = src.readString();
    }

    /**
     * Reads "type" first and then only that type's keys. This constructor does not run the no-arg
     * one, so every field outside the chosen branch keeps the Java default: null for strings and
     * filter, 0 for ints. For example, an ITEM_TYPE_CATEGORY object (7) sets title, uid and follow
     * and leaves imgUrl and owner null. An unlisted code such as 11 sets only type.
     */
    public ListItem(JSONObject json) {
        type = ResponseParser.readInt(json, "type");
        switch (type) {
            case ITEM_TYPE_BOOKMARK:
                imgUrl = ResponseParser.readString(json, "imgUrl");
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                owner = ResponseParser.readString(json, "owner");
                publishedAt = ResponseParser.readString(json, "publishedAt");
                subscriberCount = ResponseParser.readInt(json, "subscriberCount");
                viewCount = ResponseParser.readInt(json, "viewCount");
                videoCount = ResponseParser.readInt(json, "videoCount");
                follow = ResponseParser.readInt(json, "follow");
                likeCount = ResponseParser.readInt(json, "likeCount");
                fbId = ResponseParser.readString(json, "fbId");
                likeStatus = ResponseParser.readInt(json, "likeStatus");
                hot = ResponseParser.readInt(json, "hot");
                hotCount = ResponseParser.readInt(json, "hotCount");
                folder = ResponseParser.readString(json, "folder");
                privacy = ResponseParser.readInt(json, "privacy");
                categoryId = ResponseParser.readInt(json, "categoryId");
                // The filter is parsed from the nested "filter" object and its keyword copied out;
                // fbId, folder and categoryId read here are not written back by getJSONObject.
                filter = new Filter(ResponseParser.readObject(json, "filter"));
                keyword = filter.keyword;
                break;

            case ITEM_TYPE_PLAYLIST:
                imgUrl = ResponseParser.readString(json, "imgUrl");
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                owner = ResponseParser.readString(json, "owner");
                publishedAt = ResponseParser.readString(json, "publishedAt");
                videoCount = ResponseParser.readInt(json, "videoCount");
                follow = ResponseParser.readInt(json, "follow");
                hot = ResponseParser.readInt(json, "hot");
                hotCount = ResponseParser.readInt(json, "hotCount");
                likeStatus = ResponseParser.readInt(json, "likeStatus");
                likeCount = ResponseParser.readInt(json, "likeCount");
                break;

            case ITEM_TYPE_OWNER:
                uid = ResponseParser.readString(json, "uid");
                owner = ResponseParser.readString(json, "owner");
                title = ResponseParser.readString(json, "title");
                fbId = ResponseParser.readString(json, "fbId");
                exp = ResponseParser.readInt(json, "exp");
                bookmarkAmount = ResponseParser.readInt(json, "bookmarkAmount");
                followAmount = ResponseParser.readInt(json, "followAmount");
                subscriberCount = ResponseParser.readInt(json, "subscriberCount");
                useTime = ResponseParser.readString(json, "useTime");
                friendAmount = ResponseParser.readInt(json, "friendAmount");
                rank = ResponseParser.readInt(json, "rank");
                imgUrl = ResponseParser.readString(json, "imgUrl");
                coverImgUrl = ResponseParser.readString(json, "coverImgUrl");
                follow = ResponseParser.readInt(json, "follow");
                likeCount = ResponseParser.readInt(json, "likeCount");
                likeStatus = ResponseParser.readInt(json, "likeStatus");
                break;

            case ITEM_TYPE_CHANNEL:
                imgUrl = ResponseParser.readString(json, "imgUrl");
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                owner = ResponseParser.readString(json, "owner");
                publishedAt = ResponseParser.readString(json, "publishedAt");
                subscriberCount = ResponseParser.readInt(json, "subscriberCount");
                videoCount = ResponseParser.readInt(json, "videoCount");
                follow = ResponseParser.readInt(json, "follow");
                break;

            // The three video sources share one key set.
            case ITEM_TYPE_VIDEO_YOUTUBE:
            case ITEM_TYPE_VIDEO_DAILYMOTION:
            case ITEM_TYPE_VIDEO_YOUKU:
                imgUrl = ResponseParser.readString(json, "imgUrl");
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                owner = ResponseParser.readString(json, "owner");
                publishedAt = ResponseParser.readString(json, "publishedAt");
                lastWatchedAt = ResponseParser.readString(json, "lastWatchedAt");
                duration = ResponseParser.readInt(json, "duration");
                viewCount = ResponseParser.readInt(json, "viewCount");
                follow = ResponseParser.readInt(json, "follow");
                point = ResponseParser.readInt(json, "point");
                break;

            case ITEM_TYPE_TAG:
                imgUrl = ResponseParser.readString(json, "imgUrl");
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                viewCount = ResponseParser.readInt(json, "viewCount");
                videoCount = ResponseParser.readInt(json, "videoCount");
                categoryId = ResponseParser.readInt(json, "categoryId");
                follow = ResponseParser.readInt(json, "follow");
                hot = ResponseParser.readInt(json, "hot");
                hotCount = ResponseParser.readInt(json, "hotCount");
                break;

            case ITEM_TYPE_CATEGORY:
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                follow = ResponseParser.readInt(json, "follow");
                break;

            case ITEM_TYPE_BLINK_FEED_LIST:
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                follow = ResponseParser.readInt(json, "follow");
                break;

            // Search records carry a nested filter, the order string and uidType besides title and
            // imgUrl; uid is not read.
            case ITEM_TYPE_SEARCH_RECORD:
                title = ResponseParser.readString(json, "title");
                imgUrl = ResponseParser.readString(json, "imgUrl");
                filter = new Filter(ResponseParser.readObject(json, "filter"));
                order = ResponseParser.readString(json, "order");
                uidType = ResponseParser.readInt(json, "uidType");
                break;

            case ITEM_TYPE_REPORT_BOOKMARK_ITEM:
                title = ResponseParser.readString(json, "title");
                uid = ResponseParser.readString(json, "uid");
                imgUrl = ResponseParser.readString(json, "imgUrl");
                break;

            // Any other code, including the detail video types and the 9000-range codes, sets
            // nothing beyond type.
            default:
                break;
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 33 values in a fixed order that the Parcel constructor reads back, so the two lists
     * must stay in step. Null strings from a JSON-built item pass through writeString and come
     * back as null; filter, order and uidType are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(uid);
        dest.writeString(owner);
        dest.writeString(publishedAt);
        dest.writeInt(duration);
        dest.writeInt(subscriberCount);
        dest.writeInt(viewCount);
        dest.writeInt(videoCount);
        dest.writeInt(point);
        dest.writeInt(follow);
        dest.writeString(lastWatchedAt);
        dest.writeInt(bookmarkAmount);
        dest.writeInt(followAmount);
        dest.writeString(useTime);
        dest.writeInt(friendAmount);
        dest.writeInt(rank);
        dest.writeString(imgUrl);
        dest.writeString(coverImgUrl);
        dest.writeString(fbId);
        dest.writeInt(exp);
        dest.writeInt(categoryId);
        dest.writeInt(likeCount);
        dest.writeInt(likeStatus);
        dest.writeInt(hot);
        dest.writeInt(hotCount);
        dest.writeString(message);
        dest.writeInt(reply);
        dest.writeString(bookmarkId);
        dest.writeString(videoId);
        dest.writeString(folder);
        dest.writeInt(privacy);
        dest.writeString(keyword);
    }

    /**
     * Returns the text of getJSONObject, or "" when building it threw and it returned null; a type
     * with no branch gives an empty object's text.
     */
    @Override
    public String toString() {
        JSONObject json = getJSONObject();
        return json != null ? json.toString() : "";
    }

    /**
     * Writes "type" plus the fields listed in the type's branch; unlisted types, such as the
     * detail video codes and most 9000-range codes, leave the object empty. Optional URL and id
     * strings are added only when they are non-null and non-empty, so a missing imgUrl is absent
     * rather than "". Any exception is printed and turns the result into null.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            switch (type) {
                // TYPE_MYBOOKMARK (9002) uses the bookmark key set. fbId, folder, categoryId and
                // filter, which the JSON constructor reads for bookmarks, are not written, so a
                // round trip through JSON drops them.
                case ITEM_TYPE_BOOKMARK:
                case TYPE_MYBOOKMARK:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    json.put("publishedAt", publishedAt);
                    json.put("subscriberCount", subscriberCount);
                    json.put("viewCount", viewCount);
                    json.put("videoCount", videoCount);
                    json.put("follow", follow);
                    json.put("likeCount", likeCount);
                    json.put("likeStatus", likeStatus);
                    json.put("hot", hot);
                    json.put("hotCount", hotCount);
                    json.put("privacy", privacy);
                    break;

                case ITEM_TYPE_PLAYLIST:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    json.put("publishedAt", publishedAt);
                    json.put("videoCount", videoCount);
                    json.put("follow", follow);
                    json.put("hot", hot);
                    json.put("hotCount", hotCount);
                    json.put("likeCount", likeCount);
                    json.put("likeStatus", likeStatus);
                    break;

                // Owner entries leave out title although the JSON constructor reads it. fbId,
                // useTime, imgUrl and coverImgUrl appear only when non-empty.
                case ITEM_TYPE_OWNER:
                    json.put("type", type);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    if (fbId != null && !fbId.isEmpty()) {
                        json.put("fbId", fbId);
                    }
                    json.put("exp", exp);
                    json.put("bookmarkAmount", bookmarkAmount);
                    json.put("followAmount", followAmount);
                    json.put("subscriberCount", subscriberCount);
                    if (useTime != null && !useTime.isEmpty()) {
                        json.put("useTime", useTime);
                    }
                    json.put("friendAmount", friendAmount);
                    json.put("rank", rank);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    if (coverImgUrl != null && !coverImgUrl.isEmpty()) {
                        json.put("coverImgUrl", coverImgUrl);
                    }
                    json.put("follow", follow);
                    json.put("likeCount", likeCount);
                    json.put("likeStatus", likeStatus);
                    break;

                case ITEM_TYPE_CHANNEL:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    json.put("publishedAt", publishedAt);
                    json.put("subscriberCount", subscriberCount);
                    json.put("videoCount", videoCount);
                    json.put("follow", follow);
                    break;

                case ITEM_TYPE_VIDEO_YOUTUBE:
                case ITEM_TYPE_VIDEO_DAILYMOTION:
                case ITEM_TYPE_VIDEO_YOUKU:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    json.put("publishedAt", publishedAt);
                    json.put("lastWatchedAt", lastWatchedAt);
                    json.put("duration", duration);
                    json.put("viewCount", viewCount);
                    json.put("follow", follow);
                    json.put("point", point);
                    break;

                case ITEM_TYPE_TAG:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("viewCount", viewCount);
                    json.put("videoCount", videoCount);
                    json.put("categoryId", categoryId);
                    json.put("follow", follow);
                    json.put("hot", hot);
                    json.put("hotCount", hotCount);
                    break;

                case ITEM_TYPE_CATEGORY:
                    json.put("type", type);
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("follow", follow);
                    break;

                case ITEM_TYPE_BLINK_FEED_LIST:
                    json.put("type", type);
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("follow", follow);
                    break;

                // imgUrl is put here without the empty check the other branches use, so a ""
                // imgUrl is still written; order, filter and uidType are not written.
                case ITEM_TYPE_SEARCH_RECORD:
                    json.put("type", type);
                    json.put("title", title);
                    json.put("imgUrl", imgUrl);
                    break;

                // Writes uid and title but not the imgUrl that the constructor reads.
                case ITEM_TYPE_REPORT_BOOKMARK_ITEM:
                    json.put("type", type);
                    json.put("uid", uid);
                    json.put("title", title);
                    break;

                // TYPE_MYFOLLOWER (9003) has no branch in the JSON constructor. It is written with
                // the channel key set plus viewCount.
                case TYPE_MYFOLLOWER:
                    json.put("type", type);
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        json.put("imgUrl", imgUrl);
                    }
                    json.put("title", title);
                    json.put("uid", uid);
                    json.put("owner", owner);
                    json.put("publishedAt", publishedAt);
                    json.put("subscriberCount", subscriberCount);
                    json.put("viewCount", viewCount);
                    json.put("videoCount", videoCount);
                    json.put("follow", follow);
                    break;
            }
        } catch (Exception e) {
            // A failed put discards the whole object, so callers of getJSONObject must handle a
            // null return.
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * True only for the three list video codes 5, 12 and 18; the detail codes 11, 13 and 19 return
     * false.
     */
    public boolean isVideo() {
        return (ListItem.ITEM_TYPE_VIDEO_YOUTUBE == type
                || ITEM_TYPE_VIDEO_DAILYMOTION == type
                || ITEM_TYPE_VIDEO_YOUKU == type);
    }
}
