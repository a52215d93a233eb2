/*
 * Serializable value for something a chat screen can open: an id, display text, an avatar URL, an
 * active flag and one of the four Kind constants. Only note and kind can change after
 * construction.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;

public class ChatTarget implements Serializable {
    public enum Kind {
        CHAT, GROUP_CHAT, USER_INFO, GROUP_INFO 
    }
    
    private String targetId;
    private String name;
    private String avatarUrl;
    /**
     * The constructor does not set this, so it is null until setNote is called.
     */
    private String note;
    private String subtitle;
    private String lastMessage;
    private boolean active;

    /**
     * The constructor always overwrites this initializer, so a null kind passed there stays null.
     */
    private Kind kind = Kind.CHAT;
    
    public ChatTarget(String id, String name, String avatarUrl, String subtitle, String lastMessage, boolean active, Kind kind){
        this.targetId = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.kind = kind;
        this.subtitle = subtitle;
        this.lastMessage = lastMessage;
        this.active = active;
    }
    

    public String getTargetId() {
        return targetId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }


    public Kind getKind() {
        return kind;
    }


    public void setKind(Kind kind) {
        this.kind = kind;
    }


    public String getNote() {
        return note;
    }


    public void setNote(String note) {
        this.note = note;
    }


    public String getSubtitle() {
        return subtitle;
    }


    public String getLastMessage() {
        return lastMessage;
    }


    public boolean isActive() {
        return active;
    }
    
}
