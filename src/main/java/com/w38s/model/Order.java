package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder; every field, including the items list, must stay serializable for that to
 * work.
 */
public class Order implements Serializable {
    private int total;
    private String invoiceNumber;
    private String productName;
    private String date;
    private String notes;
    private ArrayList<String> items;
    private int count;
    private String courier;
    private String trackingCode;

    public String getTrackingCode() {
        return trackingCode;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this order.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public String getDate() {
        return date;
    }

    public String getCourier() {
        return courier;
    }

    public int getTotal() {
        return total;
    }

    public String getProductName() {
        return productName;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getCount() {
        return count;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCourier(String courier) {
        this.courier = courier;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
