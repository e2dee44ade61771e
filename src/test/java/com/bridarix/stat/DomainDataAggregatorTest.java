/*
 * Tests DomainDataAggregator against a StandInDomain. Host and process readings reach two kinds of
 * listener: those registered for every source and those registered for one database. Archivers
 * receive items even after another archiver throws, and shutdown stops further items. A host stat
 * with an unknown type is skipped alone, and a failed connect leaves no new non-daemon thread
 * behind. Items arrive on other threads, so the tests poll queues filled by listeners made with
 * into, always with timeouts.
 */
package com.bridarix.stat;

import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.StatsMonitor;
import com.bridarix.entity.TransactionSpec;
import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.TagFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DomainDataAggregatorTest {

    /**
     * Schemas are ignored; each item is appended to the given queue.
     */
    private static DataListener into(BlockingQueue<DataItem> items) {
        return new DataListener() {
            public void notifySchema(DataSchema schema) {
            }

            public void notifyItem(DataItem item) {
                items.add(item);
            }
        };
    }

    @Test
    void hostAndProcessReadingsReachListenersAndArchivers() throws Exception {
        StandInDomain standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1", "db2");
        try {
            BlockingQueue<DataItem> all = new LinkedBlockingQueue<>();
            BlockingQueue<DataItem> db1 = new LinkedBlockingQueue<>();
            BlockingQueue<DataItem> archived = new LinkedBlockingQueue<>();
            DomainDataAggregator aggregator = new DomainDataAggregator(
                    new InetSocketAddress("127.0.0.1", standIn.getPort()), "cloud", "user", 100, 0);
            aggregator.registerListener(into(all));
            // This listener is limited to db1, which the check on getDbName below confirms.
            aggregator.registerListener(into(db1), "db1");
            // an archiver that fails leaves the others, and the later runs, to go on
            aggregator.registerArchiver(items -> {
                throw new IllegalStateException("archive full");
            });
            // Each archiver is handed a collection of items, so addAll queues the whole batch.
            aggregator.registerArchiver(archived::addAll);

            boolean host = false, node = false;
            // Loops until both a host item and a node item have been seen, within one 5-second
            // deadline shared across rounds; once the time left runs out, poll returns null and
            // the assertion reports which kind is still missing.
            for (long end = System.currentTimeMillis() + 5000; !(host && node); ) {
                DataItem item = all.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(item, "host " + host + ", node " + node);
                if (item.getSchema().getName().equals("host:HeapUsed")) {
                    host = true;
                    assertEquals("broker-" + standIn.getPort(), item.getHost().getId());
                } else if (item.getSchema().getName().equals("node:SqlConnections")) {
                    node = true;
                    assertEquals(DataSchema.Type.GAUGE, item.getSchema().getType());
                }
            }
            DataItem mine = db1.poll(5, TimeUnit.SECONDS);
            assertNotNull(mine);
            assertEquals("db1", mine.getSource().getDbName());
            assertNotNull(archived.poll(5, TimeUnit.SECONDS));

            aggregator.shutdown();
            // Items already on their way are let in before the queue is cleared, so only later
            // ones count.
            Thread.sleep(100);
            all.clear();
            // a process started now is not followed: the domain view is disconnected
            new ManagedDomain(InetAddress.getLoopbackAddress(), standIn.getPort(), null).getPeers().iterator().next()
                    .requestProcessStart(new TransactionSpec(InetAddress.getLoopbackAddress(), "db3"), "cloud", "user");
            // Leaves time for any item a still-running monitor would send to arrive before the
            // queue is checked.
            Thread.sleep(1200);
            // the host statistics stop, and so do the monitors it opened on db1's and db2's engines
            assertTrue(all.isEmpty(), all.size() + " items after shutdown");
        } finally {
            standIn.close();
        }
    }

    @Test
    void hostStatOfAnUnknownTypeSkipsOnlyThatStat() throws Exception {
        StandInDomain standIn = StandInDomain.start(0, "demo", "cloud", "user");
        try {
            BlockingQueue<DataItem> all = new LinkedBlockingQueue<>();
            DomainDataAggregator aggregator = new DomainDataAggregator(
                    new InetSocketAddress("127.0.0.1", standIn.getPort()), "cloud", "user", 100, 0);
            aggregator.registerListener(into(all));
            // Reflection reaches the private statsMonitor so a hand-built Statistics message can
            // be fed straight to it.
            Field stats = DomainDataAggregator.class.getDeclaredField("statsMonitor");
            stats.setAccessible(true);
            // the type must spell a constant exactly, so the first stat is skipped and the second still read
            ((StatsMonitor) stats.get(aggregator)).messageReceived(TagFactory.parseTag("<Statistics><Host Id='h'>"
                    + "<Stat Name='Odd' Type='gauge' Time='1'>1</Stat><Stat Name='Disk' Time='1'>2</Stat>"
                    + "</Host></Statistics>"));
            // Disk has no Type attribute and is still read, under the name "host:Disk".
            assertTrue(all.stream().anyMatch(item -> item.getSchema().getName().equals("host:Disk")));
            assertTrue(all.stream().noneMatch(item -> item.getSchema().getName().equals("host:Odd")));
            aggregator.shutdown();
        } finally {
            standIn.close();
        }
    }

    @Test
    void failedConnectLeavesNoThreadRunning() throws Exception {
        int port;
        // The socket is closed at once, so its port has no listener and the connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Snapshot of the threads before the attempt, so only threads started by the constructor
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertThrows(IOException.class, () -> new DomainDataAggregator(
                new InetSocketAddress("127.0.0.1", port), "cloud", "user", 100, 0));
        // Each new non-daemon thread gets up to 5 seconds to end before the test requires it to be
        // gone.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
    }
}
