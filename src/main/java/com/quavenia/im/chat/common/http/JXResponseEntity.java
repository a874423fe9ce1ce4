/*
 * The result handed back by JXHttpClient: HttpResult's code, content and headers, plus the time
 * the exchange finished.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

public class JXResponseEntity {

    /**
     * Milliseconds since the epoch, set by JXHttpClientManager after the request returns.
     */
    private long timestamp;
    /**
     * 0 when no HTTP response was received.
     */
    private int  code;
    private String content;
    /**
     * May be null when the request failed before the headers arrived.
     */
    private Map<String, List<String>> responseHeader;

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public Map<String, List<String>> getResponseHeader() {
        return responseHeader;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setResponseHeader(Map<String, List<String>> responseHeader) {
        this.responseHeader = responseHeader;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
