package com.caldatro.app.session;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.account.Session;
import com.caldatro.app.api.SessionManager;

import java.util.Map;

/**
 * Process-wide state shared by the screens: the application, the signed-in route, data handed
 * from one screen to the next, the chosen region label and server URL.
 */
public class SessionState {

    private static SessionState instance;

    private GlobalClass globalClass;
    private Session route;
    private Map<Object, Object> data;
    private String token = "";
    private String serverUrl;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Null until a screen sets it, and again after clearData.
     */
    public Map<Object, Object> getData() { return data; }

    public void setData(Map<Object, Object> data) { this.data = data; }

    public void clearData() { data = null; }

    public Session getRoute() { return route; }

    public void setSession(Session route) { this.route = route; }

    public void clearRoute() { route = null; }

    public GlobalClass getGlobalClass() { return globalClass; }

    public void setGlobalClass(GlobalClass globalClass) { this.globalClass = globalClass; }

    /**
     * The client of the application, which holds the preferences.
     */
    public SessionManager getStorage() { return globalClass.getClient(); }

    /**
     * The region label chosen on the login screen, empty when none was chosen.
     */
    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    /**
     * Keeps the server URL chosen on the login screen.
     */
    public void onMessage(String serverUrl) { this.serverUrl = serverUrl; }

    /**
     * Forgets everything but the application, as on logout.
     */
    public void reset() {
        route = null;
        data = null;
        token = "";
        serverUrl = null;
    }
}
