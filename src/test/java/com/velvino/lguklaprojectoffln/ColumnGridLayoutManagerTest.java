/*
 * Checks that ColumnGridLayoutManager replaces the span count given to its constructor with one
 * worked out from the RecyclerView's width once the list is laid out. It also checks that removing
 * and re-adding the list keeps the count already worked out. Each test builds an activity, puts a
 * 2000 px wide RecyclerView in a FrameLayout and idles the main looper so that layout happens.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // content_width 600dp = 1200 px, as in the manager's comment
public class ColumnGridLayoutManagerTest {

	@Test
	public void spanCountFollowsTheListWidthOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		// 3 is the span count used until the list has a width.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(manager);
		FrameLayout root = new FrameLayout(activity);
		root.addView(recycler, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(root);
		assertEquals(3, manager.getSpanCount()); // width unknown when attached
		// Idling the main looper runs the pending layout pass, which gives the list its 2000 px
		// width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, manager.getSpanCount()); // 2000 px / 5 = 400 = 1200 / 3
	}

	@Test
	public void spanCountStaysWhenTheListIsAttachedAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(manager);
		FrameLayout root = new FrameLayout(activity);
		root.addView(recycler, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		root.removeView(recycler);
		root.addView(recycler, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		// After the second attach and layout, the count must stay 5 rather than going back to the
		// constructor's 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, manager.getSpanCount());
	}
}
