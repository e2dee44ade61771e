/*
 * Specifies a transaction server process: fields and tag parsing come from the base spec, the type
 * is fixed to TYPE, and its encoding is the base tag with nothing added.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TransactionSpec extends AbstractProcessSpec {
	
	public static final String TYPE = "TransactionServer";
	
	public TransactionSpec(InetAddress address, String dbName) {
		// Passes a null entry broker.
		this(address, dbName, null);
	}

	public TransactionSpec(InetAddress address, String dbName, String entryBroker) {
		super(address, dbName, entryBroker);
	}
	
	/**
	 * Rebuilds a spec from its encoded tag; resolving the host can fail with UnknownHostException.
	 */
	public TransactionSpec(Tag tag) throws XmlException, UnknownHostException {
		super(tag);
	}

	@Override
	public String getProcessType() {
		return TYPE;
	}

	@Override
	public Tag encode() {
		return createBaseTag();
	}
}
