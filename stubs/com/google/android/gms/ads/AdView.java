// Stand-in for the ad service's banner view: it reaches no ad network and shows no ad. It keeps
// the request it was handed, so that a run can see the banner was asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest loadedRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only stores it, unlike the real AdView, which requests an ad.
	 */
	public void loadAd(AdRequest request) {
		loadedRequest = request;
	}

	public AdRequest getLoadedRequest() {
		return loadedRequest;
	}
}
