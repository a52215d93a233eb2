/*
 * A list of FpsOption pairs that rejects an option whose key or value is already present, so each
 * key and each value appears at most once. findValue returns the value for a key, or -1.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.ArrayList;

class IntPairList extends ArrayList<FpsOption> {

	@Override
	public boolean add(FpsOption object) {
		// Routing add through addOption applies the duplicate check to plain add calls.
		return this.addOption((FpsOption) object);
	}

	public boolean addOption(FpsOption entry) {
		return (isDuplicate(entry) ? false : super.add(entry));

	}

	public int findValue(int key) {
		for (int i = 0; i < this.size(); i++) {
			if (((FpsOption) this.get(i)).getKey() == key) {
				return ((FpsOption) this.get(i)).getValue();
			}
		}
		return -1;
	}

	public boolean isDuplicate(FpsOption entry) {
		for (int i = 0; i < this.size(); i++) {
			if (((FpsOption) this.get(i)).getValue() == entry.getValue() || ((FpsOption) this.get(i)).getKey() == entry.getKey()) {
				return true;
			}
		}
		return false;
	}

}
