/*
 * A plain holder for what HttpConnector captured from one exchange.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

public final class HttpResult {

    /**
     * 0 when no response code was received.
     */
    private int code;

    /**
     * Empty rather than null when the body was not read, as for a 401 or after an error.
     */
    private String content;

    /**
     * Null if the request failed before the headers were read.
     */
    private Map<String, List<String>> responseHeaders;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public final String getContent() {
        return content;
    }

    public final Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
