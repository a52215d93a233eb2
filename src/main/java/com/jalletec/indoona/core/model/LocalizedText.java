package com.jalletec.indoona.core.model;

import java.io.Serializable;

/**
 * A title and a description in the user's language, as the app directory sends them.
 */
public class LocalizedText implements Serializable {

    private final String title;
    private final String description;

    public LocalizedText(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
