/*
 * Base for typed HTTP calls: a subclass fixes the method, URL and parameters in its constructor
 * and turns the resulting HttpResponse into its own result type. The blocking run() performs the
 * request through doRequest, then hands the response to the subclass's run(HttpResponse). For GET,
 * buildGetUrl puts the parameters into the query string. For POST, encodeParams form-encodes them
 * and writeBody sends them as the body. IOExceptions are logged rather than thrown, so subclasses
 * still receive a response object when the connection fails, with status -1 when no status was
 * obtained.
 */
package com.quavatix.usagemonitor.android.network;

import android.net.Uri;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public abstract class NetworkRequest<T> {


    private final HttpMethod httpMethod;
    private final String url;
    private final Map<String, String> params;

    public NetworkRequest(HttpMethod httpMethod, String url, Map<String, String> params) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.params = params;
    }
    /**
     * Called by run() with the finished response; implementations convert it into the request's
     * result.
     */
    public abstract T run(HttpResponse result);
    public final T run() {
        return run(doRequest(httpMethod, url, params));
    }

    private static HttpResponse doRequest(HttpMethod httpMethod, String url, Map<String, String> params) {
        // Stays -1 if the URL cannot be built or the connection throws before a status arrives;
        // the body stays null unless the status is exactly 200.
        int httpStatusCode = -1;
        byte[] responseBytes = null;
        HttpURLConnection urlConnection = null;
        try {
            RMLog.logV("UMNetworkRequest Opening connection to " + url);

            URL urlObj;
            if (httpMethod == HttpMethod.GET) {
                urlObj = buildGetUrl(url, params);
            } else {
                urlObj = new URL(url);
            }

            if (urlObj == null) {
                RMLog.logE("UMNetworkRequest URL is null");
            } else {
                urlConnection = (HttpURLConnection) urlObj.openConnection();
                // Both timeouts are in milliseconds, so connecting and reading may each wait up to
                // 30 seconds.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                if (httpMethod == HttpMethod.POST) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // The body has to be written before getResponseCode, which sends the request
                    // and reads the reply.
                    writeBody(urlConnection, params);
                }
                httpStatusCode = urlConnection.getResponseCode();
                RMLog.logV("UMNetworkRequest httpStatusCode: " + httpStatusCode);
                if (httpStatusCode == 200) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Reads in 1 KB chunks until read returns -1 at end of stream; a 3000-byte
                    // body arrives as 1024, 1024 and 952 bytes.
                    while ((bytesRead = urlConnection.getInputStream().read(buffer)) > 0) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    responseBytes = baos.toByteArray();
                }
            }
        } catch (IOException e) {
            RMLog.logE("UMNetworkRequest exception: " + e.getMessage());
        } finally {
            // Releases the connection and its response stream, whatever the outcome.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new HttpResponse(responseBytes, httpStatusCode);
    }

    private static URL buildGetUrl(String url, Map<String, String> params) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (params != null) {
            // Each entry becomes an encoded query parameter added after any query already in url;
            // a null params map leaves the URL unchanged.
            for (String key : params.keySet()) {
                String value = params.get(key);
                RMLog.logV("UMNetworkRequest GET parameter: " + key + " = " + value);
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        URL urlObj = null;
        try {
            urlObj = new URL(uriBuilder.toString());
        } catch (MalformedURLException e) {
            RMLog.logE("MalformedURLException " + e.getMessage());
        }
        return urlObj;
    }

    private static void writeBody(HttpURLConnection urlConnection, Map<String, String> params) throws IOException {
        // With null params no body is written, so the POST goes out empty.
        if (params != null) {
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String encodedParams = encodeParams(params);
            writer.write(encodedParams);
            writer.flush();
            writer.close();
            os.close();
        }
    }

    /**
     * Produces form-encoded text in the map's iteration order: {a=1, b=x y} gives a=1&b=x+y.
     */
    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
            RMLog.logV("UMNetworkRequest POST parameter: " + key + " = " + value);
        }
        return result.toString();
    }

    public enum HttpMethod {
        GET, POST
    }
}
