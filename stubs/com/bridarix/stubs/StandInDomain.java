/*
 * Stand-in: a domain of one broker, which is also the agent that starts database processes, and
 * the transaction engine and archive processes it runs, each on its own loopback port (see
 * README). Every answer is computed from the processes it keeps; SQL sessions go to
 * EngineSession.
 */
package com.bridarix.stubs;

import com.bridarix.entity.Agent;
import com.bridarix.net.CryptoServerSocket;
import com.bridarix.net.CryptoInputStream;
import com.bridarix.net.CryptoOutputStream;
import com.bridarix.net.CryptoSocket;
import com.bridarix.net.SocketListener;
import com.bridarix.security.CipherRC4;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInDomain {

    static final int TRANSACTION = 1;
    static final int ARCHIVE = 2;

    /** Log message kinds, as bits of the mask a monitor asks for. */
    static final int LOG_NODE = 2;
    static final int LOG_VALIDATION = 4;
    static final int LOG_MONITOR = 128;

    /** How long a requested process takes to join its database before it runs. */
    static final long JOIN_MILLIS = 100;

    /** How often host statistics, and each process's status, are sent. */
    static final long STATS_MILLIS = 500;

    private final String domain;
    private final String user;
    private final String password;
    private final String agentId;
    private final Endpoint broker;
    private final List<Node> nodes = new CopyOnWriteArrayList<>();
    private final List<Conn> feeds = new CopyOnWriteArrayList<>();
    /** The last archive process started on each archive directory, running or ended. */
    private final Map<String, Node> archives = new ConcurrentHashMap<>();
    private final long born = System.nanoTime();
    private final AtomicInteger pids = new AtomicInteger();

    private StandInDomain(int port, String domain, String user, String password) throws IOException {
        this.domain = domain;
        this.user = user;
        this.password = password;
        broker = new Endpoint(port) {
            @Override
            void serve(Conn c, Tag request) throws IOException {
                serveBroker(c, request);
            }
        };
        agentId = "broker-" + broker.port();
        Endpoint.daemon(() -> {
            while (!broker.server.isClosed()) {
                for (Node n : nodes)
                    n.sendStatus();
                try {
                    Thread.sleep(STATS_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /**
     * Starts a broker on the port (0 = any free port) and one running transaction engine for each
     * database named.
     */
    public static StandInDomain start(int port, String domainName, String user, String password,
            String... databases) throws IOException {
        StandInDomain d = new StandInDomain(port, domainName, user, password);
        for (String db : databases)
            d.startNode(db, TRANSACTION, null, null, "Running");
        return d;
    }

    public int getPort() {
        return broker.port();
    }

    /** The port of a running transaction engine of the database, or 0. */
    public int enginePort(String database) {
        Node n = engine(database);
        return n == null ? 0 : n.port();
    }

    public void close() {
        broker.close();
        for (Node n : nodes)
            n.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Agent.REGISTRATION_PORT;
        String domain = "domain", user = "cloud", password = "user";
        List<String> databases = new ArrayList<>();
        for (int i = 0; i < args.length; ++i) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--domain": domain = args[++i]; break;
            case "--user": user = args[++i]; break;
            case "--password": password = args[++i]; break;
            default: databases.add(args[i]);
            }
        }
        StandInDomain d = start(port, domain, user, password, databases.toArray(new String[0]));
        System.out.println("domain " + domain + ": broker on 127.0.0.1:" + d.getPort());
        for (String db : databases)
            System.out.println("database " + db + ": transaction engine on 127.0.0.1:" + d.enginePort(db));
        Thread.currentThread().join();
    }

    private Node engine(String database) {
        for (Node n : nodes)
            if (n.type == TRANSACTION && n.database.equals(database) && n.state.equals("Running"))
                return n;
        return null;
    }

    private List<Node> nodesOf(String database) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes)
            if (n.database.equals(database))
                list.add(n);
        return list;
    }

    private static Tag error(String text) {
        Tag tag = new Tag("Error");
        tag.addAttribute("text", text);
        return tag;
    }

    private void serveBroker(Conn c, Tag request) throws IOException {
        if (request.isNamed("Authorize")) {
            if (!authorize(c))
                return;
            request = c.getXmlMessage();
        }
        String service = request.getAttribute("Service", "");
        if (request.isNamed("Connect") && service.equals("Monitor")) {
            synchronized (this) {
                c.send(status());
                feeds.add(c);
            }
            try {
                while (true)
                    c.getXmlMessage(); // nothing to answer; read until the client leaves
            } finally {
                feeds.remove(c);
            }
        }
        if (request.isNamed("Connect") && service.equals("HostStats")) {
            while (true) {
                c.send(hostStats());
                try {
                    Thread.sleep(STATS_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        Tag reply;
        try {
            reply = answer(request, service);
        } catch (XmlException e) {
            reply = error(e.getMessage());
        }
        c.send(reply);
    }

    /**
     * The server side of SRP, after the Authorize message: answers the client's key, switches both
     * streams to RC4 and has the client echo an encrypted PasswordVerify. False when the echo is
     * wrong, that is when the client's password is.
     */
    private boolean authorize(Conn c) throws IOException {
        SrpServer srp = new SrpServer(user, password);
        Tag request = c.getXmlMessage();
        Tag reply = new Tag("SRPResponse");
        reply.addAttribute("Salt", srp.getSalt());
        reply.addAttribute("ServerKey", srp.getServerKey());
        c.send(reply);
        byte[] key = srp.sessionKey(request.getAttribute("ClientKey", "0"));
        c.in().encrypt(new CipherRC4(key));
        c.out().encrypt(new CipherRC4(key));
        Tag verify = new Tag("PasswordVerify");
        verify.addAttribute("Nonce", UUID.randomUUID().toString());
        c.send(verify);
        return c.getXmlMessage().toString().equals(verify.toString());
    }

    /** This host's readings, from the JVM and the operating system. */
    private Tag hostStats() {
        Tag tag = new Tag("Statistics");
        Tag host = tag.addChild("Host");
        host.addAttribute("Id", agentId);
        long collections = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            collections += Math.max(0, gc.getCollectionCount());
        Runtime rt = Runtime.getRuntime();
        stat(host, "LoadAverage", "GAUGE", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        stat(host, "HeapUsed", "GAUGE", rt.totalMemory() - rt.freeMemory());
        stat(host, "Threads", "GAUGE", ManagementFactory.getThreadMXBean().getThreadCount());
        stat(host, "Collections", "COUNTER", collections);
        return tag;
    }

    private static void stat(Tag host, String name, String type, double value) {
        Tag stat = host.addChild("Stat");
        stat.addAttribute("Name", name);
        stat.addAttribute("Type", type);
        stat.addAttribute("Time", Long.toString(System.currentTimeMillis()));
        stat.setText(Double.toString(value));
    }

    private Tag answer(Tag request, String service) throws XmlException, IOException {
        if (request.isNamed("Connection") && service.equals("SQL2")) {
            String db = request.getAttribute("Database");
            Node n = engine(db);
            return n != null ? n.describe() : error("no running transaction engine for database " + db);
        }
        if (!request.isNamed("Request"))
            return error("unknown message " + request.getName());
        switch (service) {
        case "Identity":
            Tag tag = new Tag("Identity");
            tag.addAttribute("Domain", domain);
            tag.addAttribute("AgentId", agentId);
            return tag;
        case "ChorusManagement":
            return chorus(request.getAttribute("Database"), request.getAttribute("Action"));
        case "ProcessStart":
            return startProcess(request);
        default:
            return error("unknown service " + service);
        }
    }

    private Tag chorus(String db, String action) {
        List<Node> members = nodesOf(db);
        if (members.isEmpty())
            return error("database " + db + " has no processes");
        for (Node n : members) {
            if (action.equals("Quiesce"))
                n.setState("Quiesced");
            else if (action.equals("Unquiesce"))
                n.setState("Running");
            else if (action.equals("Validate"))
                n.validate(members);
            else
                return error("unknown action " + action);
        }
        Tag tag = new Tag("Success");
        tag.addAttribute("Database", db);
        tag.addAttribute("Action", action);
        return tag;
    }

    private Tag startProcess(Tag request) throws XmlException, IOException {
        String process = request.getAttribute("Process");
        if (!process.equals("server") && !process.equals("archiveHistory"))
            return error("unknown process " + process);
        Map<String, String> options = new LinkedHashMap<>();
        for (Tag option : request)
            if (option.isNamed("Option"))
                options.put(option.getAttribute("option"), option.getAttribute("value", ""));
        String chorus = options.get("--chorus");
        if (chorus == null || chorus.isEmpty())
            return error("no --chorus database given");
        int at = chorus.indexOf('@');
        String db = at < 0 ? chorus : chorus.substring(0, at);
        String entry = at < 0 ? null : chorus.substring(at + 1);
        String archive = options.get("--archive");
        if (process.equals("archiveHistory"))
            return history(db, archive);
        Node n = startNode(db, archive == null ? TRANSACTION : ARCHIVE, archive, entry, "Starting");
        CompletableFuture.delayedExecutor(JOIN_MILLIS, TimeUnit.MILLISECONDS).execute(() -> n.setState("Running"));
        return n.describe();
    }

    /**
     * An archive's history as this agent knows it: when it last wrote (now while it runs, else when
     * it ended) and the other archives of its database, each with when it ended (0 while it runs).
     */
    private Tag history(String db, String dir) {
        Node local = dir == null ? null : archives.get(dir);
        if (local == null || !local.database.equals(db))
            return error("no archive " + dir + " of database " + db);
        Tag tag = new Tag("ArchiveHistory");
        tag.addAttribute("LastWrite", local.ended != 0 ? local.ended : clock());
        tag.addAttribute("LocalArchive", dir);
        for (Node other : archives.values())
            if (other != local && other.database.equals(db)) {
                Tag child = tag.addChild("OtherArchive");
                child.addAttribute("Archive", other.archiveDir);
                child.addAttribute("EndTime", other.ended);
            }
        return tag;
    }

    /** Milliseconds since the stand-in started (at least 1), so archive times fit an int. */
    private int clock() {
        return (int) Math.max(1, (System.nanoTime() - born) / 1_000_000);
    }

    private Node startNode(String db, int type, String archiveDir, String entry, String state) throws IOException {
        Node n = new Node(db, type, archiveDir, entry, state);
        synchronized (this) {
            nodes.add(n);
            if (type == ARCHIVE)
                archives.put(archiveDir, n);
            event("NewProcess", n);
        }
        return n;
    }

    private synchronized void event(String type, Node n) {
        Tag tag = new Tag("Event");
        tag.addAttribute("Type", type);
        tag.addChild(n.describe());
        for (Conn c : feeds)
            try {
                c.send(tag);
            } catch (IOException e) {
                feeds.remove(c);
            }
    }

    private Tag status() {
        Tag tag = new Tag("Status");
        tag.addAttribute("AgentId", agentId);
        tag.addAttribute("Domain", domain);
        Map<String, Tag> databases = new LinkedHashMap<>();
        for (Node n : nodes) {
            databases.computeIfAbsent(n.database, name -> {
                Tag db = tag.addChild("Database");
                db.addAttribute("Name", name);
                return db;
            }).addChild(n.describe());
        }
        return tag;
    }

    /** One accepted connection; the engine's SQL session takes over its streams. */
    private static class Conn extends SocketListener {
        Conn(CryptoSocket socket) throws IOException {
            super(socket);
        }

        CryptoInputStream in() {
            return inputStream;
        }

        CryptoOutputStream out() {
            return outputStream;
        }
    }

    /** A loopback port, its accepting thread, and the connections it accepted. */
    private abstract static class Endpoint {
        final CryptoServerSocket server = new CryptoServerSocket();
        final Set<Conn> connections = ConcurrentHashMap.newKeySet();

        Endpoint(int port) throws IOException {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Conn c = new Conn(server.acceptCryptoSocket());
                        connections.add(c);
                        if (server.isClosed()) {
                            c.close(); // accepted while closing
                            break;
                        }
                        daemon(() -> {
                            try {
                                serve(c, c.getXmlMessage());
                            } catch (IOException e) {
                                // the client left
                            } finally {
                                c.close();
                                connections.remove(c);
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
        }

        /** Serves one connection, whose first message is given. */
        abstract void serve(Conn c, Tag first) throws IOException;

        int port() {
            return server.getLocalPort();
        }

        void close() {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            for (Conn c : connections)
                c.close();
        }

        static void daemon(Runnable r) {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            t.start();
        }
    }

    /** A transaction engine or archive process. */
    private class Node extends Endpoint {
        final String database;
        final int type;
        final String archiveDir;
        final String entryBroker;
        final int pid = pids.incrementAndGet();
        volatile String state;
        /** When it ended, by the stand-in's clock; 0 while it runs. */
        volatile int ended;
        /** Monitor connections and the log mask each asked for. */
        final Map<Conn, Integer> monitors = new ConcurrentHashMap<>();
        final AtomicInteger sqlConnections = new AtomicInteger();
        final AtomicInteger logMessages = new AtomicInteger();

        Node(String database, int type, String archiveDir, String entryBroker, String state) throws IOException {
            super(0);
            this.database = database;
            this.type = type;
            this.archiveDir = archiveDir;
            this.entryBroker = entryBroker;
            this.state = state;
        }

        /** The broker's description of this process. */
        Tag describe() {
            Tag tag = new Tag("Process");
            tag.addAttribute("Address", InetAddress.getLoopbackAddress().getHostAddress());
            tag.addAttribute("Port", port());
            tag.addAttribute("Database", database);
            tag.addAttribute("EntryBroker", entryBroker);
            tag.addAttribute("NodeType", type);
            tag.addAttribute("ArchiveDir", archiveDir);
            tag.addAttribute("ProcessId", pid);
            tag.addAttribute("AgentId", agentId);
            tag.addAttribute("NodeState", state);
            return tag;
        }

        @Override
        void serve(Conn c, Tag first) throws IOException {
            String service = first.getAttribute("Service", "");
            if (first.isNamed("Connection") && service.equals("SQL2") && type == TRANSACTION) {
                sqlConnections.incrementAndGet();
                sendStatus();
                try {
                    EngineSession.serve(c.in(), c.out(), first, user, password);
                } finally {
                    sqlConnections.decrementAndGet();
                    sendStatus();
                }
            } else if (first.isNamed("Connect") && service.equals("Monitor")) {
                monitor(c);
            }
        }

        private void monitor(Conn c) throws IOException {
            Tag items = new Tag("Items");
            for (String name : new String[] {"SqlConnections", "Monitors", "LogMessages"}) {
                Tag item = items.addChild("Item");
                item.addAttribute("name", name);
                item.addAttribute("units", name.equals("LogMessages") ? 1 : 4);
            }
            synchronized (this) {
                monitors.put(c, 0);
                c.send(items);
            }
            sendStatus();
            try {
                while (true) {
                    Tag request = c.getXmlMessage();
                    String action = request.getAttribute("Action", "");
                    if (action.equals("shutdown")) {
                        shutdown();
                    } else if (action.equals("log") || action.equals("logx")) {
                        Tag config = request;
                        if (action.equals("logx"))
                            for (Tag child : request)
                                config = child;
                        int mask = config.getIntAttribute("Mask", 0);
                        monitors.put(c, mask);
                        if ((mask & LOG_MONITOR) != 0)
                            send(c, LOG_MONITOR, "monitor: log listener enabled, mask " + mask);
                    }
                }
            } finally {
                monitors.remove(c);
            }
        }

        synchronized void sendStatus() {
            Tag tag = new Tag("Status");
            tag.addAttribute("NodeState", state);
            tag.addAttribute("SqlConnections", sqlConnections.get());
            tag.addAttribute("Monitors", monitors.size());
            tag.addAttribute("LogMessages", logMessages.get());
            for (Conn c : monitors.keySet())
                try {
                    c.send(tag);
                } catch (IOException e) {
                    monitors.remove(c);
                }
        }

        synchronized void log(int mask, String text) {
            for (Map.Entry<Conn, Integer> m : monitors.entrySet())
                if ((m.getValue() & mask) != 0)
                    send(m.getKey(), mask, text);
        }

        private void send(Conn c, int mask, String text) {
            Tag tag = new Tag("LogMessage");
            tag.addAttribute("mask", mask);
            tag.setText(text);
            try {
                c.send(tag);
                logMessages.incrementAndGet();
            } catch (IOException e) {
                monitors.remove(c);
            }
        }

        void setState(String next) {
            String old;
            synchronized (this) {
                old = state;
                if (old.equals(next) || !nodes.contains(this))
                    return;
                state = next;
            }
            log(LOG_NODE, "node " + pid + ": " + old + " -> " + next);
            sendStatus();
        }

        /**
         * Checks this process's catalog against every process of the database: it matches only
         * where the peer is quiesced, so nothing changes underneath.
         */
        void validate(List<Node> peers) {
            String atom = "Catalog " + pid + "/" + type + ": ";
            log(LOG_VALIDATION, atom + "validation request sent to " + peers.size() + " peers");
            for (Node peer : peers) {
                if (peer.state.equals("Quiesced"))
                    log(LOG_VALIDATION, atom + "validation succeeded by node " + peer.pid);
                else
                    log(LOG_VALIDATION, atom + "validation failed by node " + peer.pid + ": it is "
                            + peer.state + ", not Quiesced");
            }
        }

        void shutdown() {
            synchronized (StandInDomain.this) {
                if (!nodes.remove(this))
                    return;
                state = "Shutdown";
                ended = clock();
                event("ProcessExit", this);
            }
            close();
        }
    }
}
