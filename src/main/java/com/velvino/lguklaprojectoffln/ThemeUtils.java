package com.velvino.lguklaprojectoffln;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

// Theme look-ups of the playlist screens: theme attributes, the toolbar theme's colours, and the
// column settings of ColumnGridLayoutManager.
public final class ThemeUtils {

	private ThemeUtils() {
	}

	// The resource id a theme attribute points to (e.g. R.attr.toolbar_theme), 0 if it is not set.
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	// The colour a theme attribute holds (e.g. R.attr.colorPrimary), 0 if it is not set.
	public static int resolveColor(Context context, int attr) {
		return color(context, attr, 0);
	}

	// The context with the given theme (e.g. the toolbar theme) laid over the context's own.
	public static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	// The text colour of a (themed) context: the active colour of the controls and indicators.
	public static int getPrimaryColor(Context context) {
		return color(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	// The secondary text colour of a (themed) context: the inactive colour of the indicators.
	public static int getSecondaryColor(Context context, int activeColor) {
		return color(context, android.R.attr.textColorSecondary, activeColor);
	}

	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	// The width, in pixels, that the default column count of a grid is laid out for.
	public static int getContentWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.content_width);
	}

	private static int color(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
