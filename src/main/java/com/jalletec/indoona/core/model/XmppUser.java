/*
 * XMPP user record that can be passed between Android components as a Parcelable or serialized.
 * Its type and domain are split out of the xid through XmppUtils at construction. A type of "sys"
 * marks the user as a system user. A nested comparator sorts users by display name.
 */
package com.jalletec.indoona.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalletec.indoona.core.util.XmppUtils;

import java.io.Serializable;
import java.util.Comparator;

public class XmppUser extends AbstractRecord implements Parcelable, Serializable {

	private String name, domain, type, jid;
	private String nickname;
	private boolean system;
	
	public XmppUser(String user, String userName, String xid) {
		this(user, userName, xid, false);
	}

	public XmppUser(String user, String userName, String xid, boolean system) 
	{		
		setIdentifier(user);
				
		this.name = userName;
		this.system = system;
		this.jid = xid;
				
		// type and domain are derived from the xid once, here, and are not recomputed later.
		this.type = XmppUtils.getHostPart(xid);
		this.domain = XmppUtils.getPortPart(xid);
		
		// A type of "sys" forces the system flag on even when false was passed.
		if("sys".equals(type))
			this.system = true;		
	}
	
	public String getDisplayId() {
		return getIdentifier();
	}

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

	public String getDisplayName() {
		return name;
	}

	public String getDomain() {
		return domain;
	}
	
	public String getType() {
		return type;
	}
	
	public String getJid() {
		return jid;
	}
	
	public boolean isSystem() {
		return system;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public boolean isExternal() {
		return "ext".equals(getType());
	}
	
	public boolean isValid() {
		// A user is valid only when the name, the jid and the identifier are all non-empty.
		return !(TextUtils.isEmpty(name) || TextUtils.isEmpty(jid) || TextUtils.isEmpty(getDisplayId()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the Parcel constructor exactly. The system flag is
		// written as one byte, 1 or 0.
		out.writeString(getIdentifier());
		out.writeString(name);
		out.writeString(domain);
		out.writeString(type);
		out.writeString(jid);
		out.writeString(nickname);
		out.writeByte((byte)(system?1:0));
	}
	
	public static final Parcelable.Creator<XmppUser> CREATOR = new Parcelable.Creator<XmppUser>() {
	    @Override
	    public XmppUser createFromParcel(Parcel in) {
	        return new XmppUser(in);
	    }
	
	    @Override
	    public XmppUser[] newArray(int size) {
	        return new XmppUser[size];
	    }
	};
	
	private XmppUser(Parcel in) {
		setIdentifier(in.readString());
		this.name = in.readString();
		this.domain = in.readString();
		this.type = in.readString();
		this.jid = in.readString();
		this.nickname = in.readString();
		this.system = in.readByte()!=0;
	}
	
	public static class UserNameComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			return compareNames((XmppUser)obj1, (XmppUser)obj2);
		}

		public  int compareNames(XmppUser o1, XmppUser o2) {
			// A null user or name counts as an empty string and so sorts first. The comparison is
			// case-sensitive, unlike NamedItemComparator.
			String on1 = (o1!=null&&o1.getDisplayName()!=null)?o1.getDisplayName():"";
			String on2 = (o2!=null&&o2.getDisplayName()!=null)?o2.getDisplayName():"";
			return on1.compareTo(on2);
		}
	}
}
