package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;

public interface Process extends AddressableEntity {
	
	public boolean isAlive();
	
	/**
	 * ManagedDatabase shuts down non-transactional processes last, after the transactional ones.
	 */
	public boolean isTransactional();
	
	public int getPid();
	
	public String getDbName();
	
	/**
	 * The id of the agent that hosts this process.
	 */
	public String getAgentId();
	
	public void requestShutdown() throws IOException;
	
	@Override
	public Tag encode(boolean useLive);
}
