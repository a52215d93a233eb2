/*
 * Serializable group record holding member and admin id lists plus text fields, identified by a
 * key. Equality and hashing depend on the key alone, so two groups with different members but the
 * same key are equal and collide in sets and maps.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactGroup implements Serializable {
    
    private ArrayList<String> members;
    private ArrayList<String> admins;
    private String description;
    private String avatar;
    private String status;
    private String location;
    /**
     * The only field the constructor leaves null, while the text fields start empty. Set it before
     * this group is compared with another ContactGroup.
     */
    private String key;

    public ContactGroup(){
        members = new ArrayList<String>();
        admins = new ArrayList<String>();
        description = "";
        avatar = "";
        status = "";
        location = "";
    }

    /**
     * Returns the live list, so callers that add or remove members change this group.
     */
    public ArrayList<String> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }

    public ArrayList<String> getAdmins() {
        return admins;
    }

    public void setAdmins(ArrayList<String> admins) {
        this.admins = admins;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }    

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof ContactGroup) {
            // Calls equals on this group's key, so a null key here throws NullPointerException
            // when o is a ContactGroup.
            return getKey().equals(((ContactGroup) o).getKey());
        }
        // o is not a ContactGroup, so Object identity cannot match and the result is false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches the key-based equals, and a null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }

}
