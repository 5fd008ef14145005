package com.w38s.model;

/**
 * Plain profile holder. The height, subscription, newsletter, deleted and blocked setters keep
 * nothing, so their values can't be read back.
 */
public class UserProfile {
    private int age;
    private String name;
    private String email;
    private String birthDate;
    private String gender;
    private String city;
    private String province;
    private String postalCode;
    private boolean verified;
    private String avatarUrl;

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Age is stored separately and isn't derived from birthDate, so the two can disagree.
     */
    public int getAge() {
        return age;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getGender() {
        return gender;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Defaults to false until setVerified is called.
     */
    public boolean isVerified() {
        return verified;
    }

    public void setHeightCm(int heightCm) {
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setSubscribed(boolean subscribed) {
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setNewsletter(boolean newsletter) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setDeleted(boolean deleted) {
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setBlocked(boolean blocked) {
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
