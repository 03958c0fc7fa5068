package com.dorvarel.lagu_nazia_marwiana.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Picks a column count whose width best matches a reference column width, once the RecyclerView
 * has a measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int mSpanCount;

	/**
	 * A weak reference avoids holding the view after it is detached. It is cleared in
	 * onDetachedFromWindow.
	 */
	protected WeakReference<RecyclerView> mRecyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView mRecyclerView;

		public ColumnLayoutListener(RecyclerView rv) {
			mRecyclerView = rv;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself first so that it runs once per registration.
				mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutMgr = (GridLayoutManager) mRecyclerView.getLayoutManager();
			final int initialSpanCount = mSpanCount;
			layoutMgr.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(initialSpanCount));
			// The adapted count is applied, but the base count stays the one to adapt from.
			mSpanCount = initialSpanCount;
		}
	}

	protected final int computeSpanCount(final int initialSpanCount) {
		RecyclerView recyclerView = mRecyclerViewRef.get();
		if (recyclerView == null) {
			return initialSpanCount;
		}

		// A width of 0 means the view is not measured yet, so the computation is deferred to the
		// next global layout.
		if (recyclerView.getWidth() == 0) {
			recyclerView
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return initialSpanCount;
		}

		int newSpanCount = initialSpanCount;

		Context ctx = recyclerView.getContext();
		if (DisplayUtils.useAdaptiveColumns(ctx)) {
			int spanCountMin = initialSpanCount;
			int rvWidth = recyclerView.getWidth();

			// The span count must be at least 1 here, or this division fails.
			int desiredColWidth = (DisplayUtils.getReferenceWidth(ctx) / initialSpanCount);
			int lastColCheckResult = Integer.MAX_VALUE;
			int currColCheckResult = Integer.MAX_VALUE;

			// Searches the column count whose width is closest to the desired one.
			int thisColumnCheck;
			// This tries the base count up to count + 8 and never goes below the base count.
			// For example, with a reference width of 1080, a count of 2 and an rvWidth of 1920,
			// the target is 540. The distances are 420, 100 and 60 for 2, 3 and 4 columns, and 156
			// for 5, which stops the loop, so the result is 4. A tie keeps the smaller count.
			for (int i = 0; i < 9; i++) {
				thisColumnCheck = spanCountMin + i;
				currColCheckResult = Math.abs((rvWidth / thisColumnCheck) - desiredColWidth);
				if (currColCheckResult < lastColCheckResult) {
					lastColCheckResult = currColCheckResult;
					newSpanCount = thisColumnCheck;
				} else if (currColCheckResult > lastColCheckResult) {
					break;
				}
			}
		}

		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		mRecyclerViewRef = new WeakReference<>(view);
		super.setSpanCount( computeSpanCount(mSpanCount) );
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		mRecyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		mSpanCount = spanCount;
	}

}
