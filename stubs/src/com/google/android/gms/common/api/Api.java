// Stand-in for Google Play services (common.api): Api, the key of an API and its options in a
// GoogleApiClient.
package com.google.android.gms.common.api;

/**
 * Empty here; the real Api carries a name and a client builder.
 */
public final class Api<O> {
}
