/*
 * Describes a process to start: its type, host, database, entry broker and options, with an XML
 * encoding of the whole spec.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.net.InetAddress;
import java.util.Map;

public interface ProcessSpec {
	
	public String getProcessType();
	
	public InetAddress getAddress();
	
	public String getDbName();
	
	public String getEntryBroker();
	
	public Map<String,String> getOptions();
	
	public Tag encode();

}
