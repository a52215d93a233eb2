/*
 * Serializable user profile holding an account key, name parts, contact details, free-text fields
 * and several string lists. The constructor sets the core identity fields, and every other field
 * is filled through setters and stays null until then.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Profile implements Serializable
{

    private String accountKey;
    private String firstName;
    private String lastName;
    private String nickname;
    private String company;
    private String phone;
    private String jobTitle;
    private List<String> interests;
    private ArrayList<String> followers;
    private ArrayList<String> following;
    private List<String> aliases;
    private List<String> extraPhones;
    private String website;
    private String bio;
    private String location;
    private String gender;
    private String birthday;
    private String avatarUrl;
    private String timezone;
    private String status;

    /**
     * The parameter order is firstName, nickname, lastName, unlike the field order, so callers
     * must pass the nickname second. No argument is checked for null.
     */
    public Profile(String accountKey, String firstName, String nickname, String lastName, String phone, String timeZone, String avatarUrl)
    {
        super();
        this.accountKey = accountKey;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.phone = phone;
        this.avatarUrl = avatarUrl;
        this.timezone = timeZone;

        // Only these three lists start empty. followers and following stay null until their
        // setters run.
        interests = new ArrayList<String>();
        aliases = new ArrayList<String>();
        extraPhones = new ArrayList<String>();
    }


    public void setJobTitle(String jobTitle){this.jobTitle = jobTitle;}

    public void setCompany(String company){this.company = company;}

    public void setStatus(String status){this.status = status;}

    public String getStatus(){return status;}

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCompany(){return company;}

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public String getLocation() {
        return location;
    }

    public String getGender() {
        return gender;
    }


    public String getBirthday() {
        return birthday;
    }


    public String getWebsite() {
        return website;
    }


    public String getPhone()
    {
        return phone;
    }

    public String getJobTitle(){return jobTitle;}

    public String getAccountKey()
    {
        return accountKey;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setInterests(List<String> interests) { this.interests = interests; }

    /**
     * Keeps the caller's list by reference. getFollowers returns null until this is called.
     */
    public void setFollowers(ArrayList<String> followers) { this.followers = followers; }

    public ArrayList<String> getFollowers() { return followers; }

    public void setFollowing(ArrayList<String> following) { this.following = following; }

    public ArrayList<String> getFollowing() { return following; }

    public void setAliases(String[] aliases)
    {
        // Arrays.asList wraps the array in a fixed-size list. Adding or removing throws
        // UnsupportedOperationException, writes to the array show through, and a null array throws
        // NullPointerException.
        this.aliases = Arrays.asList(aliases);
    }

    public List<String> getAliases()
    {
        return aliases;
    }

    public void setExtraPhones(String[] extraPhones)
    {
        // Same fixed-size list as setAliases, replacing the growable empty list from the
        // constructor.
        this.extraPhones = Arrays.asList(extraPhones);
    }

    public List<String> getExtraPhones()
    {
        return extraPhones;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }


    public String getBio() {
        return bio;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public void setGender(String gender) {
        this.gender = gender;
    }


    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

}
