package com.w38s.model;

import java.io.Serializable;

/**
 * Model Order2
 */
public class Order2 implements Serializable {
    /**
     * All five flags start false and change only through their setters.
     */
    private boolean flagged;
    private boolean shipped;
    private boolean urgent;
    private boolean paid;
    private boolean refundable;

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isShipped() {
        return shipped;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isRefundable() {
        return refundable;
    }

    private String customerName;
    private String status;
    private String phone;
    private String email;
    private String code;
    private int quantity;
    private String date;
    private String note;
    private String location;
    private String city;
    private String zipCode;
    private String address;
    private String currency;
    private String reference;
    private String owner;
    private String category;
    /**
     * This is separate from quantity. Each has its own setter and getter, and neither is derived
     * from the other.
     */
    private int count;
    private String details;
    /**
     * Both product and courier hold a Tariff, so courier pricing uses the same fields as product
     * pricing.
     */
    private Tariff product;
    private Tariff courier;
    private String label;
    private String tag;
    private String kind;
    private int priority;
    private String summary;
    /**
     * Holds a CartItem, not a Payment or Filter.
     */
    private CartItem paymentMethod;

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setPaymentMethod(CartItem paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setShipped(boolean shipped) {
        this.shipped = shipped;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The argument is dropped. No field stores it and no getter returns it, so the value is lost.
     */
    public void setReserved(int reserved) {
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The argument is dropped. No taxable state is kept, unlike the other boolean flags.
     */
    public void setTaxable(boolean taxable) {
    }

    public String getStatus() {
        return status;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getPhone() {
        return phone;
    }

    public void setProduct(Tariff product) {
        this.product = product;
    }

    public String getEmail() {
        return email;
    }

    public void setCourier(Tariff courier) {
        this.courier = courier;
    }

    public String getCode() {
        return code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDate() {
        return date;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getNote() {
        return note;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getLocation() {
        return location;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getCity() {
        return city;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAddress() {
        return address;
    }

    public String getCurrency() {
        return currency;
    }

    public String getReference() {
        return reference;
    }

    public String getOwner() {
        return owner;
    }

    public String getCategory() {
        return category;
    }

    public int getCount() {
        return count;
    }

    public String getDetails() {
        return details;
    }

    public Tariff getProduct() {
        return product;
    }

    public Tariff getCourier() {
        return courier;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }

    public String getKind() {
        return kind;
    }

    public int getPriority() {
        return priority;
    }

    public String getSummary() {
        return summary;
    }

    public CartItem getPaymentMethod() {
        return paymentMethod;
    }
}
