/*
 * Request type built from a username and a password.
 */
package com.caldatro.app.api.request;

public class CredentialRequest {

    public CredentialRequest(String username, String password) {
    }
}
