package com.w38s.model;

/**
 * Product holder. The price is a String, so it is kept as given and not parsed into a number.
 */
public class ProductDetail {
    private String name;
    private String image;
    private String description;
    private String brand;
    private String category;
    private String price;
    private boolean available;

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getBrand() {
        return brand;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Defaults to false until setAvailable is called.
     */
    public boolean isAvailable() {
        return available;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
