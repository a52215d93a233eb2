/*
 * Holds a contact's display name, avatar URL and xid for Java serialization, with plain getters
 * and setters and a toString that shows the name and avatar URL but not the xid.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;

/**
 * Deprecated - DO NOT USE.
 */
@Deprecated
public class DisplayContactDataHolder implements Serializable {

    /**
     * A fixed id lets serialized instances be read back while the class fields stay compatible.
     */
    private static final long serialVersionUID = -5674404581182385942L;

    private String mDisplayName;
    private String mAvatarUrl;
    private String mXid;

    public DisplayContactDataHolder(String name){
        setDisplayName(name);
    }

    public DisplayContactDataHolder(String name, String xid){
        setDisplayName(name);
        setXid(xid);
    }

    /**
     * Returns the avatar URL for this contact item.
     */
    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * Stores the argument as the value returned by getAvatarUrl.
     */
    public void setAvatarUrl(String contactId) {
        mAvatarUrl = contactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getXid(){
        return mXid;
    }

    public void setXid(String xid){
        mXid = xid;
    }

    @Override
    public String toString() {
        return "(display name: " + mDisplayName + ", avatar url: " + mAvatarUrl + ")\n";
    }

}
