/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * One XML element with its attributes, text and children: how the stand-in reads, keeps, changes and
 * writes the stanzas of the XMPP streams.
 */
package com.quavenia.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Xml {
	static final String CLIENT = "jabber:client";

	final String name;
	/** Default namespace in force on this element. */
	String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Xml> kids = new ArrayList<Xml>();
	String text = "";

	Xml(String name) {
		this(name, CLIENT);
	}

	Xml(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Sets (or with null removes) an attribute. */
	Xml a(String key, Object value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	String a(String key) {
		return attrs.get(key);
	}

	Xml t(String text) {
		this.text = text == null ? "" : text;
		return this;
	}

	Xml add(Xml kid) {
		kids.add(kid);
		return this;
	}

	/** Adds a new child (in this element's namespace when ns is null) and returns it. */
	Xml kid(String name, String ns) {
		Xml k = new Xml(name, ns == null ? this.ns : ns);
		kids.add(k);
		return k;
	}

	Xml get(String name) {
		return get(name, null);
	}

	/** First child with that name (and namespace, if given). */
	Xml get(String name, String ns) {
		for (Xml k : kids) {
			if (k.name.equals(name) && (ns == null || ns.equals(k.ns))) {
				return k;
			}
		}
		return null;
	}

	List<Xml> all(String name) {
		List<Xml> list = new ArrayList<Xml>();
		for (Xml k : kids) {
			if (k.name.equals(name)) {
				list.add(k);
			}
		}
		return list;
	}

	/** Text of the first child with that name, or null. */
	String text(String name) {
		Xml k = get(name);
		return k == null ? null : k.text;
	}

	Xml copy() {
		Xml c = new Xml(name, ns).t(text);
		c.attrs.putAll(attrs);
		for (Xml k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** Reads the element the reader stands on (START_ELEMENT) up to its end. */
	static Xml read(XMLStreamReader r, String parentNs) throws XMLStreamException {
		String prefix = r.getPrefix();
		boolean prefixed = prefix != null && prefix.length() > 0;
		String ns = r.getNamespaceURI();
		Xml x = new Xml(prefixed ? prefix + ":" + r.getLocalName() : r.getLocalName(),
				prefixed || ns == null ? parentNs : ns);
		for (int i = 0; i < r.getNamespaceCount(); i++) {
			String p = r.getNamespacePrefix(i);
			if (p != null && p.length() > 0) {
				x.attrs.put("xmlns:" + p, r.getNamespaceURI(i));
			}
		}
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String p = r.getAttributePrefix(i);
			x.attrs.put(p == null || p.isEmpty() ? r.getAttributeLocalName(i) : p + ":" + r.getAttributeLocalName(i),
					r.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				x.kids.add(read(r, x.ns));
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
					|| ev == XMLStreamConstants.SPACE) {
				text.append(r.getText());
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				x.text = x.kids.isEmpty() ? text.toString() : text.toString().trim();
				return x;
			}
		}
	}

	void write(StringBuilder sb, String parentNs) {
		sb.append('<').append(name);
		if (!ns.equals(parentNs)) {
			sb.append(" xmlns=\"").append(esc(ns)).append('"');
		}
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (kids.isEmpty() && text.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(esc(text));
		for (Xml k : kids) {
			k.write(sb, ns);
		}
		sb.append("</").append(name).append('>');
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, CLIENT);
		return sb.toString();
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
