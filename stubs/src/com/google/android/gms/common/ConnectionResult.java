// Stand-in for Google Play services (common): ConnectionResult. The stand-in cast device always
// connects, so none is ever made; the app only names the type.
package com.google.android.gms.common;

/**
 * Empty here; the real ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
