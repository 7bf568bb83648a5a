/*
 * Checks that -cf takes the next argument as the configuration file, while an option such as
 * -version in that place makes the whole command line an error.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineOptionsTest {

	@Test
	public void configFileOptionTakesTheNextArgumentUnlessItIsAnOption() {
		CommandLineOptions options = new CommandLineOptions(new String[] { "-start", "-cf", "my.xml" });
		assertFalse(options.isError());
		assertEquals("my.xml", options.getConfigFile());

		assertTrue(new CommandLineOptions(new String[] { "-start", "-cf", "-version" }).isError());
	}
}
