/*
 * Orders camera entries by aspect ratio, then width, then height, using the same quotient-to-sign
 * test. A list sorted with it runs from the lowest aspect ratio upward.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.Comparator;

class CameraEntryComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return this.compareEntries((CameraEntry) lhs, (CameraEntry) rhs);
	}

	// Orders by aspect ratio, then by width, then by height
	public int compareEntries(CameraEntry entry1, CameraEntry entry2) {
		int result = 0;

		// Example: 4:3 (1.333) against 16:9 (1.778) gives a quotient of 0.75, so 4:3 sorts first.
		int res0 = sign(entry1.getAspectRatio() / entry2.getAspectRatio());
		int res1 = sign((double) entry1.getWidth() / entry2.getWidth());
		int res2 = sign((double) entry1.getHeight() / entry2.getHeight());

		if (res0 != 0) {
			result = res0;
		}
		else {
			if (res1 != 0) {
				result = res1;
			}
			else {
				result = res2;
			}
		}

		return result;
	}

	int sign(double indiff) {
		if (indiff < 1)
			return -1;
		if (indiff > 1)
			return 1;
		return 0;
	}
}
