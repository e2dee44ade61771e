/*
 * Exercises the live management view of a domain against a StandInDomain that is built fresh for
 * each test with one database, db1, already running. Most tests build a ManagedDomain whose
 * listener turns each callback into a short string on a blocking queue. next() takes those strings
 * in arrival order, so the assertions pin the order of notifications as well as their content.
 * Requests go out through the one Agent the domain reports, and their effects are checked both in
 * the view and in the notifications. Two tests use a scripted broker on a bare socket instead, so
 * they can feed exact message sequences.
 */
package com.bridarix.entity;

import com.bridarix.net.CryptoServerSocket;
import com.bridarix.net.SocketListener;
import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.TagFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ManagedDomainTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final StandInDomain standIn;
    /**
     * Unbounded, so add never blocks a callback, and it keeps notifications in the order they
     * arrived.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Each callback becomes a kind word plus the agent id or database name, such as "active db1",
     * which is the exact text the assertions compare.
     */
    private final DomainAdapter listener = new DomainAdapter() {
        public void peerAvailable(Agent peer) { heard.add("peer " + peer.getId()); }
        public void processAvailable(Process p) { heard.add("process " + p.getDbName()); }
        public void processEnded(Process p) { heard.add("ended " + p.getDbName()); }
        public void databaseActive(Database db) { heard.add("active " + db.getName()); }
        public void databaseInactive(Database db) { heard.add("inactive " + db.getName()); }
    };

    ManagedDomainTest() throws Exception {
        // "cloud" and "user" are the account name and password the tests later log in with, and
        // db1 is the database whose engine runs from the start.
        standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    /**
     * Waits up to five seconds and fails with "no notification" when nothing came, so a missing
     * event shows up as a failed assertion instead of a test that hangs.
     */
    private String next() throws InterruptedException {
        String s = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(s, "no notification");
        return s;
    }

    @Test
    void liveViewFollowsProcessesComingAndGoing() throws Exception {
        // The view is filled before the constructor returns: the name, the single peer and db1's
        // transactional process are all read here without waiting.
        ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), listener);
        assertEquals("demo", domain.getName());
        assertEquals(1, domain.getPeers().size());
        Database db1 = domain.getDatabase("db1");
        assertEquals(1, db1.getProcesses().size());
        Process p = db1.getProcesses().iterator().next();
        assertEquals(standIn.enginePort("db1"), p.getPort());
        assertTrue(p.isTransactional());
        // The starting state is announced as the peer first, then the database, then its process;
        // the broker id is "broker-" followed by its port.
        assertEquals("peer broker-" + standIn.getPort(), next());
        assertEquals("active db1", next());
        assertEquals("process db1", next());

        Agent broker = domain.getPeers().iterator().next();
        // Starting a process for a database the view does not have yet reports the database as
        // active first and the process after it.
        broker.requestProcessStart(new TransactionSpec(LOOPBACK, "db2"), "cloud", "user");
        assertEquals("active db2", next());
        assertEquals("process db2", next());

        Process started = domain.getDatabase("db2").getProcesses().iterator().next();
        // On shutdown the order is reversed: the database goes inactive before its process is
        // reported ended, and after that the view drops it, leaving only db1.
        started.requestShutdown();
        assertEquals("inactive db2", next());
        assertEquals("ended db2", next());
        assertNull(domain.getDatabase("db2"));
        assertEquals(1, domain.getDatabases().size());
    }

    @Test
    void processStartIsAuthorisedByTheGivenPassword() throws Exception {
        // This constructor takes credentials for the view's own connection, but the password given
        // to each requestProcessStart is checked separately for that request.
        ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), "cloud", "user", listener);
        Agent broker = domain.getPeers().iterator().next();
        // A refused start comes back as an IOException that carries the broker's message.
        IOException e = assertThrows(IOException.class,
                () -> broker.requestProcessStart(new TransactionSpec(LOOPBACK, "db2"), "cloud", "wrong"));
        assertEquals("Invalid credentials", e.getMessage());
        broker.requestProcessStart(new TransactionSpec(LOOPBACK, "db3"), "cloud", "user");
        // the wrong password started nothing: db3 is the first process after db1's
        while (!next().equals("process db1")) ;
        assertEquals("active db3", next());
    }

    @Test
    void databaseShutdownEndsEveryProcess() throws Exception {
        ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), listener);
        // Adds an archive process to db1, which already has its engine; the flags are true and
        // false, read back in SpecXmlTest as initialize requested and overwrite not.
        domain.getPeers().iterator().next().requestProcessStart(
                new ArchiveSpec(LOOPBACK, "db1", "/var/archive/db1", true, false), "cloud", "user");
        // Only process notifications are counted, because the peer and active ones come first;
        // both counted ones read "process db1", one for the engine and one for the archive.
        for (int processes = 0; processes < 2; )
            if (next().startsWith("process"))
                processes++;
        Database db1 = domain.getDatabase("db1");
        // A second listener, on the database itself; it reports each ended process as engine or
        // archive by isTransactional, so both can be checked whatever order they end in.
        db1.addProcessListener(new DomainAdapter() {
            public void processEnded(Process p) { heard.add(p.isTransactional() ? "engine" : "archive"); }
        });

        db1.shutdown();
        // each process takes its request on its own, so they may end in either order
        Set<String> seen = new HashSet<>();
        // Collects notifications until db1 goes inactive; the next assertion needs both of this
        // listener's ended callbacks to have arrived by then.
        while (!seen.contains("inactive db1"))
            seen.add(next());
        assertTrue(seen.containsAll(Set.of("engine", "archive")), seen.toString());
        assertTrue(domain.getDatabases().isEmpty());
        assertEquals(0, standIn.enginePort("db1"));
    }

    @Test
    void peerByAddrTellsAgentsOnOneHostApartByPort() throws Exception {
        StandInDomain other = StandInDomain.start(0, "other", "cloud", "user");
        try {
            ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), listener);
            // Looks the broker up by a literal address string and its port; the next lookup uses
            // the InetAddress form instead.
            Agent broker = domain.getPeerByAddr("127.0.0.1", standIn.getPort());
            assertEquals("broker-" + standIn.getPort(), broker.getId());
            // the other broker answers its identity, but for another domain
            assertNull(domain.getPeerByAddr(LOOPBACK, other.getPort()));
        } finally {
            other.close();
        }
    }

    @Test
    void agentAndBrokerErrorsBecomeIOExceptions() throws Exception {
        ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), listener);
        Agent broker = domain.getPeers().iterator().next();
        // an empty database name leaves --chorus without a value
        IOException e = assertThrows(IOException.class,
                () -> broker.requestProcessStart(new TransactionSpec(LOOPBACK, ""), "cloud", "user"));
        // The broker's own error text becomes the message of the IOException.
        assertEquals("no --chorus database given", e.getMessage());

        Database db1 = domain.getDatabase("db1");
        standIn.close();
        e = assertThrows(IOException.class, db1::quiesce);
        // Only that a message exists is checked, since its text depends on how the connection
        // failed.
        assertNotNull(e.getMessage());
    }

    /** A broker that answers the monitor's Connect with the messages given and then hangs up. */
    private static int scriptedBroker(String... messages) throws IOException {
        // Binding to port 0 lets the system pick a free port, which is returned so the test can
        // connect to it.
        CryptoServerSocket server = new CryptoServerSocket();
        server.bind(new InetSocketAddress(LOOPBACK, 0));
        // A single thread serves one connection: it reads the first message, sends the scripted
        // ones in order and hangs up, and try (server) then closes the listening socket too.
        new Thread(() -> {
            try (server) {
                SocketListener broker = new SocketListener(server.acceptCryptoSocket());
                // The monitor's first message is read and dropped; its content is never checked.
                broker.getXmlMessage();
                for (String message : messages)
                    broker.send(TagFactory.parseTag(message));
                broker.close();
            } catch (Exception e) {
                // the test sees what did not arrive
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    void processOfAnExitedBrokerEndsWithItsPid() throws Exception {
        // The process and the peer both carry AgentId b2, while the status comes from b1.
        String process = "<Process Address='127.0.0.1' Port='48300' Database='db9' NodeType='1' ProcessId='40000'"
                + " AgentId='b2'/>";
        String peer = "<Broker Address='127.0.0.1' Port='48200' Role='Broker' AgentId='b2'/>";
        // the process's broker leaves before the process's own exit is reported
        int port = scriptedBroker(
                "<Status AgentId='b1' Domain='demo'>" + peer + "<Database Name='db9'>" + process + "</Database></Status>",
                "<Event Type='BrokerExit'>" + peer + "</Event>", "<Event Type='ProcessExit'>" + process + "</Event>");
        // the broker alone, as a domain would race its own construction with the BrokerExit
        ConnectedBroker.connectToBroker(LOOPBACK, port, new DomainAdapter() {
            public void processAvailable(Process p) { heard.add("process " + p.getPid()); }
            public void processEnded(Process p) { heard.add("ended " + p.getPid()); }
        });
        // The process is known from the status, and it must still be reported ended with its pid
        // even though its broker's exit arrived first.
        assertEquals("process 40000", next());
        assertEquals("ended 40000", next());
    }

    @Test
    void brokerHangingUpBeforeItsStatusFailsTheConnect() throws Exception {
        // With no messages scripted, the broker reads the Connect and hangs up at once.
        int port = scriptedBroker();
        // The preemptive timeout turns a constructor that waits forever for a status into a
        // failure after five seconds, instead of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IOException.class, () -> new ManagedDomain(LOOPBACK, port, listener)));
    }
}
