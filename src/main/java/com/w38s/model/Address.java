package com.w38s.model;

import java.io.Serializable;

/**
 * Model Address; Serializable so it can travel in a fragment's arguments.
 */
public class Address implements Serializable {

    /**
     * Fields start as empty strings, so an Address that was never filled reads as blanks rather
     * than nulls.
     */
    private String street = "";
    private String city = "";
    private String state = "";
    private String country = "";
    private String postalCode = "";

    /**
     * Each getter maps null to "", so callers never get null even after a setter was passed null.
     */
    public String getCountry() {
        return country == null ? "" : country;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public String getCity() {
        return city == null ? "" : city;
    }

    public String getState() {
        return state == null ? "" : state;
    }

    public String getPostalCode() {
        return postalCode == null ? "" : postalCode;
    }

    /**
     * Null is stored as given. The getter hides it by returning "".
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
