/*
 * Flag option that is never required and consumes only its own name, after which getValue reports
 * true.
 */
package com.bridarix.switches;

public class Switch extends Option
{
	boolean value;

	public Switch(String name, String descriptionString)
	{
		super(name, descriptionString, false);
	}

	@Override
	public int processArg(int position, String[] args)
	{
		if (!args[position].equals(argName))
			return position;

		value = true;
		wasSet = true;
		return position + 1;
	}

	@Override
	public int getWidth() {
		return argName.length();
	}

	public boolean getValue() {
		return value;
	}
}
