// Stand-in for the snowdream android-autoupdater: UpdateFormat, the format of the update info.
// The stand-in reads XML only, the one format the app asks for.
package com.github.snowdream.android.app.updater;

public enum UpdateFormat {
	XML
}
