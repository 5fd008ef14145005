package com.w38s.model;

/**
 * Notification holder; read defaults to false until setRead is called.
 */
public class Notification {
    private boolean read;
    private String title;
    private String body;
    private String link;
    private String timestamp;

    public String getLink() {
        return link;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isRead() {
        return read;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
