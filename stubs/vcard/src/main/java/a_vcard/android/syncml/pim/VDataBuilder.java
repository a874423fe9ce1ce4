/* Stand-in for a_vcard.android.syncml.pim.VDataBuilder (library not served): collects the parsed vCards. */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
