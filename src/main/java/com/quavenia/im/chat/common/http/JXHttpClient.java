/*
 * A singleton front end that passes each call unchanged to JXHttpClientManager.execute.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

public class JXHttpClient {

    private static JXHttpClient instance;

    private JXHttpClient() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static JXHttpClient getInstance() {
        if (null == instance) {
            instance = new JXHttpClient();
        }
        return instance;
    }

    /**
     * Runs the whole exchange on the calling thread, waiting up to the 30-second timeouts.
     */
    public JXResponseEntity execute(final String url, final Map<String, String> headers,
            final String params, final String method) throws IOException, Exception {
        return JXHttpClientManager.execute(url, headers, params, method);
    }
}
