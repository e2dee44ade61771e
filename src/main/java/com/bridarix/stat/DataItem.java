/*
 * One timestamped numeric reading, with its schema, its host agent and, where known, its source
 * process.
 */
package com.bridarix.stat;

import com.bridarix.entity.Agent;
import com.bridarix.entity.Process;

import java.util.Date;

public interface DataItem {
	public DataSchema getSchema();
	public Date getTimestamp();
	public Agent getHost();
	public Process getSource();
	public double getValue();
}
