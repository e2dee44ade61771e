package com.bridarix.switches;

/** base class for arguments to be specified on the command line
 */
public abstract class Option {
	String description;
	String argName;
	boolean isRequired;
	/**
	 * Set by processArg when the option consumes tokens; Switches checks it against isRequired.
	 */
	boolean wasSet;

	/**
	 * @param argumentName the name of the argument, as loaded on the command-line
	 * @param descriptionString a description displayed along with the usage message
	 * @param required whether or not the argument must be set in order to use
	 */
	public Option(String argumentName, String descriptionString, boolean required) {
		argName = argumentName;
		description = descriptionString;
		isRequired = required;
	}

	/** Reports whether this argument was set on the command-line.
	 * You can examine the argument value in the derived class.
	 */
	public final boolean isSet() {
		return wasSet;
	}

	/**
	 * Returns position unchanged if the token at position is not accepted, otherwise the index
	 * after the consumed tokens.
	 */
	public abstract int processArg(int position, String[] args) throws SwitchException;
	/**
	 * Width of the name column in the usage listing.
	 */
	public abstract int getWidth();
}
