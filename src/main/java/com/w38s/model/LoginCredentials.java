package com.w38s.model;

import java.io.Serializable;

/**
 * A date range filter, the dates as dd-MM-yyyy text. Getters never return null: a null set
 * through a setter reads back as an empty string. Serializable so it can travel in a fragment's
 * arguments.
 */
public class LoginCredentials implements Serializable {
    private String fromDate = "";
    private String toDate = "";

    public String getFromDate() {
        return fromDate != null ? fromDate : "";
    }

    public String getToDate() {
        return toDate != null ? toDate : "";
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
