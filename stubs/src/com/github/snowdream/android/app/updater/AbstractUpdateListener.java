// Stand-in for the snowdream android-autoupdater: AbstractUpdateListener, told by UpdateManager
// whether the check found a newer version.
package com.github.snowdream.android.app.updater;

public abstract class AbstractUpdateListener {
	public abstract void onShowUpdateUI(UpdateInfo info);

	public abstract void onShowNoUpdateUI();
}
