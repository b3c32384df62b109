/* Stand-in for the Adjust SDK: no Adjust here. */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
