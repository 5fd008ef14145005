package com.w38s.model;

/**
 * One slide of a home banner: the image to show and the url opened on click ("" for none).
 */
public class BannerItem {
    /**
     * Both fields stay null until set; null and "" are distinct values here.
     */
    private String image;
    private String url;

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
