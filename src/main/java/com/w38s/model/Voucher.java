package com.w38s.model;

import java.io.Serializable;

/**
 * Serializable, so it can travel as an Intent extra. The discount percent is not kept.
 */
public class Voucher implements Serializable {
    private int amount;
    private String code;
    private String expiryDate;

    public int getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Discarded; only amount, code and expiry date are stored.
     */
    public void setDiscountPercent(int discountPercent) {
    }
}
