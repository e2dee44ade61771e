package com.bridarix.entity;

import com.bridarix.stubs.StandInDomain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ManagedDomainTest {

    private final StandInDomain standIn;
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    ManagedDomainTest() throws Exception {
        standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    private String next() throws InterruptedException {
        String s = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(s, "no notification");
        return s;
    }

    @Test
    void liveViewFollowsProcessesComingAndGoing() throws Exception {
        DomainAdapter listener = new DomainAdapter() {
            public void peerAvailable(Agent peer) { heard.add("peer " + peer.getId()); }
            public void processAvailable(Process p) { heard.add("process " + p.getDbName()); }
            public void processEnded(Process p) { heard.add("ended " + p.getDbName()); }
            public void databaseActive(Database db) { heard.add("active " + db.getName()); }
            public void databaseInactive(Database db) { heard.add("inactive " + db.getName()); }
        };
        ManagedDomain domain = new ManagedDomain(InetAddress.getLoopbackAddress(), standIn.getPort(), listener);
        assertEquals("demo", domain.getName());
        assertEquals(1, domain.getPeers().size());
        Database db1 = domain.getDatabase("db1");
        assertEquals(1, db1.getProcesses().size());
        Process p = db1.getProcesses().iterator().next();
        assertEquals(standIn.enginePort("db1"), p.getPort());
        assertTrue(p.isTransactional());
        assertEquals("peer broker-" + standIn.getPort(), next());
        assertEquals("active db1", next());
        assertEquals("process db1", next());

        Agent broker = domain.getPeerByAddr("127.0.0.1", standIn.getPort());
        assertSame(domain.getPeer(broker.getId()), broker);
        broker.requestProcessStart(new TransactionSpec(InetAddress.getLoopbackAddress(), "db2"), "cloud", "user");
        assertEquals("active db2", next());
        assertEquals("process db2", next());

        Process started = domain.getDatabase("db2").getProcesses().iterator().next();
        started.requestShutdown();
        assertEquals("inactive db2", next());
        assertEquals("ended db2", next());
        assertNull(domain.getDatabase("db2"));
        assertEquals(1, domain.getDatabases().size());
    }
}
