/*
 * Opens HTTP connections with a 30-second connect timeout, a 30-second read timeout and no
 * caching. getConnection only configures the connection; the request goes out when the caller asks
 * for the stream through getInputStream.
 */
package ru.pribeto.coinsprice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP-соединения с сервером цен
 */
public class NetworkUtils {

    /**
     * Milliseconds, as setConnectTimeout and setReadTimeout expect.
     */
    private static final int TIMEOUT = 30000;

    public static HttpURLConnection getConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
