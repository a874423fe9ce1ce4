/* Stand-in for a_vcard.android.syncml.pim.vcard.VCardException (library not served). */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
