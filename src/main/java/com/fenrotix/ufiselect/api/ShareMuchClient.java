/*
 * Wraps the app's backend in static methods that each POST one form to one server script, send it
 * without waiting, and return the reply through an IHttpPostListener. initialize must run once
 * before any request method, because each of them calls newCall on the shared client without
 * checking it for null. Each request method reads SERVER_URL at the moment it is called, so
 * switchTestServer and switchReleaseServer affect only requests built after the switch. Each form
 * carries deviceId and h from the SmartDeviceEx singleton. Most optional text fields are added
 * only when non-null and non-empty. ShareMuchClientCallback hands the reply to the listener, turns
 * transport failures into an error string, and turns non-2xx replies into an error-toast event.
 */
package com.fenrotix.ufiselect.api;

import android.os.Build;
import android.os.Bundle;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.data.Behavior;
import com.fenrotix.ufiselect.api.data.Bookmark;
import com.fenrotix.ufiselect.api.data.Filter;
import com.fenrotix.ufiselect.api.data.IdMap;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.AddLikeResponse;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMuchClient {
    private static final String TAG = "ShareMuchClient";
    /**
     * Built once when the class loads, so the switch methods never change it. The system property
     * sharemuch.host replaces the default host, and the updateInfo.xml path is appended to
     * whichever host is chosen.
     */
    public static final String UPDATE_SERVER_URL = System.getProperty("sharemuch.host", "http://www.vendor.example") + "/sharemuch_android/updateInfo.xml";
    /**
     * The one client that every request method shares. It stays null until initialize runs, and
     * the request methods use it directly, so the call order matters.
     */
    private static OkHttpClient m_OkHttpClient;
    /**
     * These three values reach the client only through initialize, in seconds: 15 to open a
     * connection, and 60 for each socket read and each write.
     */
    private static final int CONNECT_TIMEOUT = 15;  //unit of second
    private static final int READ_TIMEOUT = 60;     //unit of second
    private static final int WRITE_TIMEOUT = 60;    //unit of second

    /**
     * The active host. It is not final, so the two switch methods can replace it, and
     * getServerStatus compares it with the demo host to report which one is in use.
     */
    private static String SHARE_MUCH_SERVER = System.getProperty("sharemuch.host", "https://app.vendor.example");             //release

    /**
     * The host that switchTestServer installs. getServerStatus reports demo only while
     * SHARE_MUCH_SERVER equals this string.
     */
    private static String SHARE_MUCH_DEMO_SERVER = "https://www.vendor.example:5569";
    /**
     * The base of every endpoint: the host followed by /ufiselect/. For example, sd_register posts
     * to <host>/ufiselect/sd_register.php. It is derived from SHARE_MUCH_SERVER only here and in
     * the two switch methods, so any code that changes the host must rebuild it as they do.
     */
    private static String SERVER_URL = SHARE_MUCH_SERVER + "/ufiselect/";


    /**
     * Returns "demo" while the host that switchTestServer sets (SHARE_MUCH_DEMO_SERVER) is in use,
     * and "release" otherwise.
     */
    public static String getServerStatus() {
        // Compares by string value, so a release host supplied through sharemuch.host that happens
        // to equal the demo host is also reported as demo.
        return SHARE_MUCH_SERVER.equals(SHARE_MUCH_DEMO_SERVER) ? "demo" : "release";
    }

    /**
     * Replaces both the host and the derived base URL. A Request already built and enqueued keeps
     * the URL it was given, so only calls made afterwards reach the demo host.
     */
    public static void switchTestServer() {
        SHARE_MUCH_SERVER = SHARE_MUCH_DEMO_SERVER;
        SERVER_URL = SHARE_MUCH_SERVER + "/ufiselect/";
    }

    public static void switchReleaseServer() {
        // Reads sharemuch.host again instead of reusing the value captured at class load, so a
        // property set after startup takes effect here. SERVER_URL is then rebuilt from the new
        // host.
        SHARE_MUCH_SERVER = System.getProperty("sharemuch.host", "https://app.vendor.example");
        SERVER_URL = SHARE_MUCH_SERVER + "/ufiselect/";
    }

    /**
     * Creates the shared client only on the first call. Later calls skip the block entirely, so
     * calling it again never resets or changes the timeouts.
     */
    public static void initialize() throws NoSuchAlgorithmException, KeyManagementException {
        if (m_OkHttpClient == null) {
            m_OkHttpClient = new OkHttpClient();
            m_OkHttpClient.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);    // connect timeout
            m_OkHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);          // socket timeout
            m_OkHttpClient.setWriteTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        }
    }

    /**
     *  Used to send device infomation
     */
    public static void sd_register(String mail, IHttpPostListener listener) {
        // Registers this device. Fixed device fields are always sent, and the Facebook profile
        // fields and mail are added only when present. The method returns at once, and the reply
        // reaches listener later on an OkHttp worker thread.
        String url = SERVER_URL + "sd_register.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // deviceId and h identify the caller. They are read from the SmartDeviceEx singleton at
        // call time, so a change there shows up in the next request.
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        // moduleType puts the device class in front of brand and model. A tablet with brand B and
        // model M sends Pad_B_M; the same device as a phone would send Phone_B_M.
        if(SmartDeviceEx.isTablet()) 
            builder.add("moduleType", "Pad_" + SmartDeviceEx.getInstance().mBrand + "_" + SmartDeviceEx.getInstance().mModuleType);
        else
            builder.add("moduleType", "Phone_" + SmartDeviceEx.getInstance().mBrand + "_" + SmartDeviceEx.getInstance().mModuleType);
        // Firmware version, app version and push token are sent unconditionally as SmartDeviceEx
        // holds them.
        builder.add("frmVer", SmartDeviceEx.getInstance().mOSVer);
        builder.add("appVer", SmartDeviceEx.getInstance().mAPPVer);
        builder.add("pushToken", SmartDeviceEx.getInstance().mGCMid);
        builder.add("osType", "Android");
        // imgUrl and fbId are guarded by the same check, so both are sent or both are left out.
        // imgUrl is the square thumbnail address that FbUtil derives from the Facebook id.
        if(SmartDeviceEx.getFbId() != null && !SmartDeviceEx.getFbId().isEmpty())
            builder.add("imgUrl", FbUtil.getUserSquareThumbnail(SmartDeviceEx.getFbId()));
        if(SmartDeviceEx.getFbId() != null && !SmartDeviceEx.getFbId().isEmpty())
            builder.add("fbId", SmartDeviceEx.getFbId());
        // The name and cover fields have their own checks, so either can be missing while fbId is
        // present. A device with no Facebook login registers with device fields only.
        if(SmartDeviceEx.getFbName() != null && !SmartDeviceEx.getFbName().isEmpty())
            builder.add("fbName", SmartDeviceEx.getFbName());
        if(SmartDeviceEx.getFbCoverUrl() != null && !SmartDeviceEx.getFbCoverUrl().isEmpty())
            builder.add("coverImgUrl", SmartDeviceEx.getFbCoverUrl());
        // mail is optional. A null or empty value leaves the field out instead of sending an empty
        // string.
        if(mail!= null && !mail.isEmpty())
            builder.add("mail", mail);

        // The form body makes this a POST with form-encoded fields. Each request method in this
        // class builds its request the same way.
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        // enqueue returns immediately and runs the call on OkHttp's dispatcher. The callback wraps
        // listener, so the reply text or an error string reaches it later.
        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void sd_register2(IHttpPostListener listener) {
        // Sends the same device fields as sd_register to a separate script, with no Facebook or
        // mail fields. It also adds the handset model from Build.MODEL and the app's package name.
        String url = SERVER_URL + "sd_register2.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(SmartDeviceEx.isTablet())
            builder.add("moduleType", "Pad_" + SmartDeviceEx.getInstance().mBrand + "_" + SmartDeviceEx.getInstance().mModuleType);
        else
            builder.add("moduleType", "Phone_" + SmartDeviceEx.getInstance().mBrand + "_" + SmartDeviceEx.getInstance().mModuleType);
        builder.add("frmVer", SmartDeviceEx.getInstance().mOSVer);
        builder.add("appVer", SmartDeviceEx.getInstance().mAPPVer);
        builder.add("pushToken", SmartDeviceEx.getInstance().mGCMid);
        builder.add("osType", "Android");
        builder.add("deviceName", Build.MODEL);
        builder.add("packageName", SmartDeviceEx.getPackageName());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void sd_logout(IHttpPostListener listener) {
        // Posts the device identity together with the current Facebook id.
        String url = SERVER_URL + "sd_logout.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        // fbId is added here without the null-or-empty check that sd_register applies, so it
        // carries whatever getFbId returns at call time.
        builder.add("fbId", SmartDeviceEx.getFbId());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_bookmark(Bookmark bookmark, IHttpPostListener listener) {
        // Sends the whole bookmark as a single bookmarkInfo field, using the text that
        // Bookmark.toString produces.
        String url = SERVER_URL + "add_bookmark.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("bookmarkInfo", bookmark.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void delete_bookmark(String bookmark_uid, IHttpPostListener listener) {
        // Deletes one bookmark by id.
        String url = SERVER_URL + "delete_bookmark.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        // String.valueOf leaves a non-null String unchanged; a null id would be sent as the text
        // null.
        builder.add("bookmarkId", String.valueOf(bookmark_uid));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_bookmark(String bookmarkId, IHttpPostListener listener) {
        // Fetches a single bookmark by its id, which is sent as given.
        String url = SERVER_URL + "get_bookmark.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("bookmarkId", bookmarkId);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_bookmark_list(String friendFbId, String userId, String bookmarkId, String nextPage, IHttpPostListener listener) {
        // Fetches a bookmark list. friendFbId, userId, bookmarkId and nextPage each narrow or page
        // the query only when non-null and non-empty. Calling it with all four empty sends just
        // the identity fields and the order.
        String url = SERVER_URL + "get_bookmark_list.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(friendFbId != null && !friendFbId.isEmpty())
            builder.add("friendFbId", friendFbId);
        if(userId != null && !userId.isEmpty())
            builder.add("userId", userId);
        if(bookmarkId != null && !bookmarkId.isEmpty())
            builder.add("bookmarkId", bookmarkId);
        // nextPage carries the paging value the caller got from an earlier reply. It is left out
        // when null or empty.
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        // order is always sent, taken from SmartDeviceEx.getApiQueryOrder at call time, so two
        // calls can differ if that setting changes in between.
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_bookmark_list2(String userIds, String bookmarkId, String nextPage, IHttpPostListener listener) {
        // Takes the users as one userIds string, sent exactly as the caller built it, instead of
        // separate friend and user ids. Pagination and ordering work as in get_bookmark_list.
        String url = SERVER_URL + "get_bookmark_list2.php";
        Debug.d(TAG, url + " page: " + nextPage);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(userIds != null && !userIds.isEmpty())
            builder.add("userIds", userIds);
        if(bookmarkId != null && !bookmarkId.isEmpty())
            builder.add("bookmarkId", bookmarkId);
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        Debug.d(TAG, " order: " + SmartDeviceEx.getApiQueryOrder());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void update_bookmark(String bookmarkId, Bookmark bookmark, IHttpPostListener listener) {
        // Overwrites a stored bookmark. bookmarkId selects the target, and bookmarkInfo carries
        // the full Bookmark.toString text in the same form add_bookmark uses.
        String url = SERVER_URL + "update_bookmark.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("bookmarkId", bookmarkId);
        builder.add("bookmarkInfo", bookmark.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_follow(int type, String uid, int categoryId, IHttpPostListener listener) {
        // Follows an item identified by the type and uid pair.
        String url = SERVER_URL + "add_follow.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        // type is sent as decimal text; for example, 3 becomes the field value 3.
        builder.add("type", String.valueOf(type));
        builder.add("uid", uid);
        // categoryId is sent only when positive, so passing 0 or a negative number follows without
        // a category.
        if(categoryId > 0) builder.add("categoryId", String.valueOf(categoryId));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void delete_follow(int type, String uid, IHttpPostListener listener) {
        // Removes a follow using the same type and uid pair that add_follow sends, without any
        // category.
        String url = SERVER_URL + "delete_follow.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        builder.add("uid", uid);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_follow(String userId, String nextPage, IHttpPostListener listener) {
        // Lists follows for userId, or sends no userId when it is null or empty. Optional nextPage
        // and mandatory order work as in the bookmark lists.
        String url = SERVER_URL + "get_follow.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(userId != null && !userId.isEmpty())
            builder.add("userId", userId);
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_follow2(String userId, String nextPage, IHttpPostListener listener) {
        // Same form as get_follow, posted to the get_follow2 script.
        String url = SERVER_URL + "get_follow2.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(userId != null && !userId.isEmpty())
            builder.add("userId", userId);
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_category_type_list(IHttpPostListener listener) {
        // Requests the category type list, sending only the identity fields and the current order.
        String url = SERVER_URL + "get_category_type_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_category_tag_list(String categoryId, String nextPage, IHttpPostListener listener) {
        // Lists the tags of one category. categoryId is sent unconditionally, while nextPage is
        // added only when non-empty. Fields may be added in any order, since they are sent as a
        // form rather than by position.
        String url = SERVER_URL + "get_category_tag_list.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("categoryId", categoryId);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_category_tag_list2(String categoryId, String nextPage, IHttpPostListener listener) {
        // Same form as get_category_tag_list, posted to the get_category_tag_list2 script.
        String url = SERVER_URL + "get_category_tag_list2.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("categoryId", categoryId);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_category_tag_content_list(String categoryId, String tag, String nextPage, IHttpPostListener listener) {
        // Lists the content under one tag of one category. categoryId and tag are both required
        // and sent as given, and paging is optional.
        String url = SERVER_URL + "get_category_tag_content_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("categoryId", categoryId);
        builder.add("tag", tag);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_category_tag_content_list2(String uid, String nextPage, IHttpPostListener listener) {
        // Identifies the content set by a single uid instead of a category and tag pair. Order and
        // paging are handled as in get_category_tag_content_list.
        String url = SERVER_URL + "get_category_tag_content_list2.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("uid", uid);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());

        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_blinkfeed(String nextPage, IHttpPostListener listener) {
        // Fetches the blinkfeed. Unlike most list calls here, it sends no order field, only
        // identity and optional paging.
        String url = SERVER_URL + "get_blinkfeed.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_blinkfeed2(String nextPage, IHttpPostListener listener) {
        // Same form as get_blinkfeed, posted to the get_blinkfeed2 script.
        String url = SERVER_URL + "get_blinkfeed2.php";
        Debug.d(TAG, url);

        Debug.d(TAG, url + " " + SmartDeviceEx.getFbId() + " page: " + nextPage);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void set_category_type_list(String follow_category_ids, IHttpPostListener listener) {
        // Saves the followed categories. The caller's string is sent unchanged as the single
        // category field, so the caller decides its format.
        String url = SERVER_URL + "set_category_type_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("category", follow_category_ids);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void search_bookmark(String userId, Filter filter, String nextPage, IHttpPostListener listener) {
        // Searches items of type ITEM_TYPE_BOOKMARK, optionally limited to userId. Order and
        // paging follow the other list calls.
        String url = SERVER_URL + "search.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(ListItem.ITEM_TYPE_BOOKMARK));
        if(userId != null && !userId.isEmpty())
            builder.add("userId", userId);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        // filter.toString is called directly, so filter must not be null.
        builder.add("filter", filter.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void search_category(String categoryId, Filter filter, String nextPage, IHttpPostListener listener) {
        // Searches items of type ITEM_TYPE_TAG, optionally limited to categoryId.
        String url = SERVER_URL + "search.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(ListItem.ITEM_TYPE_TAG));
        if(categoryId != null && !categoryId.isEmpty())
            builder.add("categoryId", categoryId);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        // Clears sort and definition on the caller's own Filter object before serializing. The
        // caller sees both fields empty after this returns, and later requests that reuse the same
        // Filter send them empty too.
        filter.sort = "";
        filter.definition ="";
        builder.add("filter", filter.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void search(int type, String filter, String order, String nextPage, IHttpPostListener listener) {
        // The general form of the two search helpers. The caller chooses type, passes filter as
        // ready-made text, and may leave out order; the helpers always send getApiQueryOrder and
        // serialize a Filter object.
        String url = SERVER_URL + "search.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        // order is optional here. A null or empty order sends no order field at all, where the
        // helpers always send one.
        if(order != null && !order.isEmpty()) builder.add("order", order);
        if(nextPage != null && !nextPage.isEmpty()) builder.add("nextPage", nextPage);
        builder.add("filter", filter);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_behavior(ArrayList<Behavior> vBehavior, IHttpPostListener listener)
    {
        // Uploads a batch of recorded behaviors in one request, together with the app version.
        String url = SERVER_URL + "add_behavior.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        // appVer travels with the batch, so the server gets the app version that uploaded these
        // behaviors.
        builder.add("appVer", SmartDeviceEx.getInstance().mAPPVer);
        //convert behavior to json string
        JSONArray jsonArray = new JSONArray();
        // Each Behavior adds the JSONObject it builds itself, in list order. An empty list sends
        // the text [], and a null list fails at this loop before anything is sent.
        for(Behavior item: vBehavior)
        {
            jsonArray.put(item.getJSONObject());
        }
        // The whole batch goes out as one form field holding the JSON array text.
        builder.add("behaviors", jsonArray.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_watch_record(ListItem videoRecord, String useChromecast, IHttpPostListener listener) {
        // Records one watched item. The item is sent as ListItem.toString text, and useChromecast
        // is forwarded as whatever string the caller passes.
        String url = SERVER_URL + "add_watch_record.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("listItem", videoRecord.toString());
        builder.add("useChromecast", useChromecast);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_watch_record(String nextPage, IHttpPostListener listener) {
        // Pages through the watch history, sending identity fields and optional nextPage only.
        String url = SERVER_URL + "get_watch_record.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void clear_watch_record(IHttpPostListener listener) {
        // Clears the watch history. The identity fields alone select whose history is cleared.
        String url = SERVER_URL + "clear_watch_record.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));


        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_search_record(String nextPage, IHttpPostListener listener) {
        // Pages through the search history, sending identity fields and optional nextPage.
        String url = SERVER_URL + "get_search_record.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        // Logged after the request is built and before it is enqueued; the form itself does not
        // contain fbId.
        Debug.d(TAG, "fbId=" + SmartDeviceEx.getFbId());
        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void clear_search_record(IHttpPostListener listener) {
        // Clears the search history, sending only the identity fields.
        String url = SERVER_URL + "clear_search_record.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));


        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_user_info(String userId, IHttpPostListener listener) {
        // Fetches a user's profile. userId is optional and is left out when null or empty.
        String url = SERVER_URL + "get_user_info.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(userId!=null && !userId.isEmpty())
            builder.add("userId", userId);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_channel_info(String channelId, IHttpPostListener listener) {
        // Fetches one channel by channelId, which is sent as given.
        String url = SERVER_URL + "get_channel_info.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("channelId", channelId);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_playlist_info(String playlistId, String channelId, String nextPage, IHttpPostListener listener) {
        // Fetches a playlist within a channel. playlistId and channelId are always sent, and only
        // nextPage is optional.
        String url = SERVER_URL + "get_playlist_info.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("channelId", channelId);
        builder.add("playlistId", playlistId);
        if(nextPage != null && !nextPage.isEmpty()) builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_videos_info(String channelId, String nextPage, IHttpPostListener listener) {
        // Lists videos of one channel, with optional paging.
        String url = SERVER_URL + "get_videos_info.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("channelId", channelId);
        if(nextPage != null && !nextPage.isEmpty()) builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void search_follow(String keyword, String nextPage, IHttpPostListener listener) {
        // Searches follows by keyword. keyword and order are always sent, and nextPage only when
        // non-empty.
        String url = SERVER_URL + "search_follow.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("keyword", keyword);
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty()) builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_playlist_content(String playlistId, IHttpPostListener listener) {
        // Fetches the contents of one playlist. It sends no paging field.
        String url = SERVER_URL + "get_playlist_content.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("playlistId", playlistId);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_report(String bookmark_uid, String reportId, IHttpPostListener listener) {
        // Reports a bookmark. Both ids pass through String.valueOf, so a null becomes the text
        // null instead of an exception here.
        String url = SERVER_URL + "add_report.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("bookmarkId", String.valueOf(bookmark_uid));
        builder.add("reportId", String.valueOf(reportId));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_report_list(IHttpPostListener listener) {
        // Requests the report list, sending only the identity fields.
        String url = SERVER_URL + "get_report_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_video_detail(String uid, int type, IHttpPostListener listener) {
        // Requests the detail of one item by uid and type. The form goes to the get_video_detail2
        // script even though the method name has no 2.
        String url = SERVER_URL + "get_video_detail2.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("uid", uid);
        builder.add("type", String.valueOf(type));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_to_bookmark(String uids, int type, String bookmarkId, String filter, int categoryId, IHttpPostListener listener) {
        // Adds the items in uids, of the given type, through the add_to_bookmark2 script.
        // bookmarkId and filter are added only when non-empty, and categoryId only when positive,
        // so a call with 0 sends no category.
        String url = SERVER_URL + "add_to_bookmark2.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("uids", uids);
        builder.add("type", String.valueOf(type));
        if(bookmarkId!=null && !bookmarkId.isEmpty()) builder.add("bookmarkId", bookmarkId);
        if(filter!=null && !filter.isEmpty()) builder.add("filter", filter);
        if(categoryId>0) builder.add("categoryId", String.valueOf(categoryId));
        
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void set_blinkfeed_type_list(String blinkfeedIds, IHttpPostListener listener) {
        // Saves the chosen blinkfeed types. The caller's id string is sent unchanged as
        // blinkfeedIds.
        String url = SERVER_URL + "set_blinkfeed_type_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("blinkfeedIds", blinkfeedIds);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_blinkfeed_type_list(IHttpPostListener listener) {
        // Reads the saved blinkfeed type list, sending only the identity fields.
        String url = SERVER_URL + "get_blinkfeed_type_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_friend_bookmark_list(String friendFbIds, String nextPage, IHttpPostListener listener)
    {
        // Lists bookmarks of the given friends. friendFbIds is sent as given with no empty check,
        // while nextPage is optional and order is always present.
        String url = SERVER_URL + "get_friend_bookmark_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);
        builder.add("friendFbIds", friendFbIds);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void search_friend_bookmark_list(String friendFbIds, Filter filter, String nextPage, IHttpPostListener listener)
    {
        // Searches within friends' bookmarks. The Filter is serialized as is, without the field
        // clearing that search_category does, and must not be null.
        String url = SERVER_URL + "search_friend_bookmark_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("friendFbIds", friendFbIds);
        builder.add("filter", filter.toString());
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_customer_service(String message, IHttpPostListener listener)
    {
        // Sends a customer-service message as the msg field.
        String url = SERVER_URL + "add_customer_service.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("msg", message);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_customer_service(String message, IHttpPostListener listener)
    {
        // Reads customer-service messages using the identity fields alone.
        String url = SERVER_URL + "get_customer_service.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_hot_list(int type, String nextPage, IHttpPostListener listener) {
        // Lists hot items of the given type. type and order are always sent, and nextPage only
        // when non-empty.
        String url = SERVER_URL + "get_hot_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        builder.add("order", SmartDeviceEx.getApiQueryOrder());
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_like(int type, String uid, IHttpPostListener listener) {
        // add_like, add_unlike and clear_like_status all post to the add_like script and differ
        // only in the like value: LS_LIKE, LS_UNLIKE or 0.
        String url = SERVER_URL + "add_like.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        builder.add("uid", uid);
        builder.add("like", String.valueOf(AddLikeResponse.LS_LIKE)); //add 1 means like

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_unlike(int type, String uid, IHttpPostListener listener) {
        // Same form as add_like, with like set to LS_UNLIKE.
        String url = SERVER_URL + "add_like.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        builder.add("uid", uid);
        builder.add("like", String.valueOf(AddLikeResponse.LS_UNLIKE)); //add 2 means unlike

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void clear_like_status(int type, String uid, IHttpPostListener listener) {
        // Same form as add_like, with like set to 0.
        String url = SERVER_URL + "add_like.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", String.valueOf(type));
        builder.add("uid", uid);
        builder.add("like", String.valueOf(0)); //add 0 means clear status

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_playlist_to_bookmark(String title, String uid, IHttpPostListener listener) {
        // Turns the playlist identified by uid into a bookmark with the given title.
        String url = SERVER_URL + "add_playlist_to_bookmark.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("title", title);
        builder.add("uid", uid);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_recommended(String bookmarkId, String videoId, String message, IHttpPostListener listener) {
        // Recommends videoId to the owner of bookmarkId, with a message.
        String url = SERVER_URL + "add_recommended.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("bookmarkId", bookmarkId);
        builder.add("videoId", videoId);
        builder.add("message", message);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_recommended2(String userId, String videoId, String message, IHttpPostListener listener) {
        // Same as add_recommended, but addresses the recommendation to a user by userId instead of
        // through a bookmark.
        String url = SERVER_URL + "add_recommended2.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("userId", userId);
        builder.add("videoId", videoId);
        builder.add("message", message);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_mailbox(String nextPage, IHttpPostListener listener) {
        // Pages through the mailbox. The form goes to the get_mailbox2 script.
        String url = SERVER_URL + "get_mailbox2.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(nextPage != null && !nextPage.isEmpty())
            builder.add("nextPage", nextPage);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_user_friend_list(String userid, IHttpPostListener listener) {
        // Lists friends of userid. The userId field is left out when userid is null or empty.
        String url = SERVER_URL + "get_user_friend_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        if(userid!= null && !userid.isEmpty())
            builder.add("userId", userid);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_user_id(ArrayList<IdMap> ids, IHttpPostListener listener)
    {
        String url = SERVER_URL + "get_user_id.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        JSONArray array = new JSONArray();
        for(IdMap i: ids){
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put declares JSONException. The empty catch means an entry that fails is
            // still appended, holding whatever keys were set before the failure.
            try {
                jsonObject.put("id", i.id);
                jsonObject.put("type", i.type);
            } catch (JSONException e) {}
            array.put(jsonObject);
        }
        // The array goes out as JSON text in the single ids field. An empty list sends [].
        builder.add("ids", array.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void sd_bind(IHttpPostListener listener) {
        // Binds the Facebook account to this device. fbId and fbName are sent without the
        // null-or-empty checks that sd_register applies.
        String url = SERVER_URL + "sd_bind.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("fbId", SmartDeviceEx.getFbId());
        builder.add("fbName", SmartDeviceEx.getFbName());
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void sd_unbind(String unbindDeviceId, IHttpPostListener listener) {
        // Unbinds another device. deviceId names this caller, and unbindDeviceId names the device
        // to remove.
        String url = SERVER_URL + "sd_unbind.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("unbindDeviceId", unbindDeviceId);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_shortener_url(String shareLink, IHttpPostListener listener) {
        // Asks the server to shorten shareLink, which is sent as given.
        String url = SERVER_URL + "get_shortener_url.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("shareLink", shareLink);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_bind_device_list(IHttpPostListener listener) {
        // Lists devices bound to the same account, sending only the identity fields.
        String url = SERVER_URL + "get_bind_device_list.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void delete_mailbox(String id, IHttpPostListener listener) {
        // Deletes one mailbox entry by id.
        String url = SERVER_URL + "delete_mailbox.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("id", id);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_list(String userid, IHttpPostListener listener) {
        // The user_msg_board script serves six actions chosen by the type field. type 1 is sent by
        // this method, 2 by user_msg_board_add, 3 by the reply method, 4 by delete, 5 by
        // delete_reply and 6 by hide.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);
        // Logs the device id before the form is built.
        Debug.d(TAG, "deviceId:" + SmartDeviceEx.getInstance().mDeviceID);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        // userId is left out when null or empty, as in get_user_friend_list.
        if(userid!= null && !userid.isEmpty())
            builder.add("userId", userid);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "1");

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_add(String userid, String message, IHttpPostListener listener) {
        // Posts message to userid's board with type 2. userId is sent without the empty check that
        // the list call applies.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("userId", userid);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "2");
        builder.add("message", message);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_reply(int msgId, String reply, IHttpPostListener listener) {
        // Replies to a message identified by msgId rather than by user, with type 3.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("msgId", String.valueOf(msgId));
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "3");
        builder.add("reply", reply);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_delete(int msgId, IHttpPostListener listener) {
        // Deletes the message msgId with type 4. No reply text or status is sent.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("msgId", String.valueOf(msgId));
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "4");

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_delete_reply(int msgId, IHttpPostListener listener) {
        // Same form as user_msg_board_delete, but with type 5 instead of 4.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("msgId", String.valueOf(msgId));
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "5");

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void user_msg_board_hide(int msgId, int status, IHttpPostListener listener) {
        // Uses type 6 and sends status as decimal text in hideStatus; for example, 1 becomes the
        // value 1.
        String url = SERVER_URL + "user_msg_board.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("msgId", String.valueOf(msgId));
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("type", "6");
        builder.add("hideStatus", String.valueOf(status));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_mailbox_lock(String id, int lock, IHttpPostListener listener) {
        // Sets the lock state of mailbox entry id. lock is sent as its decimal text.
        String url = SERVER_URL + "add_mailbox_lock.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("id", id);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("lock", String.valueOf(lock));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_mailbox_unread_count(IHttpPostListener listener) {
        // Requests the unread mailbox count, sending only the identity fields.
        String url = SERVER_URL + "get_mailbox_unread_count.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void update_mailbox_readflag(String ids, IHttpPostListener listener) {
        // Updates the read flag for the entries in ids, a single string sent exactly as the caller
        // formatted it.
        String url = SERVER_URL + "update_mailbox_readflag.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        builder.add("ids", ids);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void get_intros(IHttpPostListener listener) {
        // Requests intro content, sending only the identity fields.
        String url = SERVER_URL + "get_intros.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    public static void add_share_result(String fb_share_url, IHttpPostListener listener) {
        // Reports the address of a completed Facebook share. fbId is added only when a Facebook id
        // is present, and url always.
        String url = SERVER_URL + "add_share_result.php";
        Debug.d(TAG, url);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("deviceId", SmartDeviceEx.getInstance().mDeviceID);
        builder.add("h", String.valueOf(SmartDeviceEx.getInstance().mHash));
        if(SmartDeviceEx.getFbId() != null && !SmartDeviceEx.getFbId().isEmpty())
            builder.add("fbId", SmartDeviceEx.getFbId());
        builder.add("url", fb_share_url);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        m_OkHttpClient.newCall(request).enqueue(new ShareMuchClientCallback(listener));
    }

    /**
     * Adapts OkHttp's Callback to IHttpPostListener, so each request reports back as a string.
     * Both methods run on OkHttp's worker thread, not the Android main thread, so listeners must
     * switch threads before touching views.
     */
    public static class ShareMuchClientCallback implements Callback {
        /**
         * Set once in the constructor and may be null. Both callback methods check it before use.
         */
        private IHttpPostListener m_IHttpPostListener;

        public ShareMuchClientCallback(IHttpPostListener listener) {
            m_IHttpPostListener = listener;
        }

        /**
         * Runs when no HTTP response arrives at all. Instead of the exception, the listener
         * receives the serialized BaseResponse carrying ERR_CONNECT_SERVER, so it can parse
         * failures the same way as replies. No toast event is posted on this path.
         */
        @Override public void onFailure(Request request, IOException exception) {
            //Timeout or disconnect
            if(m_IHttpPostListener != null)
                m_IHttpPostListener.onResponse(new BaseResponse(BaseResponse.ERR_CONNECT_SERVER).toString());
        }

        @Override public void onResponse(Response response) throws IOException {
            // isSuccessful covers status codes 200 through 299, so a 204 also takes this branch.
            // The else branch runs when the status is outside that range or when no listener was
            // given.
            if(m_IHttpPostListener != null && response.isSuccessful()) //200 OK
            {
                // string() reads the whole body into memory and closes it, so this branch needs no
                // separate close.
                m_IHttpPostListener.onResponse(response.body().string());
            }
            else
            {
                // Posts an ERROR_TOAST event through EventManager carrying the HTTP status under
                // error_code, for example 404 or 500. The listener is not called on this path.
                MessageEvent event = new MessageEvent(MessageEvent.ERROR_TOAST);
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", response.code());
                event.setData(bundle);
                EventManager.postMsgEvent(event);
                // The body is never read on this path, so it is closed explicitly to release the
                // connection.
                response.body().close();
            }

            // Logs the status code and success flag after either branch has run.
            Debug.d(TAG, "onResponse code=" + response.code() + "isSuccessful=" + response.isSuccessful());
        }
    }
}
