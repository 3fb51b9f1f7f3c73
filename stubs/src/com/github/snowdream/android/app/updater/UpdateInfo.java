// Stand-in for the snowdream android-autoupdater: UpdateInfo, what the update check URL answers.
package com.github.snowdream.android.app.updater;

/**
 * Plain holder of the update info's fields; unset ones read null, or zero for the version code.
 */
public class UpdateInfo {
	private String m_PackageName;
	private int m_VersionCode;
	private String m_VersionName;
	private String m_ApkUrl;
	private String m_UpdateTips;

	public String getPackageName() {
		return m_PackageName;
	}

	public void setPackageName(String packageName) {
		m_PackageName = packageName;
	}

	public int getVersionCode() {
		return m_VersionCode;
	}

	public void setVersionCode(int versionCode) {
		m_VersionCode = versionCode;
	}

	public String getVersionName() {
		return m_VersionName;
	}

	public void setVersionName(String versionName) {
		m_VersionName = versionName;
	}

	public String getApkUrl() {
		return m_ApkUrl;
	}

	public void setApkUrl(String apkUrl) {
		m_ApkUrl = apkUrl;
	}

	public String getUpdateTips() {
		return m_UpdateTips;
	}

	public void setUpdateTips(String updateTips) {
		m_UpdateTips = updateTips;
	}
}
