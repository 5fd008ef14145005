package com.w38s.model;

/**
 * A transaction of a voucher, as its product page lists it; user (bought by a signed-in user)
 * defaults to false until setUser is called.
 */
public class Notification {
    private boolean user;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    public String getCustomerId() {
        return customerId;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isUser() {
        return user;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUser(boolean user) {
        this.user = user;
    }
}
