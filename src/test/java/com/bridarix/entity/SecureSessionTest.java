package com.bridarix.entity;

import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SecureSessionTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final StandInDomain standIn;

    SecureSessionTest() throws Exception {
        standIn = StandInDomain.start(0, "demo", "cloud", "user");
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    /**
     * Opens one connection, sets up the session with the given password, sends a Request for the
     * Identity service and returns the Domain attribute of the reply; the socket is closed
     * whatever the outcome.
     */
    private String identity(String password) throws Exception {
        SecureSocketListener sl = new SecureSocketListener();
        sl.connect(LOOPBACK, standIn.getPort());
        try {
            sl.secureSession("Identity", "cloud", password);
            Tag request = new Tag("Request");
            request.addAttribute("Service", "Identity");
            sl.send(request);
            return sl.getXmlMessage().getAttribute("Domain");
        } finally {
            sl.close();
        }
    }

    @Test
    void srpSessionNeedsTheRightPasswordOrNone() throws Exception {
        // A null password is accepted just like the right one, while a wrong one fails with
        // IllegalArgumentException rather than an IOException.
        assertEquals("demo", identity("user"));
        assertEquals("demo", identity(null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> identity("wrong"));
        assertEquals("Invalid credentials", e.getMessage());
    }

    @Test
    void statsMonitorStreamsHostReadings() throws Exception {
        BlockingQueue<Tag> hosts = new LinkedBlockingQueue<>();
        // Taken before the monitor starts, so the Time attribute of every reading must be at or
        // after it.
        long start = System.currentTimeMillis();
        StatsMonitor monitor = new StatsMonitor(new InetSocketAddress(LOOPBACK, standIn.getPort()), "cloud", "user",
                new StatsMonitor.StatsListener() {
                    public void hostStatsUpdated(String hostId, Tag hostStats) {
                        if (hostId.equals("broker-" + standIn.getPort()))
                            hosts.add(hostStats);
                    }

                    // Failures are ignored here; a stream that stalls shows up as null from poll
                    // instead.
                    public void failed(Throwable e) {
                    }
                });
        try {
            // Two readings must arrive, each within five seconds, so the monitor has to keep
            // streaming and not report just once.
            for (int n = 0; n < 2; ++n) {
                Tag host = hosts.poll(5, TimeUnit.SECONDS);
                assertNotNull(host);
                Tag heap = null;
                // Each child of a host tag is one statistic, named by its Name attribute; heap
                // stays null if no child is named HeapUsed, and the test then fails.
                for (Tag stat : host)
                    if (stat.getAttribute("Name").equals("HeapUsed"))
                        heap = stat;
                assertTrue(Double.parseDouble(heap.getText()) > 0);
                assertTrue(heap.getLongAttribute("Time") >= start);
            }
        } finally {
            // Stops the stream even when an assertion fails.
            monitor.shutdown();
        }
    }
}
