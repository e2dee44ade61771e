/*
 * Refers to one remote agent by address, port, id and domain, and starts database processes on it.
 * requestProcessStart merges the spec's options with the caller's extras and picks a builder by
 * spec class. The builder creates a Request tag of Option children, and sendRequest then opens a
 * SecureSocketListener to the agent's address and port, authenticates the session, sends the
 * request and reads one XML reply. An Error reply becomes an IOException. Equality and hashing
 * rest on the agent id alone.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An Agent represents a peer or simlar reference as from an XML representation
 * of a remote agent instance.
 */
class AgentImpl implements Agent {
    private final InetAddress address;
    private final int port;
    private final String id;
    private final String domain;

    /**
     * Passed by the three-argument requestProcessStart, and used there only as the source of
     * putAll.
     */
    private static final HashMap<String, String> EMPTY_STRING_MAP = new HashMap<String, String>();

    public AgentImpl(InetAddress address, String id, String domain) {
        this(address, Agent.REGISTRATION_PORT, id, domain);
    }

    public AgentImpl(InetAddress address, int port, String id, String domain) {
        this.address = address;
        this.port = port;
        this.id = id;
        this.domain = domain;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getDomainName() {
        return domain;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isBroker() {
        return false;
    }

    @Override
    public void requestProcessStart(ProcessSpec spec, String username, String password) throws IOException {
        requestProcessStart(spec, username, password, EMPTY_STRING_MAP);
    }

    @Override
    public void requestProcessStart(ProcessSpec spec, String username, String password, Map<String, String> extraOptions) throws IOException {
        // The spec's options are copied so the merge leaves the spec unchanged; extras win on
        // equal keys, e.g. spec {"--x":"1"} plus extras {"--x":"2"} sends "2".
        final Map<String, String> options = new HashMap<String, String>(spec.getOptions());
        options.putAll(extraOptions);
        if (spec instanceof TransactionSpec) {
            startTransactionProcess((TransactionSpec) spec, username, password, options);
        } else if (spec instanceof ArchiveSpec) {
            startArchiveProcess((ArchiveSpec) spec, username, password, options);
        } else {
            // Any ProcessSpec that is neither a TransactionSpec nor an ArchiveSpec is rejected
            // before a connection is made.
            throw new IllegalArgumentException("Unknown specification type");
        }
    }

    @Override
    public Tag encode(boolean includeLiveDetail) {
        Tag agentTag = new Tag(isBroker() ? "Broker" : "Agent");
        agentTag.addAttribute("Address", address.getHostAddress());
        // Port is written only when it differs from the registration port, which matches
        // createPeer reading Port with that port as default.
        if (port != Agent.REGISTRATION_PORT) {
            agentTag.addAttribute("Port", port);
        }
        if (includeLiveDetail) {
            // The id identifies a unique instance, so it is written only when live detail is asked
            // for.
            agentTag.addAttribute("AgentId", id);
        }
        return agentTag;
    }

    @Override
    public String toString() {
        return getAddress().getHostName();
    }

    @Override
    public boolean equals(Object o) {
    	if(!(o instanceof Agent))
    		return false;
        // Any Agent with the same id is equal, whatever its address, port or class, so an
        // AgentImpl and a broker with one id compare equal; hashCode is also based on the id,
        // which must be non-null.
        return ((this == o) || (((Agent)o).getId().equals(id)));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    private void startTransactionProcess(TransactionSpec spec, String username, String password, Map<String, String> options) throws IOException {
        Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker(), username, password);
        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }
        sendRequest(request, username, password);
    }

    private void startArchiveProcess(ArchiveSpec spec, String username, String password, Map<String, String> options) throws IOException {
        Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker(), username, password);
        addOption(request, "--archive", spec.getArchiveDir());
        // Overwrite implies initialize: initialize=false, overwrite=true yields --archive dir,
        // --initialize, --force.
        if (spec.initializeRequested() || spec.overwriteRequested()) {
            addOption(request, "--initialize", null);
        }
        if (spec.overwriteRequested()) {
            addOption(request, "--force", null);
        }
        // Merged options are appended after the fixed ones, so a key such as "--archive" adds a
        // second Option child rather than replacing the first.
        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }
        sendRequest(request, username, password);
    }

    private static Tag getProcessStartRequest(String dbName, String entryBroker, String user, String pass) {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "server");
        // The chorus value is the database name, optionally qualified by the broker, e.g. "sales"
        // with broker "host1" gives "sales@host1".
        String chorusStr = dbName;
        if (entryBroker != null) {
            chorusStr += "@" + entryBroker;
        }
        addOption(tag, "--chorus", chorusStr);
        return tag;
    }

    private static void addOption(Tag root, String attribute, String value) {
        Tag child = root.addChild("Option");
        child.addAttribute("option", attribute);
        // A null or empty value makes a flag-only Option with no value attribute, as used for
        // --initialize and --force.
        if (value != null && !value.isEmpty()) {
            child.addAttribute("value", value);
        }
    }

    private Tag sendRequest(Tag request, String username, String password) throws IOException {
        SecureSocketListener sl = new SecureSocketListener();
        sl.connect(getAddress(), getPort());
        Tag response;
        try {
            sl.secureSession("ProcessStart", username, password);
            sl.send(request);
            response = sl.getXmlMessage();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // The listener is shut down on success and on failure, before the reply is examined.
            sl.shutdown();
        }
        // An Error reply becomes an IOException carrying its text attribute, or "Unknown" when
        // that attribute is absent.
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return response;
    }
}
