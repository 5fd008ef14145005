/*
 * Carries one transaction between screens. It holds five status flags, customer, delivery and
 * price text, counts, and references to two Tariff objects and a CartItem. Each value is set on
 * its own and read back unchanged, with no validation, defaults beyond Java's or derived fields.
 * Because it is Serializable, an instance can be put into an Intent extra or a Bundle and read
 * back as a copy.
 */
package com.w38s.model;

import java.io.Serializable;

/**
 * One row of the transaction list.
 */
public class TransactionItem implements Serializable {
    /**
     * All five flags start false and are set independently, so nothing here prevents two from
     * being true at once or all from being false.
     */
    private boolean cancel;
    private boolean expired;
    private boolean inProcess;
    private boolean success;
    private boolean waitingPayment;

    public boolean isCancel() {
        return cancel;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    /**
     * String fields stay null until set and their getters return them unchanged, unlike the
     * Address getters, which turn null into "".
     */
    private String customerName;
    private String status;
    private String date;
    private String email;
    private String code;
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String image;
    private String note;
    private String location;
    private String city;
    private String zipCode;
    private String customerId;
    /**
     * Preformatted price text kept as given, and no numeric price is stored alongside it.
     */
    private String priceStr;
    private String reference;
    private String owner;
    private String providerName;
    /**
     * Starts at 0 and is stored without range checks.
     */
    private int count;
    private String details;
    /**
     * Both product and courier hold a Tariff.
     */
    private Tariff product;
    /**
     * Set separately from product, so the two may refer to the same Tariff, to different ones, or
     * be null.
     */
    private Tariff courier;
    private String label;
    private String tag;
    private String voucherName;
    /**
     * Any int is accepted, and ordering by it, if any, happens elsewhere.
     */
    private int priority;
    private String summary;
    /**
     * Held by reference and null until setPaymentMethod is called.
     */
    private CartItem paymentMethod;

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setPaymentMethod(CartItem paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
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

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * The argument is dropped, since there is no field or getter for it.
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
     * The argument is dropped. No refund state is kept, unlike the other boolean flags.
     */
    public void setRefund(boolean refund) {
    }

    public String getStatus() {
        return status;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDate() {
        return date;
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

    public int getId() {
        return id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getImage() {
        return image;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getNote() {
        return note;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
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

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getReference() {
        return reference;
    }

    public String getOwner() {
        return owner;
    }

    public String getProviderName() {
        return providerName;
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

    public String getVoucherName() {
        return voucherName;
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
