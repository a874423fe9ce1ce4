/*
 * Turns a room's disco#info answer into fixed values, all worked out in the constructor. A missing
 * identity, description or subject gives an empty string rather than null.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smackx.disco.packet.DiscoverInfo;
import com.quavenia.jivesoftware.smackx.xdata.Form;
import com.quavenia.jivesoftware.smackx.xdata.FormField;

import java.util.List;

/**
 * A room's disco#info answer: its name (first identity), the features muc_membersonly and
 * muc_public, and the extended form, whose subject and description fields are read out.
 */
public class RoomInfo {

    private final String name;
    private final String description;
    private final String subject;
    private final boolean membersOnly;
    private final boolean isPublic;
    private final Form form;

    RoomInfo(DiscoverInfo info) {
        List<DiscoverInfo.Identity> identities = info.getIdentities();
        // Only the first identity's name is used; with no identity the name is empty.
        name = identities.isEmpty() ? "" : identities.get(0).getName();
        membersOnly = info.containsFeature("muc_membersonly");
        isPublic = info.containsFeature("muc_public");
        // Assigned before the firstValue calls below, because they read this field.
        form = Form.getFormFrom(info);
        description = firstValue("muc#roominfo_description");
        subject = firstValue("muc#roominfo_subject");
    }

    /**
     * Gives the first value of the named form field, or an empty string when there is no form, no
     * such field or a field with no values; e.g. a description field holding ["Chat", "x"] gives
     * "Chat".
     */
    private String firstValue(String variable) {
        FormField field = form == null ? null : form.getField(variable);
        return field == null || field.getValues().isEmpty() ? "" : field.getValues().get(0);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Form getForm() {
        return form;
    }
}
