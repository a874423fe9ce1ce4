package com.quavenia.im_demo;

/**
 * The placeholder must be replaced with a real key. DemoApplication passes it to JXImManager.init.
 */
public class DemoAppKey {
    // Note : Add your app key
    public static final String APP_KEY = "YOUR_APP_KEY";
  }
