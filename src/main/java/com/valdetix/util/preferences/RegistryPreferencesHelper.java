package com.valdetix.util.preferences;

import java.util.prefs.Preferences;

/**
 * Reads the program's settings from the user's preferences (the registry on Windows).
 */
public class RegistryPreferencesHelper {

    private static final String PROXY_USER = "proxyUser";
    private static final String PROXY_PASSWORD = "proxyPassword";

    private RegistryPreferencesHelper() {
        // Private constructor prevents instantiation.
    }

    /**
     * Returns null when no proxy user is stored. A user without a password gets an empty one.
     */
    public static ProxySettings getProxySettings() {
        Preferences prefs = Preferences.userNodeForPackage(RegistryPreferencesHelper.class);
        String user = prefs.get(PROXY_USER, null);
        if (user == null)
            return null;
        return new ProxySettings(user, prefs.get(PROXY_PASSWORD, ""));
    }
}
