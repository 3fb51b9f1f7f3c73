// Stand-in for Google Play services Cast: CastMediaControlIntent, the route category of a receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		// Accepts null ids; the library throws.
		return CATEGORY_CAST + "/" + applicationId;
	}
}
