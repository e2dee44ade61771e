package com.bridarix.stat;

import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.TransactionSpec;
import com.bridarix.stubs.StandInDomain;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DomainDataAggregatorTest {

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
            aggregator.registerListener(into(db1), "db1");
            aggregator.registerArchiver(archived::addAll);

            boolean host = false, node = false;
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
            Thread.sleep(100);
            all.clear();
            // a process started now is not followed: the domain view is disconnected
            new ManagedDomain(InetAddress.getLoopbackAddress(), standIn.getPort(), null).getPeers().iterator().next()
                    .requestProcessStart(new TransactionSpec(InetAddress.getLoopbackAddress(), "db3"), "cloud", "user");
            Thread.sleep(1200);
            // the host statistics stop, and so do the monitors it opened on db1's and db2's engines
            assertTrue(all.isEmpty(), all.size() + " items after shutdown");
        } finally {
            standIn.close();
        }
    }
}
