/*
 * Serializable group of Profile items with a key, a title and a boxed expanded flag, and the
 * constructor routes every value through the setters. getName returns the title, isTop the flag
 * and getApps the item list.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Section  implements Serializable {
    
    private String key;
    private String title;
    /**
     * Boxed, so a null passed to the constructor or setExpanded makes isTop throw
     * NullPointerException.
     */
    private Boolean expanded;    
    /**
     * Kept by reference, so getApps returns the caller's own list and later changes to it show
     * here.
     */
    private ArrayList<Profile> items;    
    
    public Section(String key, Boolean isExpanded, String title, ArrayList<Profile> items){
        this.setKey(key);
        this.setTitle(title);
        this.setExpanded(isExpanded);
        this.setItems(items);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExpanded(Boolean isExpanded) {
        this.expanded = isExpanded;
    }

    public String getName() {
        return title;
    }

    public boolean isTop() {
        return expanded;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Profile> getApps() {
        return items;
    }

    public void setItems(ArrayList<Profile> items) {
        this.items = items;
    }

}
