package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable and recursive: children hold Category objects, so a whole tree is serialized
 * together. children may be null.
 */
public class Category implements Serializable {
    private String name;
    private String slug;
    private String iconUrl;
    private String description;
    private ArrayList<Category> children;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored list itself; null when no children were set.
     */
    public ArrayList<Category> getChildren() {
        return children;
    }

    public String getSlug() {
        return slug;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChildren(ArrayList<Category> children) {
        this.children = children;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
