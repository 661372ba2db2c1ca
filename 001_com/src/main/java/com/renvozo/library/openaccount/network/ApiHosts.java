/*
 * Maps an environment number to a base URL: 2 and 1 each select their own host, and any other
 * value selects the default host.
 */
package com.renvozo.library.openaccount.network;

public class ApiHosts {
    public static String getBaseUrl(int env) {
        if (env == 2) {
            return "https://betaopenapi.account.example/";
        } else if (env == 1) {
            return "http://preopenapi.account.example/";
        } else {
            return "https://openapi.account.example/";
        }
    }
}
