/*
 * Receives batches of the data items collected since the previous archive run.
 */
package com.bridarix.stat;

import java.util.Collection;

public interface DataArchiver {
	public void notifyItems(Collection<DataItem> items);
}
