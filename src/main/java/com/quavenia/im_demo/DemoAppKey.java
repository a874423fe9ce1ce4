package com.quavenia.im_demo;

/**
 * The demo tenant's app key ("tenant#app"), which the service stand-in serves. DemoApplication
 * passes it to JXImManager.init.
 */
public class DemoAppKey {
    public static final String APP_KEY = "demo#imdemo";
  }
