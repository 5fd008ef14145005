package com.w38s.model;

/**
 * A notification of the notification list. read and forAdmin default to false, and id defaults
 * to 0.
 */
public class Store {
    private int id;
    private String title;
    private String message;
    private String link;
    private boolean read;
    private boolean forAdmin;
    private String date;

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isForAdmin() {
        return forAdmin;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The feedback flag is discarded and can't be read back.
     */
    public void setFeedback(boolean feedback) {
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
