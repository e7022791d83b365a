/*
 * Declares a callback that receives a numeric code and a message.
 */
package com.caldatro.app.api;

public interface ResultCallback {
    void onResult(int code, String message);
}
