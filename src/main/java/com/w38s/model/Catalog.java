package com.w38s.model;

import java.util.ArrayList;

/**
 * A region of the stored "regional" list: its id and name, and its cities.
 */
public class Catalog {
    private int id;
    private String name;
    private ArrayList<City> cities;

    public ArrayList<City> getCities() {
        return cities;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
