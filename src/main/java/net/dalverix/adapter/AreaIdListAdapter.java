/*
 * Flattens a list of areas into header rows and area rows for a pinned-header list with a side
 * index bar. The constructor groups the areas by section and sorts the section names. It then
 * builds one rows list and a MySectionIndexer from the area count of each section, and hands the
 * names to the side bar. The item, view-type and enabled methods all read that rows list. The
 * pinned-header and SectionIndexer methods pass position arithmetic to the indexer, and onScroll
 * lets a PinnedHeaderListView move its header as the list scrolls.
 */
package net.dalverix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalverix.R;
import net.dalverix.bean.AreaId;
import net.dalverix.ui.appWidget.MySectionIndexer;
import net.dalverix.ui.appWidget.MySideBar;
import net.dalverix.ui.appWidget.PinnedHeaderListView;

/**
 * The country list, grouped by section name: a header row (item_section) before the areas of
 * each section, sections in alphabetical order, areas in the given order. List positions count
 * the headers, as in SectionListAdapter; a header row's item is null.
 */
public class AreaIdListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
		SectionIndexer, AbsListView.OnScrollListener {

	/**
	 * Values returned by getItemViewType; both must stay below getViewTypeCount, which is 2.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ITEM = 1;

	private final LayoutInflater inflater;
	/** Rows: a String for a section header, an AreaId for an area. */
	private final List<Object> rows = new ArrayList<Object>();
	/**
	 * Sorted section names; index i here is section i for the indexer, the side bar and
	 * configurePinnedHeader.
	 */
	private final String[] mSections;
	private final MySectionIndexer mIndexer;

	public AreaIdListAdapter(LayoutInflater inflater, ArrayList<AreaId> areaIds, MySideBar mySideBar) {
		this.inflater = inflater;
		// Each group keeps the input order of its areas; the order of the groups themselves is
		// replaced by the sort below.
		Map<String, List<AreaId>> groups = new LinkedHashMap<String, List<AreaId>>();
		if (areaIds != null) {
			for (AreaId areaId : areaIds) {
				// An area without a section name is listed under the "#" section.
				String section = areaId.getSectionName() == null ? "#" : areaId.getSectionName();
				List<AreaId> group = groups.get(section);
				if (group == null) {
					group = new ArrayList<AreaId>();
					groups.put(section, group);
				}
				group.add(areaId);
			}
		}
		mSections = groups.keySet().toArray(new String[groups.size()]);
		// Strings sort by char code, so "#" comes before upper-case letters and upper-case before
		// lower-case.
		Arrays.sort(mSections);
		// counts[i] is the number of areas in section i, headers excluded; sections A with a1, a2
		// and B with b1 give rows A, a1, a2, B, b1 and counts 2, 1.
		Integer[] counts = new Integer[mSections.length];
		for (int i = 0; i < mSections.length; i++) {
			List<AreaId> group = groups.get(mSections[i]);
			counts[i] = group.size();
			rows.add(mSections[i]);
			rows.addAll(group);
		}
		mIndexer = new MySectionIndexer(mSections, counts);
		// mySideBar must not be null; it gets the same sorted array the indexer uses.
		mySideBar.setSections(mSections);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = rows.get(position);
		// Header rows give null, so click handlers must check the item before using it as an
		// AreaId.
		return row instanceof AreaId ? row : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof AreaId ? TYPE_ITEM : TYPE_SECTION;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return rows.get(position) instanceof AreaId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = rows.get(position);
		if (row instanceof AreaId) {
			// Reusing convertView without a check works because the list only passes back a view
			// of the same view type as this row.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.item_area, parent, false);
			AreaId areaId = (AreaId) row;
			((TextView) view.findViewById(R.id.tv_name)).setText(areaId.getArea());
			((TextView) view.findViewById(R.id.tv_number)).setText("+" + areaId.getCode());
			return view;
		}
		View view = convertView != null ? convertView : inflater.inflate(R.layout.item_section, parent, false);
		((TextView) view.findViewById(R.id.tv_section)).setText((String) row);
		return view;
	}

	/** 0: no header, 1: header at the top, 2: header pushed up by the next section's header. */
	@Override
	public int getPinnedHeaderState(int position) {
		// A negative position or an empty list means there is no header to pin.
		if (position < 0 || mSections.length == 0) {
			return 0;
		}
		// With rows A, a1, a2, B, b1 and B at position 3, position 2 is the last row of A and gets
		// state 2, so B pushes A's header up; -1 for a missing next section keeps state 1.
		int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		if (mSections.length == 0) {
			return;
		}
		// The header shows the name of the section the given position falls in; alpha is not
		// applied.
		String title = mSections[getSectionForPosition(position)];
		((TextView) header.findViewById(R.id.tv_section)).setText(title);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer.getSectionForPosition(position);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a PinnedHeaderListView gets its header updated; for other lists this listener does
		// nothing.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}
}
