/*
 * Opens a connection to a host-statistics service, runs the SRP login and encryption when a
 * password is given, sends a Connect request for that service and then calls start(). Each
 * incoming Statistics message is split into its Host children, and each child is passed to the
 * listener with its Id attribute.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StatsMonitor extends SecureSocketListener {

	public interface StatsListener {

		void hostStatsUpdated(String hostId, Tag hostStats);

		void failed(Throwable e);
	}

	private final StatsListener listener;

	public StatsMonitor(InetSocketAddress address, StatsListener listener) throws IOException {
		this(address, null, null, listener);
	}

	public StatsMonitor(InetSocketAddress address, String user, String password,
			StatsListener listener) throws IOException {

		this.listener = listener;

		connect(address.getAddress(), address.getPort());

		if (password != null) {
			try {
				secureSession("HostStats", user, password);
			} catch (IOException | RuntimeException e) {
				// The socket is closed before rethrowing because the constructor fails and the
				// caller never receives this object to close it.
				close();
				throw e;
			}
		}

		Tag tag = new Tag("Connect");
		tag.addAttribute("Service", "HostStats");

		send(tag);

		start();
	}

	@Override
	public void messageReceived(Tag tag) {
		if (listener == null) {
			return;
		}

		try {
			if (tag.isNamed("Statistics")) {
				for (Tag child : tag) {
					if (child.isNamed("Host")) {
						String id = child.getAttribute("Id");
						listener.hostStatsUpdated(id, child);
					}
				}
			}
		} catch (Exception e) {
			// Errors from reading the message or thrown by the listener's own callback are
			// reported through failed, and an exception thrown by failed is caught here so it does
			// not leave messageReceived.
			try {
				listener.failed(e);
			} catch (Exception failException) {
				System.err.println();
			}
		}
	}

	@Override
	public void connectionFailed(IOException exception) {
		if (listener != null) {
			listener.failed(exception);
		}
	}

}
