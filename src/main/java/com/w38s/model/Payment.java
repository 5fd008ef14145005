package com.w38s.model;

import java.io.Serializable;

/**
 * Serializable payment record. The amounts are plain ints, with decimals held separately, and
 * total isn't computed from amount, fee, tax or discount.
 */
public class Payment implements Serializable {
    private int amount;
    private String methodName;
    private String status;
    private int fee;
    private String reference;
    private int points;
    private int discount;
    private int tax;
    private int total;
    private String currency;
    private int decimals;
    private String note;

    public int getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public int getTax() {
        return tax;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getFee() {
        return fee;
    }

    public String getReference() {
        return reference;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDecimals() {
        return decimals;
    }

    public String getNote() {
        return note;
    }

    public int getPoints() {
        return points;
    }

    public int getDiscount() {
        return discount;
    }

    /**
     * Card number and payment token are not stored.
     */
    public void setCardNumber(String cardNumber) {
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPaymentToken(String paymentToken) {
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
