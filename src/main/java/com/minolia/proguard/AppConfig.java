package com.minolia.proguard;

/**
 * Holds the version value "220" as a mutable string.
 */
public class AppConfig {
    public static String version = "220";
}
