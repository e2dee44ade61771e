package com.bridarix.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagUtils {

	private static boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) {
			return obj2 == null;
		}

		return obj1.equals(obj2);
	}

	/**
	 * Adds the attributes, any non-null text and, recursively, the children of src to dst.
	 */
	private static Tag clone(Tag dst, Tag src) {
		Iterator<Attribute> attributes = src.getAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			dst.addAttribute(new Attribute(attribute));
		}

		if (src.getText() != null) {
			dst.setText(src.getText());
		}

		Iterator<Tag> children = src.children();
		while (children.hasNext()) {
			Tag srcChild = children.next();
			Tag dstChild = dst.addChild(srcChild.getName());
			clone(dstChild, srcChild);
		}
		return dst;
	}

	public static Tag clone(Tag tag) {
		return clone(new Tag(tag.getName()), tag);
	}

	private static boolean allAttributesTheSame(Tag tag1, Tag tag2) {
		boolean result = true;

		// Counts must match before tag1's attributes are looked up in tag2. A lookup that throws
		// XmlException counts as a mismatch.
		if (tag1.getAttributeCount() == tag2.getAttributeCount()) {
			for (Iterator<Attribute> iA = tag1.getAttributes(); iA.hasNext();) {
				Attribute attr1 = iA.next();

				try {
					String value2 = tag2.getAttribute(attr1.getName());
					if (!equals(attr1.getValue(), value2)) {
						result = false;
						break;
					}
				} catch (XmlException e) {
					result = false;
					break;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	private static Tag findMatchingTag(Tag tag1, List<Tag> tags2) {

		for (Iterator<Tag> iTag2 = tags2.iterator(); iTag2.hasNext();) {
			Tag tag2 = iTag2.next();

			// Takes the first child not yet matched with the same name, attributes and subtree,
			// so each child of tag2 counts for one child of tag1 only.
			if (equals(tag1.getName(), tag2.getName()) && allAttributesTheSame(tag1, tag2) && isSame(tag1, tag2)) {
				iTag2.remove();
				return tag2;
			}
		}

		return null;
	}

	/**
	 * Compares names, attributes and children recursively, ignoring child order. Text content is
	 * not compared.
	 */
	public static boolean isSame(Tag parentTag1, Tag parentTag2) {

		if (!equals(parentTag1.getName(), parentTag2.getName())) {
			return false;
		}

		if (!allAttributesTheSame(parentTag1, parentTag2)) {
			return false;
		}

		// Differing child counts fail here before any matching is tried.
		if (parentTag1.getChildCount() != parentTag2.getChildCount()) {
			return false;
		}

		// Children are matched by name, attributes and subtree rather than by position,
		// so the comparison does not depend on the order of the children
		List<Tag> unmatched = childrenAsList(parentTag2);

		for (Iterator<Tag> iTag1 = parentTag1.children(); iTag1.hasNext();) {
			Tag tag1 = iTag1.next();

			// Find an unmatched child of tag2 with the same name, attributes and children
			Tag tag2 = findMatchingTag(tag1, unmatched);

			// Didn't find a matching tag in tag2
			if (tag2 == null) {
				return false;
			}

		}

		return true;
	}

	// A Tag object has an iterator - however, this will only iterate over
	// children
	public static List<Tag> childrenAsList(Tag parentTag) {
		List<Tag> list = new ArrayList<Tag>();
		// Iterating a Tag yields only its children.
		for (Tag childTag : parentTag) {
			list.add(childTag);
		}

		return list;
	}

}
