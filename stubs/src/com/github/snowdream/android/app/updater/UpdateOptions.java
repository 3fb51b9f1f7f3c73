// Stand-in for the snowdream android-autoupdater: UpdateOptions and its Builder.
package com.github.snowdream.android.app.updater;

import android.content.Context;

/**
 * Copies settings from a Builder, which defaults to XML format, a zero-hour period and
 * package-name checking, into read-only fields.
 */
public class UpdateOptions {
	private final String m_CheckUrl;
	private final UpdateFormat m_UpdateFormat;
	private final UpdatePeriod m_UpdatePeriod;
	private final boolean m_CheckPackageName;

	private UpdateOptions(Builder builder) {
		m_CheckUrl = builder.m_CheckUrl;
		m_UpdateFormat = builder.m_UpdateFormat;
		m_UpdatePeriod = builder.m_UpdatePeriod;
		m_CheckPackageName = builder.m_CheckPackageName;
	}

	public String getCheckUrl() {
		return m_CheckUrl;
	}

	public UpdateFormat getUpdateFormat() {
		return m_UpdateFormat;
	}

	public UpdatePeriod getUpdatePeriod() {
		return m_UpdatePeriod;
	}

	public boolean shouldCheckPackageName() {
		return m_CheckPackageName;
	}

	public static class Builder {
		private String m_CheckUrl;
		private UpdateFormat m_UpdateFormat = UpdateFormat.XML;
		private UpdatePeriod m_UpdatePeriod = new UpdatePeriod(0);
		private boolean m_CheckPackageName = true;

		public Builder(Context context) {
		}

		public Builder checkUrl(String checkUrl) {
			m_CheckUrl = checkUrl;
			return this;
		}

		public Builder updateFormat(UpdateFormat updateFormat) {
			m_UpdateFormat = updateFormat;
			return this;
		}

		public Builder updatePeriod(UpdatePeriod updatePeriod) {
			m_UpdatePeriod = updatePeriod;
			return this;
		}

		public Builder checkPackageName(boolean checkPackageName) {
			m_CheckPackageName = checkPackageName;
			return this;
		}

		public UpdateOptions build() {
			return new UpdateOptions(this);
		}
	}
}
