package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * One callback per monitor tag name. ServerMonitor silently drops any XmlException thrown here.
 */
public interface MonitorListener {
	
	public void eventReceived(Tag tag) throws XmlException;
	
	public void itemsReceived(Tag tag) throws XmlException;
	
	public void statusReceived(Tag tag) throws XmlException;
	
	public void logMessageReceived(Tag tag) throws XmlException;

	/**
	 * The monitor's connection failed; no more messages will arrive.
	 */
	public void monitorFailed(Exception e);
}
