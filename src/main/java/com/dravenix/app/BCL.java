package com.dravenix.app;

/**
 * Builds the address of the app's server. The screens append their "&name=value" pairs to it.
 */
public class BCL {
    /** server is "host:port", as usr_info[2] holds it. */
    public String getUrl(String server) {
        return "http://" + server.trim() + "/?";
    }
}
