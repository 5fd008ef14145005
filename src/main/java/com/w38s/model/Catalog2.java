package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable value holder. Every field stays null until its setter is called.
 */
public class Catalog2 implements Serializable {
    private ArrayList<String[]> rows;
    private String title;
    private String label;
    private String description;
    private String image;
    private String code;
    private String id;

    public ArrayList<String[]> getRows() {
        return rows;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getRows.
     */
    public void setRows(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }
}
