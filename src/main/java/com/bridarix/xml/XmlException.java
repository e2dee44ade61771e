/*
 * Checked error for missing or malformed XML elements and attributes.
 */
package com.bridarix.xml;

public class XmlException extends Exception {

	public XmlException(String message) {
		super(message);
	}
}
