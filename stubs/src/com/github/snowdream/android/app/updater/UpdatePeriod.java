// Stand-in for the snowdream android-autoupdater: UpdatePeriod, the hours between two checks.
// The stand-in UpdateManager checks on every call, as the app's period 0 asks.
package com.github.snowdream.android.app.updater;

public class UpdatePeriod {
	private final int m_Hours;

	public UpdatePeriod(int hours) {
		m_Hours = hours;
	}

	public int getHours() {
		return m_Hours;
	}
}
