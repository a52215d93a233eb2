/*
 * Base for items that expose a name, with a comparator that orders them by name ignoring case.
 * When either name is null the two compare as equal.
 */
package com.jalletec.indoona.core.model;

import java.util.Comparator;

public abstract class NamedItem 
{	
	public abstract String getName();
	
	public static class NamedItemComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			return compareNames((NamedItem)obj1, (NamedItem)obj2);
		}

		public  int compareNames(NamedItem o1, NamedItem o2) {
			String on1 = o1.getName();
			String on2 = o2.getName();
			if(null != on1 && null != on2)
				return on1.compareToIgnoreCase(on2);
			return 0;
		}
	}
}
