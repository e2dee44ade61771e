package com.bridarix.util;

import com.bridarix.entity.Database;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.Process;
import com.bridarix.entity.TransactionSpec;
import com.bridarix.stubs.StandInDomain;
import com.bridarix.xml.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ValidationWaiterTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private StandInDomain standIn;
    private Database db;
    private Set<Process> processes;

    /** A database of two running transaction engines. */
    @BeforeEach
    void start() throws Exception {
        standIn = StandInDomain.start(0, "demo", "cloud", "user", "db1");
        ManagedDomain domain = new ManagedDomain(LOOPBACK, standIn.getPort());
        domain.getPeers().iterator().next().requestProcessStart(new TransactionSpec(LOOPBACK, "db1"), "cloud", "user");
        db = domain.getDatabase("db1");
        // The deadline is checked before each 10 ms sleep, so setup fails once five seconds pass
        // without a second process appearing.
        for (long end = System.currentTimeMillis() + 5000; db.getProcesses().size() < 2; Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "second engine not seen");
        // Set.copyOf takes an immutable snapshot of the two processes, and every waiter in the
        // test watches that same snapshot.
        processes = Set.copyOf(db.getProcesses());
        assertTrue(new StateChangeWaiter(processes, "Running").await(5000));
    }

    @AfterEach
    void close() {
        standIn.close();
    }

    @Test
    void quiescedDatabaseValidates() throws Exception {
        db.quiesce();
        assertTrue(new StateChangeWaiter(processes, "Quiesced").await(5000));
        ValidationWaiter waiter = new ValidationWaiter(processes, 5000);
        db.validate();
        assertTrue(waiter.await(10000));
        assertTrue(waiter.isDone());
        assertFalse(waiter.hasErrors());
        assertEquals("succeeded", waiter.toXML().getAttribute("status"));

        db.unquiesce();
        assertTrue(new StateChangeWaiter(processes, "Running").await(5000));
    }

    @Test
    void validationOfARunningDatabaseFails() throws Exception {
        ValidationWaiter waiter = new ValidationWaiter(processes, 5000);
        db.validate();
        // each engine checks its catalog against both engines
        for (long end = System.currentTimeMillis() + 5000; waiter.toXML().getChildCount() < 2 || !waiter.isDone(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, waiter.toXML().toString());
        // Reaching here means the waiter reported at least two children and was done within five
        // seconds; each failed deadline check shows the waiter's current XML.
        assertTrue(waiter.hasErrors());
        Tag xml = waiter.toXML();
        assertEquals("failed", xml.getAttribute("status"));
        // Each child is expected to count 2 nodes and 2 responses and to hold two children of its
        // own, one per engine checked.
        for (Tag atom : xml) {
            assertEquals("2", atom.getAttribute("nodes"));
            assertEquals("2", atom.getAttribute("responses"));
            assertEquals(2, atom.getChildCount());
        }
    }
}
