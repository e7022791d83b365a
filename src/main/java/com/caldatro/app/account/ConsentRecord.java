/*
 * Holds one consent record: a type, a version and consent data. The data is kept as a JSON string,
 * so the object stays Serializable. getConsentData parses that string back, and setConsentData
 * stores an object's text form. The three-argument constructor fills the data with the default
 * structure from createDefaultConsent.
 */
package com.caldatro.app.account;

import com.google.gson.JsonObject;
import com.caldatro.app.tools.AppUtils;

import java.io.Serializable;

public class ConsentRecord implements Serializable {
    private String consentType;
    private int version;
    private String consentData;

    public ConsentRecord() {
    }

    /**
     * The field is a String, so edits to the returned object are kept only after passing it back
     * to setConsentData.
     */
    public JsonObject getConsentData() {
        return AppUtils.parseJsonObject(consentData);
    }

    public int getVersion() {
        return version;
    }

    public String getConsentType() {
        return consentType;
    }

    public JsonObject createDefaultConsent() {
        JsonObject value = new JsonObject();
        value.addProperty("value", false);
        value.addProperty("lastRequest", "");
        JsonObject consentData = new JsonObject();
        // The same value object goes under all four keys, so a change made to one through the
        // returned object shows under all of them.
        consentData.add("restrictData", value);
        consentData.add("agencyConsent", value);
        consentData.add("dataAccessRequest", value);
        consentData.add("dataRemoval", value);
        return consentData;
    }

    public ConsentRecord(String consentType, int version, boolean defaultValue) {
        this.consentType = consentType;
        this.version = version;
        this.consentData = createDefaultConsent().toString();
    }

    public void setConsentData(JsonObject consentData) {
        this.consentData = consentData.toString();
    }
}
