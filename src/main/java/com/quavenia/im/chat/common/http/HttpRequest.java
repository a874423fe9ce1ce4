/*
 * A mutable description of one HTTP call for HttpConnector: URL, method, params string, optional
 * headers and two timeouts in milliseconds.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public final class HttpRequest {

    private String url;

    private Map<String, String> headers;

    private String method;

    private String params;

    private int connectTimeout;

    private int readTimeout;

    /**
     * The defaults give a GET with no params and 10-second timeouts; url and headers stay null
     * until set.
     */
    public HttpRequest() {
        method = "GET";
        params = "";
        connectTimeout = 10 * 1000;
        readTimeout = 10 * 1000;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getParams() {
        return params;
    }

    /**
     * HttpConnector turns a null value into an empty string.
     */
    public final void setParams(String params) {
        this.params = params;
    }

    public final int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Replaces the 10-second constructor default with JXHttpConfig.DEFAULT_TIMEOUT, which is 30
     * seconds; JXHttpClientManager calls both of these for every request.
     */
    public final void useDefaultConnectTimeout() {
        connectTimeout = JXHttpConfig.DEFAULT_TIMEOUT ;
    }

    public final int getReadTimeout() {
        return readTimeout;
    }

    public final void useDefaultReadTimeout() {
        readTimeout = JXHttpConfig.DEFAULT_TIMEOUT ;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

}
