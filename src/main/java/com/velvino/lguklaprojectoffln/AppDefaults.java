package com.velvino.lguklaprojectoffln;

import android.content.Context;

// The app's name as the screens show it, e.g. in "Listening to ..." when a track has no title.
public final class AppDefaults {

	private AppDefaults() {
	}

	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
