/*
 * Posts each batch of events to the stats server as one request and waits for the reply. The
 * constructor encodes token, package, locale and country into the query once; sendStatMessage
 * builds the body and reads the advertising id at send time. serverUrl is static, so setting it
 * redirects the later sends of every Connector, as the tests do. Failures and answers other than
 * 200 are only logged under the WazzSdk tag; nothing is thrown to the caller or retried.
 */
package com.telratro.sdk.api;

import android.util.Log;

import com.telratro.sdk.WazzUserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends a batch of events to the stats server as one HTTP POST: one event's getBase64() a line,
 * the sender in the query. serverUrl is the server's address.
 */
public class Connector {
    private static final String LOG_TAG = "WazzSdk";
    public static String serverUrl = "http://localhost:8765/";

    private final String senderQuery;
    private final WazzUserInfo user;

    public Connector(String token, String packageName, String locale, String country, WazzUserInfo user) {
        // Every part goes through encode, so a null country gives "&country=" with an empty value.
        senderQuery = "?token=" + encode(token) + "&package=" + encode(packageName)
                + "&locale=" + encode(locale) + "&country=" + encode(country);
        this.user = user;
    }

    public void sendStatMessage(Event[] events) {
        StringBuilder body = new StringBuilder();
        for (Event event : events) {
            body.append(event.getBase64()).append('\n');
        }

        try {
            // The advertising id is read now, since it may have been set after init.
            URL url = new URL(serverUrl + senderQuery + "&aid=" + encode(user.getUserAdvertisingId()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Stats server answered " + code);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error sending events: " + e.getMessage());
        }
    }

    private static String encode(String value) {
        // null becomes an empty value, so an id not yet set sends "&aid=" with nothing after it
        // rather than the word null.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
