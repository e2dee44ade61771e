/*
 * Names a data series and gives it one of three value types.
 */
package com.bridarix.stat;

public interface DataSchema {
	public static enum Type { COUNTER, ABSOLUTE, GAUGE }
	public String getName();
	public DataSchema.Type getType();
}
