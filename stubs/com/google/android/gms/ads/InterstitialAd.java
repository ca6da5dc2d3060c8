// Stand-in for the mobile-ads SDK: no ad service is reachable here, so no ad ever loads
// and no listener fires. Only the members the app calls are kept.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	/** Nothing to ask: the ad never loads. */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	/** Shows nothing, as nothing is loaded. */
	public void show() {
	}
}
