/* Stand-in for a_vcard.android.syncml.pim.vcard.VCardComposer (library not served): composes with ez-vcard. */
package a_vcard.android.syncml.pim.vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.StructuredName;

public class VCardComposer {
    public static final int VERSION_VCARD21_INT = 1;
    public static final int VERSION_VCARD30_INT = 2;

    public String createVCard(ContactStruct struct, int vcardVersion) throws VCardException {
        if (struct.name == null || struct.name.trim().isEmpty()) {
            throw new VCardException("struct.name MUST have value.");
        }
        VCard vcard = new VCard();
        vcard.setFormattedName(struct.name);
        StructuredName n = new StructuredName();
        n.setFamily(struct.name);
        vcard.setStructuredName(n);
        if (struct.company != null) {
            vcard.setOrganization(struct.company);
        }
        // Any value but VERSION_VCARD21_INT gives vCard 3.0 in this stub, whereas the real
        // composer throws VCardException for an unknown version.
        VCardVersion version = vcardVersion == VERSION_VCARD21_INT ? VCardVersion.V2_1 : VCardVersion.V3_0;
        return Ezvcard.write(vcard).version(version).prodId(false).go();
    }
}
