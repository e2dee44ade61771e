/*
 * Tracks a domain through one entry broker. The constructor connects to that broker with an inner
 * listener that keeps maps of peers by id and by address and port, and of databases by name. A
 * database is created on its first process and removed when its last process ends, with database
 * listeners told of each change. Requests go over short-lived socket connections, either to the
 * entry broker or to a given host. The domain name comes from the broker at connect time and is
 * refreshed whenever a status update starts.
 */
package com.bridarix.entity;

import com.bridarix.net.SocketListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class ManagedDomain implements Domain {

	/**
	 * Written only through the synchronized setDomainName, at construction and at each status
	 * update start.
	 */
	private String name;
	private Broker entryBroker = null;

	private final Map<String, Agent> peers;
	/**
	 * Holds entries added on peer arrival and also ones cached by getPeerByAddr lookups.
	 */
	private final Map<InetSocketAddress, Agent> peersByAddr;
	private final DomainListener domainListener;
	private final ConcurrentMap<String, ManagedDatabase> databases;

	private final Collection<PeerListener> peerListeners;
	private final Collection<DatabaseListener> dbListeners;

	public ManagedDomain(String entryAddress) throws IOException {
		// The registration port is the default of every constructor and getPeerByAddr overload that
		// omits one.
		this(entryAddress, Agent.REGISTRATION_PORT);
	}

	public ManagedDomain(String entryAddress, int port) throws IOException {
		this(InetAddress.getByName(entryAddress), port);
	}

	public ManagedDomain(InetAddress entryAddress) throws IOException {
		this(entryAddress, Agent.REGISTRATION_PORT);
	}

	public ManagedDomain(InetAddress entryAddress, int port) throws IOException {
		this(entryAddress, port, null);
	}

	public ManagedDomain(InetAddress entryAddress,
			DomainListener delegatedListener) throws IOException {
		this(entryAddress, Agent.REGISTRATION_PORT, delegatedListener);
	}

	public ManagedDomain(InetAddress entryAddress, int port,
			DomainListener delegatedListener) throws IOException {
		this(entryAddress, port, null, null, delegatedListener);
	}

	/**
	 * The broker's monitor connection is authorized by user and password; a null password means
	 * a trusted connection.
	 */
	public ManagedDomain(InetAddress entryAddress, int port, String user, String password,
			DomainListener delegatedListener) throws IOException {

		this.peers = new ConcurrentHashMap<String, Agent>();
		this.peersByAddr = new ConcurrentHashMap<InetSocketAddress, Agent>();
		this.databases = new ConcurrentHashMap<String, ManagedDatabase>();
		this.peerListeners = new ConcurrentLinkedQueue<PeerListener>();
		this.dbListeners = new ConcurrentLinkedQueue<DatabaseListener>();

		// The delegated listener joins both listener collections, so it hears peer events and
		// database active or inactive events along with other registered listeners.
		if (delegatedListener != null) {
			peerListeners.add(delegatedListener);
			dbListeners.add(delegatedListener);
		}

		// Built before connecting because connectToBroker needs it to deliver events.
		this.domainListener = new DomainListenerImpl(delegatedListener);
		this.entryBroker = ConnectedBroker.connectToBroker(entryAddress, port,
				user, password, domainListener);
		setDomainName(this.entryBroker.getDomainName());
	}

	@Override
	public boolean isConnected() {
		return ((ConnectedBroker) entryBroker).isConnected();
	}

	@Override
	public void disconnect() {
		((ConnectedBroker) entryBroker).disconnect();
	}

	@Override
	public synchronized String getName() {
		return name;
	}

	@Override
	public void addPeerListener(PeerListener listener) {
		peerListeners.add(listener);
	}

	@Override
	public Set<Agent> getPeers() {
		// A snapshot copy, so callers cannot change the peer map.
		return new HashSet<Agent>(peers.values());
	}

	@Override
	public Agent getPeer(String id) {
		return peers.get(id);
	}

	@Override
	public void addDatabaseListener(DatabaseListener listener) {
		dbListeners.add(listener);
	}

	@Override
	public Set<Database> getDatabases() {
		// Both branches give the caller a new set it may modify.
		if (databases.isEmpty()) {
			return new HashSet<Database>();
		}
		return new HashSet<Database>(databases.values());
	}

	@Override
	public Database getDatabase(String name) {
		return databases.get(name);
	}

	public Agent getPeerByAddr(String address) throws IOException {
		return getPeerByAddr(InetAddress.getByName(address), Agent.REGISTRATION_PORT);
	}

	public Agent getPeerByAddr(String address, int port) throws IOException {
		return getPeerByAddr(InetAddress.getByName(address), port);
	}
	
	public Agent getPeerByAddr(InetAddress address) throws IOException {
		return getPeerByAddr(address, Agent.REGISTRATION_PORT);
	}

	/**
	 * A cached address and port is answered directly. Otherwise the host is asked for its identity, and the
	 * result is cached only when the agent id is already known.
	 */
	public Agent getPeerByAddr(InetAddress address, int port) throws IOException {
		// Keyed by address and port together, so one host on two ports is two entries.
		Agent peer = peersByAddr.get(new InetSocketAddress(address, port));
		if (peer != null)
			return peer;

		Tag request = new Tag("Request");
		request.addAttribute("Service", "Identity");
		try {
			Tag response = sendRequest(request, address, port);

			// A host that answers for another domain yields null.
			if (!name.equals(response.getAttribute("Domain"))) // wrong domain!
				return null;
			
			peer = getPeer(response.getAttribute("AgentId"));
			// The address is cached only for an id already in the peer map; an unknown id returns
			// null and is looked up again next time.
			if (peer != null)
				peersByAddr.put(new InetSocketAddress(address, port), peer);

			return peer;
		} catch (XmlException xmle) {
			// An Error reply or bad XML gives null; IOException from connecting still propagates.
			return null;
		}
	}

	Tag sendRequest(Tag request) throws IOException, XmlException {
		return sendRequest(request, entryBroker.getAddress(),
				entryBroker.getPort());
	}

	/**
	 * Opens one connection per request, sends the request, reads one reply and shuts the
	 * connection in finally even on failure. An Error reply becomes XmlException carrying its text
	 * attribute, or "Unknown" when absent.
	 */
	Tag sendRequest(Tag request, InetAddress address, int port)
			throws IOException, XmlException {
		SocketListener sl = new SocketListener();
		sl.connect(address, port);
		Tag response;
		try {
			sl.send(request);
			response = sl.getXmlMessage();
		} finally {
			sl.shutdown();
		}
		if (response.isNamed("Error"))
			throw new XmlException(response.getAttribute("text", "Unknown"));

		return response;
	}

	private synchronized void setDomainName(String domainName) {
		this.name = domainName;
	}

	private class DomainListenerImpl implements DomainListener {

		private final DomainListener delegatedListener;

		DomainListenerImpl(DomainListener delegatedListener) {
			this.delegatedListener = delegatedListener;
		}

		@Override
		public void peerAvailable(Agent peer) {
			peers.put(peer.getId(), peer);
			// Registers the peer under its advertised address and port so getPeerByAddr finds it
			// without a network round trip.
			peersByAddr.put(new InetSocketAddress(peer.getAddress(), peer.getPort()), peer);

			for (PeerListener listener : peerListeners) {
				listener.peerAvailable(peer);
			}
		}

		@Override
		public void peerEnded(Agent peer) {
			peers.remove(peer.getId());
			// Removes every address entry with this id, including ones cached under other ports;
			// the concurrent map lets entries be removed while iterating.
			for (Map.Entry<InetSocketAddress, Agent> entry : peersByAddr.entrySet()) {
				if (entry.getValue().getId().equals(peer.getId()))
					peersByAddr.remove(entry.getKey());
			}

			for (PeerListener listener : peerListeners) {
				listener.peerEnded(peer);
			}

			if (peer.getId().equals(entryBroker.getId())) {
				// XXX - we could upon return do a pingBroker to see if we can
				// connect to other available brokers? But by that time we could
				// have missed too much due to no long-term tracking of messages
			}
		}

		@Override
		public void processAvailable(Process p) {
			String dbName = p.getDbName();
			ManagedDatabase db = databases.get(dbName);
			if (db == null) {
				db = new ManagedDatabase(dbName, ManagedDomain.this);
				// If two notifications for a new database race, only the thread whose instance was
				// stored fires databaseActive; the other switches to the stored instance, so all
				// processes land in one object.
				if (databases.putIfAbsent(dbName, db) == null) {
					// prevents a race between add and remove for when a
					// database goes active and then immediately inactive
					for (DatabaseListener listener : dbListeners) {
						listener.databaseActive(db);
					}
				} else {
					// retrieve the one that was added already
					db = databases.get(dbName);
				}
			}

			// A repeated start for a known process changes nothing and reaches no database-level
			// listener, though the delegated listener below still gets it.
			db.processNotification(p, false);
			if (delegatedListener != null)
				delegatedListener.processAvailable(p);
		}

		@Override
		public void processEnded(Process p) {
			String dbName = p.getDbName();
			ManagedDatabase db = databases.get(dbName);

			assert (db != null) : "process ended for database that was inactive";

			db.processNotification(p, true);

			// After removal, a later process for the same name builds a fresh ManagedDatabase and
			// fires databaseActive again.
			if (!db.isActive()) {
				databases.remove(dbName);

				for (DatabaseListener listener : dbListeners) {
					listener.databaseInactive(db);
				}
			}

			if (delegatedListener != null)
				delegatedListener.processEnded(p);
		}

		@Override
		public void databaseActive(Database db) {
			if (delegatedListener != null)
				delegatedListener.databaseActive(db);
		}

		@Override
		public void databaseInactive(Database db) {
			if (delegatedListener != null)
				delegatedListener.databaseInactive(db);
		}

		@Override
		public void statusUpdateStarting(Agent broker) {
			// Keeps the domain name current with the broker that is reporting.
			setDomainName(broker.getDomainName());
			if (delegatedListener != null)
				delegatedListener.statusUpdateStarting(broker);
		}

		@Override
		public void statusUpdateFinished(Agent broker) {
			if (delegatedListener != null)
				delegatedListener.statusUpdateFinished(broker);
		}
	}
}
