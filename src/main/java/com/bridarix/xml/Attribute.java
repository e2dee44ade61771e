/*
 * Immutable name and value pair; Tag builds them and the public constructor copies one.
 */
package com.bridarix.xml;

public class Attribute {

	private final String name;
	private final String value;

	Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Attribute(Attribute other) {
		this(other.name, other.value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
