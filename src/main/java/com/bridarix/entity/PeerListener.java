/*
 * Receives agents joining and leaving; ManagedDomain calls every registered listener per event.
 */
package com.bridarix.entity;

public interface PeerListener {
	
	public void peerAvailable(Agent agent);

	public void peerEnded(Agent agent);

}
