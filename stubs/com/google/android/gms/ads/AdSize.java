// Stand-in for the mobile-ads SDK: no ad service is reachable here, so no ad ever loads
// and no listener fires. Only the members the app calls are kept.
package com.google.android.gms.ads;

public final class AdSize {

	/** Width and height in dp. */
	public AdSize(int width, int height) {
	}
}
