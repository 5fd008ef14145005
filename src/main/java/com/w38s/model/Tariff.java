package com.w38s.model;

/**
 * Plain holder. The price, shipping and id fields start at 0 until set.
 */
public class Tariff {
    private int id;
    private String name;
    private String code;
    private String providerName;
    private String providerCode;
    private String thumbnail;
    /**
     * Stored as a whole int. A preformatted display form, if any, goes in priceLabel.
     */
    private int price;
    private int shipping;
    private String priceLabel;

    public String getProviderCode() {
        return providerCode;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public int getShipping() {
        return shipping;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getPrice() {
        return price;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    /**
     * Text kept as given. It is not derived from price or shipping, so the two can disagree if
     * only one is set.
     */
    public void setPriceLabel(String priceLabel) {
        this.priceLabel = priceLabel;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
