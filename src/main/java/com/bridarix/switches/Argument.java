/*
 * Positional command-line value: it takes the first token that doesn't start with "-", once, and
 * then lets later tokens pass to other options.
 */
package com.bridarix.switches;

public class Argument extends Option
{
	String value;

	public Argument(String argName, String description, boolean required) {
		super(argName, description, required);
	}

	@Override
	public int processArg(int position, String[] args)
		throws SwitchException
	{
		// if this argument has been supplied, it is no longer eligible //
		if (wasSet)
			return position;

		// Example: for {"-v", "in.txt"}, position 0 is left alone (returns 0), while position 1
		// sets value to "in.txt" and returns 2; a token such as "-5" can never be taken.
		String arg = args[position];
		if (arg.startsWith("-"))
			return position;

		value = arg;
		wasSet = true;
		return position + 1;
	}

	@Override
	public int getWidth() {
		return argName.length();
	}

	public String getString() {
		return value;
	}
}
