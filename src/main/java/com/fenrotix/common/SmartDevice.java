/*
 * Collects device facts such as model, OS release, maker and app version, and keeps a device ID
 * together with an Adler32 hash of it. The constructor loads or creates a random UUID stored in
 * shared preferences. updateDeviceID instead builds the ID from the Wi-Fi MAC or ANDROID_ID and
 * does not store it. getAPCount and isWifiEnabled use the WifiManager that only updateDeviceID
 * sets, so updateDeviceID must run before them.
 */
package com.fenrotix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.UUID;
import java.util.zip.Adler32;

public class SmartDevice {
	private static final String TAG             	= "SmartDevice";
	private WifiManager         mWifiMan    		= null;
	private static final String SHAREMUCH_UNIQUE_ID = "SHAREMUCH_UNIQUE_ID";
	
	public Context    mContext;
	public String     mModuleType;
	public String     mOSVer;
	public String     mAPPVer;
	public String     mName;
	public String     mGCMid;
	public String     mMac;
	public String     mDeviceID;
	public long	      mHash;
	public String 	  mBrand;

	public SmartDevice(Context c) {
		mContext    = c;
		mModuleType = Build.MODEL;
		mOSVer    	= Build.VERSION.RELEASE;
		mBrand 		= Build.MANUFACTURER;	
		Debug.d(TAG, "Brand:" + mBrand);
	    Debug.d(TAG, "ModuleType:" + mModuleType);
	    Debug.d(TAG, "OSVer:" + mOSVer);
	    
	    PackageManager pm = mContext.getPackageManager();
	    try {
	        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
	        mAPPVer = pi.versionName;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    	Debug.e(TAG, "NameNotFoundException:", e);
	    	mAPPVer  = "UNKNOW";
	    }
		
		mName    = mModuleType;
		mGCMid   = "";
		// mDeviceID is still null here, so the stored ID is read or a new one is created.
		getDeviceUUID(c,false);
	}
	
	public void updateDeviceID() {		
		mWifiMan = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mMac  = getWifiMac();

		Debug.d(TAG, "Get WifiInfo with macAddress=" + mMac);
			
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		Debug.d(TAG, "Android is is:" + id);
	
		// Prefers the MAC, then ANDROID_ID, then a fixed string; only the MAC branch uses the
		// first prefix.
		if (mMac != null) {
		    mDeviceID = "UfiSelect_Android_" + mMac;
		}
		else if (id != null) {
		    mDeviceID = "FAKE_Android_" + id;
		}
		else {
		    mDeviceID = "FAKE_Android_FF:FF:FF:FF:FF:FF";
	    }
		mHash = calcHash(mDeviceID);
	}
	
	public int getAPCount() {
		int count = 0;
		
		// Throws if updateDeviceID has not yet set mWifiMan; a null scan list counts as zero.
		List<ScanResult> results = mWifiMan.getScanResults();
        if (results != null) {
        	count = results.size();
        }
        return count;
	}
	
    public static long calcHash(String key)
    {
        // The key is wrapped in fixed text before hashing, the same as the inline hash in
        // getDeviceUUID, so the same ID gives the same value either way; getBytes uses the
        // platform charset.
        String idstr = String.format("uFI (%s) sPACE", key);      
        Adler32 adler = new Adler32();
        adler.update(idstr.getBytes());
        return adler.getValue();                
    }
    
    private String getWifiMac() {
        String mac = null;
    	
        if (mWifiMan != null) {
        	WifiInfo wifiInf = mWifiMan.getConnectionInfo();
            if (wifiInf != null) {
            	mac = wifiInf.getMacAddress();
            }
        }
        // From Android 6.0 on every device reports this placeholder, so it is no MAC.
        if ("02:00:00:00:00:00".equals(mac)) {
        	mac = null;
        }
        
        return mac;
    }	

    public boolean isWifiEnabled() {
        return mWifiMan.isWifiEnabled();
    }	
    
	/**
	 * Returns the device ID stored in the shared preferences, creating and
	 * storing a random UUID when none exists or when update is requested,
	 * and recomputes the hash of the ID.
	 */
	public String getDeviceUUID(final Context context, boolean update) {    
		// With update false and an ID already set, including one from updateDeviceID, the current
		// ID is returned unchanged and the preferences are not read.
		if (mDeviceID == null || update) {
			SharedPreferences sharedPrefs = context.getSharedPreferences( SHAREMUCH_UNIQUE_ID , Context.MODE_PRIVATE);
			mDeviceID = sharedPrefs.getString(SHAREMUCH_UNIQUE_ID, null);
			// With update true the stored ID is always replaced by a fresh UUID, and commit writes
			// it synchronously.
			if (mDeviceID == null || update) {
				UUID uuid = UUID.randomUUID();
				mDeviceID = uuid.toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
			    editor.putString(SHAREMUCH_UNIQUE_ID, mDeviceID);
			    editor.commit();
			}
			
	        String idstr = String.format("uFI (%s) sPACE", mDeviceID);      
	        Adler32 adler = new Adler32();
	        adler.update(idstr.getBytes());
	        mHash = adler.getValue();
		}
		Debug.d("mDeviceID=", mDeviceID);
		return mDeviceID;
	}
}
