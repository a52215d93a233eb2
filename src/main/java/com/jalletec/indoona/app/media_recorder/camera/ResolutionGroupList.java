/*
 * Keeps CameraEntryList groups sorted by the given comparator and re-sorts on every add. With
 * GroupComparator, the sorting also locks duplicate groups. getUnlockedSizes then yields one
 * SizeSelection per unlocked group, ranked by that group's capacity and built from its best entry.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ResolutionGroupList extends AbstractList {
	private static final String TAG = ResolutionGroupList.class.getCanonicalName();

	private final Comparator<CameraEntryList> comparator;

	private ArrayList<CameraEntryList> groups = new ArrayList<CameraEntryList>();

	public ResolutionGroupList(Comparator<CameraEntryList> comparator) {
		this.comparator = comparator;
	}

	@Override
	public boolean add(Object object) {
		return this.addGroup((CameraEntryList) object);
	}

	public boolean addGroup(CameraEntryList group) {
		groups.add(group);
		// The sort runs the comparator, which may lock groups, so calling getUnlockedSizes only
		// after all adds sees the final locks.
		Collections.sort(groups, comparator);

		return true;
	}

	@Override
	public Object get(int index) {
		return this.getGroup(index);
	}

	public CameraEntryList getGroup(int index) {
		return groups.get(index);
	}

	public List<SizeSelection> getUnlockedSizes() {
		List<SizeSelection> list = new ArrayList<SizeSelection>();
		for (CameraEntryList group : groups) {
			if (!group.isLocked())
				list.add(CameraEntry.toSizeSelection(group.getCapacity(), group.getBest()));
		}
		return list;
	}

	public boolean isEmpty() {
		// groups is assigned once and never set to null, so this reduces to groups.isEmpty().
		return (groups == null ? false : groups.isEmpty());
	}

	public int size() {
		return groups.size();
	}

	public String toString() {
		String result = "";
		for (CameraEntryList list : groups) {
			result += list.toString();
		}
		return "[" + result + "]";
	}

}
