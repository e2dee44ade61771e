/*
 * Named option whose following token is read as an int; processArg consumes both tokens and
 * returns a position two further on, or returns the same position when the token isn't its name.
 */
package com.bridarix.switches;

public class Number extends Option
{
	int value;

	public Number(String name, String description, boolean required)
	{
		super(name, description, required);
		argName = name;
	}

	@Override
	public int processArg(int position, String[] args) throws SwitchException {
		if (!args[position].equals(argName))
			return position;

		// A name given as the last token has no value to read.
		if (position + 1 >= args.length)
			throw new SwitchException("no value supplied for \"" + argName + "\"");

		try {
			// Integer.valueOf accepts a signed decimal int, so "-n 12" gives 12, while "1.5" or a
			// value beyond the int range raises SwitchException.
			value = Integer.valueOf(args[position+1]);
		} catch (NumberFormatException e) {
			throw new SwitchException("\"" + argName + "\" needs a whole number, not \"" + args[position+1] + "\"");
		}
		wasSet = true;
		return position + 2;
	}

	@Override
	public int getWidth() {
		return argName.length();
	}

	public int getValue() {
		return value;
	}
}
