package com.velvino.lguklaprojectoffln;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service the screens were made for. No ad network runs here: it shows no ad
// and leaves the screens' ad layout (R.id.contentAdLayout) empty.
public final class AdManager {

	private AdManager() {
	}

	// Would load an ad into adLayout; here it stays empty.
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	// Would refresh the ads when a screen comes back; here there are none.
	public static void refresh() {
	}
}
