package com.bridarix.switches;

import java.util.LinkedList;

/** collection of options
 */
public class Switches
{
	/**
	 * Options are tried in insertion order, and the first one that advances the position takes the
	 * token.
	 */
	LinkedList<Option> options = new LinkedList<Option>();

	public void addOption(Option option)
	{
		options.add(option);
	}

	/** iterates over command-line arguments looking for predefined options
	 */
	public void processCommandLine(String[] args)
		throws SwitchException
	{
		int position = 0;
		while (position < args.length) {
			int previous = position;
			// iterate across known options to see if any accept the current token //
			for (Option option : options) {
				position = option.processArg(position, args);
				// Once one option takes the token, the scan restarts at the first option for the
				// next token.
				if (position > previous)
					break;
			}

			// if no known option was found at the current position, report an error //
			if (position == previous)
				throw new SwitchException("don't recognize switch \"" + args[position] + "\"");
		}

		// all switches have been processed. ensure that required options were specified //
		for (Option option : options) {
			// Required options are checked only after every token has been consumed.
			if (option.isRequired && !option.wasSet)
				throw new SwitchException("required option \"" + option.argName + "\" not given");
		}
	}

	/** prints the names and descriptions of the various command-line options
	 */
	public void print()
	{
		int width = 0;
		// compute max width of all switch names //
		for (Option opt : options) {
			int optionWidth = opt.getWidth();
			width = Math.max(width, optionWidth);
		}

		// prepare a format string //
		String format = "  %-" + (width + 2) + "s %s\n";
		// print, padding to even command names with blank spaces //
		for (Option opt : options)
			System.out.printf(format, opt.argName, opt.description);
	}

	public Switch addSwitch(String switchName, String description)
	{
		Switch option = new Switch(switchName, description);
		options.add(option);
		return option;
	}

	public Argument addArgument(String switchName, String description, boolean required)
	{
		Argument option = new Argument(switchName, description, required);
		options.add(option);
		return option;
	}

	public OptionString addStringOption(String switchName, String description, boolean required)
	{
		OptionString option = new OptionString(switchName, description, required);
		options.add(option);
		return option;
	}
}
