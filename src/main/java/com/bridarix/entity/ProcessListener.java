/*
 * Receives process arrivals and endings; ManagedDatabase skips repeated arrivals.
 */
package com.bridarix.entity;

public interface ProcessListener {

	public void processAvailable(Process process);

	public void processEnded(Process process);

}
