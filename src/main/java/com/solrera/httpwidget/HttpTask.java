package com.solrera.httpwidget;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the first URL given to execute() off the main thread; any further URLs are ignored.
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... urls) {
        String response;

        try {
            response = getContent(urls[0]);
        } catch (IOException ex) {
            // On failure, including HTTP error statuses, null is returned, so the caller can tell
            // it from a body.
            response = null;
        }

        return response;
    }

    private String getContent(String urlPath) throws IOException {
        StringBuilder buf = new StringBuilder();
        URL url = new URL(urlPath);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        int code = urlConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_MOVED_PERM && code != HttpURLConnection.HTTP_MOVED_TEMP
                && code != HttpURLConnection.HTTP_SEE_OTHER && code != 307 && code != 308) {
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Every line gets a trailing \n, so CRLF line endings come back as plain newlines.
                buf.append(inputLine).append("\n");
            }

            in.close();
            return buf.toString();
        } else {
            // A redirect that the connection did not follow itself (one to another protocol) is
            // followed by recursing on its Location header.
            return getContent(urlConnection.getHeaderField("Location"));
        }
    }
}
