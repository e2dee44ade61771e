/*
 * Connects to a managed domain through a broker and turns two feeds into data items: host
 * statistics from a stats monitor, and status reports from a server monitor opened for each
 * process. Both feeds register schemas in a shared name map, which announces each new name once to
 * every listener. They then pass items to listeners, filtered by database name when one was given,
 * and to a queue. A single-threaded scheduler drains that queue into all archivers every archive
 * interval. Domain callbacks keep track of peers and process monitors, and shutdown stops the
 * scheduler, the domain connection, the stats monitor and every process monitor.
 */
package com.bridarix.stat;

import com.bridarix.entity.Agent;
import com.bridarix.entity.Domain;
import com.bridarix.entity.DomainAdapter;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.MonitorAdapter;
import com.bridarix.entity.Process;
import com.bridarix.entity.ServerMonitor;
import com.bridarix.entity.StatsMonitor;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DomainDataAggregator implements DataAggregator {

	/**
	 * Items waiting for the next archive run; items are only added while at least one archiver is
	 * registered.
	 */
	private final BlockingQueue<DataItem> archiveQueue;
	/**
	 * Schema by prefixed name ("host:" or "node:"); putIfAbsent on this map decides which schema
	 * object owns a name, so listeners hear of each name once.
	 */
	private final ConcurrentMap<String, DataSchema> schemaMap;
	private final Queue<DataArchiver> archivers;
	/**
	 * Listeners with their optional database filter; a concurrent queue, so notification loops can
	 * iterate it while registrations add to it.
	 */
	private final Queue<ConsumerDetail<DataListener>> listeners;
	private final ScheduledExecutorService executor;

	private final Domain domain;
	/**
	 * Agent by id, kept current by the domain adapter and read when host stats arrive or a process
	 * monitor is created.
	 */
	private final Map<String, Agent> peerMap = new ConcurrentHashMap<String, Agent>();
	private final StatsMonitor statsMonitor;
	/**
	 * Created in the field initializer, so it already exists when the constructor hands it to the
	 * domain.
	 */
	private final DomainAdapterImpl domainAdapter = new DomainAdapterImpl();

	public DomainDataAggregator(InetSocketAddress broker,
								String domainUser,
								String domainPwd,
								long archiveInterval,
								long cacheLength)
		throws IOException
	{
		archiveQueue = new LinkedBlockingQueue<DataItem>();
		schemaMap = new ConcurrentHashMap<String, DataSchema>();
		archivers = new ConcurrentLinkedQueue<DataArchiver>();
		listeners = new ConcurrentLinkedQueue<ConsumerDetail<DataListener>>();

		// One thread runs the archive passes, so they never overlap; the first pass comes one full
		// interval after construction.
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(new ArchiveReporter(), archiveInterval, archiveInterval, TimeUnit.MILLISECONDS);

		try {
			// An unresolved broker address is looked up here, so an unknown host fails as an
			// IOException before any connection is made.
			InetAddress addr = broker.isUnresolved()
				? InetAddress.getByName(broker.getHostName()) : broker.getAddress();
			domain = new ManagedDomain(addr, broker.getPort(),
										domainUser, domainPwd, domainAdapter);

			// The stats monitor connects to the same resolved address and port as the domain.
			InetSocketAddress statsAddr = new InetSocketAddress(addr, broker.getPort());
			statsMonitor = new StatsMonitor(statsAddr, domainUser, domainPwd,
											new StatsListenerImpl());
		} catch (IOException | RuntimeException e) {
			// No aggregator comes of a failed connect, so its archive runs stop with it.
			executor.shutdown();
			throw e;
		}
	}

	@Override
	public void registerArchiver(DataArchiver archiver) {
		archivers.add(archiver);
	}

	@Override
	public void registerListener(DataListener listener) {
		// The listener is added before the replay, so a schema created meanwhile reaches it either
		// through the replay or through notifySchemaIfAbsent.
		listeners.add(new ConsumerDetail<DataListener>(listener));
		notifySchemas(listener);
	}

	@Override
	public void registerListener(DataListener listener, String dbName) {
		// With a database name set, this listener only gets items whose source process reports the
		// same name; host stats carry no source and are skipped for it.
		listeners.add(new ConsumerDetail<DataListener>(listener, dbName));
		notifySchemas(listener);
	}

	@Override
	public Collection<DataItem> getItems(Date cutoffTime, String name) {
		throw new UnsupportedOperationException("Method still in discussion");
	}

	@Override
	public void shutdown() {
		executor.shutdown();
		if (domain.isConnected())
			domain.disconnect();
		statsMonitor.shutdown();
		// The concurrent map allows processEnded to remove entries during this iteration, which
		// closes each remaining process monitor.
		for (Process p : domainAdapter.monitors.keySet())
			domainAdapter.processEnded(p);
	}

	/**
	 * Returns the schema that ends up stored under the name: the existing one if another caller
	 * got there first, otherwise the argument, after all listeners have been told of it. For
	 * example, two reports racing on "host:cpu" both get the winner's object, and listeners hear
	 * of that name only once.
	 */
	private DataSchema notifySchemaIfAbsent(final DataSchema schema) {
		final DataSchema previous = schemaMap.putIfAbsent(schema.getName(), schema);
		if (previous != null)
			return previous;
		// we have a new schema!
		// notify all of the listeners, don't let one bad one compromise the rest //
		for (ConsumerDetail<DataListener> detail : listeners) {
			try {
				// Locking the listener serialises this call with the replay in notifySchemas for
				// the same listener.
				synchronized (detail.consumer) {
					detail.consumer.notifySchema(schema);
				}
			} catch (Exception e) {
				System.err.println("Listener raised exception: " + e.getMessage());
			}
		}
		return schema;
	}

	private void notifySchemas(DataListener listener) {
		try {
			synchronized(listener) {
				// Replays every known schema to a newly added listener; an exception ends the
				// replay for this listener only.
				for (DataSchema schema : schemaMap.values())
					listener.notifySchema(schema);
			}
		} catch (Exception e) {
			System.err.println("Listener raised exception: " + e.getMessage());
		}
	}

	private void notifyItem(DataItem item) {
		// Nothing builds up in the queue before the first archiver registers.
		if (!archivers.isEmpty())
			archiveQueue.add(item);
		for (ConsumerDetail<DataListener> detail : listeners) {
			// A filtered listener skips items that have no source or whose source reports another
			// database name; for example, a listener for "db1" skips a host stat (null source) and
			// also an item from a process on "db2".
			if (detail.dbName != null && (item.getSource() == null
						|| !detail.dbName.equals(item.getSource().getDbName())))
				continue;
			try {
				detail.consumer.notifyItem(item);
			} catch (Exception e) {
				System.err.println("Listener raised exception: " + e.getMessage());
			}
		}
	}

	/** empties archive queue and passes it to archivers
	 */
	private class ArchiveReporter implements Runnable {
		@Override
		public void run() {
			// drainTo moves everything queued so far. Every archiver gets the same list instance;
			// an exception escaping run would cancel all later scheduled runs, so one archiver's
			// failure is caught and the others still get the items.
			List<DataItem> items = new ArrayList<DataItem>();
			// Ticks with nothing queued call no archiver.
			if (archiveQueue.drainTo(items) > 0) {
				for (DataArchiver archiver : archivers) {
					try {
						archiver.notifyItems(items);
					} catch (Exception e) {
						System.err.println("Archiver raised exception: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Pairs a consumer with its database filter; a null dbName means the consumer takes every
	 * item.
	 */
	private class ConsumerDetail<T> {
		final T consumer;
		final String dbName;

		ConsumerDetail(T consumer) {
			this(consumer, null);
		}

		ConsumerDetail(T consumer, String dbName) {
			this.consumer = consumer;
			this.dbName = dbName;
		}
	}

	/*
	 *  This class receives reports from the stats monitor and converts them
	 * to DataItems, which are passed to the DataListeners and queued for
	 * the archivers.
	 */
	private class StatsListenerImpl implements StatsMonitor.StatsListener {
		@Override
		public void hostStatsUpdated(String agentId, Tag message) {
			// Null when the agent is not in peerMap at this moment; the items then carry no host.
			Agent host = peerMap.get(agentId);

			for (Tag stat : message) {
				if (!stat.isNamed("Stat"))
					continue;

				String value = stat.getText();
				try {
					// The "host:" prefix keeps these names apart from the "node:" names that come
					// from process monitors.
					String name = "host:" + stat.getAttribute("Name");
					// The lookup avoids building a schema for a known name; notifySchemaIfAbsent
					// still settles a race between two reports of a new name.
					DataSchema schema = schemaMap.get(name);
					if (schema == null) {
						final String typeName = stat.getAttribute("Type", DataSchema.Type.GAUGE.name());
						DataSchema.Type type = Enum.valueOf(DataSchema.Type.class, typeName);
						schema = notifySchemaIfAbsent(new DataSchemaImpl(name, type));
					}

					// The timestamp comes from the report's Time attribute, read as a long; Date
					// takes it as milliseconds since the epoch.
					Date ts = new Date(stat.getLongAttribute("Time"));
					double dval = Double.parseDouble(value);
					notifyItem(new DataItemImpl(schema, ts, host, dval));
					
				} catch (XmlException xmle) {
					System.err.println("Mis-formed host stat: " + message);
					continue;
				} catch (NumberFormatException nfe) {
					System.err.println("Non-double value in host stat: " + value);
					continue;
				} catch (IllegalArgumentException iae) {
					// Enum.valueOf refuses a type that is not exactly a constant name.
					System.err.println("Unknown type in host stat: " + message);
					continue;
				}
			}
		}

		@Override
		public void failed(Throwable t) {
			System.err.println(t);
		}
	}

	private class DomainAdapterImpl extends DomainAdapter
	{
		/**
		 * Process monitor by process; the aggregator's shutdown closes whatever monitors are still
		 * here.
		 */
		private final Map<Process, ServerMonitor> monitors = new ConcurrentHashMap<Process, ServerMonitor>();

		@Override
		public void peerAvailable(Agent peer) {
			peerMap.put(peer.getId(), peer);
		}

		@Override
		public void peerEnded(Agent peer) {
			peerMap.remove(peer.getId());
		}

		@Override
		public void processAvailable(Process p) {
			try {
				// A process whose monitor cannot connect stays out of the map, so processEnded
				// later finds nothing to close for it.
				monitors.put(p, new ServerMonitor(p, new MonitorAdapterImpl(p)));
			} catch (IOException ioe) {
				System.err.println("Failed to connect to process: " + p.toString());
			}
		}

		@Override
		public void processEnded(Process p) {
			// remove returns null for a process that was never monitored or has already ended, so
			// each monitor is closed only once.
			ServerMonitor monitor = monitors.remove(p);
			if (monitor != null)
				monitor.close();
		}
	}

	/*
	 * This class receives reports from the server processes and converts them
	 * to DataItems, which are passed to the DataListeners and queued for
	 * the archivers.
	 */
	private class MonitorAdapterImpl extends MonitorAdapter
	{
		private final Process process;
		private final Agent host;

		MonitorAdapterImpl(Process p) {
			process = p;
			// Looked up once, when the monitor is created; null if the agent was not in peerMap at
			// that point.
			host = peerMap.get(p.getAgentId());
		}

		@Override
		public void itemsReceived(Tag message) {
			for (Tag item : message) {
				if (!item.isNamed("Item"))
					continue;

				// Stays null when the name attribute is missing, and the check below then skips
				// the item.
				String name = null;
				try {
					name = item.getAttribute("name");
					name = "node:" + name;
				} catch (XmlException xmle) {
					System.err.println("Missing name in item list: " + item);
				}
				// Known names are skipped, so a later item list cannot change a name's type or
				// announce it again.
				if (name == null || schemaMap.containsKey(name))
					continue;

				// items whose units are zero, absent or six get no schema
				int unitType = item.getIntAttribute("units", 0);
				if (unitType == 0 || unitType == 6)
					continue;

				// Units 1 map to ABSOLUTE, units 4 and 5 to GAUGE, and any other non-zero value
				// except 6 to COUNTER; for example, units="3" gives COUNTER and units="5" gives
				// GAUGE.
				DataSchema.Type type = DataSchema.Type.COUNTER;
				switch (unitType) {
					case 1: type = DataSchema.Type.ABSOLUTE; break;
					case 4: case 5: type = DataSchema.Type.GAUGE; break;
				}
				notifySchemaIfAbsent(new DataSchemaImpl(name, type));
			}
		}

		@Override
		public void statusReceived(Tag message) {
			// Every value in one status message shares this arrival time.
			Date now = new Date();
			Iterator<Attribute> iter = message.getAttributes();
			while (iter.hasNext()) {
				Attribute attr = iter.next();
				// Only names accepted by an earlier item list have a schema, so values count only
				// after itemsReceived has announced their names; other attributes are dropped.
				DataSchema schema = schemaMap.get("node:" + attr.getName());
				if (schema == null)
					continue;

				double value;
				try {
					value = Double.parseDouble(attr.getValue());
					// These items carry the process as their source, which the database filter in
					// notifyItem checks.
					notifyItem(new DataItemImpl(schema, now, host, process, value));
				} catch (NumberFormatException nfe) {
					System.err.println("Type is non-numeric: " + attr.getName());
				}
			}
		}
	}

	/**
	 * Immutable pair of name and type.
	 */
	private class DataSchemaImpl implements DataSchema {
		private final String name;
		private final Type type;

		DataSchemaImpl(String name, Type type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Type getType() {
			return type;
		}
	}

	/**
	 * Immutable item; host stats use the four-argument constructor, which leaves source null.
	 */
	private class DataItemImpl implements DataItem {
		private final DataSchema schema;
		private final Date timestamp;
		private final Agent host;
		private final Process source;
		private final double value;

		DataItemImpl(DataSchema schema, Date timestamp, Agent host, double value) {
			this(schema, timestamp, host, null, value);
		}

		DataItemImpl(DataSchema schema, Date timestamp, Agent host,
					 Process source, double value)
		{
			this.schema = schema;
			this.timestamp = timestamp;
			this.host = host;
			this.source = source;
			this.value = value;
		}

		@Override
		public DataSchema getSchema() {
			return schema;
		}

		@Override
		public Date getTimestamp() {
			return timestamp;
		}

		@Override
		public Agent getHost() {
			return host;
		}

		@Override
		public Process getSource() {
			return source;
		}

		@Override
		public double getValue() {
			return value;
		}
	}
}
