package com.minolia.proguard;

/**
 * Holds the version value "220" as a mutable string.
 */
public class AppConfig {
    public static String version = "220";

    /**
     * The setting yxo.server (a system property: scheme, host and port) replaces the scheme and
     * host of an address; unset, the address stays as it is.
     */
    public static String url(String address) {
        String server = System.getProperty("yxo.server");
        return server == null ? address : address.replaceFirst("^https?://[^/]+", server);
    }
}
