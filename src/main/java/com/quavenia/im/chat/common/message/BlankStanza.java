/*
 * Stanza without any payload; serializing it yields only whitespace, never an XML element.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.Stanza;

/**
 * 空消息
 * <pre>
 * toXML 只输出一个空格。
 * </pre>
 */
public final class BlankStanza extends Stanza {
    @Override
    public final CharSequence toXML() {
        return " ";
    }

}
