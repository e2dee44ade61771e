package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetAddress;

public class ConnectedProcess implements Process, Comparable<ConnectedProcess> {
    /**
     * Read by requestShutdown without locking. Being volatile, a change made on another thread is
     * seen there.
     */
    volatile boolean alive = true;
    private final ProcessSpec spec;
    private final int port;
    private final int pid;
    private final String domainName;
    private final String agentId;
    private final int agentPort;

    private final int hash;

    public ConnectedProcess(ProcessSpec spec, boolean alive, int port, int pid, String domainName, String agentId, int agentPort) {
        this.spec = spec;
        this.alive = alive;
        this.port = port;
        this.pid = pid;
        this.domainName = domainName;
        this.agentId = agentId;
        this.agentPort = agentPort;
        // For example, agent "a1" on port 48006 hashes "a1:48006". equals also checks pid, so
        // equal processes always share this hash.
        hash = (agentId + ":" + port).hashCode();
    }

    public static Process createLiveProcess(Tag liveProcessTag) throws Exception {
        final Tag liveTag = liveProcessTag.getChild("Live");
        final int port = liveTag.getIntAttribute("Port");
        final int pid = liveTag.getIntAttribute("Pid");
        final String domainName = liveTag.getAttribute("Domain");
        final String agentId = liveTag.getAttribute("AgentId");
        // A missing AgentPort means the registration port, matching encode, which omits it in that
        // case.
        final int agentPort = liveProcessTag.getIntAttribute("AgentPort", Agent.REGISTRATION_PORT);
        // The tag's own name selects TransactionSpec or ArchiveSpec. The Live child carries only
        // the runtime details.
        final ProcessSpec spec = AbstractProcessSpec.createSpec(liveProcessTag);
        return new ConnectedProcess(spec, true, port, pid, domainName, agentId, agentPort);
    }

    /**
     * Is this process known to be alive
     */
    @Override
    public boolean isAlive() {
        return alive;
    }

    /**
     * Is this process a transaction engine (true) or an archive (false)
     */
    @Override
    public boolean isTransactional() {
        return (spec instanceof TransactionSpec);
    }

    /**
     * The OS-level process ID for the database process
     */
    @Override
    public int getPid() {
        return pid;
    }

    /**
     * The name of the database for which this is a process
     */
    @Override
    public String getDbName() {
        return spec.getDbName();
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    /**
     * Send a shutdown request directly to the underlying database process.
     * Note that this does not mean that the instantiation of this object is
     * shut down, but rather the remote database process.
     */
    public void requestShutdown() throws IOException {
        if (!alive) {
            return;         // already presumed dead
        }
        // Connects straight to the process's own port rather than through its agent, and reads no
        // reply.
        final ServerMonitor monitor = new ServerMonitor(spec.getAddress(), port);
        final Tag request = new Tag("Request");
        request.addAttribute("Action", "shutdown");
        monitor.send(request);
    }

    @Override
    public InetAddress getAddress() {
        return spec.getAddress();
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public Tag encode(boolean includeLiveDetail) {
        final Tag specTag = spec.encode();
        // Written before the Live child so it appears whether or not live detail is requested.
        if (agentPort != Agent.REGISTRATION_PORT) {
            specTag.addAttribute("AgentPort", agentPort);
        }
        // Without live detail the result is the spec alone, as createSpec reads it.
        if (!includeLiveDetail) {
            return specTag;
        }
        final Tag liveTag = specTag.addChild("Live");
        liveTag.addAttribute("Port", port);
        liveTag.addAttribute("Pid", pid);
        liveTag.addAttribute("Domain", domainName);
        liveTag.addAttribute("AgentId", agentId);
        return specTag;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectedProcess)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        final ConnectedProcess other = (ConnectedProcess) o;
        return (other.pid == pid) &&
        		(other.port == port) &&
        		(other.agentId.equals(agentId));
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Processes are ordered by the hash of their agent identifier and port
     * number; unequal processes with the same hash are ordered by pid.
     */
    @Override
    public int compareTo(ConnectedProcess p) {
        // Uses comparisons rather than subtracting the hashes, which could overflow int. Ties fall
        // through to equals and then to pid.
        if (hash < p.hash) {
            return -1;
        }
        if (hash > p.hash) {
            return 1;
        }
        if (equals(p)) {
            return 0;
        }
        return (pid < p.pid) ? -1 : 1;   // last ditch effort
    }

    @Override
    public String toString() {
        return getAddress().getHostName() + ":" + getPort();
    }
}
