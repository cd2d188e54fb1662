/*
 * Blocking GET for callers already off the main thread, a tolerant string read of a JSON key, and
 * the "N/A" stand-in for JSON null values that the list screens parse.
 */
package com.PeldaRex.stream;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Http {

    private static final Pattern NULO = Pattern.compile(":\\s*null(?=\\s*[,}])");

    private Http() {}

    /** Body of a GET; an error code throws Exception("HTTP <code>"). The token goes as a Bearer header. */
    static String get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return RequestNetwork.read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** The key's value as text, "" when it is missing or null. */
    static String str(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return "";
        return o.optString(key, "");
    }

    /** Each JSON null value becomes "N/A"; text that holds the letters null stays whole. */
    static String semNulos(String json) {
        return NULO.matcher(json).replaceAll(":\"N/A\"");
    }
}
