/*
 * Small string helpers that split an XMPP address into its bare part or its resource through
 * XmppStringUtils, and that perform null-safe empty, blank and trim checks.
 */
package com.quavenia.im_demo.utils;

import com.quavenia.jxmpp.util.XmppStringUtils;

public class StringUtils {

    public static String getBareJID(String jid) {
        return XmppStringUtils.parseBareJid(jid);
    }

    public static String getResource(String jid) {
        return XmppStringUtils.parseResource(jid);
    }

    public static boolean isNullOrEmpty(String string) {
        if (string == null || string.equals("")
                || string!=null && string.trim().length()<=0) {
            return true;
        } else {
            return false;
        }
    }

    public static String trim(String string){
        if (string == null){
            return null;
        }else{
            return string.trim();
        }
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Returns at the first non-whitespace char; null and "" are blank.
     */
    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

}
