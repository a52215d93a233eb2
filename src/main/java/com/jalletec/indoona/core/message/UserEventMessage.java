/*
 * Wraps a message stanza carrying the user_event extension and maps its event type to a
 * missed-call or new-user notice. fromStanza returns null for stanzas without that extension, and
 * each accessor reads the extension again from the stanza.
 */
package com.jalletec.indoona.core.message;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.e.extensions.UserEvent;
import com.jalletec.indoona.core.model.Person;

public class UserEventMessage extends BaseStanza
{
	public static enum UserEventType
	{
		MISSED_CALL,
		NEW_USER,
	}
	
	private UserEventMessage(org.jivesoftware.smack.packet.Message stanza)
	{
		super(stanza);
	}
	
	public static UserEventMessage fromStanza(org.jivesoftware.smack.packet.Message stanza)
	{
		org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "urn:xmpp:user_event");
		if (extension == null || !(extension instanceof UserEvent))
			return null;
		
		return new UserEventMessage(stanza);
	}
	
	public UserEventType getType()
	{
		UserEvent ext = getUserEvent();
		// Only the exact strings "missed_call" and "new_user" are recognised; anything else gives
		// null, for which getEventText returns an empty string.
		if ("missed_call".equals(ext.getEventType()))
		{
			return UserEventType.MISSED_CALL;
		}
		else
		if ("new_user".equals(ext.getEventType()))
		{
			return UserEventType.NEW_USER;
		}
		
		return null;
	}
	
	public String getSenderJid()
	{
		return getStanza() != null ? getStanza().getFrom() : null;
	}
	
	public Person getSenderContact()
	{
		return getUserEvent().getContact();
	}
	
	public String getEventText(BaseActivity activity)
	{
		String result = "";
		if (activity == null || getType() == null)
			return result;
		
		switch (getType())
		{
			case MISSED_CALL:
				result = activity.getString(R.string.misscall_implicit);
				break;
			case NEW_USER:
				result = activity.getString(R.string.newusr_implicit);
				break;
		}
		
		return result;
	}
	
	private UserEvent getUserEvent()
	{
		org.jivesoftware.smack.packet.PacketExtension ext = getStanza().getExtension("x", "urn:xmpp:user_event");
		return (UserEvent) ext;
	}
}
