/*
 * Callback that is told of each new schema and of data items as they arrive.
 */
package com.bridarix.stat;

public interface DataListener {
	public void notifySchema(DataSchema schema);
	public void notifyItem(DataItem item);
}
