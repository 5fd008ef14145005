package com.w38s.model;

import java.util.ArrayList;

/**
 * Holds a list of City items; total is stored separately and isn't derived from the list size.
 */
public class Catalog {
    private int total;
    private String title;
    private ArrayList<City> items;

    public ArrayList<City> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(ArrayList<City> items) {
        this.items = items;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
