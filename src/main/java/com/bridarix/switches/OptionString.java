/*
 * Named option that stores the token after its name as text, consuming both tokens or neither.
 */
package com.bridarix.switches;

public class OptionString extends Option
{
	String value;

	public OptionString(String name, String description, boolean required)
	{
		super(name, description, required);
	}

	@Override
	public int processArg(int position, String[] args) throws SwitchException {
		if (!args[position].equals(argName))
			return position;

		if (position + 1 >= args.length)
			throw new SwitchException("no value supplied for \"" + argName + "\"");

		// The next token is taken as it is, even when it starts with "-".
		value = args[position+1];
		wasSet = true;
		return position + 2;
	}

	@Override
	public int getWidth() {
		return argName.length();
	}

	public String getValue() {
		return value;
	}
}
