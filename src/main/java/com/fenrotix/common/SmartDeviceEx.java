/*
 * Keeps this app's device-wide settings in one place, on top of SmartDevice. initialize(context)
 * builds the single instance once. Its constructor loads the Facebook user info, API query order,
 * owner id and bind status from DbUtility into fields, and it checks whether the screen is
 * tablet-sized; static getters then read those cached values. Most other helpers read and write
 * DbUtility directly by string key and need no instance. Setters that also have a cached field
 * write both the stored setting and the field. initialize must run before getInstance,
 * updateGcmId, updateFbUserInfo or the cached query order are used; until then those return null,
 * do nothing or fall back to defaults.
 */
package com.fenrotix.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.fenrotix.ufiselect.api.data.Behavior;
import com.fenrotix.ufiselect.api.data.Filter;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.provider.DbUtility;

import java.util.ArrayList;

public class SmartDeviceEx extends SmartDevice {
    /**
     * Stays null until initialize runs, and is never replaced after that.
     */
    private static SmartDeviceEx m_instance = null;
    private static boolean m_backgroundStatus = false;

    private static boolean m_bSupportAutoUpdate = false;
    private static boolean m_bIsTablet;

    /**
     * Bind values are persisted as the decimal text of these constants under "BindStatus".
     */
    public static final int IS_BIND = 1;
    public static final int IS_UNBIND = 0;

    /**
     * Stays unbound unless the constructor finds a stored value.
     */
    private static int m_BindStatus = IS_UNBIND;
    private static String m_strOwnerId;
    private static int m_AppUpdateMethod = 0;
    private static String m_strFbId;
    private static String m_strFbName;
    private static String m_strFbUserCoverUrl;
    private static String m_strPackageName;

    /**
     * This is the only per-instance setting. getApiQueryOrder reads it, and
     * updateClientApiQueryOrderConfig replaces it so that a new order takes effect without
     * reloading from the database.
     */
    private String m_strClientApiQueryOrder;

    private static String m_GooglePlayForStandardPackage;
    private static String m_GooglePlayForLitePackage;

    private SmartDeviceEx(Context context) {
        super(context);
        m_strFbId = DbUtility.getSetting(context, "FB_ID");
        m_strFbName = DbUtility.getSetting(context, "FB_NAME");
        m_strFbUserCoverUrl = DbUtility.getSetting(context, "FB_COVER");
        m_strClientApiQueryOrder = DbUtility.getSetting(context, "ClientApiSort");
        m_strPackageName = context.getPackageName();
        // The tablet flag is computed once here, so later configuration changes do not update it.
        m_bIsTablet = checkIsTablet(context);
        m_strOwnerId = DbUtility.getSetting(context, "OwnerId");

        String strBind = DbUtility.getSetting(context, "BindStatus");

        // A missing or empty stored value leaves the default IS_UNBIND. A stored value must be
        // decimal digits, as setBindStatus writes them, or parseInt throws.
        if (strBind != null && strBind.length() > 0)
            m_BindStatus = Integer.parseInt(strBind);
    }

