/*
 * A list of SizeOption entries that rejects an entry whose value, or whose width-and-height pair,
 * is already held. findValue returns the value for an exact size, or -1.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.ArrayList;

class SizeValueList extends ArrayList {

	@Override
	public boolean add(Object object) {
		return this.addOption((SizeOption) object);
	}

	public boolean addOption(SizeOption entry) {
		return (isDuplicate(entry) ? false : super.add(entry));

	}

	public int findValue(int width, int height) {
		for (int i = 0; i < this.size(); i++) {
			if (((SizeOption) this.get(i)).getWidth() == width && ((SizeOption) this.get(i)).getHeight() == height) {
				return ((SizeOption) this.get(i)).getValue();
			}
		}
		return -1;
	}

	public boolean isDuplicate(SizeOption entry) {
		for (int i = 0; i < this.size(); i++) {
			// && binds tighter than ||, so the test reads as "same value" or "same width and same
			// height".
			if (((SizeOption) this.get(i)).getValue() == entry.getValue() || ((SizeOption) this.get(i)).getWidth() == entry.getWidth()
					&& ((SizeOption) this.get(i)).getHeight() == entry.getHeight()) {
				return true;
			}
		}
		return false;
	}

}
