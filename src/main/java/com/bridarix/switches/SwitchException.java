/*
 * Checked error carrying the message reported for a bad command line.
 */
package com.bridarix.switches;

public class SwitchException extends Exception
{
	public SwitchException(String text)
	{
		super(text);
	}
}
