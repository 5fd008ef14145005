/*
 * Carries one testimonial's author name, phone, message, timestamp and date as mutable fields,
 * plus an id and a published flag that can be set.
 */
package com.w38s.model;

/**
 * The user's testimonial for a transaction.
 */
public class Testimonial {
    private String name;
    private String phone;
    private String message;
    /**
     * Held as an int, so it takes values only up to Integer.MAX_VALUE. The date is a separate
     * string, and the class does not derive either one from the other.
     */
    private int timestamp;
    private String date;
    private int id;
    private boolean published;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getMessage() {
        return message;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
