package com.w38s.model;

/**
 * One question of the FAQ list; the content may be HTML.
 */
public class Faq {
    private int id;
    private String title;
    private String content;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returned exactly as stored, with no parsing or escaping of any markup.
     */
    public String getContent() {
        return content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