    private boolean checkIsTablet(Context context) {
        // The mask keeps only the screen-size bits. Because the size constants rise from small to
        // xlarge, large and xlarge screens count as tablets and small or normal screens do not.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only the first call builds the instance; later calls ignore their context.
     */
    public static void initialize(Context context) {
        if (m_instance == null) {
            m_instance = new SmartDeviceEx(context);
        }
    }

    public static SmartDeviceEx getInstance() {
        return m_instance;
    }

    /**
     * Sets the token field inherited from SmartDevice. It is not persisted here and is dropped if
     * initialize has not run yet.
     */
    public static void updateGcmId(String deviceToken) {
        if (m_instance != null) {
            m_instance.mGCMid = deviceToken;
        }
    }

    /**
     * The values are cached and persisted only when the instance exists; otherwise the whole call
     * has no effect.
     */
    public static void updateFbUserInfo(Context context, String strFbId, String strFbName,
                                        String strFbCoverUrl) {
        if (m_instance != null) {
            m_strFbId = strFbId;
            m_strFbName = strFbName;
            m_strFbUserCoverUrl = strFbCoverUrl;
            DbUtility.saveSetting(context, "FB_ID", strFbId);
            DbUtility.saveSetting(context, "FB_NAME", strFbName);
            DbUtility.saveSetting(context, "FB_COVER", strFbCoverUrl);
        }
    }

    public static boolean isSupportAutoUpdate() {
        return m_bSupportAutoUpdate;
    }

    public static boolean isTablet() {
        return m_bIsTablet;
    }

    public static boolean getBackgroundPlayStatus() {
        return m_backgroundStatus;
    }

    public static void setBackgroundPlayStatus(boolean status) {
        m_backgroundStatus = status;
    }

    public static int getAppUpdateMethod() {
        return m_AppUpdateMethod;
    }

    public static void setAppUpdateMethod(int status) {
        m_AppUpdateMethod = status;
    }

    public static String getFbId() {
        return m_strFbId;
    }

    public static String getFbName() {
        return m_strFbName;
    }

    public static String getFbCoverUrl() {
        return m_strFbUserCoverUrl;
    }

    /**
     * Returns "titleAsc" when there is no instance or no saved order. For example, if nothing was
     * ever saved under ClientApiSort, the cached field is empty and the default is returned.
     */
    public static String getApiQueryOrder() {
        if (m_instance == null) {
            return "titleAsc";
        }

        if (m_instance.m_strClientApiQueryOrder == null
                || m_instance.m_strClientApiQueryOrder.isEmpty()) {
            return "titleAsc";
        }

        return m_instance.m_strClientApiQueryOrder;
    }

    public static void saveCategoryTypeList(Context context, String strJson) {
        DbUtility.saveSetting(context, "CategoryTypeList", strJson);
    }

    public static String getCategoryTypeList(Context context) {
        return DbUtility.getSetting(context, "CategoryTypeList");
    }

    public static void saveMybookmarkList(Context context, String strJson) {
        DbUtility.saveSetting(context, "MybookmarkList", strJson);
    }

    public static String getMybookmarkList(Context context) {
        return DbUtility.getSetting(context, "MybookmarkList");
    }

    public static void saveFbNewsFeedList(Context context, String strJson) {
        DbUtility.saveSetting(context, "FbNewsFeedList", strJson);
    }

    /**
     * An absent feed comes back as a serialized empty item list, so callers can always parse the
     * result.
     */
    public static String getFbNewsFeedList(Context context) {
        String strRet = DbUtility.getSetting(context, "FbNewsFeedList");

        if (strRet == null || strRet.isEmpty())
            strRet = ListItemResponse.generateListItemString(new ArrayList<ListItem>(), "");

        return strRet;
    }

    /**
     * Stores a serialized empty list rather than removing the key, so later reads see an empty
     * feed.
     */
    public static void clearFbNewsFeedList(Context context) {
        DbUtility.saveSetting(context, "FbNewsFeedList", ListItemResponse
                .generateListItemString(new ArrayList<ListItem>(), ""));
    }

    public static void saveBlinkTypeList(Context context, String strJson) {
        DbUtility.saveSetting(context, "BlinkTypeList", strJson);
    }

    public static String getBlinkTypeList(Context context) {
        return DbUtility.getSetting(context, "BlinkTypeList");
    }

    public static void saveReceiveGCMSetting(Context context, boolean bEnabled) {
        // Booleans are stored as "1" or "0".
        DbUtility.saveSetting(context, "ReceiveGCMSetting", (bEnabled) ? "1" : "0");
    }

    public static boolean getReceiveGCMSetting(Context context) {
        String strEnabled = DbUtility.getSetting(context, "ReceiveGCMSetting");

        // An empty value means the setting was never saved, so notifications default to enabled.
        if (strEnabled.isEmpty())
            strEnabled = "1";

        return "1".equals(strEnabled);
    }

    public static void savePlayVideoContinueSetting(Context context, boolean bEnabled) {
        DbUtility
                .saveSetting(context, "PlayVideoContinueSetting", (bEnabled) ? "1" : "0");
    }

    public static boolean getPlayvideoContinueSetting(Context context) {
        String strEnabled = DbUtility.getSetting(context, "PlayVideoContinueSetting");

        // Continuous video playback likewise defaults to enabled until it is saved as "0".
        if (strEnabled.isEmpty())
            strEnabled = "1";

        return "1".equals(strEnabled);
    }

    public static void savePlayVideoOptionSetting(Context context, int type) {
        // The option type is stored as decimal text.
        DbUtility.saveSetting(context, "PlayVideoOptionSetting", Integer.toString(type));
    }

    /**
     * Opens the store listing for this app's own package through a market: URI. startActivity
     * throws ActivityNotFoundException if no installed app handles that URI.
     */
    public static void RateUfiSelectApp(Context context) {
        String mAddress = "market://details?id=" + context.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(mAddress));
        context.startActivity(marketIntent);
    }

