/*
 * Static shortcuts: make a named tag, or parse XML into a new one.
 */
package com.bridarix.xml;

public class TagFactory {

	public static Tag createTag(String name) {
		return new Tag(name);
	}

	public static Tag parseTag(String xml) throws XmlException {
		Tag tag = new Tag();
		tag.parse(xml);
		return tag;
	}
}
