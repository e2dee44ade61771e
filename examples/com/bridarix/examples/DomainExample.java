/*
 * Drives a domain through one cycle from the command line. It prints each peer and each database
 * with its processes, then asks the first listed peer to start a transaction engine for the named
 * database. It polls until that database shows more processes than before, waits for those
 * processes to reach Running, and shuts the database down. Each wait is bounded by ten seconds, so
 * a slow domain ends with a message rather than a hang.
 */
package com.bridarix.examples;

import com.bridarix.entity.Agent;
import com.bridarix.entity.Database;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.Process;
import com.bridarix.entity.TransactionSpec;
import com.bridarix.util.StateChangeWaiter;

import java.util.Set;

/**
 * Connects to a domain, prints its peers and databases, starts a transaction engine for a
 * database, waits until it runs, and shuts the database down.
 * Arguments: [host] [port] [database] [user] [password].
 */
public class DomainExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric second argument throws NumberFormatException before any connection is
        // made.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Agent.REGISTRATION_PORT;
        String dbName = args.length > 2 ? args[2] : "test";
        String user = args.length > 3 ? args[3] : "cloud";
        String password = args.length > 4 ? args[4] : "user";

        ManagedDomain domain = new ManagedDomain(host, port);
        System.out.println("Domain " + domain.getName());
        for (Agent peer : domain.getPeers())
            System.out.println("  " + (peer.isBroker() ? "broker " : "agent ") + peer.getId() + " at "
                    + peer.getAddress().getHostAddress() + ":" + peer.getPort());
        for (Database db : domain.getDatabases()) {
            System.out.println("  database " + db.getName());
            for (Process p : db.getProcesses())
                System.out.println("    " + (p.isTransactional() ? "transaction engine" : "archive")
                        + " pid " + p.getPid() + " at " + p.getAddress().getHostAddress() + ":" + p.getPort());
        }

        // Takes whichever peer the set yields first; with no peers, next() throws
        // NoSuchElementException.
        Agent agent = domain.getPeers().iterator().next();
        Database db = domain.getDatabase(dbName);
        // The process count before the request is the baseline. A database not yet known counts as
        // zero, so its first process ends the wait below.
        int before = db == null ? 0 : db.getProcesses().size();
        agent.requestProcessStart(new TransactionSpec(agent.getAddress(), dbName), user, password);
        System.out.println("Asked " + agent.getId() + " to start a transaction engine for " + dbName);
        // Refetches the database on each pass, since it may appear only after the request. After
        // ten seconds without a new process the loop ends, and db keeps its last lookup.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            db = domain.getDatabase(dbName);
            if (db != null && db.getProcesses().size() > before)
                break;
        }
        // Only a database never seen ends the run here; one that appeared without a new process
        // still goes on to the wait below.
        if (db == null)
            throw new IllegalStateException("Database " + dbName + " did not appear");

        // Snapshots the processes so the waiter watches a fixed set even if the database's list
        // changes meanwhile.
        Set<Process> processes = Set.copyOf(db.getProcesses());
        // A false result after 10,000 ms is only reported; the shutdown below runs either way.
        if (new StateChangeWaiter(processes, "Running").await(10000))
            System.out.println("Database " + dbName + " runs on " + processes.size() + " process(es)");
        else
            System.out.println("Database " + dbName + " did not reach Running on all processes");

        db.shutdown();
        // Polls every 50 ms until the domain no longer lists the database or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; domain.getDatabase(dbName) != null
                && System.currentTimeMillis() < end; Thread.sleep(50))
            ;
        System.out.println(domain.getDatabase(dbName) == null ? "Database " + dbName + " shut down"
                : "Database " + dbName + " still has processes");
        // the domain view keeps its monitor connection open
        System.exit(0);
    }
}
