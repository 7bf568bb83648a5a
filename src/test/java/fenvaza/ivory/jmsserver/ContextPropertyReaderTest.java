/*
 * Checks that loadProperties turns each property element into a name and value. A name written as
 * a Context constant is replaced by the JNDI key that constant holds, so Context.PROVIDER_URL
 * becomes java.naming.provider.url. Any other name, including the unknown Context.PROVIDER_URI, is
 * stored unchanged.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ContextPropertyReaderTest {

	@Test
	public void contextNamesMapToTheirJndiKeysAndOthersStayAsWritten() throws Exception {
		ContextPropertyReader reader = new ContextPropertyReader();
		reader.loadProperties(ServerFixture.element("<jndi-context-settings>"
			+ "<property name='Context.INITIAL_CONTEXT_FACTORY' value='org.example.Factory'/>"
			+ "<property name='Context.PROVIDER_URL' value='tcp://localhost:1'/>"
			+ "<property name='queue.Requests' value='ivory.request'/>"
			+ "<property name='Context.PROVIDER_URI' value='misspelt'/>"
			+ "</jndi-context-settings>"));

		Properties expected = new Properties();
		expected.setProperty("java.naming.factory.initial", "org.example.Factory");
		expected.setProperty("java.naming.provider.url", "tcp://localhost:1");
		expected.setProperty("queue.Requests", "ivory.request");
		expected.setProperty("Context.PROVIDER_URI", "misspelt");
		// Properties equality compares every entry, so an extra or missing key fails the test.
		assertEquals(expected, reader.getProperties());
	}
}
