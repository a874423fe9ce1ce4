/*
 * Carries out one blocking HTTP exchange with HttpURLConnection and packs the status, headers and
 * body into an HttpResult. sendRequest builds the URL and sends params as a query string for most
 * methods, or as a JSON body for POST and PUT. It then reads the response line by line. Exceptions
 * are swallowed, so callers see a failure only through the returned values, and the connection is
 * disconnected in finally.
 */
package com.quavenia.im.chat.common.http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HttpConnector {

    @SuppressWarnings("null")
    public static HttpResult sendRequest(final HttpRequest request) {
        // Stays 0 when the request fails before a response code is read, which is how callers can
        // tell that no response arrived.
        int statusCode = 0;
        String responseStr = "";
        Map<String, List<String>> responseHeaders = null;
        HttpResult result = null;
        HttpURLConnection urlConn = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        DataOutputStream out = null;

        try {

            // A null request returns null, not an empty HttpResult.
            if (request == null) {
                return result;
            }
            String url = request.getUrl();
            String method = request.getMethod();
            String params = request.getParams();
            if (params == null) {
                params = "";
            }
            Map<String, String> headers = request.getHeaders();

            if (!isBodyMethod(method) && !TextUtils.isEmpty(params)) {
                url = url + "?" + params;
            }

            URL conn_url = new URL(url);
            urlConn = (HttpURLConnection) conn_url.openConnection();

            urlConn.setRequestMethod(method);
            urlConn.setUseCaches(false);

            urlConn.setConnectTimeout(request.getConnectTimeout());
            urlConn.setReadTimeout(request.getReadTimeout());

            urlConn.setDoInput(true);

            if (isBodyMethod(method)) {
                urlConn.setDoOutput(true);
                urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length is the byte count of params; for example, an empty JSON object {}
                // gives 2.
                urlConn.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
            }

            // Applied after the defaults above, so a caller header with the same name replaces
            // Content-Type or Content-Length.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConn.setRequestProperty(key, headers.get(key));
                }
            }

            urlConn.connect();

            // The body has to be written here, before getResponseCode completes the request.
            if (isBodyMethod(method)) {
                try {
                    out = new DataOutputStream(urlConn.getOutputStream());
                    out.write(params.getBytes());
                    out.flush();
                } catch (Exception e) {
                    throw new Exception(e);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            // HttpURLConnection returns the code without throwing, even for error statuses.
            statusCode = urlConn.getResponseCode();
            responseHeaders = urlConn.getHeaderFields();

            String keyStr = null;
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> it = responseHeaders.keySet().iterator(); it.hasNext();) {
                keyStr = it.next();
                List<String> headerValues = responseHeaders.get(keyStr);
                if (null != headerValues) {
                    sb.append("response header <-- " + "key=").append(keyStr).append(", value=");
                    for (String value : headerValues) {
                        sb.append(value).append("\n");
                    }
                    sb = sb.delete(0, sb.length());
                }
            }

            if (statusCode == 401) {
                // 401 时不读取响应内容
                responseStr = "";
            } else {
                // HttpURLConnection throws from getInputStream for error statuses such as 404 or
                // 500. That path ends in the outer catch with empty content, while the code and
                // headers are kept.
                try {
                    in = urlConn.getInputStream();
                    isr = new InputStreamReader(in);
                    br = new BufferedReader(isr);

                    String tempLine = null;
                    StringBuffer temp = new StringBuffer(1024);
                    while ((tempLine = br.readLine()) != null) {
                        // Every line, the last one included, gets a trailing newline, so a body of
                        // ok comes back as ok followed by a newline.
                        temp.append(tempLine).append("\n");
                    }
                    responseStr = temp.toString();
                } catch (Exception e) {
                    throw new Exception(e);
                } finally {
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
            }

        } catch (Exception e) {
            // 出错时返回已获取到的状态码、响应头和内容
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        // Also reached after a swallowed exception, and then it carries whatever was captured
        // before the failure.
        result = new HttpResult();
        result.setCode(statusCode);
        result.setContent(responseStr);
        result.setResponseHeaders(responseHeaders);

        return result;
    }

    /**
     * Case-insensitive: post and PUT both count, while GET, DELETE and any other method send
     * params in the query string.
     */
    private static boolean isBodyMethod(final String method) {
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the same path as sendRequest; HttpURLConnection opens an HTTPS connection on its own
     * when the URL scheme is https.
     */
    public static HttpResult sendSecureRequest(final HttpRequest request) {
        // 使用系统默认的证书和主机名校验
        return sendRequest(request);
    }
}
