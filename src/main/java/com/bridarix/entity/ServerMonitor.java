/*
 * Holds a monitor connection to one server. The constructor connects, secures the session, sends a
 * Connect for the Monitor service and then starts the connection. Each incoming message is routed
 * by tag name to the listener, and a connection failure is passed on as monitorFailed. Logging
 * control requests go out on the same connection.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;

public class ServerMonitor extends SecureSocketListener {
	
	private final InetAddress address;
	private final MonitorListener listener;
	
	/**
	 * No listener, so incoming messages are dropped.
	 */
	public ServerMonitor(InetAddress address, int port) throws IOException {
		this(address, port, null);
	}
	
	public ServerMonitor(InetAddress address, int port, MonitorListener listener) throws IOException {
		this(address, port, null, null, listener);
	}
	
	/**
	 * With a password the monitor service is first authorized over SRP and the connection
	 * encrypted; a null password means a trusted connection.
	 */
	public ServerMonitor(InetAddress address, int port, String user, String password,
			MonitorListener listener) throws IOException {
		this.address = address;
		this.listener = listener;
		
		connect(address, port);
		// If securing fails, the socket is closed before rethrowing, so a failed constructor
		// leaves no open connection.
		try {
			secureSession("Monitor", user, password);
		} catch (IOException | RuntimeException e) {
			close();
			throw e;
		}
		
		// Sent only after the session is secured.
		Tag tag = new Tag("Connect");
		tag.addAttribute("Service", "Monitor");
		send(tag);
		
		// Called last, after the listener field is set and Connect has been sent.
		start();
	}
	
	public ServerMonitor(AddressableEntity entity, MonitorListener listener) throws IOException {
		// Takes address and port from the entity and passes no user or password, which the secure
		// constructor treats as a trusted connection.
		this(entity.getAddress(), entity.getPort(), listener);
	}
	
	@Override
	public void messageReceived(Tag tag) {
		if (listener == null)
			return;
		
		try {
			// Tags with other names are ignored; an XmlException from the listener is swallowed so
			// one bad message does not stop later ones.
			if (tag.isNamed("Event"))
				listener.eventReceived(tag);
			else if (tag.isNamed("Status"))
				listener.statusReceived(tag);
			else if (tag.isNamed("Items"))
				listener.itemsReceived(tag);
			else if (tag.isNamed("LogMessage"))
				listener.logMessageReceived(tag);
		} catch (XmlException e) {
			// message was invalid -- we will not process it
		}
	}
	
	@Override
	public void connectionFailed(IOException exception) {
		if (listener != null)
			listener.monitorFailed(exception);
	}
	
	/**
	 * Uses action "logx" and carries the caller's tag as a child, unlike enableLogging, which
	 * sends only a mask.
	 */
	public void configLogging(Tag xml) throws IOException {
		Tag tag = new Tag("Request");
		tag.addAttribute("Service", "Monitor");
		tag.addAttribute("Action", "logx");
		tag.addChild(xml);
		send(tag);
	}
	
	public void enableLogging(int mask) throws IOException {
		Tag tag = new Tag("Request");
		tag.addAttribute("Service", "Monitor");
		tag.addAttribute("Action", "log");
		// The mask is sent as given; disableLogging sends the same action with mask 0.
		tag.addAttribute("Mask", mask);
		send(tag);
	}
	
	public void disableLogging() throws IOException {
		Tag tag = new Tag("Request");
		tag.addAttribute("Service", "Monitor");
		tag.addAttribute("Action", "log");
		tag.addAttribute("Mask", 0);
		send(tag);
	}
	
	InetAddress getAddress() {
		return address;
	}
}
