/*
 * Builds two REST path strings for JXUri: getOrgName returns a fixed token path, and getAppKey
 * builds a per-user path from the configured app key and the current session's username.
 */
package com.quavenia.im.chat.config;

import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;

public class JXUserUri extends JXUri {

    @Override
    public final String getOrgName() {
        return "/rest/im/token";
    }

    @Override
    public final String getAppKey() {
        String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        String appkey = JXConfigManager.getInstance().getUrlOfAppKey();
        StringBuilder str = new StringBuilder();
        // With app key k and user u this yields /rest/k/userconfig/u/stsToken; a null key or
        // username is appended as the text null.
        str.append("/rest/").append(appkey).append("/userconfig/").append(username)
                .append("/stsToken");
        return str.toString();
    }
}
