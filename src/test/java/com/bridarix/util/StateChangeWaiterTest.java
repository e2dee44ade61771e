package com.bridarix.util;

import com.bridarix.entity.Agent;
import com.bridarix.entity.ArchiveSpec;
import com.bridarix.entity.DomainAdapter;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.Process;
import com.bridarix.stubs.StandInDomain;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class StateChangeWaiterTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void startedArchiveIsAwaitedUntilItRuns() throws Exception {
        StandInDomain standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
        try {
            BlockingQueue<Process> archives = new LinkedBlockingQueue<>();
            ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort(), new DomainAdapter() {
                public void processAvailable(Process p) {
                    // Only non-transactional processes are queued, so the poll below yields the
                    // archive and not db1's other process counted by the size check.
                    if (!p.isTransactional())
                        archives.add(p);
                }
            });
            Agent broker = domain.getPeers().iterator().next();
            broker.requestProcessStart(new ArchiveSpec(LOOPBACK, "db1", "/var/archive/db1", true, true),
                    "cloud", "user", Map.of("--journal", "enable"));
            Process archive = archives.poll(5, TimeUnit.SECONDS);
            assertNotNull(archive);
            assertEquals(2, domain.getDatabase("db1").getProcesses().size());

            assertTrue(new StateChangeWaiter(Set.of(archive), "Running").await(5000));
            // The short timeout keeps the negative case quick; await is expected to return false,
            // not throw, when the state never arrives.
            assertFalse(new StateChangeWaiter(Set.of(archive), "Quiesced").await(200));
        } finally {
            standIn.close();
        }
    }
}
