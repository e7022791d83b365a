/*
 * Holds the signed-in user's tokens, profile details, consent state and agency consent records. It
 * can be built by one of four constructors: from tokens and names, from worker details, empty, or
 * from the JSON that toJson produces. toJson and the JsonObject constructor share the "session"
 * wrapper and its key names, so renaming a key in one needs the same change in the other.
 * findAgencyById searches the list given to setAgencies.
 */
package com.caldatro.app.account;

import com.google.gson.JsonObject;

import java.util.List;

public class Session {

    private String token;
    private String refreshToken;
    private String firstName;
    private String middleName;
    private String lastName;
    private String fullName;
    private String username;
    private String email;
    private String phone;
    private String customMode;
    private String consentStatus;
    private String serverUrl;
    /**
     * Held by reference from setAgencies; it stays null until setAgencies is called.
     */
    private List<ConsentRecord> agencies;
    private String userId;
    private long agencyId;
    private String agencyName;
    private String countryCode;
    private String profileId;
    private String accountType;

    public Session(String token, String refreshToken, String firstName, String middleName, String lastName, String username, String email, String phone) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        // Joined with no separator, e.g. "Ann" and "Lee" give "AnnLee". A null part is written as
        // "null", e.g. "nullLee".
        this.fullName = firstName + lastName;
        this.username = username;
        this.email = email;
        this.phone = phone;
    }

    public Session() {
    }

    /**
     * The signed-in worker as MainActivity copies it from the client.
     */
    public Session(String userId, String email, String firstName, String lastName, String phone, long agencyId, String agencyName, String countryCode) {
        this.userId = userId;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.agencyId = agencyId;
        this.agencyName = agencyName;
        this.countryCode = countryCode;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public List<ConsentRecord> getAgencies() {
        return agencies;
    }

    public void setConsentStatus(String consentStatus) {
        this.consentStatus = consentStatus;
    }

    public String getConsentStatus() {
        return consentStatus;
    }

    public String getCustomMode() {
        return customMode;
    }

    public void setCustomMode(String customMode) {
        this.customMode = customMode;
    }

    /**
     * A null content object, or one without "session", leaves every field null. Otherwise all six
     * keys must be present, and token, refreshToken and username non-null. A missing key makes get
     * return null and throw NullPointerException; a JSON null in those three throws on getAsString,
     * while in serverUrl, customMode or consentStatus it gives null. Names, email, phone and
     * agencies are not read back.
     */
    public Session(JsonObject content) {
        if (content != null) {
            if (content.has("session")) {
                JsonObject base = content.get("session").getAsJsonObject();
                this.token = base.get("token").getAsString();
                this.refreshToken = base.get("refreshToken").getAsString();
                this.serverUrl = base.get("serverUrl").isJsonNull() ? null : base.get("serverUrl").getAsString();
                this.customMode = base.get("customMode").isJsonNull() ? null : base.get("customMode").getAsString();
                this.username = base.get("username").getAsString();
                this.consentStatus = base.get("consentStatus").isJsonNull() ? null : base.get("consentStatus").getAsString();
            }
        }
    }

    public void setAgencies(List<ConsentRecord> agencies) {
        this.agencies = agencies;
    }

    /**
     * Null String fields are written as JSON null by addProperty. A session built with the worker
     * constructor therefore has null token, refreshToken and username, and its JSON cannot be read
     * back by the JsonObject constructor.
     */
    public JsonObject toJson() {
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.addProperty("refreshToken", refreshToken);
        session.addProperty("serverUrl", serverUrl);
        session.addProperty("customMode", customMode);
        session.addProperty("firstName", firstName);
        session.addProperty("middleName", middleName);
        session.addProperty("lastName", lastName);
        session.addProperty("fullName", fullName);
        session.addProperty("username", username);
        session.addProperty("email", email);
        session.addProperty("phone", phone);
        session.addProperty("consentStatus", consentStatus);
        // ConsentRecord has no toString of its own, so each entry is written as its class name and
        // hash code, and the list cannot be rebuilt from this text.
        session.addProperty("agencies", agencies != null ? agencies.toString() : "");

        JsonObject data = new JsonObject();
        data.add("session", session);

        return data;
    }

    @Override
    public String toString() {
        return "Session{" +
                "token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", firstName='" + firstName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", customMode='" + customMode + '\'' +
                ", consentStatus='" + consentStatus + '\'' +
                ", agencies=" + agencies +
                '}';
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Compares the argument with each record's getVersion and returns the first match, or null if
     * none matches. For example, with versions 1, 2, 2 and argument 2, the first version-2 record
     * is returned. setAgencies must have been called with a non-null list, since looping over null
     * throws NullPointerException.
     */
    public ConsentRecord findAgencyById(int agencyId) {
        ConsentRecord result = null;
        for (ConsentRecord agency : agencies) {
            if (agency.getVersion() == agencyId) {
                return agency;
            }
        }
        return result;
    }
}