    public static void updatePlaylistChannelSearchConfig(Context context, String strSort,
                                                         String strUploadTimestamp) {
        // Playlists and channels share one sort key and one upload-time key. getSearchSortConfig
        // and getSearchUploadTimeConfig read them back with CONFIG_PLAYLIST_CHANNEL_FILTER.
        DbUtility.saveSetting(context, "FilterPlaylistChannelSort", strSort);

        DbUtility.saveSetting(context, "FilterPlaylistChannelUploadTimestamp",
                strUploadTimestamp);
    }

    public static void updateVideoSearchConfig(Context context, String strSort,
                                               String strUploadTimestamp, String strDefinition, String strVideoLength) {
        // Each of the four video filter values goes under its own key. The getSearch*Config
        // readers return them for CONFIG_VIDEO_FILTER.
        DbUtility.saveSetting(context, "FilterVideoSort", strSort);

        DbUtility.saveSetting(context, "FilterVideoUploadTimestamp",
                strUploadTimestamp);

        DbUtility.saveSetting(context, "FilterVideoDefinition", strDefinition);

        DbUtility.saveSetting(context, "FilterVideoLengthTimestamp",
                strVideoLength);
    }

    public static void updateClientApiQueryOrderConfig(Context context, String strSort) {
        // The order is persisted first and then copied into the instance if one exists. Without an
        // instance, only the stored value changes and getApiQueryOrder keeps returning its
        // default.
        DbUtility.saveSetting(context, "ClientApiSort", strSort);

        if (m_instance != null) {
            m_instance.m_strClientApiQueryOrder = strSort;
        }
    }

    public static String getSearchSortConfig(Context context, int nConfigType) {

        // A config type that matches no case returns this empty string.
        String strResult = "";

        switch (nConfigType) {
            case Filter.CONFIG_PLAYLIST_CHANNEL_FILTER:
                strResult = DbUtility.getSetting(context,
                        "FilterPlaylistChannelSort");

                break;
            case Filter.CONFIG_VIDEO_FILTER:
                strResult = DbUtility.getSetting(context, "FilterVideoSort");

                break;
            case Filter.CONFIG_API_ORDER:
                // With an instance, the cached order is used, including its "titleAsc" fallback.
                // Without one, the stored value is read directly and the same default is applied
                // by hand.
                if (m_instance != null) {
                    strResult = getApiQueryOrder();
                } else {
                    strResult = DbUtility.getSetting(context, "ClientApiSort");

                    if (strResult == null || strResult.isEmpty()) {
                        strResult = "titleAsc";
                    }
                }

                break;
        }

        return strResult;
    }

    public static String getSearchUploadTimeConfig(Context context, int nConfigType) {
        // Only the playlist/channel and video filters have an upload-time setting; any other type
        // yields "".
        String strResult = "";

        switch (nConfigType) {
            case Filter.CONFIG_PLAYLIST_CHANNEL_FILTER:
                strResult = DbUtility.getSetting(context,
                        "FilterPlaylistChannelUploadTimestamp");

                break;
            case Filter.CONFIG_VIDEO_FILTER:
                strResult = DbUtility.getSetting(context,
                        "FilterVideoUploadTimestamp");

                break;
        }

        return strResult;

    }

