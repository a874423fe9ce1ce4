/* Stand-in for a_vcard.android.syncml.pim.vcard.VCardParser (library not served): parses with ez-vcard into VNodes. */
package a_vcard.android.syncml.pim.vcard;

import java.io.IOException;
import java.util.List;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import ezvcard.VCard;
import ezvcard.io.scribe.ScribeIndex;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.VCardReader;
import ezvcard.io.text.WriteContext;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;
import ezvcard.property.VCardProperty;

public class VCardParser {

    private final ScribeIndex index = new ScribeIndex();

    /** Adds a VNode per vCard in the text to the builder; false when the text holds none. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean parse(String vcardStr, String encoding, VDataBuilder builder) throws VCardException, IOException {
        // The encoding argument is ignored in this stub, whereas the real parser uses it to decode
        // the text's bytes.
        List<VCard> cards = new VCardReader(vcardStr).readAll();
        for (VCard card : cards) {
            VNode node = new VNode();
            for (VCardProperty property : card.getProperties()) {
                VCardPropertyScribe scribe = index.getPropertyScribe(property);
                PropertyNode prop = new PropertyNode();
                prop.propName = scribe.getPropertyName();
                if (property instanceof SimpleProperty) {
                    prop.propValue = String.valueOf(((SimpleProperty) property).getValue());
                } else if (property instanceof ListProperty) {
                    StringBuilder value = new StringBuilder();
                    for (Object item : ((ListProperty) property).getValues()) {
                        value.append(value.length() == 0 ? "" : ";").append(item);
                    }
                    prop.propValue = value.toString();
                } else {
                    prop.propValue = scribe.writeText(property, new WriteContext(card.getVersion(), null, false));
                }
                node.propList.add(prop);
            }
            builder.vNodeList.add(node);
        }
        return !cards.isEmpty();
    }
}
