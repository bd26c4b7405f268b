package com.velvino.lguklaprojectoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// GridLayoutManager that picks its column count from the width of the attached RecyclerView.
public class ColumnGridLayoutManager extends GridLayoutManager {


	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;


	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns defaultSpanCount while detached or before the first layout, and never fewer columns
	 * than defaultSpanCount. defaultSpanCount must be positive because it is used as a divisor.
	 */
	protected final int computeSpanCount(int defaultSpanCount) {

		RecyclerView view = recyclerViewRef.get();
		if (view == null) {
			return defaultSpanCount;
		}

		// Width not known yet: recompute once the view has been laid out.
		if (view.getWidth() == 0) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountUpdater(view));
			return defaultSpanCount;
		}

		final Context context = view.getContext();
		if (ThemeUtils.useAdaptiveColumns(context)) {
			final int recyclerViewWidth = view.getWidth();
			// With content width 1200 and default 3, the target is 400. For a 2000 px view, the
			// deltas are 3→666 (266), 4→500 (100), 5→400 (0) and 6→333 (67); 67 exceeds the
			// previous 0, so the search stops at 5.
			final int targetGridItemWidth = ThemeUtils.getContentWidth(context) / defaultSpanCount;

			int optimalSpanCount = defaultSpanCount;
			int lastDelta = Integer.MAX_VALUE;
			int optimalDelta = Integer.MAX_VALUE;

			// Try up to 9 column counts starting at defaultSpanCount and keep the one whose
			// column width is closest to targetGridItemWidth; stop once the difference grows.
			for (int i = 0; i < 9; i++) {
				int currentSpan = defaultSpanCount + i;
				int currentSpanWidth = recyclerViewWidth / currentSpan;
				final int deltaW = Math.abs(currentSpanWidth - targetGridItemWidth);
				if (deltaW < optimalDelta) {
					optimalSpanCount = currentSpan;
					optimalDelta = deltaW;
				} else if (deltaW > lastDelta) {
					break;
				}
				lastDelta = deltaW;
			}
			return optimalSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	// Recomputes the span count after the first layout pass, then unregisters itself.
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;


		public SpanCountUpdater(RecyclerView recylerView) {
			this.recyclerView = recylerView;
		}

		@Override
		public final void onGlobalLayout() {

			// Before JELLY_BEAN only the older method name exists. The listener is removed before
			// setSpanCount() so the relayout it causes does not call it again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}


	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference, so the manager does not keep a detached RecyclerView alive.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept as the base count that SpanCountUpdater and later attaches start from.
		this.spanCount = spanCount;
	}
}
