/*
 * Runs HTTP requests over HttpURLConnection on the calling thread. get and post drive an
 * HttpCallback: first onStart, then for post onConnected after connecting, then onSuccess for
 * status 200 or onError otherwise, and finally onFinish from the finally block on every path,
 * including early returns. postForResponse and postBytes return an HttpResponse instead, holding
 * the HTTP status or error codes 1 to 4. All four methods copy only headers whose name and value
 * are both non-empty, and they share a connect loop that retries only on connect timeouts, with
 * the timeout growing on each attempt.
 */
package com.renvozo.library.openaccount.network;

import android.text.TextUtils;
import android.util.Log;

import com.renvozo.library.openaccount.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlConnectionRequester extends HttpRequester {
    private static final String TAG = UrlConnectionRequester.class.getSimpleName();

    /**
     * Appends the encoded query to url and reads the whole answer as text. onStart comes first,
     * even before the URL is parsed, so a malformed URL still produces onStart, onError(2) and
     * onFinish.
     */
    @Override
    public void get(String url, HashMap<String, String> query, HashMap<String, String> header, HttpCallback callback) {
        InputStreamReader reader = null;
        String httpUrl;
        try {
            if (callback != null) {
                callback.onStart();
            }
            String queryStr = buildQuery(query);
            httpUrl = url + (queryStr != null ? queryStr : "");
            URL requestUrl = new URL(httpUrl);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            // Only the read timeout is set here; the connect timeout is set on each attempt in the
            // loop below.
            connection.setReadTimeout(readTimeout);
            if (header != null && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty name or value are dropped rather than sent as empty
                    // headers.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        connection.setRequestProperty(name, value);
                    }
                }
            }
            // With the default 10000 ms and 3 attempts, the connect timeouts are 10 s, 20 s and 30
            // s. The third SocketTimeoutException reports code 3 and returns, and finally still
            // calls onFinish. Other IOExceptions are not retried and fall through to code 2. With
            // maxRetries 0 the loop is skipped, and the connection is made implicitly by the first
            // read of the response.
            for (int i = 0; i < maxRetries; i++) {
                try {
                    Log.d(TAG, "Try connect ro resource: " + i);
                    connection.setConnectTimeout(connectTimeout * (i + 1));
                    connection.connect();
                    break;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (i == maxRetries - 1) {
                        if (callback != null) {
                            callback.onError(3, null);
                        }
                        return;
                    }
                }
            }
            // 4xx/5xx statuses keep their body in the error stream, so those reach onError with
            // their HTTP code and body.
            reader = new InputStreamReader(responseStream(connection));
            // readLine drops line terminators, so a body with several lines arrives joined into
            // one string.
            BufferedReader bfs = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bfs.readLine()) != null) {
                builder.append(line);
            }
            // The status was already fetched by responseStream, so this call does not send a
            // second request.
            int code = connection.getResponseCode();
            // Only 200 counts as success; other 2xx statuses and 3xx statuses also go to onError
            // along with their body.
            if (code == HttpURLConnection.HTTP_OK && callback != null) {
                callback.onSuccess(code, builder.toString(), httpUrl);
            } else if (code != HttpURLConnection.HTTP_OK && callback != null) {
                callback.onError(code, builder.toString());
            }
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException catch because SocketTimeoutException is
            // a subclass of it; it covers read timeouts and any timeout outside the connect loop.
            if (callback != null) {
                callback.onError(4, null);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(2, null);
            }
        } catch (Exception e) {
            // Anything that is not an IOException, such as a runtime exception, becomes code 1.
            if (callback != null) {
                callback.onError(1, null);
            }
        } finally {
            // Close failures are only printed, so onFinish is still reached.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Sends body as form-encoded bytes and reports results the same way as get. Unlike get,
     * onStart is called only after the connection is configured, so a malformed URL produces
     * onError(2) and onFinish without onStart.
     */
    @Override
    public void post(String url, HashMap<String, String> body, HashMap<String, String> header, HttpCallback callback) {
        DataOutputStream out = null;
        InputStreamReader reader = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (header != null && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        connection.setRequestProperty(name, value);
                    }
                }
            }
            if (callback != null) {
                callback.onStart();
            }
            // A null or empty body map produces null data, so the write below throws and the
            // generic catch reports code 1.
            byte[] data = buildBody(body);
            for (int i = 0; i < maxRetries; i++) {
                try {
                    Log.d(TAG, "Try connect ro resource: " + i);
                    // Uses the same growing connect timeout as get: 10 s, 20 s and 30 s with the
                    // defaults.
                    connection.setConnectTimeout(connectTimeout * (i + 1));
                    connection.connect();
                    break;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (i == maxRetries - 1) {
                        if (callback != null) {
                            callback.onError(3, null);
                        }
                        return;
                    }
                }
            }
            // Reached after a successful connect or, with maxRetries 0, without any connect
            // attempt.
            if (callback != null) {
                callback.onConnected();
            }
            out = new DataOutputStream(connection.getOutputStream());
            out.write(data);
            out.flush();
            // Closing here ends the request body before the response is read; the finally block
            // closes it again.
            out.close();
            reader = new InputStreamReader(responseStream(connection));
            BufferedReader bfs = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bfs.readLine()) != null) {
                builder.append(line);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK && callback != null) {
                callback.onSuccess(code, builder.toString(), url);
            } else if (code != HttpURLConnection.HTTP_OK && callback != null) {
                callback.onError(code, builder.toString());
            }
        } catch (SocketTimeoutException e) {
            if (callback != null) {
                callback.onError(4, null);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(2, null);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(1, null);
            }
        } finally {
            try {
                // Close errors are only printed, so onFinish below is still reached.
                if (out != null) {
                    out.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Form post that returns status and raw bytes instead of calling back. The body is encoded
     * before the try, and the HttpResponse is filled on every path, with its body left null on
     * every error.
     */
    @Override
    public HttpResponse postForResponse(String url, HashMap<String, String> body, HashMap<String, String> header) {
        DataOutputStream out = null;
        BufferedInputStream input = null;
        ByteArrayOutputStream baos = null;
        HttpResponse response = new HttpResponse();
        byte[] data = buildBody(body);
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (header != null && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        connection.setRequestProperty(name, value);
                    }
                }
            }
            for (int i = 0; i < maxRetries; i++) {
                try {
                    Log.d(TAG, "Try connect ro resource: " + i);
                    connection.setConnectTimeout(connectTimeout * (i + 1));
                    connection.connect();
                    break;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (i == maxRetries - 1) {
                        response.statusCode = 3;
                        return response;
                    }
                }
            }
            out = new DataOutputStream(connection.getOutputStream());
            // With a null or empty body map, data is null, so write throws and statusCode becomes
            // 1.
            out.write(data);
            out.close();
            baos = new ByteArrayOutputStream();
            // This reads getInputStream directly, so a 4xx or 5xx status surfaces as an
            // IOException and the response carries code 2 rather than the HTTP status.
            input = new BufferedInputStream(connection.getInputStream());
            byte[] cache = new byte[64];
            // Copies the body in 64-byte chunks until read returns -1.
            for (int read = 0; (read = input.read(cache)) != -1; baos.write(cache, 0, read)) {
            }
            response.statusCode = connection.getResponseCode();
            response.body = baos.toByteArray();
            return response;
        } catch (SocketTimeoutException e) {
            response.statusCode = 4;
            return response;
        } catch (IOException e) {
            response.statusCode = 2;
            return response;
        } catch (Exception e) {
            response.statusCode = 1;
            return response;
        } finally {
            // Runs on every return, including the early return for exhausted attempts, when all
            // three streams are still null.
            IoUtils.closeQuietly(input, out, baos);
        }
    }

    /**
     * Posts raw bytes as application/octet-stream and returns status and body like
     * postForResponse, with the same error codes and the same handling of 4xx and 5xx statuses.
     */
    @Override
    public HttpResponse postBytes(String url, HashMap<String, String> header, byte[] data) {
        DataOutputStream out = null;
        BufferedInputStream input = null;
        ByteArrayOutputStream baos = null;
        HttpResponse response = new HttpResponse();
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Set before the caller's headers, so a caller-supplied Content-Type replaces it,
            // because setRequestProperty overwrites an existing value.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (header != null && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        connection.setRequestProperty(name, value);
                    }
                }
            }
            for (int i = 0; i < maxRetries; i++) {
                try {
                    Log.d(TAG, "Try connect ro resource: " + i);
                    connection.setConnectTimeout(connectTimeout * (i + 1));
                    connection.connect();
                    break;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (i == maxRetries - 1) {
                        response.statusCode = 3;
                        return response;
                    }
                }
            }
            out = new DataOutputStream(connection.getOutputStream());
            // The bytes go out unchanged; a null array throws and yields code 1.
            out.write(data);
            out.close();
            baos = new ByteArrayOutputStream();
            input = new BufferedInputStream(connection.getInputStream());
            byte[] cache = new byte[64];
            for (int read = 0; (read = input.read(cache)) != -1; baos.write(cache, 0, read)) {
            }
            response.statusCode = connection.getResponseCode();
            response.body = baos.toByteArray();
            return response;
        } catch (SocketTimeoutException e) {
            response.statusCode = 4;
            return response;
        } catch (IOException e) {
            response.statusCode = 2;
            return response;
        } catch (Exception e) {
            response.statusCode = 1;
            return response;
        } finally {
            IoUtils.closeQuietly(input, out, baos);
        }
    }

    /**
     * The body of the answer: the input stream for a success, the error stream (empty when there
     * is none) for a 4xx/5xx status, whose getInputStream would throw.
     */
    private static InputStream responseStream(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
            return connection.getInputStream();
        }
        InputStream error = connection.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }
}
