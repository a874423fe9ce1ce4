/*
 * Checks that the relocated Smack reports its version and has the MUC user and delivery receipt
 * extension providers and the PLAIN SASL mechanism registered. It also checks that
 * SessionID.Provider reads a session element's id, type, userJID and sendSatisfySurvey attributes.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.jivesoftware.smack.SASLAuthentication;
import com.quavenia.jivesoftware.smack.SmackConfiguration;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;

import org.junit.Test;

/** Relocated stock Smack initialises with its providers; the workgroup session element the project holds parses its attributes. */
public class ShadedSmackTest {

    @Test
    public void smackInitialisesWithRelocatedProviders() {
        // Only the prefix is checked, so any build string starting with 4.1.9 passes.
        assertTrue(SmackConfiguration.getVersion().startsWith("4.1.9"));
        assertNotNull(ProviderManager.getExtensionProvider("x", "http://jabber.org/protocol/muc#user"));
        assertNotNull(ProviderManager.getExtensionProvider("received", "urn:xmpp:receipts"));
        // The registered map is searched by value, so this matches on the mechanism name.
        assertTrue(SASLAuthentication.getRegisterdSASLMechanisms().containsValue("PLAIN"));
    }

    @Test
    public void sessionElementIsParsedByTheProjectsProvider() throws Exception {
        SessionID.Provider provider = new SessionID.Provider();
        SessionID session = provider.parse(PacketParserUtils.getParserFor(
                "<session xmlns='" + SessionID.NAMESPACE + "' id='s1' type='transfer' userJID='u@d' sendSatisfySurvey='Y'/>"));
        assertEquals("s1", session.getSessionID());
        assertEquals("transfer", session.getType());
        assertEquals("u@d", session.getUserJID());
        assertTrue(session.isSendSatisfySurvey());

        session = provider.parse(PacketParserUtils.getParserFor(
                "<session xmlns='" + SessionID.NAMESPACE + "' id='s2' sendSatisfySurvey='y'/>"));
        // sendSatisfySurvey is read case-sensitively, so lower-case "y" gives false. This element
        // also omits type and userJID, which are not checked.
        assertEquals(false, session.isSendSatisfySurvey());
    }
}
