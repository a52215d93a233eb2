package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds temporary contact data, optionally backed by a profile.
 * 
 */
public class ContactProfile extends UserAddress implements Serializable
{
	/**
	 * key doubles as the name returned by getName; it is set once in the constructor and never
	 * changed here.
	 */
	private String key;
	private String label2;
	private List<String> tags = new ArrayList<String>();
	/**
	 * May stay null; every profile getter then returns an empty string instead of failing.
	 */
	private Profile profile;
	/**
	 * Create a new ContactProfile object
	 * @param key
	 */
	public ContactProfile (String key) 
	{
		this.key  = key;
	}

	@Override
	public String getName ()
	{
		return key;
	}
	
	/**
	 * Associate a profile to this object.
	 * The object profile is used to access user data.
	 * @param p
	 */
	public void setProfile(Profile p)
	{
		this.profile  = p;
	}

	/**
	 * Set the label associated with this contact.
	 * @param label
	 */
	public void setLabel2 (String label)
	{
		this.label2 = label;
	}
	
	/**
	 * Get the label associated with this contact.
	 * @return the contact label
	 */
	public String getLabel()
	{
		return label2;
	}
	
	/**
	 * Get profile name
	 * @return the profile name or an empty string
	 */
	public String getProfileName ()
	{
		return profile==null? "" : profile.getFirstName();
	}
	
	/**
	 * Get profile status
	 * @return the profile status
	 */
	public String getProfileStatus ()
	{
		return profile==null? "" : profile.getCompany();
	}
	
	/***
	 * Get profile photo
	 * @return the profile photo full path name
	 */
	public String getProfileAvatar ()
	{
		return profile==null? "" : profile.getStatus();
	}
	
	/**
	 * get profile email
	 * @return the profile email
	 */
	public String getProfileEmail ()
	{
		return profile==null? "" : profile.getAccountKey();
	}
	
	/**
	 * get profile phone
	 * @return the profile phone
	 */
	public String getProfilePhone ()
	{
		return profile==null? "" : profile.getPhone();
	}
	
	/**
	 * Get profile address
	 * @return the profile address
	 */
	public String getProfileAddress ()
	{
		return profile==null? "" : profile.getJobTitle();
	}
	
	/**
	 * Get profile id
	 * @return the profile id
	 */
	public String getProfileId ()
	{
		return profile==null? "" : profile.getLastName();
	}
	
	/**
	 * Associate a list of tags with this object
	 * @param list
	 */
	public void setTags(List<String> list)
	{
		// A null list is ignored and the current tags are kept. Otherwise the tags are replaced by
		// the list's elements, copied, so later changes to the caller's list do not show here.
		if (list!=null)
		{
			tags.clear();
			tags.addAll(list);
		}
	}
	
	/**
	 * Checks if this object contains a specific tag
	 * @param tag the tag to check
	 * @return true if exists or false in case of not exists
	 */
	public boolean hasTag (String tag)
	{
		// Matching uses equals, and duplicates are kept by setTags.
		return tags.contains(tag);
	}
}
