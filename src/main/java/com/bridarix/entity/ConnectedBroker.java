/*
 * Keeps a live view of one broker current through a ServerMonitor connection. connectToBroker
 * starts the monitor and blocks until the first status message, which builds the ConnectedBroker
 * and registers the DomainListener. That status is then replayed as peer and process callbacks
 * between statusUpdateStarting and statusUpdateFinished. Later monitor events become
 * peerAvailable, peerEnded, processAvailable and processEnded calls. hostPortMap, updated by both
 * the status and the event paths, gives each created process its agent's port.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A ConnectedBroker manages the asynchronous event monitor and the requests to
 * retrieve broker status of its peer.
 */
public class ConnectedBroker extends AgentImpl implements Broker {
    /**
     * Set by setMonitor only after connectToBroker's wait succeeds, and used by disconnect.
     */
    private ServerMonitor monitor;
    /**
     * Written from monitor callbacks and by disconnect; volatile so another thread calling
     * isConnected sees the change.
     */
    private volatile boolean connected = true;
    /**
     * Maps agent id to registration port for each known broker. createProcess looks up a process's
     * AgentId here, so that broker must be entered before any of its processes arrive to give them
     * its port; a process of an unknown agent gets the registration port.
     */
    private final Map<String, Integer> hostPortMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Concurrent queues let listeners be added while a callback is iterating them; listeners are
     * notified in the order they were added.
     */
    private final Collection<ProcessListener> processListeners = new ConcurrentLinkedQueue<ProcessListener>();
    private final Collection<PeerListener> peerListeners = new ConcurrentLinkedQueue<PeerListener>();

    private ConnectedBroker(InetAddress address, String id, String domain) {
        super(address, id, domain);
    }

    private ConnectedBroker(InetAddress address, int port, String id, String domain) {
        super(address, port, id, domain);
    }

    @Override
    public boolean isBroker() {
        return true;
    }

    /**
     * Add a listener to this Agent
     * @param listener
     */
    public void addProcessListener(ProcessListener listener) {
        processListeners.add(listener);
    }

    /**
     * Add a listener to this Agent
     * @param listener
     */
    public void addPeerListener(PeerListener listener) {
        peerListeners.add(listener);
    }

    /**
     * Connect to the broker at the given address
     * @param brokerAddr
     * @return the connected broker
     */
    public static Broker connectToBroker(InetAddress brokerAddr, DomainListener domainListener) throws IOException {
        return connectToBroker(brokerAddr, Agent.REGISTRATION_PORT, domainListener);
    }

    /**
     * Blocks with no timeout until the monitor delivers its first status message. An interrupt
     * while waiting, or the monitor connection failing first, is reported as IOException.
     */
    public static Broker connectToBroker(InetAddress brokerAddr, int brokerPort, DomainListener domainListener) throws IOException {
        return connectToBroker(brokerAddr, brokerPort, null, null, domainListener);
    }