    public static String getSearchVideoDefinitionConfig(Context context, int nConfigType) {
        // Definition is a video-only filter, so every other config type yields "".
        String strResult = "";

        switch (nConfigType) {
            case Filter.CONFIG_VIDEO_FILTER:
                strResult = DbUtility.getSetting(context,
                        "FilterVideoDefinition");

                break;
        }

        return strResult;
    }

    public static String getSearchVideoLengthConfig(Context context, int nConfigType) {
        // Video length is also video-only, so other config types yield "".
        String strResult = "";

        switch (nConfigType) {
            case Filter.CONFIG_VIDEO_FILTER:
                strResult = DbUtility.getSetting(context,
                        "FilterVideoLengthTimestamp");

                break;
        }

        return strResult;
    }

    public static String getOwnerId() {
        return m_strOwnerId;
    }

    public static int getBindStatus() {
        return m_BindStatus;
    }

    public static String getPackageName() {
        return m_strPackageName;
    }

    /**
     * Reads the stored value on every call rather than the field the setter caches.
     */
    public static String getGooglePlayForStandardPackageName(Context context) {
        return DbUtility.getSetting(context, "GooglePlayForStandardPackage");
    }

    /**
     * Persists the package name first, then keeps a copy in the static field.
     */
    public static void setGooglePlayForStandardPackageName(Context context, String packageName) {
        DbUtility.saveSetting(context, "GooglePlayForStandardPackage", packageName);
        m_GooglePlayForStandardPackage = packageName;
    }

    /**
     * The lite package uses its own key, "GooglePlayForLitePackageName", and this getter and the
     * setter below both use it.
     */
    public static String getGooglePlayForLitePackageName(Context context) {
        return DbUtility.getSetting(context, "GooglePlayForLitePackageName");
    }

    public static void setGooglePlayForLitePackageName(Context context, String packageName) {
        DbUtility.saveSetting(context, "GooglePlayForLitePackageName", packageName);
        m_GooglePlayForLitePackage = packageName;
    }

    /**
     * Writes the owner id to storage and then to the cache that getOwnerId returns.
     */
    public static void setOwnerId(Context context, String strOwnerId) {
        DbUtility.saveSetting(context, "OwnerId", strOwnerId);
        m_strOwnerId = strOwnerId;
    }

    public static void setBindStatus(Context context, int nBindStatus) {
        // Saved as decimal text so that the constructor's parseInt can read it back on the next
        // start.
        DbUtility.saveSetting(context, "BindStatus", String.valueOf(nBindStatus));
        m_BindStatus = nBindStatus;
    }

    /**
     * Records a share event whose behavior id depends on the item type; for example, a playlist
     * item records BID_SHARE_PLAYLIST. Item types without a case record nothing.
     */
    public static void saveShareBehavior(Context context, ListItem item) {
        switch (item.type) {
            case ListItem.ITEM_TYPE_BOOKMARK:
                DbUtility.addBehavior(context, item.type, item.categoryId, item.uid,
                        Behavior.BID_SHARE_BOOKMARK);
                break;
            case ListItem.ITEM_TYPE_PLAYLIST:
                DbUtility.addBehavior(context, item.type, item.categoryId, item.uid,
                        Behavior.BID_SHARE_PLAYLIST);
                break;
            case ListItem.ITEM_TYPE_OWNER:
                DbUtility.addBehavior(context, item.type, item.categoryId, item.uid,
                        Behavior.BID_SHARE_OWNER);
                break;
            case ListItem.ITEM_TYPE_CHANNEL:
                DbUtility.addBehavior(context, item.type, item.categoryId, item.uid,
                        Behavior.BID_SHARE_CHANNEL);
                break;
            case ListItem.ITEM_TYPE_VIDEO_YOUTUBE:
                DbUtility.addBehavior(context, item.type, item.categoryId, item.uid,
                        Behavior.BID_SHARE_VIDEO);
                break;
        }
    }
}
