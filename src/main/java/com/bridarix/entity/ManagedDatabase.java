/*
 * Models one database in a managed domain as the set of processes now running for it. The domain
 * feeds process start and end notifications into it, and it relays new arrivals and endings to its
 * own process listeners. Quiesce, unquiesce and validate go out as chorus management requests
 * through the domain, and shutdown asks each process to stop. Equality and hashing rest on the
 * domain-qualified display name.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

class ManagedDatabase implements Database {

	private final String name;
	private final ManagedDomain domain;
	private final String displayName;
	/**
	 * Cached from displayName, which is what equals compares, so equal databases hash alike;
	 * domain "d" with database "x" gives "d:x".
	 */
	private final int hash;

	private final Set<Process> processes;
	private final Collection<ProcessListener> listeners;

	ManagedDatabase(String dbName, ManagedDomain domain) {
		// With no comparator, the skip-list set orders processes by their natural ordering and
		// lets shutdown and encode iterate while notifications change it.
		this.processes = new ConcurrentSkipListSet<Process>();
		this.listeners = new ConcurrentLinkedQueue<ProcessListener>();
		this.name = dbName;
		this.domain = domain;
		this.displayName = domain.getName() + ":" + name;
		this.hash = displayName.hashCode();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Domain getDomain() {
		return domain;
	}

	@Override
	public Set<Process> getProcesses() {
		return Collections.unmodifiableSet(processes);
	}

	@Override
	public boolean isActive() {
		// Active means at least one process; the domain drops a database from its map once this
		// turns false after a process ends.
		return !processes.isEmpty();
	}

	@Override
	public void addProcessListener(ProcessListener listener) {
		listeners.add(listener);
	}

	@Override
	public void quiesce() throws IOException {
		sendChorusMessage("Quiesce");
	}

	@Override
	public void unquiesce() throws IOException {
		sendChorusMessage("Unquiesce");
	}

	@Override
	public void shutdown() throws IOException {
		// best effort to quiesce database first
		try {
			quiesce();
		} catch (Exception e) { // ignore connection problems
		}

		// Created only when a non-transactional process turns up, so those processes are asked to
		// stop after all transactional ones.
		Set<Process> archiveNodes = null;

		for (Process p : processes) {
			if (p.isTransactional())
				p.requestShutdown();
			else {
				if (archiveNodes == null) {
					archiveNodes = new HashSet<Process>();
				}
				archiveNodes.add(p);
			}
		}

		// post shutdown messages for archive nodes last
		if (archiveNodes != null) {
			for (Process p : archiveNodes) {
				p.requestShutdown();
			}
		}
	}

	@Override
	public void validate() throws IOException {
		sendChorusMessage("Validate");
	}

	@Override
	public Tag encode(boolean useLive) {
		Tag root = new Tag("Database");
		root.addAttribute("Name", name);
		root.addAttribute("Domain", domain.getName());

		for (Process p : processes) {
			root.addChild(p.encode(useLive));
		}

		return root;
	}

	@Override
	public boolean equals(Object o) {
		// Any two instances with the same domain and database name are equal, even if they are
		// distinct objects.
		if (!(o instanceof ManagedDatabase))
			return false;
		else if (o == this)
			return true;
		else
			return ((ManagedDatabase) o).displayName.equals(displayName);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return displayName;
	}

	void processNotification(Process p, boolean ended) {
		// An end is always passed to listeners, even for a process not in the set; a start for a
		// process already present returns early, so listeners hear each available process once.
		if (ended) {
			processes.remove(p);
		} else if (!processes.add(p)) {
			return; // not a new process, ignore it
		}

		for (ProcessListener listener : listeners) {
			if (ended)
				listener.processEnded(p);
			else
				listener.processAvailable(p);
		}
	}

	void sendChorusMessage(String action) throws IOException {
		Tag request = new Tag("Request");
		request.addAttribute("Service", "ChorusManagement");
		request.addAttribute("Database", name);
		request.addAttribute("Action", action);
		try {
			domain.sendRequest(request);
		} catch (XmlException xmle) {
			// An Error reply surfaces from the domain as XmlException and is rethrown as
			// IOException naming the action.
			throw new IOException("Failed to issue chorus action: " + action,
					xmle);
		}
	}
}
