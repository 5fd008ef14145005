package com.w38s.model;

/**
 * Store holder. open and verified default to false, and reviewCount defaults to 0.
 */
public class Store {
    private int reviewCount;
    private String logoUrl;
    private String name;
    private String city;
    private boolean open;
    private boolean verified;
    private String description;

    public String getDescription() {
        return description;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The featured flag is discarded and can't be read back.
     */
    public void setFeatured(boolean featured) {
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
