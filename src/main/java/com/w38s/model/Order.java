/*
 * Plain get/set holder for a post's id, title, thumbnail, content, author, category names, comment
 * count, date and slug; no setter validates or converts its value.
 */
package com.w38s.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A blog post. Serializable; every field, including the categories list, must stay serializable
 * for that to work.
 */
public class Order implements Serializable {
    private int id;
    private String title;
    private String thumbnail;
    private String content;
    private String author;
    /**
     * Null until setCategories runs; setCategories stores the caller's list itself, so edits the
     * caller makes afterwards appear here as well.
     */
    private ArrayList<String> categories;
    /**
     * Defaults to 0 until setTotalComments is called; a negative count is stored as given.
     */
    private int totalComments;
    /**
     * Kept as text exactly as set; nothing here parses it or checks a date format.
     */
    private String date;
    /**
     * Kept alongside id; neither is derived from the other or from the title.
     */
    private String slug;

    public String getSlug() {
        return slug;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this post.
     */
    public ArrayList<String> getCategories() {
        return categories;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
