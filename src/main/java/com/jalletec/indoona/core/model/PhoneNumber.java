/*
 * Phone number held as a country code and a suffix, together with a label and a sort key.
 * Instances are ordered by sort key.
 */
package com.jalletec.indoona.core.model;

import android.text.TextUtils;

import java.io.Serializable;

public class PhoneNumber implements Serializable, Comparable 
{

	private String label;
	private String sortKey;
	private String countryCode;
	private String suffix = "";

	public PhoneNumber(String label, String sortKey, String countryCode, String suffix) 
	{
		this.label = label;
		this.sortKey = sortKey;
		this.countryCode = countryCode;
		// An empty or null suffix becomes "", so country code 44 with no suffix gives
		// getFullNumber "+44".
		this.suffix = TextUtils.isEmpty(suffix) ? "" : suffix;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getSortKey() {
		return sortKey;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	public String getFullNumber() {
		return "+" + countryCode + suffix;
	}

	@Override
	public int compareTo(Object another) 
	{
		return compareSortKey((PhoneNumber)another);
	}
	
	public int compareSortKey(PhoneNumber another) 
	{
		int compareResult = 0;
		// A null sort key on this number compares equal to anything. When this key is set, the
		// other number's sort key must not be null.
		if(null != sortKey) 
			compareResult = sortKey.compareTo(another.getSortKey());
		return compareResult;
	}
}
