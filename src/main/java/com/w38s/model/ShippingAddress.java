/*
 * Holds a delivery address as text: recipient name, phone, street, city, province and postal code.
 * The postal code is a string, so leading zeros survive.
 */
package com.w38s.model;

public class ShippingAddress {
    /**
     * All six fields are null until their setters run.
     */
    private String city;
    private String postalCode;
    private String street;
    private String recipientName;
    private String phone;
    private String province;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * The city id passed here is discarded.
     */
    public void setCityId(int cityId) {
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Like setCityId, keeps nothing: only the province name given to setProvince can be read back,
     * never its id.
     */
    public void setProvinceId(int provinceId) {
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }
}
