/*
 * Tests ServerMonitor against a StandInDomain with db1 running, once on db1's engine port and once
 * on the broker's port. A listener turns each callback into a short string on a queue, and next()
 * reads them in arrival order, so each test pins both what a monitor hears and in which order.
 */
package com.bridarix.entity;

import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ServerMonitorTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final StandInDomain standIn;
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Each callback reduces its tag to one value: the event Type, the number of item children, the
     * NodeState or the log text; the broker test expects an empty value for a status without
     * NodeState.
     */
    private final MonitorListener listener = new MonitorAdapter() {
        public void eventReceived(Tag tag) { heard.add("event " + tag.getAttribute("Type", "")); }
        public void itemsReceived(Tag tag) { heard.add("items " + tag.getChildCount()); }
        public void statusReceived(Tag tag) { heard.add("status " + tag.getAttribute("NodeState", "")); }
        public void logMessageReceived(Tag tag) { heard.add("log " + tag.getText()); }
        public void monitorFailed(Exception e) { heard.add("failed"); }
    };

    ServerMonitorTest() throws Exception {
        standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    private String next() throws InterruptedException {
        String s = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(s, "nothing heard");
        return s;
    }

    @Test
    void processMonitorHearsItemsStatusAndTheLogItAskedFor() throws Exception {
        // The ManagedDomain serves only to find db1's process and its pid, and later to quiesce
        // and unquiesce the database.
        Database db1 = new ManagedDomain(LOOPBACK, standIn.getPort()).getDatabase("db1");
        int pid = db1.getProcesses().iterator().next().getPid();
        ServerMonitor monitor = new ServerMonitor(LOOPBACK, standIn.enginePort("db1"), listener);
        // Once connected, the engine monitor first reports the items, with three children, and
        // then its status.
        assertEquals("items 3", next());
        assertEquals("status Running", next());

        // The mask is 2 | 128 = 130, and the engine confirms it with a log line that shows 130.
        monitor.enableLogging(2 | 128);
        assertEquals("log monitor: log listener enabled, mask 130", next());
        db1.quiesce();
        // The quiesce shows up twice: first as a log line that names the process by its pid, then
        // as a status change.
        assertEquals("log node " + pid + ": Running -> Quiesced", next());
        assertEquals("status Quiesced", next());

        // After logging is disabled it is set again through a Log tag with mask 128 alone, and the
        // confirmation shows 128, not 130.
        monitor.disableLogging();
        Tag config = new Tag("Log");
        config.addAttribute("Mask", 128);
        monitor.configLogging(config);
        assertEquals("log monitor: log listener enabled, mask 128", next());
        // next() expects the status directly here, with no log line before it.
        db1.unquiesce();
        assertEquals("status Running", next());
    }

    @Test
    void brokerMonitorHearsEventsUntilItFails() throws Exception {
        // The monitor on the broker's port first reports a status without NodeState.
        new ServerMonitor(LOOPBACK, standIn.getPort(), listener);
        assertEquals("status ", next());
        Agent broker = new ManagedDomain(LOOPBACK, standIn.getPort()).getPeers().iterator().next();
        broker.requestProcessStart(new TransactionSpec(LOOPBACK, "db2"), "cloud", "user");
        assertEquals("event NewProcess", next());
        standIn.close();
        assertEquals("failed", next());
    }
}
