/*
 * Serializable category node with id, title, icon URL and link, nesting further Category nodes
 * through children to form a tree of any depth.
 */
package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    private String id;
    private String title;
    private String iconUrl;
    private String link;
    /**
     * Null until setChildren; the list is stored and returned as given, not copied, so edits made
     * by a caller show through here.
     */
    private ArrayList<Category> children;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public String getTitle() {
        return title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setChildren(ArrayList<Category> children) {
        this.children = children;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
