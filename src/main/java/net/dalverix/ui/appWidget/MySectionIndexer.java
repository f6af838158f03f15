/*
 * Maps section indexes to list positions and back for a list that places a header row before each
 * section's items, computing every section's start once in the constructor.
 */
package net.dalverix.ui.appWidget;

import android.widget.SectionIndexer;

/**
 * Section index of a list that shows one header row before the items of each section. Positions
 * count those header rows: section i starts at the sum of (count + 1) of the sections before it.
 */
public class MySectionIndexer implements SectionIndexer {

	private final String[] mSections;
	private final int[] mPositions;

	public MySectionIndexer(String[] sections, Integer[] counts) {
		mSections = sections == null ? new String[0] : sections;
		// Only as many sections as both arrays cover get positions. With four sections and three
		// counts, section 3 gets -1 from getPositionForSection.
		int len = counts == null ? 0 : Math.min(counts.length, mSections.length);
		mPositions = new int[len];
		int position = 0;
		for (int i = 0; i < len; i++) {
			mPositions[i] = position;
			// Example: counts {2, 3, 1} give starts 0, 3 and 7. A null count adds only its header
			// row.
			position += (counts[i] == null ? 0 : counts[i]) + 1;
		}
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mPositions.length) {
			return -1;
		}
		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Scans for the last section starting at or before the position, so position 4 gives
		// section 1. Negative positions, or an empty index, give 0.
		int section = 0;
		for (int i = 0; i < mPositions.length; i++) {
			if (mPositions[i] <= position) {
				section = i;
			} else {
				break;
			}
		}
		return section;
	}
}
