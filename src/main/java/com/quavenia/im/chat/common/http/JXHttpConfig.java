/*
 * HTTP constants plus a helper that reads a per-request timeout from a header map.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public class JXHttpConfig {

    public static final String XTOKEN = "X-Token";

    public static final String TIMEOUT_CONFIGURATION = "jxtimeout";

    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Example: headers {jxtimeout=5000} return 5000, and that entry is removed from the caller's
     * map so it is not sent. A null map or a missing entry gives 30000, and a non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static int getTimeout(final Map<String, String> headers) {
        if (headers != null) {
            String timeoutValue = headers.get(TIMEOUT_CONFIGURATION);
            if (timeoutValue != null) {
                int timeout = Integer.parseInt(timeoutValue);
                headers.remove(TIMEOUT_CONFIGURATION);
                return timeout;
            }
        }
        return DEFAULT_TIMEOUT;
    }
}
