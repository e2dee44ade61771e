/*
 * Parsing runs a SAX handler that builds the element tree onto this tag, and toString writes the
 * tree back as XML with escaped attribute values and text. Attributes keep the place they were
 * first added even when later replaced, and children keep insertion order. The typed getters turn
 * a missing or malformed attribute into an XmlException, or into a supplied default.
 */
package com.bridarix.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element: its name, its attributes in the order they were added, its child elements and
 * its text.
 */
public class Tag implements Iterable<Tag> {

	/**
	 * One factory serves every parse; each call to parse takes a new parser from it.
	 */
	private static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

	private String name;
	private final Map<String, Attribute> attributes = new LinkedHashMap<>();
	private final List<Tag> children = new ArrayList<>();
	private String text;

	public Tag() {
	}

	public Tag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isNamed(String name) {
		return name.equals(this.name);
	}

	/**
	 * A null value leaves the attribute out.
	 */
	public void addAttribute(String name, String value) {
		// Putting an existing name replaces its value but keeps its original place in the order.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, new Attribute(name, value));
	}

	public void addAttribute(String name, int value) {
		addAttribute(name, Integer.toString(value));
	}

	public void addAttribute(String name, boolean value) {
		addAttribute(name, Boolean.toString(value));
	}

	public void addAttribute(Attribute attribute) {
		addAttribute(attribute.getName(), attribute.getValue());
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public Iterator<Attribute> getAttributes() {
		return attributes.values().iterator();
	}

	public String getAttribute(String name) throws XmlException {
		Attribute attribute = attributes.get(name);
		if (attribute == null)
			throw new XmlException("missing attribute " + name + " in " + this.name);
		return attribute.getValue();
	}

	public String getAttribute(String name, String dflt) {
		Attribute attribute = attributes.get(name);
		return attribute == null ? dflt : attribute.getValue();
	}

	public int getIntAttribute(String name) throws XmlException {
		long value = getLongAttribute(name);
		// Parsing as long first lets values beyond int range be caught: "3000000000" parses but
		// fails this cast check.
		if (value != (int) value)
			throw new XmlException("invalid number " + name + "=\"" + value + "\" in " + this.name);
		return (int) value;
	}

	public int getIntAttribute(String name, int dflt) {
		try {
			// Returns dflt both when the attribute is absent and when it is not a valid int.
			return attributes.containsKey(name) ? getIntAttribute(name) : dflt;
		} catch (XmlException e) {
			return dflt;
		}
	}

	public long getLongAttribute(String name) throws XmlException {
		String value = getAttribute(name);
		try {
			// Surrounding whitespace is trimmed, so " 42 " reads as 42.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new XmlException("invalid number " + name + "=\"" + value + "\" in " + this.name);
		}
	}

	public boolean getBooleanAttribute(String name) throws XmlException {
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other present
		// value reads false, and only an absent one throws.
		return Boolean.parseBoolean(getAttribute(name));
	}

	public Tag addChild(String name) {
		return addChild(new Tag(name));
	}

	public Tag addChild(Tag child) {
		children.add(child);
		return child;
	}

	public int getChildCount() {
		return children.size();
	}

	public Iterator<Tag> children() {
		return children.iterator();
	}

	@Override
	public Iterator<Tag> iterator() {
		return children.iterator();
	}

	/**
	 * The first child with that name wins; getChild turns the null into an exception.
	 */
	public Tag findChild(String name) {
		for (Tag child : children)
			if (child.isNamed(name))
				return child;
		return null;
	}

	public Tag getChild(String name) throws XmlException {
		Tag child = findChild(name);
		if (child == null)
			throw new XmlException("missing element " + name + " in " + this.name);
		return child;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Fills this empty tag from one XML document.
	 */
	public void parse(String xml) throws XmlException {
		// Elements still open; the top is the parent of the next start tag.
		Deque<Tag> open = new ArrayDeque<>();
		DefaultHandler handler = new DefaultHandler() {
			StringBuilder chars = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				// The outermost element fills this tag itself, so parse delivers its result
				// through this object.
				Tag tag = open.isEmpty() ? Tag.this : open.peek().addChild(qName);
				tag.name = qName;
				for (int n = 0; n < atts.getLength(); ++n)
					tag.addAttribute(atts.getQName(n), atts.getValue(n));
				// Characters gathered since the last tag event belong to the element still open,
				// so they go to the parent before the child is pushed: for <a>x<b/>y</a>, x is
				// flushed here and y when a closes, giving a the text xy.
				endText(open.peek());
				open.push(tag);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				endText(open.pop());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				chars.append(ch, start, length);
			}

			// whitespace between elements is not text
			void endText(Tag tag) {
				// Non-blank runs keep their own surrounding whitespace; text split by children is
				// concatenated.
				if (tag != null && !chars.toString().isBlank())
					tag.text = tag.text == null ? chars.toString() : tag.text + chars;
				chars.setLength(0);
			}
		};
		try {
			parserFactory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			// Every parser, reader or configuration failure becomes an XmlException carrying only
			// the message.
			throw new XmlException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	private void append(StringBuilder sb) {
		sb.append('<').append(name);
		for (Attribute attribute : attributes.values()) {
			sb.append(' ').append(attribute.getName()).append("=\"");
			escape(sb, attribute.getValue());
			sb.append('"');
		}
		// A tag with neither text nor children is written self-closed, as <name/>.
		if (text == null && children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		// Text is written before all children, so text that surrounded children in the source
		// comes back as one run ahead of them.
		if (text != null)
			escape(sb, text);
		for (Tag child : children)
			child.append(sb);
		sb.append("</").append(name).append('>');
	}

	private static void escape(StringBuilder sb, String s) {
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			// Line breaks and tabs become character references because an XML parser turns literal
			// ones inside attribute values into spaces.
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
	}
}