    /**
     * As above, with the monitor connection authorized by user and password (null: trusted).
     */
    public static Broker connectToBroker(InetAddress brokerAddr, int brokerPort, String user, String password,
            DomainListener domainListener) throws IOException {
        // Hands the broker built inside the status callback to the waiting caller and to later
        // event callbacks.
        final AtomicReference<ConnectedBroker> brokerRef = new AtomicReference<ConnectedBroker>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch and this listener are created before the monitor because the monitor's
        // callbacks use both.
        final MonitorListener ml = new MonitorAdapter() {
            @Override
            public void statusReceived(Tag tag) throws XmlException {
                final String id = tag.getAttribute("AgentId");
                final String domain = tag.getAttribute("Domain");
                // The broker keeps the caller's address and port, while its id and domain come
                // from the status tag.
                final ConnectedBroker broker = new ConnectedBroker(brokerAddr, brokerPort, id, domain);
                domainListener.statusUpdateStarting(broker);
                brokerRef.set(broker);
                // The domain listener is registered and the broker's own id is mapped to
                // brokerPort before the status is replayed, so its processes get that port and the
                // listener hears every replayed peer and process.
                broker.addProcessListener(domainListener);
                broker.addPeerListener(domainListener);
                broker.hostPortMap.put(id, brokerPort);
                domainListener.peerAvailable(broker);
                broker.statusReceived(tag);
                domainListener.statusUpdateFinished(broker);
                // The caller is released only after the whole first status has been replayed and
                // statusUpdateFinished has run.
                latch.countDown();
            }

            @Override
            public void eventReceived(Tag tag) throws XmlException {
                brokerRef.get().eventReceived(tag);
            }

            @Override
            public void monitorFailed(Exception e) {
                // Before the first status no broker exists yet, so only the latch is released.
                if (brokerRef.get() != null)
                    brokerRef.get().connected = false;
                // Failing before the first status ends the wait in connectToBroker.
                latch.countDown();
            }
        };
        final ServerMonitor monitor = new ServerMonitor(brokerAddr, brokerPort, user, password, ml);
        try {
            // Waits with no timeout for the first status or a failure.
            latch.await();
        } catch (final InterruptedException ie) {
            monitor.shutdown();
            // The interrupt flag is restored after the monitor is shut down, so callers can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        final ConnectedBroker broker = brokerRef.get();
        // A null broker means monitorFailed released the latch before any status arrived.
        if (broker == null) {
            monitor.shutdown();
            throw new IOException("Broker connection failed before its first status");
        }
        // Attaching the monitor through the synchronized setter pairs with the synchronized
        // disconnect.
        broker.setMonitor(monitor);
        return broker;
    }

    public static Broker connectToBroker(Tag tag) {
        return null;
    }

    private synchronized void setMonitor(ServerMonitor m) {
        monitor = m;
    }

    boolean isConnected() {
        return connected;
    }

    /** Ends the monitor connection; no more notifications arrive. */
    synchronized void disconnect() {
        // The flag is cleared before the monitor shuts down.
        connected = false;
        monitor.shutdown();
    }

    private Process createProcess(Tag processTag) throws XmlException {
        final String address = processTag.getAttribute("Address");
        InetAddress processAddress = null;
        try {
            // A host that cannot be resolved is reported as an XmlException, so callers deal with
            // one exception type.
            processAddress = InetAddress.getByName(address);
        } catch (UnknownHostException uhe) {
            throw new XmlException("Failed to resolve host: " + address);
        }
        final String dbName = processTag.getAttribute("Database");
        final String entryBroker = processTag.getAttribute("EntryBroker", null);
        ProcessSpec spec = null;
        final int processType = processTag.getIntAttribute("NodeType");
        // NodeType 1 builds a TransactionSpec and 2 an ArchiveSpec; any other value is rejected.
        switch (processType) {
        case 1:
            spec = new TransactionSpec(processAddress, dbName, entryBroker);
            break;
        case 2:
            final String archiveDir = processTag.getAttribute("ArchiveDir");
            // Only ArchiveDir is read from the tag, so the initialize and overwrite flags are
            // always false here.
            spec = new ArchiveSpec(processAddress, dbName, entryBroker, archiveDir, false, false);
            break;
        default:
            throw new XmlException("Unknown process type");
        }
        final int port = processTag.getIntAttribute("Port");
        final int pid = processTag.getIntAttribute("ProcessId");
        final String agentId = processTag.getAttribute("AgentId");
        // An agent no longer known, as after its BrokerExit, is taken at the registration port.
        final int agentPort = hostPortMap.getOrDefault(agentId, Agent.REGISTRATION_PORT);
        // Each call builds a fresh ConnectedProcess marked alive; equality by pid, port and agent
        // id lets listeners match a ProcessExit to its earlier NewProcess.
        return new ConnectedProcess(spec, true, port, pid, getDomainName(), agentId, agentPort);
    }

    private Agent createPeer(Tag tag) throws XmlException {
        final String address = tag.getAttribute("Address");
        InetAddress peerAddress = null;
        try {
            peerAddress = InetAddress.getByName(address);
        } catch (UnknownHostException uhe) {
            throw new XmlException("Failed to resolve host: " + address);
        }
        // Port falls back to the registration port when absent, and peers take this broker's
        // domain name.
        final int port = tag.getIntAttribute("Port", Agent.REGISTRATION_PORT);
        final String role = tag.getAttribute("Role");
        // Only a Role of exactly "Broker" yields a BrokerImpl; any other role gives a plain
        // AgentImpl.
        final boolean isBroker = role.equals("Broker");
        final String id = tag.getAttribute("AgentId");
        if (isBroker) {
            return new BrokerImpl(peerAddress, port, id, getDomainName());
        }
        return new AgentImpl(peerAddress, port, id, getDomainName());
    }

    private void eventReceived(Tag tag) throws XmlException {
        // A missing Type becomes "unknown", and any type not matched below is ignored without
        // error.
        final String eventType = tag.getAttribute("Type", "unknown");
        if (eventType.equals("NewBroker")) {
            final Agent peer = createPeer(tag.getChild("Broker"));
            // The port is recorded before listeners run, so later processes of this broker get its
            // port; a repeated NewBroker overwrites the entry.
            hostPortMap.put(peer.getId(), peer.getPort());
            for (PeerListener listener : peerListeners) {
                listener.peerAvailable(peer);
            }
        } else if (eventType.equals("BrokerExit")) {
            final Agent peer = createPeer(tag.getChild("Broker"));
            // The peer passed to peerEnded is newly built, but it equals the earlier peer by id.
            hostPortMap.remove(peer.getId());
            for (PeerListener listener : peerListeners) {
                listener.peerEnded(peer);
            }
        } else if (eventType.equals("NewProcess")) {
            final Process process = createProcess(tag.getChild("Process"));
            for (ProcessListener listener : processListeners) {
                listener.processAvailable(process);
            }
        } else if (eventType.equals("ProcessExit")) {
            final Process process = createProcess(tag.getChild("Process"));
            for (ProcessListener listener : processListeners) {
                listener.processEnded(process);
            }
        }
    }

    private void statusReceived(Tag tag) throws XmlException {
        // Children are handled in document order: Broker children update the port map and report
        // peers, Database children report their Process children, and other children are skipped.
        for (Tag statusTag : tag) {
            if (statusTag.isNamed("Broker")) {
                final Agent peer = createPeer(statusTag);
                hostPortMap.put(peer.getId(), peer.getPort());
                for (PeerListener listener : peerListeners) {
                    listener.peerAvailable(peer);
                }
            } else if (statusTag.isNamed("Database")) {
                for (Tag processTag : statusTag) {
                    if (processTag.isNamed("Process")) {
                        final Process process = createProcess(processTag);
                        for (ProcessListener listener : processListeners) {
                            listener.processAvailable(process);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports itself as a broker but ignores added listeners, so only the connected broker
     * delivers notifications.
     */
    private final static class BrokerImpl extends AgentImpl implements Broker {
        BrokerImpl(InetAddress addr, int port, String id, String domain) {
            super(addr, port, id, domain);
        }

        @Override
        public boolean isBroker() {
            return true;
        }

        @Override
        public void addProcessListener(ProcessListener listener) {
        }

        @Override
        public void addPeerListener(PeerListener listener) {
        }
    }
}
