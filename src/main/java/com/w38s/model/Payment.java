/*
 * Plain get/set holder for a voucher's id, name, image, prices, shipping, weight, quantity limits,
 * product id, and provider id and name. No setter validates a value or links one field to another.
 */
package com.w38s.model;

import java.io.Serializable;

/**
 * One voucher of a product, as the vouchers lists give it. Serializable so it can travel as an
 * Intent extra.
 */
public class Payment implements Serializable {
    private int id;
    private String name;
    private String image;
    /**
     * Numeric price, kept separate from priceStr: setPrice(5000) leaves priceStr unchanged, so a
     * caller that changes one must set the other itself.
     */
    private int price;
    private String priceStr;
    /**
     * Shipping and weight are ints that default to 0 until set; no unit is fixed here.
     */
    private int shipping;
    private int weight;
    /**
     * Both limits default to 0, and nothing here checks that minQty is at most maxQty or that
     * either is positive.
     */
    private int minQty;
    private int maxQty;
    /**
     * The product id is text, unlike the int id and providerId.
     */
    private String productId;
    private int providerId;
    private String providerName;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getMaxQty() {
        return maxQty;
    }

    public int getMinQty() {
        return minQty;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getShipping() {
        return shipping;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * The code and the shipping origin are not stored.
     */
    public void setCode(String code) {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public void setShippingFrom(String shippingFrom) {
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
