package com.w38s.model;

/**
 * A product of the stored products list: its id, name and image, the labels its order form shows
 * for the provider, voucher and customer id, and whether it asks for a phone number.
 */
public class ProductDetail {
    private String id;
    private String name;
    private String image;
    private String providerLabel;
    private String voucherLabel;
    private String customerIdLabel;
    private boolean phoneNumberUsed;

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public String getImage() {
        return image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    /**
     * Defaults to false until setPhoneNumberUsed is called.
     */
    public boolean isPhoneNumberUsed() {
        return phoneNumberUsed;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public void setPhoneNumberUsed(boolean phoneNumberUsed) {
        this.phoneNumberUsed = phoneNumberUsed;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }
}
