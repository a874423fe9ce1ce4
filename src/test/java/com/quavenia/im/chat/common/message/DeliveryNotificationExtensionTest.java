/*
 * Checks that DeliveryNotificationExtensionProvider and DeliveryNotificationExtension agree: XML
 * that the provider parses is written back by toXML, and it comes back unchanged when it holds
 * only an id and a status.
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;

import com.quavenia.jivesoftware.smack.util.PacketParserUtils;

import org.junit.Test;

/** The delivery notice that receipts rest on: what the provider reads is what the element writes. */
public class DeliveryNotificationExtensionTest {

    @Test
    public void parsedNoticeWritesTheSameElement() throws Exception {
        String xml = "<delivery-notification xmlns='jx:message:receipt'><id>m1</id><status>delivered</status></delivery-notification>";
        DeliveryNotificationExtension notice = new DeliveryNotificationExtensionProvider().parse(PacketParserUtils.getParserFor(xml));
        // A full notice with id and status must come back character for character, including the
        // single-quoted xmlns.
        assertEquals(xml, notice.toXML().toString());

        // This notice has an unknown child element before the id and no status element at all.
        xml = "<delivery-notification xmlns='jx:message:receipt'><other/><id>m2</id></delivery-notification>";
        notice = new DeliveryNotificationExtensionProvider().parse(PacketParserUtils.getParserFor(xml));
        // The unknown <other/> is dropped, and because no status was read, no status element is
        // written; only the id survives.
        assertEquals("<delivery-notification xmlns='jx:message:receipt'><id>m2</id></delivery-notification>", notice.toXML().toString());
    }
}
