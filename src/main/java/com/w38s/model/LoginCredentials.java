package com.w38s.model;

import java.io.Serializable;

/**
 * Getters never return null: a null set through a setter reads back as an empty string.
 * Serializable so it can travel in a fragment's arguments.
 */
public class LoginCredentials implements Serializable {
    private String email = "";
    private String password = "";

    public String getEmail() {
        return email != null ? email : "";
    }

    public String getPassword() {
        return password != null ? password : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
