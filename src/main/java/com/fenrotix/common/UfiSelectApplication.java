package com.fenrotix.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.fenrotix.ufiselect.SettingActivity;
import com.fenrotix.ufiselect.ShareMuchData;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Registers itself for activity lifecycle callbacks so it can detect when another package's
 * activity comes to the top, or none of its activities is on the screen any more.
 */
public class UfiSelectApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "UfiSelectApplication";
    private static Context m_context;
    // Activities started and not yet stopped.
    private int m_startedActivityCount = 0;

    public static Context GetApplicationContext() {
        return m_context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Log only warnings and errors in builds signed with the known key
        if (getHashKey().equals("+TdBd10n+3jo3zmlLn5D01mjboE=")) {
            Debug.setDebugLevel(Log.WARN);
        }
        // Set before the initializers below, so code they call can already use
        // GetApplicationContext().
        m_context = this;
        ExceptionHandler.register(this);
        UfiVolley.init(this);
        // Has to run here, ahead of any activity, because SmartDeviceEx.getInstance() returns null
        // until this call.
        SmartDeviceEx.initialize(this);
        ShareMuchData.initialize(this);
        Debug.d(TAG, "onCreate()");

        this.registerActivityLifecycleCallbacks(this);

        // Failures here are only logged, and the application keeps starting.
        try {
            ShareMuchClient.initialize();
        } catch (KeyManagementException e) {
            Debug.d(TAG, "KeyManagementException", e);
        } catch (NoSuchAlgorithmException e) {
            Debug.d(TAG, "NoSuchAlgorithmException", e);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Debug.d(TAG, "onTerminate()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.d(TAG, "onConfigurationChanged()");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Debug.d(TAG, "onLowMemory()");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Debug.d(TAG, "onTrimMemory() : " + level);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_startedActivityCount++;
    }

    /**
     * From Android 5.0 on getRunningTasks lists only the app's own tasks, so there the app counts
     * as backgrounded once none of its activities is started. Before, getRunningTasks(1) yields at
     * most the top task, and the app counts as backgrounded only when that task's top activity
     * belongs to another package.
     */
    private boolean isApplicationBroughtToBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return m_startedActivityCount == 0;
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called on every activity stop but a rotation's. Playback is closed on leaving the foreground
     * unless the background-play setting allows it to continue.
     */
    public void CheckAppToBackground() {
        Debug.d(TAG, "CheckAppToBackground()");
        if (isApplicationBroughtToBackground()) {
            Debug.d(TAG, "isApplicationBroughtToBackground()");
            EventManager.postMsgEvent(MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW);
            if (!SettingActivity.getSettingBackgroupPlay(m_context)) {
                MediaPlayerEventBus.close();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Debug.d(TAG, "onActivityStopped: " + activity.getClass().getName());
        m_startedActivityCount--;

        // A rotation stops an activity only to start it again at once.
        if (!activity.isChangingConfigurations()) {
            CheckAppToBackground();
        }
    }

    /**
     * Returns the Base64 SHA-1 digest of the signing certificate, or "" when the lookup fails.
     * With several signatures, the last one processed wins.
     */
    private String getHashKey() {
        String hashkey = "";
        try {

            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;

                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP leaves out the trailing newline, which the exact string comparison in
                // onCreate would otherwise fail on.
                hashkey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        return hashkey;
    }

    private boolean isLoad = false;

    public boolean isLoad() {
        return isLoad;
    }

    public void setIsLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }
}
