package com.jalletec.indoona.core.model;

import java.io.Serializable;

/**
 * Summary of a chat or info screen target. Only kind and transaction id can change after construction.
 */
public class ChatTarget implements Serializable {
    public enum Kind {
        CHAT, GROUP_CHAT, USER_INFO, GROUP_INFO 
    }
    
    private String targetId;
    private String peerDescription;
    private String avatarUrl;
    private String transactionId;
    private String peerDisplayName;
    private String peerAvatarUrl;
    private boolean active;

    private Kind kind = Kind.CHAT;
    
    public ChatTarget(String id, String peerDescription, String avatarUrl, String peerDisplayName, String peerAvatarUrl, boolean active, Kind kind){
        this.targetId = id;
        this.peerDescription = peerDescription;
        this.avatarUrl = avatarUrl;
        // The constructor overwrites the CHAT default with whatever is passed, including null.
        this.kind = kind;
        this.peerDisplayName = peerDisplayName;
        this.peerAvatarUrl = peerAvatarUrl;
        this.active = active;
    }
    

    public String getTargetId() {
        return targetId;
    }

    public String getPeerDescription() {
        return peerDescription;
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


    /**
     * Null until setNote is called, because the constructor does not take it.
     */
    public String getTransactionId() {
        return transactionId;
    }


    public void setNote(String transactionId) {
        this.transactionId = transactionId;
    }


    public String getPeerDisplayName() {
        return peerDisplayName;
    }


    public String getPeerAvatarUrl() {
        return peerAvatarUrl;
    }


    public boolean isActive() {
        return active;
    }
    
}
