/*
 * Turns a url, headers, params and method into an HttpRequest with 30-second timeouts, sends it
 * through HttpConnector, and copies the outcome into a JXResponseEntity stamped with the current
 * time.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

public class JXHttpClientManager {

    /**
     * Method names callers may pass to execute; HttpConnector checks only POST and PUT, and does
     * so case-insensitively.
     */
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String GET = "GET";
    public static final String DELETE = "DELETE";

    public static JXResponseEntity execute(final String url, final Map<String, String> headers,
            final String params, final String method) throws IOException, Exception {
        JXResponseEntity entity = new JXResponseEntity();
        final HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setHeaders(headers);
        request.setParams(params);
        request.setMethod(method);
        request.useDefaultConnectTimeout();
        request.useDefaultReadTimeout();
        final HttpResult result;
        // The prefix test is case-sensitive; a null url skips it and goes to sendRequest.
        if (null != url && url.startsWith("https")) {
            result = HttpConnector.sendSecureRequest(request);
        } else {
            result = HttpConnector.sendRequest(request);
        }

        // Failures inside HttpConnector are not thrown here; they show up as code 0 or empty
        // content.
        entity.setCode(result.getCode());
        entity.setContent(result.getContent());
        // Taken after the response has been read, so it marks when the exchange finished, in
        // milliseconds since the epoch.
        entity.setTimestamp(System.currentTimeMillis());
        entity.setResponseHeader(result.getResponseHeaders());
        return entity;
    }
}
