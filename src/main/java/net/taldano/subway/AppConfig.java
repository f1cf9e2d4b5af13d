/*
 * Holds the server base URL, and the home page URL built from it.
 */
package net.taldano.subway;

public class AppConfig {
    // 服务器地址：本机的服务器替身 (java stubs/ApiServer.java)
    public static final String SERVER_URL = "http://127.0.0.1:18080/";
    public static final String HOME_PAGE_URL = SERVER_URL + "index.html";
}
