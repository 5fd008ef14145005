package com.w38s.model;

public class Courier {
    private String template;
    private boolean enabled;
    private String code;
    private String id;
    private int rate;
    private String name;
    private String cost;
    private String etd;

    public String getCost() {
        return cost;
    }

    public String getEtd() {
        return etd;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public String getId() {
        return id;
    }

    public String getTemplate() {
        return template;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The argument is dropped. Nothing about the round is stored and no getter returns it.
     */
    public void setRound(int round) {
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The argument is dropped. This class keeps no confirm-button state.
     */
    public void setConfirmButton(boolean confirmButton) {
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Getters such as isEnabled return false until this is called.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
