/*
 * Implements every MonitorListener callback as a no-op, so a subclass overrides only the messages
 * it cares about.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

public abstract class MonitorAdapter implements MonitorListener {

	@Override
	public void eventReceived(Tag tag) throws XmlException {
	}

	@Override
	public void itemsReceived(Tag tag) throws XmlException {
	}

	@Override
	public void statusReceived(Tag tag) throws XmlException {
	}

	@Override
	public void logMessageReceived(Tag tag) throws XmlException {
	}

	@Override
	public void monitorFailed(Exception e) {
	}
}
