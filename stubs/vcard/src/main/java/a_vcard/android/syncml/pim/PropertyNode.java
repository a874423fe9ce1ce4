/* Stand-in for a_vcard.android.syncml.pim.PropertyNode (library not served): one property of a vCard. */
package a_vcard.android.syncml.pim;

public class PropertyNode {
    public String propName;
    public String propValue;
}
