/*
 * Builds an outgoing delivery-notification element in the jx:message:receipt namespace, with
 * optional id and status child elements holding plain text. DeliveryNotificationExtensionProvider
 * reads the same shape back.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class DeliveryNotificationExtension implements ExtensionElement {
    private String id;
    private String status;

    public final void setId(String id) {
        this.id = id;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    @Override
    public final String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement skips null values, so an unset id or status produces no child element at all.
        xml.optElement("id", id);
        xml.optElement("status", status);
        xml.closeElement(getElementName());
        return xml;
    }

    public static final String ELEMENT_NAME = "delivery-notification";
    public static final String NAMESPACE = "jx:message:receipt";
}
