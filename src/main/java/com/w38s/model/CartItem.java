/*
 * Holds one cart line's product name, image, price, quantity and note, all as strings. Price and
 * quantity are text, not numbers, so nothing here does arithmetic or range checks on them.
 */
package com.w38s.model;

public class CartItem {
    private String productName;
    private String productImage;
    private String price;
    private String quantity;
    private String note;

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getNote() {
        return note;
    }

    /**
     * Weight arrives as an int but is not stored; setStock likewise keeps nothing.
     */
    public void setWeight(int weight) {
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public void setStock(int stock) {
    }

    public void setNote(String note) {
        this.note = note;
    }
}
