package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Serialized as a chatroom element in namespace jx:message:chatroom with a type child.
 * ChatroomExtensionProvider fills value from that child.
 */
public final class ChatroomExtension implements ExtensionElement {
    /**
     * 获取解析出的 type 值
     * @return type 值
     */
    public final String getValue() {
        return value;
    }

    /**
     * 设置 type 值
     * @param value
     */
    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * 解析出的 type 值
     */
    private String value;

    public enum ChatroomType {
        chatroom
    }

    /**
     * A stanza from the chat room service that came without the element gets it, so the domain
     * and the element tell the same about a chat room message.
     */
    public static void process(Message stanza) {
        String from = stanza.getFrom();
        if (from != null && stanza.getExtension("chatroom", "jx:message:chatroom") == null
                && JXConfigManager.chatRoomDomain.equalsIgnoreCase(JIDUtil.getDomainFromJid(from))) {
            ChatroomExtension extension = new ChatroomExtension();
            extension.setValue(ChatroomType.chatroom.name());
            stanza.addExtension(extension);
        }
    }

    @Override
    public final String getElementName() {
        return "chatroom";
    }

    @Override
    public final String getNamespace() {
        return "jx:message:chatroom";
    }

    @Override
    public final CharSequence toXML() {
        final XmlStringBuilder xmlStringBuilder = new XmlStringBuilder(this);
        xmlStringBuilder.rightAngleBracket();

        // Always writes the single enum constant as the type text. The value field is not used
        // when serializing.
        xmlStringBuilder.optElement("type", ChatroomType.chatroom.name());

        xmlStringBuilder.closeElement(getElementName());
        return xmlStringBuilder;
    }
}
