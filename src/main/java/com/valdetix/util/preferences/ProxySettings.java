package com.valdetix.util.preferences;

/**
 * The credentials for the web proxy, when one asks for them.
 */
public class ProxySettings {

    private final String proxyUser;
    private final String proxyPassword;

    public ProxySettings(String proxyUser, String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
