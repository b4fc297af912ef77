/*
 * Wraps HttpURLConnection for one request per instance. SetPostData optionally sets a body, and
 * MakeRequest runs the request either on the caller's thread or on a new GIAsync thread. request
 * chooses the method, writes the body, reads the answer from the input or error stream, and makes
 * exactly one listener call.
 */
package com.elravo.giservices.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request: a POST when there is post data, a GET otherwise. OnSuccess gets the body of a
 * 2xx answer; anything else, a failed connection included, goes to OnError.
 */
public class GIHTTPHelper {
    /**
     * Used for the connect and for each read wait; a timeout ends in OnError.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    /**
     * null means a GET; any non-null value makes the request a POST.
     */
    private String postData = null;

    public GIHTTPHelper(String url) {
        this.url = url;
    }

    public GIHTTPHelper SetPostData(String postData) {
        this.postData = postData;
        return this;
    }

    /**
     * With async false the request runs on the calling thread; on Android's main thread that
     * throws NetworkOnMainThreadException, which ends in OnError.
     */
    public void MakeRequest(boolean async, final GIHTTPListener listener) {
        if (async) {
            new GIAsync(new Runnable() {
                @Override
                public void run() {
                    request(listener);
                }
            });
        } else {
            request(listener);
        }
    }

    private void request(GIHTTPListener listener) {
        String answer;
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // No Content-Type header is set; the body goes out as raw UTF-8 bytes.
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            code = connection.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which may be null when the server
            // sent no body, and then answer is "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = in == null ? "" : read(in);
            connection.disconnect();
        } catch (Exception e) {
            GILogger.d("GIHTTPHelper: " + url + ": " + e);
            listener.OnError(e.toString());
            return;
        }
        // Any code outside 2xx, including a 3xx that was not followed, goes to OnError as "HTTP "
        // plus the code, a colon and the body.
        if (code >= 200 && code < 300) {
            listener.OnSuccess(answer);
        } else {
            listener.OnError("HTTP " + code + ": " + answer);
        }
    }

    /**
     * Closes the stream when done and decodes the whole body as UTF-8, whatever charset the server
     * declares.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }
}
