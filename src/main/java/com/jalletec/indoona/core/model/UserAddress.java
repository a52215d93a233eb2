/*
 * Abstract base for addressable records with an avatar URL and a label. Its factory turns an
 * XmppUser into the matching subclass according to the user's type.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;

public abstract class UserAddress extends AbstractRecord implements Serializable  {

	private String avatarUrl;
	private String label;
	
	public static UserAddress fromUser(XmppUser user) {
		if(null != user) {
			// Only the types e164, ext and sys produce a result; a null user or any other type
			// gives null. For e164 the display name goes into the last name and the domain into
			// the first name.
			if("e164".equals(user.getType())) {
				Person person = new Person();
				person.setLastName(user.getDisplayName());
				person.setFirstName(user.getDomain());
				person.setIdentifier(user.getDisplayId());
				return person;
			} else if("ext".equals(user.getType())) {
				ContactProfile profile = new ContactProfile(user.getDisplayName());
				profile.setIdentifier(user.getDisplayId());
				return profile;
			} else if("sys".equals(user.getType())) {
				TitledItem local = new TitledItem(user.getDisplayName());
				local.setIdentifier(user.getDisplayId());
				return local;
			}
		}
		return null;
	}
	
	protected UserAddress() {}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public void setAvatar(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}	

	public String getLabel() {
		return label;
	}
}
