package com.caldatro.app.network;

/**
 * On every error path, TokenRefresher calls onRefreshError and then onRefreshFailed.
 */
public interface TokenRefreshListener {
    void onRefreshSucceeded();
    void onRefreshError(String error);
    void onRefreshFailed();
}
