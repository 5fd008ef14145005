package com.w38s.model;

/**
 * A saved shipping address, as the addresses table holds it. The provinceId, cityId and id
 * fields start at 0 until set.
 */
public class Tariff {
    private int id;
    private String name;
    private String phone;
    private String postalCode;
    private String address;
    private String province;
    private int provinceId;
    private int cityId;
    private String city;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public int getCityId() {
        return cityId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getProvince() {
        return province;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Text kept as given. It is not derived from cityId, so the two can disagree if only one is
     * set.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }
}
