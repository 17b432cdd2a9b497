/*
 * Opens HTTP GET streams and closes streams without throwing. openGetHttpSourceInputStream follows
 * redirects and returns the body only for status 200, and null for any other status. Callers must
 * therefore check for null, and pass the stream to closeInputStream, which accepts null.
 */
package com.melmefen.imagereader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class StreamUtils {

    /**
     * Opens a GET request.
     *
     * @return the body, or null when the answer is not 200.
     */
    public static InputStream openGetHttpSourceInputStream(String urlString) throws IOException {
        InputStream in = null;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // Urls with other schemes, such as file:, are refused before any request is made.
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }
        try {
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure during setup, connect or the status read, including an IOException, is
            // logged and rethrown as an IOException with a fixed message.
            throw new IOException("Error connecting");
        }
        // Null here means the server answered with a status other than 200.
        return in;
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Gives exactly what openGetHttpSourceInputStream gives, including null for a status other
     * than 200.
     */
    public static InputStream fetchHttpGetInputStream(String urlString) throws IOException {
        return openGetHttpSourceInputStream(urlString);
    }
}
