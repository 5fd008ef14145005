/*
 * Holds one transaction's product, voucher, payment, customer, price, status, shipping and courier
 * details as mutable fields, each filled only through its setter. No method computes anything.
 * Values are stored as given and read back unchanged, so the meaning and format of each value
 * belong to whoever fills the object. Being Serializable, the whole graph, including the nested
 * shipping addresses and courier, goes through Java serialization together.
 */
package com.w38s.model;

import java.io.Serializable;

/**
 * A transaction as the transaction details screen reads it.
 */
public class Transaction implements Serializable {
    /**
     * The int fields read 0 and the booleans false until their setters run. Unlike an unset String
     * field, which reads null, an unset one cannot be told apart from a real 0 or false.
     */
    private int id;
    private String image;
    /**
     * productId and paymentId are text, while voucherId and providerId are ints, so each kind of
     * id must be passed in its own type.
     */
    private String productId;
    private String productName;
    private String providerName;
    private int voucherId;
    private String voucherName;
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    private String customerId;
    private String phone;
    private int quantity;
    /**
     * Both amounts are kept as text. The class does no arithmetic, parsing or formatting on them.
     */
    private String originalAmount;
    private String priceStr;
    private String date;
    private String status;
    private String sn;
    private String statusInfo;
    private String expiredTime;
    /**
     * These status flags are separate fields, and nothing here keeps them exclusive, so any mix of
     * them can be set at once.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    /**
     * Java serialization of a Transaction throws NotSerializableException if any of these three
     * fields holds an object whose class is not Serializable. A null field serializes without
     * error.
     */
    private ShippingAddress shippingFrom;
    private ShippingAddress shippingTo;
    private Courier courier;
    private String awbNumber;
    private String deliveryStatus;
    private int providerId;
    private boolean refund;
    private boolean expired;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getPhone() {
        return phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getSn() {
        return sn;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public ShippingAddress getShippingFrom() {
        return shippingFrom;
    }

    public ShippingAddress getShippingTo() {
        return shippingTo;
    }

    public Courier getCourier() {
        return courier;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    /**
     * Stores the reference it is given, so later changes to that address object also appear
     * through getShippingFrom.
     */
    public void setShippingFrom(ShippingAddress shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public void setShippingTo(ShippingAddress shippingTo) {
        this.shippingTo = shippingTo;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
