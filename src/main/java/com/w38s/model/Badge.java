/*
 * Keeps only a badge's code and label strings; setSortOrder accepts an order value but stores
 * nothing, so none can be read back.
 */
package com.w38s.model;

public class Badge {
    private String code;
    private String label;

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSortOrder(int sortOrder) {
    }

    public void setCode(String code) {
        this.code = code;
    }
}
