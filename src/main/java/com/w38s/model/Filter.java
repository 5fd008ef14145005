package com.w38s.model;

/**
 * Only keyword, category and the two flags are kept; the min price, max price and sort setters
 * drop their values.
 */
public class Filter {
    private String keyword;
    private String category;
    private boolean inStock;
    private boolean onSale;

    public String getKeyword() {
        return keyword;
    }

    public String getCategory() {
        return category;
    }

    public boolean isInStock() {
        return inStock;
    }

    public boolean isOnSale() {
        return onSale;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Discarded, as are setMaxPrice and setSortBy.
     */
    public void setMinPrice(int minPrice) {
    }

    public void setMaxPrice(int maxPrice) {
    }

    public void setSortBy(String sortBy) {
    }
}
