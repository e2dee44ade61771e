/*
 * Exercises the Tag XML model through TagFactory parsing and the TagUtils helpers. A built tag
 * whose values need escaping must print, parse back and print identically. Indentation between
 * elements is dropped while element text is kept. Lookups of missing attributes or children, and
 * out-of-range numbers, throw XmlException unless a default is given. Malformed input throws as
 * well. Cloning, order-insensitive comparison and the parsing of UserData key=value text behave as
 * the assertions state.
 */
package com.bridarix.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.impl.xml.Tags;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TagTest {

	@Test
	void printedTagParsesBackTheSame() throws XmlException {
		Tag tag = new Tag("Request");
		tag.addAttribute("Service", "a<b & \"c\" 'd'\n");
		tag.addAttribute("Port", 48004);
		tag.addAttribute("Force", true);
		// A null value is expected not to be stored, which is why the attribute count checked
		// below is 3, not 4.
		tag.addAttribute("Omitted", (String) null);
		tag.addChild("Option").setText("x > y & <z>");
		tag.addChild(new Tag("Empty"));

		Tag parsed = TagFactory.parseTag(tag.toString());

		assertEquals(tag.toString(), parsed.toString());
		assertTrue(TagUtils.isSame(tag, parsed));
		assertEquals("a<b & \"c\" 'd'\n", parsed.getAttribute("Service"));
		assertEquals(48004, parsed.getIntAttribute("Port"));
		assertTrue(parsed.getBooleanAttribute("Force"));
		assertEquals(3, parsed.getAttributeCount());
		assertEquals("x > y & <z>", parsed.getChild("Option").getText());
		// An element with no content reports null text.
		assertNull(parsed.getChild("Empty").getText());
		assertNull(parsed.findChild("Missing"));
	}

	@Test
	void indentedDocumentKeepsTextAndDropsLayout() throws XmlException {
		Tag tag = TagFactory.parseTag("<A x='1'>\n  <B>hello</B>\n  <C/>\n</A>");

		assertNull(tag.getText());
		assertEquals(2, tag.getChildCount());
		assertEquals("hello", tag.getChild("B").getText());
	}

	@Test
	void missingOrBadValuesRaiseXmlException() throws XmlException {
		Tag tag = TagFactory.parseTag("<A n='x' big='9999999999'/>");

		assertThrows(XmlException.class, () -> tag.getAttribute("missing"));
		assertThrows(XmlException.class, () -> tag.getIntAttribute("n"));
		// 9999999999 exceeds Integer.MAX_VALUE (2147483647), so the int read fails while the long
		// read on the next line succeeds.
		assertThrows(XmlException.class, () -> tag.getIntAttribute("big"));
		assertEquals(9999999999L, tag.getLongAttribute("big"));
		assertEquals(7, tag.getIntAttribute("n", 7));
		assertNull(tag.getAttribute("missing", null));
		assertThrows(XmlException.class, () -> tag.getChild("B"));
	}

	@Test
	void malformedDocumentRaisesXmlException() {
		assertThrows(XmlException.class, () -> TagFactory.parseTag("<A><B></A>"));
		assertThrows(XmlException.class, () -> TagFactory.parseTag("<A x=1/>"));
		assertThrows(XmlException.class, () -> TagFactory.parseTag(""));
	}

	@Test
	void cloneAndCompareTags() throws XmlException {
		Tag tag = TagFactory.parseTag("<A x='1'><B y='2'>text</B><C/></A>");
		Tag copy = TagUtils.clone(tag);

		assertEquals(tag.toString(), copy.toString());
		// Children in another order, or with other text, still count as the same; a changed
		// attribute value, an extra attribute or a missing child each make the tags differ.
		assertTrue(TagUtils.isSame(tag, TagFactory.parseTag("<A x='1'><C/><B y='2'>other</B></A>")));
		assertFalse(TagUtils.isSame(tag, TagFactory.parseTag("<A x='1'><B y='3'/><C/></A>")));
		assertFalse(TagUtils.isSame(tag, TagFactory.parseTag("<A x='1' z='0'><B y='2'/><C/></A>")));
		assertFalse(TagUtils.isSame(tag, TagFactory.parseTag("<A x='1'><B y='2'/></A>")));
		// Children are matched one by one, not by their set of names: two B children do not match
		// one B and one C. The next case pairs each B with the one of equal content, whatever its
		// position.
		assertFalse(TagUtils.isSame(TagFactory.parseTag("<A><B/><B/></A>"), TagFactory.parseTag("<A><B/><C/></A>")));
		assertTrue(TagUtils.isSame(TagFactory.parseTag("<A><B><C/></B><B><D/></B></A>"),
				TagFactory.parseTag("<A><B><D/></B><B><C/></B></A>")));
		assertEquals("C", TagUtils.childrenAsList(tag).get(1).getName());
		// UserData text splits on commas into key=value pairs, and a null tag gives an empty map.
		assertEquals(Map.of("k", "v", "n", "1"), Tags.userDataAsKvMap(TagFactory.parseTag("<UserData>k=v,n=1</UserData>")));
		assertTrue(Tags.userDataAsKvMap(null).isEmpty());
	}
}
