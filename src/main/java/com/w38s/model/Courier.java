package com.w38s.model;

/**
 * A transaction's courier (id, name, cost, etd), and also a testimonial or product review, whose
 * id holds its date and name the phone.
 */
public class Courier {
    private String message;
    private boolean user;
    private String userName;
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

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    public boolean isUser() {
        return user;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The argument is dropped. Nothing about the round is stored and no getter returns it.
     */
    public void setRound(int round) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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
     * Getters such as isUser return false until this is called.
     */
    public void setUser(boolean user) {
        this.user = user;
    }
}
