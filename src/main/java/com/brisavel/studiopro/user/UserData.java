/*
 * Holds the account fields that UserApi serialises with Gson, which names each JSON key after its
 * field, so renaming a field changes what the server receives.
 */
package com.brisavel.studiopro.user;

/**
 * @brief A user's account details as the account server keeps them; the password is an MD5 hex
 * digest and the date of birth is yyyyMMdd. The setters return this so they can be chained.
 */
public class UserData {
    /**
     * Unset strings stay null, and Gson's default output leaves them out of the request body.
     */
    private String email;
    private String password;
    private String firstname;
    private String lastname;
    private String dob;
    private String country;
    /**
     * The three flags have no getters and default to false, so they are always sent, as false
     * unless set.
     */
    private boolean newsletterSubscription;
    private boolean specialOffers;
    private boolean canShareData;

    public UserData() {
    }

    /**
     * The password must already be the digest; nothing in this class hashes it.
     */
    public UserData(String email, String md5Password) {
        this.email = email;
        this.password = md5Password;
    }

    public String getEmail() {
        return email;
    }

    public UserData setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserData setPassword(String md5Password) {
        this.password = md5Password;
        return this;
    }

    public String getFirstname() {
        return firstname;
    }

    public UserData setFirstname(String firstname) {
        this.firstname = firstname;
        return this;
    }

    public String getLastname() {
        return lastname;
    }

    public UserData setLastname(String lastname) {
        this.lastname = lastname;
        return this;
    }

    public String getDob() {
        return dob;
    }

    /**
     * The value is stored as given; nothing in this class checks its format.
     */
    public UserData setDob(String dob) {
        this.dob = dob;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public UserData setCountry(String country) {
        this.country = country;
        return this;
    }

    public UserData setNewsletterSubscription(boolean newsletterSubscription) {
        this.newsletterSubscription = newsletterSubscription;
        return this;
    }

    public UserData setSpecialOffers(boolean specialOffers) {
        this.specialOffers = specialOffers;
        return this;
    }

    public UserData setCanShareData(boolean canShareData) {
        this.canShareData = canShareData;
        return this;
    }
}
