/*
 * Holds the muc#user children of one stanza, filled by MUCUserProvider on receipt or by the
 * setters before sending. Invite, decline and apply share the Addressed serializer for their to
 * and from attributes and reason child. Apply supplies its type attribute through the getType
 * hook, which the base class leaves null.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.NamedElement;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.util.HashSet;
import java.util.Set;

/**
 * The muc#user element. Besides invite, decline, item, status codes and destroy it may carry an
 * apply: a request to join a room (type "apply") or its refusal ("unapply"), sent from user to
 * user as {@code <apply to="room" type="apply"><reason>..</reason></apply>}. Only invite, decline
 * and apply are written out; the others are only received.
 */
public class MUCUser implements ExtensionElement {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    /**
     * A set, so a code listed twice is kept once; getStatus returns this live set, not a copy.
     */
    private final Set<Integer> statusCodes = new HashSet<Integer>();
    private Invite invite;
    private Decline decline;
    private Apply apply;
    private MUCItem item;
    private Destroy destroy;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Children follow in the order invite, decline, apply, and optElement leaves out each one
        // that is null, so with none set the x element is written empty.
        xml.rightAngleBracket();
        xml.optElement(invite);
        xml.optElement(decline);
        xml.optElement(apply);
        xml.closeElement(this);
        return xml;
    }

    /**
     * Null when the stanza has no muc#user x element.
     */
    public static MUCUser from(Stanza stanza) {
        return stanza.getExtension(ELEMENT, NAMESPACE);
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    public void setDecline(Decline decline) {
        this.decline = decline;
    }

    public Apply getApply() {
        return apply;
    }

    public void setApply(Apply apply) {
        this.apply = apply;
    }

    public MUCItem getItem() {
        return item;
    }

    public void setItem(MUCItem item) {
        this.item = item;
    }

    public Destroy getDestroy() {
        return destroy;
    }

    public void setDestroy(Destroy destroy) {
        this.destroy = destroy;
    }

    /**
     * The numeric status codes, e.g. 110 (own presence), 201 (room created), 301 (banned),
     * 303 (nickname changed), 307 (kicked).
     */
    public Set<Integer> getStatus() {
        return statusCodes;
    }

    public boolean hasStatus() {
        return !statusCodes.isEmpty();
    }

    public void addStatusCode(int code) {
        statusCodes.add(code);
    }

    /**
     * The shape invite, decline and apply share: "to" and "from" attributes and a reason child.
     */
    public abstract static class Addressed implements NamedElement {
        private String to;
        private String from;
        private String reason;

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        @Override
        public XmlStringBuilder toXML() {
            // Writes the element name, then the to, from and type attributes (each left out when
            // null), then an optional reason child; e.g. an Invite with to "u@host" and reason
            // "hi" gives <invite to="u@host"><reason>hi</reason></invite>.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.optAttribute("to", to);
            xml.optAttribute("from", from);
            xml.optAttribute("type", getType());
            xml.rightAngleBracket();
            xml.optElement("reason", reason);
            xml.closeElement(this);
            return xml;
        }

        /**
         * Package-private hook for the type attribute. It returns null here, so Invite and Decline
         * write no type.
         */
        String getType() {
            return null;
        }
    }

    public static class Invite extends Addressed {
        @Override
        public String getElementName() {
            return "invite";
        }
    }

    public static class Decline extends Addressed {
        @Override
        public String getElementName() {
            return "decline";
        }
    }

    public static class Apply extends Addressed {
        private String applyType;

        @Override
        public String getElementName() {
            return "apply";
        }

        public String getApplyType() {
            return applyType;
        }

        public void setApplyType(String applyType) {
            this.applyType = applyType;
        }

        /**
         * Makes the apply type the element's type attribute; e.g. "unapply" gives type="unapply".
         */
        @Override
        String getType() {
            return applyType;
        }
    }
}
