/*
 * Writes an "item" element in the "jx:conference:member" namespace whose only content is the
 * username text.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public class JXConferencePtcptExtension implements ExtensionElement{

	public static final String NAME = "item";
    public static final String NAMESPACE = "jx:conference:member";
    
    private String username;
    
	@Override
	public String getElementName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		// The username goes between the start and close tags. For example, "u1" gives an item
		// element whose text is u1.
		xml.append(username);
		xml.closeElement(getElementName());
		
		return xml;
	}

}
