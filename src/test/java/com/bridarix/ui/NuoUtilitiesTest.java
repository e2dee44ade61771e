/*
 * Tests NuoUtilities.decode, which parses the XML file at a path into a Tag whose attributes and
 * children can be read, including an element spread over several lines, and which throws
 * XmlException on an element that is never closed.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

class NuoUtilitiesTest {
    @Test
    void decodeReadsAFileIntoATag(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("domain.xml");
        Files.writeString(file, "<Domain name=\"east\">\n  <Peer address=\"localhost\"\n        port=\"48004\"/>\n</Domain>\n");

        Tag root = NuoUtilities.decode(file.toString());
        assertEquals("Domain", root.getName());
        assertEquals("east", root.getAttribute("name"));
        // The port attribute, written on its own line, is read back as the number 48004.
        assertEquals(48004, root.getChild("Peer").getIntAttribute("port"));

        // An unclosed root element makes the parse fail.
        Files.writeString(file, "<Domain>");
        assertThrows(XmlException.class, () -> NuoUtilities.decode(file.toString()));
    }
}
