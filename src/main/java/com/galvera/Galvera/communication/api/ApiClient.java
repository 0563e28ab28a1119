/*
 * Sends GET requests, the only HttpMethod, to the game-services server, one new thread per call,
 * and gives the result back on the main thread. request reads the base URL from settings and
 * builds a main-looper Handler on the caller's thread. The worker thread then calls send, which
 * reads the whole body into memory while it reports progress. send returns the body as a
 * JSONObject or a String, depending on the handler's type. A missing URL, a non-2xx status, bad
 * JSON or an I/O error reaches onFailure instead of onSuccess. GalveraContext must be set first,
 * or reading the URL throws on the caller's thread.
 */
package com.galvera.Galvera.communication.api;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.settings.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

// Talks to the game-services server whose base URL the game stored under kGalveraApiUrl.
public class ApiClient {

    /**
     * send passes name() as the request method, so each constant must be a valid HTTP method name.
     */
    public static enum HttpMethod {
        GET
    }

    /**
     * Runs off the main thread. onSuccess and onFailure come on the main thread; onProgress comes
     * on the request's own thread with the bytes read so far.
     */
    public static void request(final HttpMethod method, final String path, final HttpEntity body, final ResponseHandler handler) {
        // The URL is read once, before the thread starts; a null is reported from the worker
        // thread so that it reaches onFailure like any other error.
        final String baseUrl = SettingsStore.getString("kGalveraApiUrl");
        // A Handler on the main looper can be posted to from the worker thread; its tasks run only
        // when the main looper processes them.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (baseUrl == null) {
                        throw new IllegalStateException("No API URL set under kGalveraApiUrl");
                    }
                    final Object result = send(method, baseUrl + path, body, handler);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    // Any Exception (IOException, JSONException, IllegalStateException) is caught;
                    // Errors are not, and they end the thread without a callback.
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static Object send(HttpMethod method, String url, HttpEntity body, ResponseHandler handler) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // setDoOutput must come before getOutputStream, which HttpURLConnection refuses
            // otherwise; without a body nothing is written.
            if (body != null) {
                connection.setDoOutput(true);
                body.writeTo(connection.getOutputStream());
            }
            int status = connection.getResponseCode();
            // Only 200 to 299 pass; e.g. a 404 gives IOException "HTTP 404 for <url>" before any
            // of the body is read.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Each read takes at most 4096 bytes, and onProgress gets the running total; a
            // 10,000-byte body gives at least three calls, the last with 10000.
            for (int read; (read = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, read);
                handler.onProgress(content.size());
            }
            // The body is always decoded as UTF-8, whatever charset the server names.
            String text = content.toString("UTF-8");
            // For a JsonResponseHandler, a body that is not one JSON object throws JSONException,
            // which ends in onFailure; other handlers get the raw text.
            return handler instanceof JsonResponseHandler ? new JSONObject(text) : text;
        } finally {
            // This runs on success and on every exception, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
