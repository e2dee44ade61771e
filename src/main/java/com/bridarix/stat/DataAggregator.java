/*
 * Contract for collecting data items, handing them to registered archivers and listeners
 * (optionally filtered by database name), and shutting the collection down.
 */
package com.bridarix.stat;

import java.util.Collection;
import java.util.Date;

public interface DataAggregator {
	public void registerArchiver(DataArchiver archiver);
	public void registerListener(DataListener listener);
	public void registerListener(DataListener listener, String dbName);
	public Collection<DataItem> getItems(Date cutoffTime, String name);
	public void shutdown();
}
