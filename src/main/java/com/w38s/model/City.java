package com.w38s.model;

/**
 * A city of a region, filled from the stored "regional" list (id, name, postal_code).
 */
public class City {
    private int id;
    private String name;
    /**
     * Kept as an int, so leading zeros of a code are lost; no getter reads it.
     */
    private int postalCode;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
