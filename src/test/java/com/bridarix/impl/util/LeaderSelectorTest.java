/*
 * Checks how LeaderSelector picks a leading archive from each archive's ArchiveHistory tag, both
 * when the histories name leader candidates and when they do not. It also checks the start options
 * and the notes the selector hands back, and that duplicate or unreadable histories are noted and
 * skipped.
 */
package com.bridarix.impl.util;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LeaderSelectorTest {

    /**
     * Parses the history text and adds it under the given archive key.
     */
    private static void add(LeaderSelector<String> selector, String archive, String history) throws XmlException {
        selector.add(archive, TagFactory.parseTag(history));
    }

    @Test
    void candidatesOfTheNewestEpochLead() throws XmlException {
        LeaderSelector<String> selector = new LeaderSelector<>();
        add(selector, "a", "<ArchiveHistory LocalArchive='A' LastWrite='10'><ArchiveState>"
                + "<LeaderCandidate epoch='3'><StorageGroup id='2'/><StorageGroup id='7'/></LeaderCandidate>"
                + "</ArchiveState></ArchiveHistory>");
        add(selector, "b", "<ArchiveHistory LocalArchive='B' LastWrite='20'><ArchiveState>"
                + "<LeaderCandidate epoch='5'><StorageGroup id='2'/><StorageGroup id='9'/></LeaderCandidate>"
                + "</ArchiveState></ArchiveHistory>");
        add(selector, "c", "<ArchiveHistory LocalArchive='C' LastWrite='30'><ArchiveState>"
                + "<LeaderCandidate epoch='5'><StorageGroup id='9'/></LeaderCandidate>"
                + "</ArchiveState></ArchiveHistory>");
        // Storage group 7 is marked as on-line, so it is reported in a note instead of being given
        // a leader.
        selector.addOnlineStorageGroups(List.of(7L));

        // Epoch 5 is the newest and is held by b and c, and b is chosen; asking twice gives the
        // same answer.
        assertEquals("b", selector.selectLeaders(true));
        assertEquals("b", selector.selectLeaders(true));
        Map<String, String> options = selector.getOptions("b");
        // The new epoch is one past the newest, 5 + 1 = 6, and b leads groups 2 and 9, while a is
        // told it leads none.
        assertEquals("6", options.get("--storage-group-epoch"));
        assertEquals("2,9", options.get("--storage-group-leader"));
        assertEquals(Map.of("--storage-group-leader", "none"), selector.getOptions("a"));
        assertTrue(selector.getNotes().contains("Storage group 7 is already on-line."));
    }

    @Test
    void withoutCandidatesTheMostAliveArchiveWins() throws XmlException {
        LeaderSelector<String> selector = new LeaderSelector<>();
        // With no histories added there is no leader.
        assertNull(selector.selectLeaders(false));
        add(selector, "a", "<ArchiveHistory LocalArchive='A' LastWrite='50'><OtherArchive Archive='B' EndTime='0'/></ArchiveHistory>");
        // A bare history is unreadable: it is noted and skipped, and a still wins.
        add(selector, "broken", "<ArchiveHistory LocalArchive='D'/>");
        assertEquals("a", selector.selectLeaders(false));
        // b records A as ended at 99 and mentions an unknown X; once it is added it beats a even
        // with a lower LastWrite.
        add(selector, "b", "<ArchiveHistory LocalArchive='B' LastWrite='40'><OtherArchive Archive='A' EndTime='99'/>"
                + "<OtherArchive Archive='X' EndTime='0'/></ArchiveHistory>");
        // A second history that claims LocalArchive B is skipped and noted.
        add(selector, "dup", "<ArchiveHistory LocalArchive='B' LastWrite='1'/>");

        assertEquals("b", selector.selectLeaders(false));
        // Without candidates the leader gets no options at all.
        assertEquals(Map.of(), selector.getOptions("b"));
        List<String> notes = selector.getNotes();
        assertTrue(notes.contains("Skipping duplicate LocalArchive ID B for dup"));
        assertTrue(notes.contains("Archive history was not readable for broken"));
        assertTrue(notes.contains("OtherArchive references an unknown ID: X"));

        // After clear there is again no leader.
        selector.clear();
        assertNull(selector.selectLeaders(false));
    }
}
