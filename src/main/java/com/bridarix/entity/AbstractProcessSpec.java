/*
 * Holds the fields shared by every process specification (host address, database name, optional
 * entry broker and free-form options) and converts them to and from a Tag. The Tag constructor
 * reads the same attribute and child names that createBaseTag writes. Subclasses add their own
 * attributes on top, and createSpec picks the subclass from the tag's name, so an encoded spec can
 * be decoded again.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProcessSpec implements ProcessSpec {
    private final InetAddress address;
    private final String dbName;
    private final String entryBroker;
    private final Map<String, String> options = new HashMap<String, String>();

    protected AbstractProcessSpec(InetAddress address, String dbName, String entryBroker) {
        this.address = address;
        this.dbName = dbName;
        // A null, empty or whitespace-only broker is stored as null, so createBaseTag leaves out
        // EntryBroker and AgentImpl builds its chorus value without an "@" suffix.
        if (entryBroker == null || entryBroker.trim().isEmpty()) {
            this.entryBroker = null;
        } else {
            this.entryBroker = entryBroker;
        }
    }

    protected AbstractProcessSpec(Tag tag) throws XmlException, UnknownHostException {
        // EntryBroker is read with a null default and then normalized by the constructor above;
        // resolving Address may do a name lookup and throw UnknownHostException.
        this(InetAddress.getByName(tag.getAttribute("Address")), tag.getAttribute("Database"), tag.getAttribute("EntryBroker", null));
        final Tag optionsTag = tag.findChild("Options");
        if (optionsTag != null) {
            // Only children named Option are kept; if two share a Name, the later one replaces the
            // earlier in the map.
            for (Tag optionTag : optionsTag) {
                if (optionTag.isNamed("Option")) {
                    options.put(optionTag.getAttribute("Name"), optionTag.getText());
                }
            }
        }
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getEntryBroker() {
        return entryBroker;
    }

    @Override
    public Map<String, String> getOptions() {
        // Returns the internal map itself, so a caller's changes alter what createBaseTag later
        // encodes; AgentImpl copies it before merging extra options.
        return options;
    }

    public static ProcessSpec createSpec(Tag processTag) throws Exception {
        if (processTag.isNamed(TransactionSpec.TYPE)) {
            return new TransactionSpec(processTag);
        } else if (processTag.isNamed(ArchiveSpec.TYPE)) {
            return new ArchiveSpec(processTag);
        }
        // Any tag name other than the two spec types is rejected here.
        throw new IllegalArgumentException("Unknown process type");
    }

    protected Tag createBaseTag() {
        Tag tag = new Tag(getProcessType());
        tag.addAttribute("Address", getAddress().getHostAddress());
        tag.addAttribute("Database", getDbName());
        if (getEntryBroker() != null) {
            tag.addAttribute("EntryBroker", getEntryBroker());
        }
        // The Options child is written only when there are options; decoding a tag without it
        // leaves the map empty, so the two paths agree.
        if (!options.isEmpty()) {
            Tag optionsTag = tag.addChild("Options");
            for (Map.Entry<String, String> entry : options.entrySet()) {
                Tag optionTag = optionsTag.addChild("Option");
                optionTag.addAttribute("Name", entry.getKey());
                optionTag.setText(entry.getValue());
            }
        }
        return tag;
    }
}
