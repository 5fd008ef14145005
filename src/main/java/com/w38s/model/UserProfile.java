/*
 * Plain get/set holder for a deposit's id, invoice id, amount text, payment id, logo and name,
 * status, expiry time, date and waiting-payment flag; values are stored as given, with no parsing
 * or checks.
 */
package com.w38s.model;

/**
 * A deposit as the deposit details screen reads it. The amount, success, in-process, refund and
 * expired setters keep nothing, so their values can't be read back.
 */
public class UserProfile {
    /**
     * Defaults to 0 until setId runs; invoiceId is a separate text identifier.
     */
    private int id;
    private String invoiceId;
    /**
     * The amount survives only as this text; setAmount's int does not touch it, so it stays null
     * unless setAmountStr is called.
     */
    private String amountStr;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    /**
     * Free text set only through setStatus; no boolean passed to the other state setters changes
     * it.
     */
    private String status;
    /**
     * Text form of the expiry; setExpired's flag does not update it, so it stays null until
     * setExpiredTime is called.
     */
    private String expiredTime;
    private boolean waitingPayment;
    private String date;

    public String getAmountStr() {
        return amountStr;
    }

    public String getDate() {
        return date;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public int getId() {
        return id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Defaults to false until setWaitingPayment is called.
     */
    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setAmount(int amount) {
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setExpired(boolean expired) {
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInProcess(boolean inProcess) {
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public void setRefund(boolean refund) {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }
}
