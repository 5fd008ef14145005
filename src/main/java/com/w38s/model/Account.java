/*
 * Holds an account's username, full name, email, phone and address, plus a nested
 * VerificationStatus with the otp text, a login-notify flag and an order verify password. It is
 * Serializable, nested status included, so the whole object can go into an Intent, as
 * AccountMenuFragment does when it opens the settings screen. Eight setters (age, birth date,
 * balance, avatar URL, note, status, referral code, bank name) accept a value and store nothing,
 * so only the six fields with getters can be read back.
 */
package com.w38s.model;

import java.io.Serializable;

public class Account implements Serializable {
    private String username;
    private String fullName;
    private String email;
    private String phone;
    private String address;
    /**
     * Null until setVerification is called; its type must stay Serializable, or serializing the
     * enclosing Account fails.
     */
    private VerificationStatus verification;

    public String getAddress() {
        return address;
    }

    public VerificationStatus getVerification() {
        return verification;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAge(int age) {
    }

    public void setBirthDate(String birthDate) {
    }

    public void setVerification(VerificationStatus verification) {
        this.verification = verification;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBalance(int balance) {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAvatarUrl(String avatarUrl) {
    }

    public void setNote(String note) {
    }

    public void setStatus(int status) {
    }

    public void setReferralCode(String referralCode) {
    }

    public void setBankName(String bankName) {
    }

    /**
     * Nested holder for the otp text, the login-notify flag and the order verify password;
     * loginNotify defaults to false until setLoginNotify runs.
     */
    public static class VerificationStatus implements Serializable {
        private String otp;
        private boolean loginNotify;
        private String orderVerifyPassword;

        public String getOtp() {
            return otp;
        }

        public String getOrderVerifyPassword() {
            return orderVerifyPassword;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        /**
         * setEmailVerified, setKtpVerified and setPhoneVerified drop their values.
         */
        public void setEmailVerified(boolean emailVerified) {
        }

        public void setKtpVerified(boolean ktpVerified) {
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public void setOrderVerifyPassword(String orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }

        public void setPhoneVerified(boolean phoneVerified) {
        }
    }
}
