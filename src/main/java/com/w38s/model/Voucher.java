package com.w38s.model;

import java.io.Serializable;

/**
 * A blog category. Serializable, so it can travel as an Intent extra. The post count is not kept.
 */
public class Voucher implements Serializable {
    private int id;
    private String name;
    private String slug;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * Discarded; only id, name and slug are stored.
     */
    public void setTotalPosts(int totalPosts) {
    }
}
