/*
 * Holds one user's cached contact fields with a version and the moment they were cached, and
 * judges from those whether the entry is usable and still fresh. Fields are set only by the
 * constructors and have no setters, so an entry does not change after creation.
 */
package com.jalletec.indoona.core.model.cache;

import com.jalletec.indoona.core.util.LinkUtils;

import java.util.concurrent.TimeUnit;

/**
 * Cache entry for user data
 */
public class CacheEntry
{
	private String firstName,lastName,account,phone,email,photoUrl;
	/**
	 * version stays 0 unless the seven- or eight-argument constructor supplies it; cachedAt is the
	 * epoch-millisecond time the entry's age is counted from.
	 */
	private long version=0, cachedAt;
	

	public CacheEntry (String account, String firstName, String lastName, String phone, String email, String photoUrl)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.account = account;
		this.phone = phone;
		this.email = email;
		this.photoUrl = photoUrl;
		this.version = 0;
		this.cachedAt = System.currentTimeMillis();
	}

	public CacheEntry (String account, String firstName, String lastName, String phone, String email, String photoUrl, long version)
	{
		this.firstName = firstName;
		this.account = account;
		this.lastName = lastName;
		this.phone = phone;
		this.email = email;
		this.photoUrl = photoUrl;
		this.version = version;
		this.cachedAt = System.currentTimeMillis();
	}

	/**
	 * Takes cachedAt from the caller instead of the clock, so isExpired judges the entry by that
	 * earlier time.
	 */
	public CacheEntry (String account, String firstName, String lastName, String phone, String email, String photoUrl, long version, long cachedAt)
	{
		this.firstName = firstName;
		this.account = account;
		this.lastName = lastName;
		this.phone = phone;
		this.email = email;
		this.photoUrl = photoUrl;
		this.version = version;
		this.cachedAt = cachedAt;
	}

	public String getLastName ()
	{
		return lastName;
	}

	public String getAccount ()
	{
		return this.account;
	}

	public String getPhotoUrl()
	{
		return photoUrl;
	}

	public String getFirstName ()
	{
		return this.firstName;
	}

	public String getPhone ()
	{
		return phone;
	}

	public String getEmail ()
	{
		return email;
	}


	/**
	 * Complete means last name and account are both non-empty per LinkUtils.isEmpty, plus at least
	 * one of phone or email; first name and photo URL are not checked.
	 */
	public boolean isComplete()
	{
		return (!LinkUtils.isEmpty((CharSequence) getLastName()) && !LinkUtils.isEmpty((CharSequence) getAccount()) && (!LinkUtils.isEmpty((CharSequence) getPhone()) || !LinkUtils.isEmpty((CharSequence) getEmail())));
	}

	public  boolean isExpired()
	{
		boolean expired= false;
		// Strictly older than seven days: cached 8 days ago is expired, exactly 7 days ago is not,
		// and a cachedAt in the future never is.
		if (System.currentTimeMillis()-cachedAt>TimeUnit.DAYS.toMillis(7))
		{
			expired = true;
		}
		return expired;
	}

	public long getCachedAt()
	{
		return cachedAt;
	}

	public long getVersion ()
	{
		return version;
	}
}
