/*
 * The header view is never added as a child. onMeasure measures it with the list's own specs,
 * onLayout places it at the top and calls configureHeaderView, and dispatchDraw draws it after the
 * rows so it lies over them. mHeaderViewVisible carries configureHeaderView's last decision to
 * dispatchDraw. Besides onLayout, configureHeaderView must be called again whenever the first
 * visible position changes, or the header stays as last placed. The adapter kept by setAdapter
 * supplies both the pinned state and, as a SectionIndexer, the lookup for scollerToPos.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView that keeps the header of the first visible section pinned over its top. The adapter
 * tells per position whether the header is hidden (0), shown (1) or pushed up by the next section
 * (2). Without a header view or a PinnedHeaderAdapter it is a plain ListView.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Implemented by the adapter: getPinnedHeaderState returns one of the three states for a
	 * position, and configurePinnedHeader fills the header for that position and applies alpha
	 * from 0 to 255.
	 */
	public interface PinnedHeaderAdapter {
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;
	private static final int MAX_ALPHA = 255;

	/**
	 * Drawn by hand over the rows; null turns all pinning off.
	 */
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	/**
	 * Measured size of the header, used to lay it out at full width and height.
	 */
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private ListAdapter mAdapter;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// The header draws over the rows, so it must not leave a gap at the list's edge.
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Kept apart from getAdapter, which returns a wrapper when header or footer views are
		// added, and that wrapper would not be the PinnedHeaderAdapter itself.
		mAdapter = adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header gets the list's width spec, so it spans the list.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Always starts at the top; configureHeaderView then moves it for the pushed-up state.
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the pinned header for the given first visible position, asking the current adapter
	 * for the header's state and text.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || !(mAdapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) mAdapter;
		int state = adapter.getPinnedHeaderState(position);
		switch (state) {
		case PINNED_HEADER_GONE:
			// Only hides the header; it keeps its last text and position.
			mHeaderViewVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			// Relayout is needed only when an earlier pushed-up state left the header offset.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// An empty list has no first row to measure against, so the header is left as it was.
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int headerHeight = mHeaderView.getHeight();
			int y;
			int alpha;
			// When the first row's bottom rises above the header's height, the header slides up
			// with it and fades. Example: header 40 px and row bottom 30 give y = -10 and alpha =
			// 255 * 30 / 40 = 191. At bottom 0 the header is fully above the list and alpha is 0.
			if (bottom < headerHeight) {
				y = bottom - headerHeight;
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			} else {
				y = 0;
				alpha = MAX_ALPHA;
			}
			adapter.configurePinnedHeader(mHeaderView, position, alpha);
			// Skips the layout when the offset did not change since the last call.
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		default:
			break;
		}
		// Redraws so dispatchDraw picks up the new visibility, position and alpha.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && mHeaderViewVisible) {
			// Drawn after super so it covers the rows it pins over.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * Scrolls to the first row of the named section, looked up in the adapter's SectionIndexer.
	 * An unknown name does nothing.
	 */
	public void scollerToPos(String sectionName) {
		// Needs the adapter given to setAdapter to also be a SectionIndexer.
		if (sectionName == null || !(mAdapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) mAdapter;
		Object[] sections = indexer.getSections();
		if (sections == null) {
			return;
		}
		for (int i = 0; i < sections.length; i++) {
			// Compares the name to each section object with equals, so sections must equal the
			// plain name, for example by being Strings.
			if (sectionName.equals(sections[i])) {
				int position = indexer.getPositionForSection(i);
				// A -1 from the indexer leaves the list where it is; a matched name always ends
				// the search.
				if (position != -1) {
					setSelection(position);
				}
				return;
			}
		}
	}
}
