package com.bridarix.util;

import com.bridarix.entity.MonitorAdapter;
import com.bridarix.entity.MonitorListener;
import com.bridarix.entity.ServerMonitor;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits until every given process reports the expected NodeState, with one latch count per
 * process.
 */
public class StateChangeWaiter {
     
    // Latch to block against
    private final CountDownLatch latch;
    private final String expectedState;
     
    public StateChangeWaiter(Set<com.bridarix.entity.Process> processes, String state) throws IOException {
        // An empty set gives a zero count, so await returns true at once.
        latch = new CountDownLatch( processes.size() );
        expectedState = state;
         
        for( com.bridarix.entity.Process p : processes ) {
            MonitorListener listener = new MonitorAdapter () {
                 
                // Stops repeated status messages from one process counting down more than once,
                // which would release the latch before the other processes arrive.
                private boolean done = false;
                 
                // Respond to the NodeState attribute
                @Override
                public void statusReceived( Tag tag ) throws XmlException {
                    if ( tag.getAttribute( "NodeState","" ).equals( expectedState ) && !done ) { 
                        done = true;
                        latch.countDown();
                    }
                }
                 
                // Report monitor failures; the latch is not released
                @Override
                public void monitorFailed( Exception e ) {
                    handleMonitorFailure( e );
                }
            }; 
 
            // No reference to the monitor is kept here; it acts only through the listener
            // callbacks.
            new ServerMonitor(p, listener);
        }
    }
     
    /** Block waiting for servers to reach the expected state with a specified timeout
     * @param millis        Time to wait before giving up
     * @return              Returns true if all servers reached the state before the timeout, false if some servers were missing
     * @throws InterruptedException     Thrown if something else interrupts the waiting thread
     */
    public boolean await( long millis ) throws InterruptedException {
        return latch.await( millis, TimeUnit.MILLISECONDS );
    }
     
     
    /** Callback to handle the failure of a connection to the server.
     * @param e         The exception thrown by the connection
     */
    public void handleMonitorFailure( Exception e ) {
        // The latch is not counted down, so await returns false once the timeout passes.
        System.err.println( "Monitor Failed: " + e.getMessage() );
    }
     
     
} // StateChangeWaiter
