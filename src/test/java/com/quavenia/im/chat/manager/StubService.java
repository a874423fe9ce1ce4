package com.quavenia.im.chat.manager;

import com.quavenia.stubs.server.StubServer;

/** Test helper: the service stand-in, started once for the test JVM on the ports the SDK and its DMS answer name. */
public final class StubService {

    public static final String APP_KEY = "demo#imdemo";

    private static StubServer server;

    private StubService() {
    }

    public static synchronized StubServer get() throws Exception {
        if (server == null) {
            StubServer.Settings settings = new StubServer.Settings();
            settings.keystore = System.getProperty("stub.keystore");
            server = StubServer.start(settings);
        }
        return server;
    }
}
