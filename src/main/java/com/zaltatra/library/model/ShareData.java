package com.zaltatra.library.model;

/**
 * What the game shares, read by Gson from its JSON.
 */
public class ShareData {
    private String title;
    private String message;
    private String imagePath;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImagePath() {
        return imagePath;
    }
}
