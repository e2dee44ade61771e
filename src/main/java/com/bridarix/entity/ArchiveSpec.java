/*
 * Describes an archive process by adding an archive directory and initialize and overwrite flags
 * to the base spec fields. encode writes these as attributes on the base tag, and the Tag
 * constructor reads them back. TYPE serves both as the tag name and as the process type that
 * createSpec matches.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ArchiveSpec extends AbstractProcessSpec {
    public final static String TYPE = "ArchiveServer";
    private final String archiveDir;
    private final boolean initialize;
    private final boolean overwrite;

    public ArchiveSpec(InetAddress address, String dbName, String archiveDir, boolean initialize, boolean overwrite) {
        // This form leaves the entry broker null.
        this(address, dbName, null, archiveDir, initialize, overwrite);
    }

    public ArchiveSpec(InetAddress address, String dbName, String entryBroker, String archiveDir, boolean initialize, boolean overwrite) {
        super(address, dbName, entryBroker);
        this.archiveDir = archiveDir;
        this.initialize = initialize;
        this.overwrite = overwrite;
    }

    public ArchiveSpec(Tag tag) throws XmlException, UnknownHostException {
        super(tag);
        // Read after super(tag), which has already filled the address, database, entry broker and
        // options.
        archiveDir = tag.getAttribute("ArchiveDir");
        initialize = tag.getBooleanAttribute("Initialize");
        overwrite = tag.getBooleanAttribute("Overwrite");
    }

    @Override
    public String getProcessType() {
        return TYPE;
    }

    @Override
    public Tag encode() {
        Tag tag = createBaseTag();
        tag.addAttribute("ArchiveDir", getArchiveDir());
        // Both flags are always written, even when false, so a decoded spec gets explicit values.
        tag.addAttribute("Initialize", initializeRequested());
        tag.addAttribute("Overwrite", overwriteRequested());
        return tag;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public boolean initializeRequested() {
        return initialize;
    }

    public boolean overwriteRequested() {
        return overwrite;
    }
}
