// Stand-in for the mobile-ads SDK: no ad service is reachable here, so no ad ever loads
// and no listener fires. Only the members the app calls are kept.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
