package com.w38s.model;

import java.io.Serializable;

/**
 * The transaction list filter: product, destination number or customer id (sid) and a date
 * range. Serializable so it can travel in a fragment's arguments.
 */
public class Address implements Serializable {

    /**
     * Fields start as empty strings, so an Address that was never filled reads as blanks rather
     * than nulls.
     */
    private String product = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";
    private String postalCode = "";

    /**
     * Each getter maps null to "", so callers never get null even after a setter was passed null.
     */
    public String getToDate() {
        return toDate == null ? "" : toDate;
    }

    public String getProduct() {
        return product == null ? "" : product;
    }

    public String getSid() {
        return sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate == null ? "" : fromDate;
    }

    public String getPostalCode() {
        return postalCode == null ? "" : postalCode;
    }

    /**
     * Null is stored as given. The getter hides it by returning "".
     */
    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
