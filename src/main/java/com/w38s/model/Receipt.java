/*
 * Holds the pieces of one receipt (a title, a subtitle, a date, a serial number with its own
 * label, a list of table rows and a footer) as plain mutable fields with a getter and setter each.
 * No method builds or checks any value.
 */
package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A transaction receipt, shared as an image and printed. Serializable so it can travel as an
 * Intent extra. Every field stays null until its setter is called.
 */
public class Receipt implements Serializable {
    /**
     * Each array is one row of cells, and the class sets no cell count. setRows keeps the caller's
     * list itself, not a copy, so later changes to that list show through getRows.
     */
    private ArrayList<String[]> rows;
    private String date;
    private String footer;
    private String serialNumber;
    private String serialNumberLabel;
    private String subtitle;
    private String title;

    public ArrayList<String[]> getRows() {
        return rows;
    }

    public String getDate() {
        return date;
    }

    public String getFooter() {
        return footer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSerialNumberLabel() {
        return serialNumberLabel;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setRows(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumberLabel(String serialNumberLabel) {
        this.serialNumberLabel = serialNumberLabel;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
