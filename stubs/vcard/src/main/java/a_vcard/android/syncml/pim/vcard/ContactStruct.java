/* Stand-in for a_vcard.android.syncml.pim.vcard.ContactStruct (library not served): the fields the demo fills. */
package a_vcard.android.syncml.pim.vcard;

public class ContactStruct {
    public String name;
    public String company;
}
