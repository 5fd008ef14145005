package com.w38s.model;

/**
 * A payment method of the stored payments list. Only id, name and the two flags are kept; the
 * rate, round and template setters drop their values.
 */
public class Filter {
    private String id;
    private String name;
    private boolean confirmButton;
    private boolean disabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isConfirmButton() {
        return confirmButton;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Discarded, as are setRound and setTemplate.
     */
    public void setRate(int rate) {
    }

    public void setRound(int round) {
    }

    public void setTemplate(String template) {
    }
}
