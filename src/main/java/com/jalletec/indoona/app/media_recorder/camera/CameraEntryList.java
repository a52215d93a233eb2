/*
 * Holds a group of camera entries that each received a matching camera size from
 * CameraConfig.pickMatchingSize. The list is re-sorted with the given comparator after every add
 * or remove, so index 0 is the best entry. An entry with aspect ratio zero is a full match: it
 * replaces all held entries and sets fullMatch. capacity does not limit how many entries are kept;
 * it is only reported through getCapacity. locked is a one-way flag that group comparison uses to
 * hide duplicate groups.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import android.hardware.Camera;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraEntryList extends AbstractList {

	private final int capacity;

	private final Comparator<CameraEntry> comparator;
	private final List<Camera.Size> sizes;
	private ArrayList<CameraEntry> entries = new ArrayList<CameraEntry>();
	boolean fullMatch = false;
	private boolean locked = false;

	public CameraEntryList(int capacity, Comparator<CameraEntry> comparator, List<Camera.Size> sizes) {
		this.capacity = capacity;
		this.comparator = comparator;
		this.sizes = sizes;

	}

	@Override
	public boolean add(Object object) {
		return this.addEntry((CameraEntry) object);
	}

	public boolean addEntry(CameraEntry entry) {
		// Once an entry with zero aspect ratio is held, further entries are ignored
		if (!entries.isEmpty() && entries.get(0).getAspectRatio() == 0) {
			return true;
		}

		// An entry with no matching size is dropped, but add still reports true.
		Camera.Size size2 = CameraConfig.pickMatchingSize(sizes, entry);
		if (size2 != null) {
			entry.setTargetSize(size2);
			// A zero-ratio entry clears the others first, so it ends up alone in the list.
			if (entry.getAspectRatio() == 0) {
				entries.clear();
				fullMatch = true;
			}
			entries.add(entry);
			// The whole list is sorted on each add, which keeps getBest at index 0.
			Collections.sort(entries, comparator);
		}

		return true;
	}

	@Override
	public Object get(int index) {
		return this.getEntry(index);
	}

	public CameraEntry getEntry(int index) {
		return entries.get(index);
	}

	public int getCapacity() {
		return capacity;
	}

	public boolean isEmpty() {
		// entries is assigned once at construction and never set to null, so this reduces to
		// entries.isEmpty().
		return (entries == null ? false : entries.isEmpty());
	}

	public boolean remove(Object object) {
		boolean result = entries.remove(object);
		Collections.sort(entries, comparator);

		return result;
	}

	public int size() {
		return entries.size();
	}

	public boolean isFullMatch() {
		return fullMatch;
	}

	public String toString() {
		String result = "";
		for (CameraEntry entry : entries) {
			result += entry.toString();
		}
		return "[" + result + "]";
	}

	public CameraEntry getBest() {
		// Returns null for an empty group. Callers that compare groups dereference this value, so
		// such groups must hold at least one entry.
		return (isEmpty() ? null : this.getEntry(0));
	}

	public boolean isLocked() {
		return locked;
	}

	public void lock() {
		// No unlock method exists, so a locked group stays locked.
		if (!locked)
			locked = true;
	}

}
