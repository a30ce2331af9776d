package com.melretia.config;

/**
 * Server bases by prefix index ("sp_prefix_index"), with no trailing slash. The base is a setting:
 * the system property "melretia.server" points it at another machine; by default it is this one.
 */
public class UrlPrefixUtils {

    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089";

    public static String getServerURL(int prefixIndex) {
        return System.getProperty("melretia.server", DEFAULT_SERVER_URL);
    }
}
