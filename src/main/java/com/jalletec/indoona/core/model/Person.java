package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jalletec.indoona.core.util.ContactsUtils;

/**
 * A contact entry whose name and label come through the UserAddress overrides below. New instances
 * start visible, with empty tag and group lists.
 */
public class Person extends UserAddress implements Serializable {

    private String firstName;
    private String lastName;
    private String avatarUrl;
    private String phone;
    private String email;
    private String userId;
    private boolean visible;

    private List<String> tags = new ArrayList<String>();

    /**
     * Returns the live list, so callers that change it change this person's groups.
     */
    public List<String> getGroups() {
        return groups;
    }

    public List<String> getTags() {
        return tags;
    }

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

    /**
     * Appends the tag as given, so duplicates and null are kept.
     */
    public void addTag(String tag){
        tags.add(tag);
    }


    public String getLastName() {
        return lastName;
    }


    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    public String getAvatarUrl() {
        return avatarUrl;
    }


    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    @Override
    public String getName() {        
        return ContactsUtils.joinNames(lastName, avatarUrl);
    }


    public boolean isVisible() {
        return visible;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    @Override
    public void setLabel(String email) {
        this.email = email;
    }


    public String getEmail() {
        return email;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    
    
}
