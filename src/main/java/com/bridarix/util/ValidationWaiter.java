/*
 * Gathers validation log messages from server monitors into one record per atom key, and lets a
 * caller block until every atom has heard as many responses as peers it asked. The constructor
 * registers this object as listener on a monitor for each process, turns on logging and waits for
 * each monitor to confirm its log listener. Log messages then arrive through logMessageReceived,
 * which parses them into AtomStatus entries; an entry notifies the waiter lock when its counts
 * meet, which wakes await. After await, hasErrors and toXML report atoms that recorded messages or
 * missed responses.
 */
package com.bridarix.util;

import com.bridarix.entity.MonitorAdapter;
import com.bridarix.entity.ServerMonitor;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ValidationWaiter extends MonitorAdapter {
    
    // List of atoms that have been validated
    private final Map<String, AtomStatus> validation = new HashMap<String, AtomStatus>();
     
    // Latch to block against
    private final CountDownLatch latch;
    
    public ValidationWaiter(Set<com.bridarix.entity.Process> processes, long timeout) throws IOException, InterruptedException {
        latch = new CountDownLatch( processes.size() );

        for ( com.bridarix.entity.Process p :  processes ) {
            ServerMonitor m = new ServerMonitor( p, this );
            m.enableLogging( 524430 );
        }
        
        // Wait until the latch is released - then we know all logging is enabled
        latch.await( timeout, TimeUnit.MILLISECONDS );        
    }
    
    /**
     * Polls every 100 ms, or sooner when an AtomStatus notifies, and returns false once millis has
     * passed. Finishing needs every atom done and the atom count unchanged: retries grows only
     * when the count matches the previous check, so the 32nd such match ends the loop. With no
     * atoms recorded isDone is true, so an idle waiter still returns true after those checks.
     */
    public synchronized boolean await( long millis ) throws InterruptedException {
        final long start = System.currentTimeMillis();
        boolean timeout = false;
        int atoms = -1;
        int retries = 0;
        while ( true ) {
            if ( ( System.currentTimeMillis() - start ) > millis ) {
                timeout = true;
                break;
            }
            
            if( isDone() ) {
                // Make sure that no more atoms are being created before we're finished.
                if ( atoms == validation.size() && retries++ > 30 ) {
                    break;
                }
                atoms = validation.size();
            }
            wait( 100 );
        }
        
        return !timeout;
    }
    
    /**
     * Creates the entry on first mention; the type stays as given by that first message even if
     * later ones differ.
     */
    private synchronized AtomStatus getAtomStatus( String type, String key ) {
        AtomStatus status = this.validation.get( key );
        if ( status == null ) {
            status = new AtomStatus( type, key );
            validation.put( key, status );
        }
        return status;
    }

    public synchronized boolean isDone() {
        for (AtomStatus s : validation.values()) {
            if (!s.isDone()) {
                return false;
            }
        }       
        return true;
    }
    
    public synchronized boolean hasErrors() {
        for (AtomStatus s : validation.values()) {
            if (s.hasErrors()) {
                return true;
            }
        }
        return false;
    }
    
    public synchronized Tag toXML() {
        boolean failed = false;
        Tag tag = new Tag("Validation");
        for (AtomStatus s : validation.values()) {
            if (s.hasErrors()) {
                s.toXML(tag);
                failed = true;
            }
        }
        tag.addAttribute("status", (failed ? "failed" : "succeeded"));
        return tag;
    }
        
    @Override
    public void logMessageReceived( Tag tag ) throws XmlException {
        final String tagstr = tag.getText();
        final int mask = tag.getIntAttribute("mask");
        
        // Add a mask for when log monitoring has been enabled.  This allows 
        // the latch to be released
        if ( ( mask & 128 ) != 0 ) {
            if ( tagstr.startsWith( "monitor: log listener" ) ) {
                latch.countDown();
            }
            return;
        }
        
        // A message is read as a type, a space, digits/digits, then ": " and text; for example
        // "Table 12/3: validation request to 4 peers" yields type Table, key 12/3 and n 4, and
        // anything else is dropped.
        int off = tagstr.indexOf( ": " );
        if ( off == -1 ) {
            return;
        }
            
        String[] parts = new String[2];
        parts[0] = tagstr.substring( 0, off );
        parts[1] = tagstr.substring( off + 2 );
            
        String[] headers = parts[0].split( " " );
        if ( headers.length != 2 ) {
            return;
        }
        
        // Make sure that the peer/atom-table entry is a valid atom id
        if ( !headers[1].matches( "[0-9]+/[0-9]+" ) ) {
            return;
        }
        
        if ( parts[1].contains( "validation request" ) ) {
            int n = Integer.parseInt( parts[1].substring( parts[1].lastIndexOf( "to " ) + 3,
                        parts[1].lastIndexOf( " peers" ) ) );
            // A count of zero is skipped so no entry is made whose nodes stay zero and can never
            // become done.
            if ( n > 0 ) {
                getAtomStatus( headers[0], headers[1] ).setNodes( n );
            }
        }
        else if ( parts[1].contains( "validation succeeded" ) ) {
            getAtomStatus( headers[0], headers[1] ).receivedResponse();
        }
        else if ( parts[1].contains( "validation failed" ) ) {
            AtomStatus as = getAtomStatus( headers[0], headers[1] );
            as.receivedResponse();                
            as.appendMsg( parts[1] );
        }
        else {
            // Any other text about an atom is kept as a message, which makes it count as having
            // errors.
            getAtomStatus( headers[0], headers[1] ).appendMsg( parts[1] );                
        }            
    }
    
    @Override
    public void monitorFailed( Exception e ) {
        System.err.println( "Monitor Failed: " + e.getMessage() );
    }
     
    private class AtomStatus { 
        final String type;
        final String key;
        int nodes;
        int responses;
        final List<String> messages;
    
        AtomStatus( String type, String key ) {
            this.type = type;
            this.key = key;
            nodes = 0;
            responses = 0;
            messages = new ArrayList<String>();                
        }
            
        boolean isDone() {
            // Requires a request to have been seen, so an atom known only from responses or
            // messages keeps the whole waiter from finishing.
            return ( nodes != 0 && nodes == responses );
        }

        boolean hasErrors() {
            // A response count that differs from the peers asked is an error even when no message
            // was recorded.
            return ( !messages.isEmpty() || nodes != responses );
        }
        
        synchronized void setNodes( int nodes ) {
            this.nodes = nodes;
            // Responses can be parsed before the request message, so the counts are checked here
            // as well as on each response.
            if ( nodes == responses ) {
                synchronized ( ValidationWaiter.this ) {
                    ValidationWaiter.this.notify();
                }
            }
        }
        
        synchronized void receivedResponse() {
            responses++;
            if ( nodes == responses )  { 
                synchronized ( ValidationWaiter.this ) {
                    ValidationWaiter.this.notify();
                }
            }
        }
        
        synchronized void appendMsg( String msg ) {
            // The waiter lock keeps the add out of toXML's iteration, taken after the AtomStatus
            // lock as in setNodes.
            synchronized ( ValidationWaiter.this ) {
                messages.add( msg );
            }
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder( "AtomStatus[" );
            sb.append( "type=" ).append( type ).append( ", " );
            sb.append( "key=" ).append( key ).append( ", " );
            sb.append( "nodes=" ).append( nodes ).append( ", " );
            sb.append( "responses=" ).append( responses ).append( ", " );
            sb.append( "messages=" ).append( "{" );
            if ( !messages.isEmpty() ) {
                for (String msg : messages) {
                    sb.append( msg ).append(",");
                }
                sb.deleteCharAt( sb.length() - 1 );
            }
            return sb.append( "}" ).append( "]" ).toString();
        }
        
        void toXML( Tag parent ) {
            Tag tag = new Tag( "Object" );
            // Keys are only created after passing the digits/digits check, so the split always
            // yields the id and catalog parts.
            String[] parts = key.split( "/" ); 
            tag.addAttribute( "type", type );
            tag.addAttribute( "id", parts[0] );
            tag.addAttribute( "catalog", parts[1] );
            tag.addAttribute( "nodes", nodes );
            tag.addAttribute( "responses", responses );
            for (String msg : messages) {
                Tag msgtag = new Tag( "Message" );
                msgtag.setText( msg );
                tag.addChild( msgtag );
            }
            parent.addChild( tag );
        }
    }
            
} // ValidationWaiter
