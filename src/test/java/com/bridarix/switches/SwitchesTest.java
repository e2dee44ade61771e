/*
 * Tests Switches, where switches, positional arguments, string options and number options are
 * registered on one object and filled by processCommandLine. Bad command lines must raise
 * SwitchException with exact messages. print must write each name and description in the order
 * added, with the names padded into one column.
 */
package com.bridarix.switches;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SwitchesTest {

	@Test
	void commandLineGivesTheValues() throws SwitchException {
		Switches switches = new Switches();
		Switch verbose = switches.addSwitch("--verbose", "talk more");
		Argument database = switches.addArgument("database", "database name", true);
		OptionString user = switches.addStringOption("--user", "user name", true);
		Switch quiet = switches.addSwitch("--quiet", "talk less");
		// A Number option can be built directly and registered through addOption.
		Number port = new Number("--port", "port number", false);
		switches.addOption(port);

		// Options come both before and after the lone word "test", which fills the database
		// argument.
		switches.processCommandLine(new String[] { "--user", "cloud", "test", "--verbose", "--port", "48005" });

		assertTrue(verbose.getValue());
		// A switch not on the command line reports isSet as false.
		assertFalse(quiet.isSet());
		assertEquals("test", database.getString());
		assertEquals("cloud", user.getValue());
		assertEquals(48005, port.getValue());
	}

	@Test
	void badCommandLinesRaiseSwitchException() {
		Switches switches = new Switches();
		switches.addStringOption("--user", "user name", true);
		switches.addOption(new Number("--port", "port number", false));

		// Each call parses a fresh command line on the same Switches, and each message is matched
		// exactly.
		SwitchException unknown = assertThrows(SwitchException.class,
				() -> switches.processCommandLine(new String[] { "--bogus" }));
		assertEquals("don't recognize switch \"--bogus\"", unknown.getMessage());
		// --user is required and --port is not, so the only error here is the missing --user.
		SwitchException missing = assertThrows(SwitchException.class,
				() -> switches.processCommandLine(new String[] { "--port", "1" }));
		assertEquals("required option \"--user\" not given", missing.getMessage());
		SwitchException noValue = assertThrows(SwitchException.class,
				() -> switches.processCommandLine(new String[] { "--user" }));
		assertEquals("no value supplied for \"--user\"", noValue.getMessage());
		// A number option at the end with nothing after it fails the same way as a string option.
		SwitchException noNumber = assertThrows(SwitchException.class,
				() -> switches.processCommandLine(new String[] { "--user", "u", "--port" }));
		assertEquals("no value supplied for \"--port\"", noNumber.getMessage());
		SwitchException notANumber = assertThrows(SwitchException.class,
				() -> switches.processCommandLine(new String[] { "--user", "u", "--port", "x" }));
		assertEquals("\"--port\" needs a whole number, not \"x\"", notANumber.getMessage());
	}

	@Test
	void printListsNamesAndDescriptions() {
		Switches switches = new Switches();
		switches.addSwitch("-v", "talk more");
		switches.addStringOption("--password", "the password", false);
		// System.out is swapped to capture the output and restored in finally even if print
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			switches.print();
		} finally {
			System.setOut(out);
		}
		// Each line is two spaces, the name padded to 13 characters, then the description: "-v"
		// takes 11 spaces and "--password" takes 3; the expected line ends are "\n" whatever the
		// platform separator.
		assertEquals(String.format("  -v           talk more%n  --password   the password%n")
				.replace(System.lineSeparator(), "\n"), bytes.toString());
	}
}
