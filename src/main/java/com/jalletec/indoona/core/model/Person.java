/*
 * Serializable contact built on UserAddress that adds name parts, a phone, an xid, a visibility
 * flag and tag and group lists. getName combines lastName and surname through
 * ContactsUtils.joinNames, while firstName is only stored and returned.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jalletec.indoona.core.util.ContactsUtils;

/**
 * A contact entry whose name comes through the getName override below. New instances
 * start visible, with empty tag and group lists.
 */
public class Person extends UserAddress implements Serializable {

    private String firstName;
    private String lastName;
    private String surname;
    private String phone;
    private String xid;
    private boolean visible;

    /**
     * Both lists exist from construction and the getters return them live, so callers add to them
     * directly. addTag keeps duplicates.
     */
    private List<String> tags = new ArrayList<String>();

    public List<String> getGroups() {
        return groups;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Declared after the getters but still initialized when the object is built, before the
     * constructor body runs.
     */
    private List<String> groups = new ArrayList<String>();

    
    
    public Person() {
        super();
        this.visible = true;
    }
    

    public String getFirstName() {
        return firstName;
    }


    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void addTag(String tag){
        tags.add(tag);
    }


    public String getLastName() {
        return lastName;
    }


    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    public String getSurname() {
        return surname;
    }


    public void setSurname(String surname) {
        this.surname = surname;
    }


    @Override
    public String getName() {        
        // How the two parts are joined, nulls included, depends on ContactsUtils.joinNames.
        return ContactsUtils.joinNames(lastName, surname);
    }


    public boolean isVisible() {
        return visible;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    public String getXid() {
        return xid;
    }


    public void setXid(String xid) {
        this.xid = xid;
    }


    public String getPhone() {
        return phone;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    
    
}
