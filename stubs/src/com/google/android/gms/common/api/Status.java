// Stand-in for Google Play services (common.api): Status, the outcome of a call (0 is success).
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int m_StatusCode;

	public Status(int statusCode) {
		m_StatusCode = statusCode;
	}

	public boolean isSuccess() {
		return m_StatusCode <= 0;
	}

	public int getStatusCode() {
		return m_StatusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
