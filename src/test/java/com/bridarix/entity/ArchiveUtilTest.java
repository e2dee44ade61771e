package com.bridarix.entity;

import com.bridarix.entity.ArchiveUtil.ArchiveEndpoint;
import com.bridarix.stubs.StandInDomain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ArchiveUtilTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final StandInDomain standIn;
    private final BlockingQueue<Process> available = new LinkedBlockingQueue<>();
    private final BlockingQueue<Process> ended = new LinkedBlockingQueue<>();
    private final ManagedDomain domain;

    ArchiveUtilTest() throws Exception {
        standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
        domain = new ManagedDomain(LOOPBACK, standIn.getPort(), new DomainAdapter() {
            public void processAvailable(Process p) {
                // Only non-transactional processes are queued, so start() waits for the archive
                // rather than any other process that appears.
                if (!p.isTransactional())
                    available.add(p);
            }

            public void processEnded(Process p) {
                ended.add(p);
            }
        });
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    private ArchiveEndpoint endpoint(String dir) {
        // Every endpoint shares host, database, flags and port, differing only in its directory.
        return new ArchiveEndpoint(new ArchiveSpec(LOOPBACK, "db1", dir, false, false), standIn.getPort());
    }

    /** Starts an archive on the directory through the stand-in's agent. */
    private Process start(ArchiveEndpoint archive) throws Exception {
        domain.getPeers().iterator().next().requestProcessStart(archive.spec, "cloud", "user");
        // Waits up to five seconds; null means the agent never reported the archive.
        Process p = available.poll(5, TimeUnit.SECONDS);
        assertNotNull(p, "archive did not start");
        return p;
    }

    private void stop(Process p) throws Exception {
        p.requestShutdown();
        Process gone = ended.poll(5, TimeUnit.SECONDS);
        assertNotNull(gone, "archive did not end");
        // The ended queue takes any ending process, so the pid check confirms it is the one asked
        // to stop.
        assertEquals(p.getPid(), gone.getPid());
    }

    @Test
    void theArchiveThatWroteLastStartsFirst() throws Exception {
        ArchiveEndpoint a = endpoint("/archive/a"), b = endpoint("/archive/b");
        Process first = start(a);
        Process second = start(b);
        // the archive started first ends last, so its history is the newest
        stop(second);
        stop(first);
        // an archive the agent does not know answers no history and is passed over
        assertSame(a.spec, ArchiveUtil.findFirstToStart(List.of(b, endpoint("/archive/none"), a), "cloud", "user"));
    }

    @Test
    void noChoiceWhileAnUnaskedArchiveRunsOrNoneAnswers() throws Exception {
        ArchiveEndpoint a = endpoint("/archive/a"), b = endpoint("/archive/b");
        start(a);
        start(b);
        // a's history names b, which runs and was not asked about
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> ArchiveUtil.findFirstToStart(List.of(a), "cloud", "user"));
        assertEquals("Failed on EndTime check", e.getMessage());
        // With the extra true argument the same query answers a instead of failing on the running
        // b.
        assertSame(a.spec, ArchiveUtil.findFirstToStart(List.of(a), "cloud", "user", true));

        e = assertThrows(IllegalStateException.class,
                () -> ArchiveUtil.findFirstToStart(List.of(endpoint("/archive/none")), "cloud", "user"));
        assertEquals("Failed to find any histories", e.getMessage());
    }
}
