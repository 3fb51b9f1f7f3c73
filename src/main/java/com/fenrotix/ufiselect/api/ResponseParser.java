/*
 * Converts JSON reply strings into typed response objects by reading JsonPath expressions under
 * $.response. Each top-level parser first fills result and message, then calls isSuccess() on that
 * object and reads its payload only when it reports success. The payload readers come in three
 * kinds: readInt and readString for scalars, which default to 0 or ""; list helpers that wrap each
 * element of an array in a data-class constructor; and single-object helpers that fall back to an
 * empty instance built with the no-argument constructor. Every method works only on its arguments,
 * with no shared mutable state. The public JSONObject-keyed readers apply the same defaulting to
 * one already-parsed object.
 */
package com.fenrotix.ufiselect.api;

import com.jayway.jsonpath.JsonPath;
import com.fenrotix.common.Debug;
import com.fenrotix.ufiselect.api.data.BindItem;
import com.fenrotix.ufiselect.api.data.Bookmark;
import com.fenrotix.ufiselect.api.data.Channel;
import com.fenrotix.ufiselect.api.data.IdMap;
import com.fenrotix.ufiselect.api.data.Intro;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.MailItem;
import com.fenrotix.ufiselect.api.data.Msg;
import com.fenrotix.ufiselect.api.data.QaComment;
import com.fenrotix.ufiselect.api.data.User;
import com.fenrotix.ufiselect.api.response.Add2BookmarkResponse;
import com.fenrotix.ufiselect.api.response.AddLikeResponse;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.BindDeviceListResponse;
import com.fenrotix.ufiselect.api.response.BindResponse;
import com.fenrotix.ufiselect.api.response.BookmarkResponse;
import com.fenrotix.ufiselect.api.response.CategoryTagContentResponse;
import com.fenrotix.ufiselect.api.response.ChannelInfoResponse;
import com.fenrotix.ufiselect.api.response.GetCustomerServiceResponse;
import com.fenrotix.ufiselect.api.response.GetMailboxResponse;
import com.fenrotix.ufiselect.api.response.IdMapResponse;
import com.fenrotix.ufiselect.api.response.IntroResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.api.response.MailboxUnreadResponse;
import com.fenrotix.ufiselect.api.response.MsgResponse;
import com.fenrotix.ufiselect.api.response.ReportResponse;
import com.fenrotix.ufiselect.api.response.SdRegisterResponse;
import com.fenrotix.ufiselect.api.response.ShortenerURLResponse;
import com.fenrotix.ufiselect.api.response.UserFriendsResponse;
import com.fenrotix.ufiselect.api.response.UserInfoResponse;
import com.fenrotix.ufiselect.api.response.VideoDetailResponse;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ResponseParser {
    /**
     * Passed as the first argument to every Debug.d call here, so all parse diagnostics share one
     * tag.
     */
    private static final String TAG = "ResponseParser";

    /**
     * Reads only the common result and message fields and ignores any payload. If either field is
     * missing it comes back as 0 or "", because the readers swallow failures.
     */
    public static BaseResponse parseResult(String response) {
        BaseResponse ret = new BaseResponse();


        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        return ret;
    }

    public static SdRegisterResponse parseSdRegister(String response) {
        SdRegisterResponse ret = new SdRegisterResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        // The payload is read only after result and message are set, because isSuccess() is asked
        // of this populated object. On failure the payload fields keep whatever values the
        // response class gives them; the parsers below use the same gate.
        if (ret.isSuccess()) {
            ret.userId = readString(response, "$.response.userId");
            ret.bindStatus = readInt(response, "$.response.bindStatus");
            ret.backgroundPlayStatus = readInt(response, "$.response.backgroundPlayStatus");
            // Nested paths follow the same defaulting: if dynamicConfig is absent, appUpdateMethod
            // becomes 0 and both package strings become "".
            ret.appUpdateMethod = readInt(response, "$.response.dynamicConfig.appUpdateMethod");
            ret.googlePlayForStandardPackage = readString(response, "$.response.dynamicConfig.AndroidPackageName");
            ret.googlePlayForLitePackage = readString(response, "$.response.dynamicConfig.AndroidPackageNameLite");
        }

        return ret;
    }

    public static BookmarkResponse parseBookmarkInfo(String response) {
        BookmarkResponse ret = new BookmarkResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // parseBookmark does not return null. A missing or non-object bookmarkInfo yields an
            // empty Bookmark.
            ret.bookmarkinfo = parseBookmark(response, "$.response.bookmarkInfo");
            ret.nextPage = readString(response, "$.response.nextPage");
        }

        return ret;
    }

    public static Add2BookmarkResponse parseAdd2Bookmark(String response) {
        Add2BookmarkResponse ret = new Add2BookmarkResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.videoCount = readInt(response, "$.response.videoCount");
            ret.bookmarkId = readString(response, "$.response.bookmarkId");
        }

        return ret;
    }

    public static AddLikeResponse parseAddLike(String response) {
        AddLikeResponse ret = new AddLikeResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.uid = readString(response, "$.response.uid");
            ret.type = readInt(response, "$.response.type");
            ret.likeCount = readInt(response, "$.response.likeCount");
            ret.likeStatus = readInt(response, "$.response.likeStatus");
        }

        return ret;
    }

    public static ListItemResponse parseBookmarkList(String response) {
        ListItemResponse ret = new ListItemResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // Only the list is read; unlike parseListItemResponse, no nextPage is taken, so the
            // paging fields keep their class defaults.
            ret.listItem = parseListItems(response, "$.response.listItem");
        }

        return ret;
    }
    public static ChannelInfoResponse parseChannelInfoResponse(String response) {
        ChannelInfoResponse ret = new ChannelInfoResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // The channel is read from listItem as a single object. If listItem is an array or is
            // absent, the assignment cast in parseChannel fails and an empty Channel is stored.
            ret.channelInfo = parseChannel(response, "$.response.listItem");


        }

        return ret;
    }

    public static ListItemResponse parseListItemResponse(String response) {
        ListItemResponse ret = new ListItemResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.listItem = parseListItems(response, "$.response.listItem");
            ret.nextPage = readString(response, "$.response.nextPage");
            // The null test is needed as well as isEmpty, because readString returns null when
            // nextPage holds JSON null (casting null to String succeeds). For example, "" or null
            // clears m_bHasNextPage, while "p2" leaves it as it was; this code never sets it to
            // true.
            if(ret.nextPage == null || ret.nextPage.isEmpty())
                ret.m_bHasNextPage = false;
        }

        return ret;
    }
    public static CategoryTagContentResponse parseCategoryTagContentResponse(String response) {
        CategoryTagContentResponse ret = new CategoryTagContentResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // An absent or non-integer categoryId reads as 0, which cannot be told apart from a
            // real id of 0.
            ret.categoryId = readInt(response, "$.response.categoryId");
            ret.listItem = parseListItems(response, "$.response.listItem");
            ret.nextPage = readString(response, "$.response.nextPage");
            if(ret.nextPage == null || ret.nextPage.isEmpty())
                ret.m_bHasNextPage = false;
        }

        return ret;
    }

    public static BindDeviceListResponse parseBindDeviceList(String response) {
        BindDeviceListResponse ret = new BindDeviceListResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // A fresh list collects the three device groups in the fixed order Phone, PC, Pad. For
            // example, two phones, no PC and one pad give three items typed phone, phone, pad. A
            // missing group adds nothing, because parseBindItems then returns an empty list.
            ret.listItem = new ArrayList<>();
            ret.listItem.addAll(parseBindItems(response, "$.response.listItem.Phone"));
            ret.listItem.addAll(parseBindItems(response, "$.response.listItem.PC"));
            ret.listItem.addAll(parseBindItems(response, "$.response.listItem.Pad"));
        }

        return ret;
    }

    public static UserInfoResponse parseUserInfoResponse(String response) {
        UserInfoResponse ret = new UserInfoResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.userInfo = parseUserInfo(response, "$.response.listItem");
        }

        return ret;
    }
    public static ReportResponse parseReportResponse(String response) {
        ReportResponse ret = new ReportResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // Fills fields of the reportList object the response already holds rather than
            // creating one. Both values come from reportList read as a single object, not an
            // array.
            ret.reportList.type = readInt(response, "$.response.reportList.type");
            ret.reportList.content = readString(response, "$.response.reportList.content");
        }

        return ret;
    }

    public static VideoDetailResponse parseVideoDetailResponse(String response) {
        VideoDetailResponse ret = new VideoDetailResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // Each read parses the whole response string again, so these eleven fields cost eleven
            // parses. Each field defaults on its own, so a missing likeCount gives 0 while the
            // other fields still fill.
            ret.videoDetail.imgUrl = readString(response, "$.response.listItem.imgUrl");
            ret.videoDetail.title = readString(response, "$.response.listItem.title");
            ret.videoDetail.uid = readString(response, "$.response.listItem.uid");
            ret.videoDetail.owner = readString(response, "$.response.listItem.owner");
            ret.videoDetail.description = readString(response, "$.response.listItem.description");
            ret.videoDetail.publishedAt = readString(response, "$.response.listItem.publishedAt");
            ret.videoDetail.viewCount = readInt(response, "$.response.listItem.viewCount");
            ret.videoDetail.duration = readInt(response, "$.response.listItem.duration");
            ret.videoDetail.likeCount = readInt(response, "$.response.listItem.likeCount");
            ret.videoDetail.hateCount = readInt(response, "$.response.listItem.hateCount");
            ret.videoDetail.point = readInt(response, "$.response.listItem.point");
        }

        return ret;
    }

    /**
     * Unlike the other parsers this is an instance method, so callers need a ResponseParser
     * object. It still uses only static helpers and no instance state.
     */
    public GetCustomerServiceResponse parseGetCustomerServiceResponse(String response) {
        GetCustomerServiceResponse ret = new GetCustomerServiceResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.commentList = parseQaComments(response, "$.response.commentList");
        }

        return ret;
    }

    public static GetMailboxResponse parseGetMailboxResponse(String response) {
        GetMailboxResponse ret = new GetMailboxResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.mailItem = parseMailItems(response, "$.response.mailItem");
            // Same paging rule as parseListItemResponse: m_bHasNextPage is cleared only for a null
            // or empty nextPage.
            ret.nextPage = readString(response, "$.response.nextPage");
            if (ret.nextPage == null || ret.nextPage.isEmpty())
                ret.m_bHasNextPage = false;
        }

        return ret;
    }

    public static UserFriendsResponse parseUserFriendsResponse(String response) {
        UserFriendsResponse ret = new UserFriendsResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // The two lists come from separate arrays, so either one missing gives an empty list
            // without affecting the other.
            ret.followsItem = parseListItems(response, "$.response.followListItem");
            ret.followedItem = parseListItems(response, "$.response.followByListItem");
        }

        return ret;
    }

    public static IdMapResponse parseIdMapResponse(String response) {
        IdMapResponse ret = new IdMapResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.listItem = parseIdMaps(response, "$.response.userListItem");
        }

        return ret;
    }

    public static MsgResponse parseMsgResponse(String response) {
        MsgResponse ret = new MsgResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.listItem = parseMsgs(response, "$.response.msgItem");
        }

        return ret;
    }

    public static MailboxUnreadResponse parseMailboxUnread(String response) {
        MailboxUnreadResponse ret = new MailboxUnreadResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.count = readInt(response, "$.response.count");
        }

        return ret;
    }

    public static BindResponse parseBind(String response) {
        BindResponse ret = new BindResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.userId = readString(response, "$.response.userId");
        }

        return ret;
    }

    public static ShortenerURLResponse parseShortenerURL(String response) {
        ShortenerURLResponse ret = new ShortenerURLResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            ret.shortenerUrl = readString(response, "$.response.shortenerUrl");
        }

        return ret;
    }
    public static IntroResponse parseIntro(String response) {
        IntroResponse ret = new IntroResponse();

        ret.result = readInt(response, "$.response.result");
        ret.message = readString(response, "$.response.message");

        if (ret.isSuccess()) {
            // The list is built here rather than through a helper, and it is assigned only after
            // the try block.
            ArrayList<Intro> vListItem = new ArrayList<>();
            if (response != null) {
                try {
                    List<JSONObject> vObjects = JsonPath.read(response, "$.response.intros[*]");

                    // Returning here leaves ret.listItem unassigned, so it keeps the class
                    // default. An exception below still stores vListItem, which is empty or holds
                    // the intros read so far.
                    if (vObjects == null) {
                        return ret;
                    }

                    Debug.d(TAG, "vObjects.size():" + vObjects.size());

                    for (JSONObject object : vObjects) {
                        Intro item = new Intro(object);

                        vListItem.add(item);
                    }
                } catch (Exception e) {
                    // An Intro constructor that throws ends the loop. Intros already added stay in
                    // vListItem and are still stored.
                    Debug.d(TAG, "Parser Error:", e);
                }

            }
            ret.listItem = vListItem;
        }

        return ret;
    }

    /**
     * Unlike the other list helpers, failures here are swallowed without a Debug.d call. Items
     * added before an exception are kept, so a partial list can be returned.
     */
    private static ArrayList<BindItem> parseBindItems(String response, String prefix) {

        ArrayList<BindItem> vListItem = new ArrayList<>();

        try {
            if (response != null) {
                List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

                if (vObjects == null) {
                    return vListItem;
                }

                Debug.d(TAG, "vObjects.size():" + vObjects.size());

                for (JSONObject object : vObjects) {

                    BindItem item = new BindItem(object);

                    // The type is chosen by exact comparison with the three prefixes
                    // parseBindDeviceList passes. Any other prefix leaves type as BindItem set it.
                    if (prefix.equals("$.response.listItem.Phone"))
                        item.type = "phone";
                    else if (prefix.equals("$.response.listItem.PC"))
                        item.type = "pc";
                    else if (prefix.equals("$.response.listItem.Pad"))
                        item.type = "pad";

                    vListItem.add(item);
                }
            }


        } catch (Exception e) {
        }

        return vListItem;
    }

    /**
     * Appending "[*]" selects every element of the array at prefix. A missing array ends up as an
     * empty list: the read either throws, or returns null, which then throws at size(). Both land
     * in the catch. A constructor failure midway keeps the earlier items.
     */
    private static ArrayList<ListItem> parseListItems(String response, String prefix) {

        ArrayList<ListItem> vListItem = new ArrayList<>();

        try {
            List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

            Debug.d(TAG, "vObjects.size():" + vObjects.size());

            for (JSONObject object : vObjects) {
                ListItem item = new ListItem(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }
    /**
     * For the already-parsed array variant, a null array throws at size() and yields an empty
     * list. An element that is not a JSONObject fails the cast and ends the loop, keeping the
     * elements converted before it.
     */
    public static ArrayList<ListItem> parseListItems(JSONArray array) {

        ArrayList<ListItem> vListItem = new ArrayList<>();
        try {
            Debug.d(TAG, "vObjects.size():" + array.size());

            for (int i = 0; i < array.size(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                ListItem item = new ListItem(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }

    /**
     * Follows the parseListItems pattern for QaComment, including an empty list on a missing array
     * and partial results on a mid-loop failure.
     */
    public static ArrayList<QaComment> parseQaComments(String response, String prefix) {
        ArrayList<QaComment> vListItem = new ArrayList<>();
        try {
            List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

            Debug.d(TAG, "vObjects.size():" + vObjects.size());

            for (JSONObject object : vObjects) {
                QaComment item = new QaComment(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }

    /**
     * Same pattern for Msg; the returned list is never null.
     */
    public static ArrayList<Msg> parseMsgs(String response, String prefix) {
        ArrayList<Msg> vListItem = new ArrayList<>();
        try {
            List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

            Debug.d(TAG, "vObjects.size():" + vObjects.size());

            for (JSONObject object : vObjects) {
                Msg item = new Msg(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }

    /**
     * Same pattern for IdMap entries, read here from userListItem by parseIdMapResponse.
     */
    public static ArrayList<IdMap> parseIdMaps(String response, String prefix) {
        ArrayList<IdMap> vListItem = new ArrayList<>();
        try {
            List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

            Debug.d(TAG, "vObjects.size():" + vObjects.size());

            for (JSONObject object : vObjects) {
                IdMap item = new IdMap(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }

    /**
     * Same pattern for MailItem; parseGetMailboxResponse pairs it with its own nextPage check.
     */
    public static ArrayList<MailItem> parseMailItems(String response, String prefix) {
        ArrayList<MailItem> vListItem = new ArrayList<>();
        try {
            List<JSONObject> vObjects = JsonPath.read(response, prefix + "[*]");

            Debug.d(TAG, "vObjects.size():" + vObjects.size());

            for (JSONObject object : vObjects) {
                MailItem item = new MailItem(object);

                vListItem.add(item);
            }
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);
        }

        return vListItem;
    }

    /**
     * Never returns null. A missing path, or a value that is not a JSON object, fails inside the
     * try and yields a Filter built with the no-argument constructor.
     */
    public static com.fenrotix.ufiselect.api.data.Filter parseFilter(String response, String prefix) {
        com.fenrotix.ufiselect.api.data.Filter filter;

        try {
            JSONObject object = JsonPath.read(response, prefix);

            filter = new com.fenrotix.ufiselect.api.data.Filter(object);
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);

            filter = new com.fenrotix.ufiselect.api.data.Filter();
        }

        return filter;
    }

    /**
     * Same fallback as parseFilter, giving an empty Bookmark on any failure.
     */
    private static Bookmark parseBookmark(String response, String prefix) {
        Bookmark bookmark;

        try {
            JSONObject object = JsonPath.read(response, prefix);

            bookmark = new Bookmark(object);
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);

            bookmark = new Bookmark();
        }

        return bookmark;
    }

    /**
     * Same fallback, giving an empty Channel on any failure.
     */
    private static Channel parseChannel(String response, String prefix) {
        Channel channel;

        try {
            JSONObject object = JsonPath.read(response, prefix);

            channel = new Channel(object);
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);

            channel = new Channel();
        }

        return channel;
    }

    /**
     * Same fallback, giving an empty User on any failure.
     */
    private static User parseUserInfo(String response, String prefix) {
        User user;

        try {
            JSONObject object = JsonPath.read(response, prefix);

            user = new User(object);
        } catch (Exception e) {
            Debug.d(TAG, "Parser Error:", e);

            user = new User();
        }

        return user;
    }

    /**
     * Any exception leaves the default of 0. That covers a missing path, an unreadable response,
     * and a value that is not an Integer: a fractional number or a quoted string such as
     * {"result":"1"} fails the cast. Callers cannot tell a real 0 from a failure.
     */
    private static int readInt(String response, String prefix) {
        int i = 0;

        try {
            i = (Integer)JsonPath.read(response, prefix);
        } catch (Exception e) {
        }

        return i;
    }

    /**
     * The default "" applies only when an exception occurs. A JSON null is returned as null,
     * because casting null succeeds. A number such as 5 fails the cast and gives "".
     */
    private static String readString(String response, String prefix) {
        String s = "";

        try {
            s = (String)JsonPath.read(response, prefix);
        } catch (Exception e) {
        }

        return s;
    }
    /**
     * Reads a direct key of obj, not a path. A missing key or JSON null gives null from get, which
     * the test turns into 0. A non-Integer value, or a null obj, throws and also gives 0.
     */
    public static int readInt(JSONObject obj, String id) {
        int i = 0;

        try {
            Integer value = (Integer)obj.get(id);

            if (value != null)
                i = value;
        } catch (Exception e) {
        }

        return i;
    }

    /**
     * Unlike the path-based readString, this never returns null: a missing key, JSON null, a
     * non-string value and a null obj all give "".
     */
    public static String readString(JSONObject obj, String id) {
        String s;

        try {
            s = (String)obj.get(id);

            if (s == null)
                s = "";
        } catch (Exception e) {
            s = "";
        }

        return s;
    }

    /**
     * Returns null for a missing key, a JSON null, a value that is not an object, or a null obj,
     * so callers must test the result.
     */
    public static JSONObject readObject(JSONObject obj, String id) {
        JSONObject object = null;

        try {
            object = (JSONObject)obj.get(id);
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Same as readObject for arrays: the result is null unless the key holds a JSONArray.
     */
    public static JSONArray readArray(JSONObject obj, String id) {
        JSONArray array = null;

        try {
            array = (JSONArray)obj.get(id);
        } catch (Exception e) {
        }

        return array;
    }
}
