/*
 * A list of QualityLevel entries that rejects any entry sharing a level or a bits-per-pixel value
 * with one already held. findLevel maps bits per pixel back to its level, or -1.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.ArrayList;

class QualityLevelList extends ArrayList {

	@Override
	public boolean add(Object object) {
		return this.addLevel((QualityLevel) object);
	}

	public boolean addLevel(QualityLevel entry) {
		return (isDuplicate(entry) ? false : super.add(entry));
	}

	public int findLevel(Double bitsPerPixel) {
		for (int i = 0; i < this.size(); i++) {
			// The Double argument is unboxed for an exact comparison, so a null argument throws
			// NullPointerException. A value that differs only by rounding is not found.
			if (((QualityLevel) this.get(i)).getBitsPerPixel() == bitsPerPixel) {
				return ((QualityLevel) this.get(i)).getLevel();
			}
		}
		return -1;
	}

	public boolean isDuplicate(QualityLevel entry) {
		for (int i = 0; i < this.size(); i++) {
			if (((QualityLevel) this.get(i)).getLevel() == entry.getLevel() || ((QualityLevel) this.get(i)).getBitsPerPixel() == entry.getBitsPerPixel()) {
				return true;
			}
		}
		return false;
	}

}
