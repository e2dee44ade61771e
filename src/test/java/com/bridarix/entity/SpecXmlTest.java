/*
 * Round-trips process specs, live processes and a live database through their XML form. Each tag
 * is printed with toString and parsed back by reparse, so every check reads values that came from
 * the text and not from the object that wrote it.
 */
package com.bridarix.entity;

import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.Tag;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.*;

class SpecXmlTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Serialises the tag to text and parses that text into a new Tag.
     */
    private static Tag reparse(Tag tag) throws Exception {
        Tag copy = new Tag();
        copy.parse(tag.toString());
        return copy;
    }

    @Test
    void specsAndProcessesReadBackWhatTheyWrite() throws Exception {
        TransactionSpec engine = new TransactionSpec(LOOPBACK, "db1", "broker1");
        engine.getOptions().put("--mem", "2g");
        // createSpec chooses the subclass from the tag, so an encoded TransactionSpec comes back
        // as one, along with its entry broker and options.
        ProcessSpec back = AbstractProcessSpec.createSpec(reparse(engine.encode()));
        assertTrue(back instanceof TransactionSpec);
        assertEquals("broker1", back.getEntryBroker());
        assertEquals("2g", back.getOptions().get("--mem"));

        ArchiveSpec archive = new ArchiveSpec(LOOPBACK, "db1", "/var/archive/db1", true, false);
        ArchiveSpec archiveBack = (ArchiveSpec) AbstractProcessSpec.createSpec(reparse(archive.encode()));
        assertEquals("/var/archive/db1", archiveBack.getArchiveDir());
        assertTrue(archiveBack.initializeRequested());
        assertFalse(archiveBack.overwriteRequested());
        // The archive spec was built without an entry broker, and it reads back with none.
        assertNull(archiveBack.getEntryBroker());

        // encode(true) includes the Live detail that createLiveProcess reads; the later check
        // shows that encode(false) leaves it out.
        ConnectedProcess process = new ConnectedProcess(archive, true, 48010, (short) 42, "demo", "agent-1", 48005);
        Process live = ConnectedProcess.createLiveProcess(reparse(process.encode(true)));
        // Equality and the re-encoded text must both match, and the archive spec makes the process
        // non-transactional.
        assertEquals(process, live);
        assertFalse(live.isTransactional());
        assertEquals(process.encode(true).toString(), live.encode(true).toString());
        // without live detail the tag is the spec alone
        assertNull(process.encode(false).findChild("Live"));

        // A tag of a kind createSpec does not know, here Agent, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AbstractProcessSpec.createSpec(new Tag("Agent")));
    }

    @Test
    void liveDatabaseEncodesItsProcesses() throws Exception {
        StandInDomain standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
        try {
            Database db1 = new ManagedDomain(LOOPBACK, standIn.getPort()).getDatabase("db1");
            // The database tag carries its name and domain, and its engine process as a child
            // named TransactionSpec.TYPE, which reads back equal to the live process.
            Tag tag = reparse(db1.encode(true));
            assertEquals("db1", tag.getAttribute("Name"));
            assertEquals("demo", tag.getAttribute("Domain"));
            Process engine = ConnectedProcess.createLiveProcess(tag.getChild(TransactionSpec.TYPE));
            assertEquals(db1.getProcesses().iterator().next(), engine);
            assertEquals(standIn.enginePort("db1"), engine.getPort());
        } finally {
            standIn.close();
        }
    }
}
