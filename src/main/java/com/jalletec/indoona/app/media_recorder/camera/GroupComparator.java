/*
 * Orders CameraEntryList groups. When both groups are full matches they compare by capacity.
 * Otherwise their best entries are compared by area, width and height. Comparing has a side
 * effect: a tie can lock one group. That makes the final locks depend on the order in which a sort
 * compares groups.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.Comparator;

public class GroupComparator implements Comparator {

	public enum MatchSide {
		BOTH, LEFT, RIGHT, NONE
	}

	private static final String TAG = CameraEntryComparator.class.getCanonicalName();

	public GroupComparator() {
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return this.compareGroups((CameraEntryList) lhs, (CameraEntryList) rhs);
	}

	// Equal groups get locked so that only one of them is reported
	public int compareGroups(CameraEntryList g1, CameraEntryList g2) {
		int result = 0;

		MatchSide match = matchSide(g1, g2);
		switch (match) {
			case BOTH:
				// Adding 1 keeps the divisor nonzero when capacity is 0. Example: capacities 2 and
				// 5 give 3/6 = 0.5, so the result is -1.
				result = sign((double) (g1.getCapacity() + 1) / (double) (g2.getCapacity() + 1));
				break;
			case LEFT:
				// When only the left group is a full match and the best entries tie, the right
				// group is locked.
				result = g1.getBest().compareWith(g2.getBest());
				if (result == 0)
					g2.lock();
				break;
			case RIGHT:
				result = g1.getBest().compareWith(g2.getBest());
				if (result == 0)
					g1.lock();
				break;
			case NONE:
			default:
				result = g1.getBest().compareWith(g2.getBest());
				// With neither side a full match, a tie only spreads an existing lock. If neither
				// group is locked, nothing is locked.
				if (result == 0) {
					if (g1.isLocked())
						g2.lock();
					else if (g2.isLocked())
						g1.lock();
				}

		}
		return result;
	}

	private MatchSide matchSide(CameraEntryList g1, CameraEntryList g2) {
		return (g1.isFullMatch() && g2.isFullMatch() ? MatchSide.BOTH : g1.isFullMatch() ? MatchSide.LEFT : g2.isFullMatch() ? MatchSide.RIGHT : MatchSide.NONE);
	}

	int sign(double indiff) {
		if (indiff < 1)
			return -1;
		if (indiff > 1)
			return 1;
		return 0;
	}
}
