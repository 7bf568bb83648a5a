/*
 * Checks how SessionSettings inherits from its jms-connection. One connection is parsed with two
 * exchange sessions: one sets every attribute itself and one sets none. Each session attribute
 * overrides the connection's, and each missing one takes the connection's value. Fallbacks for an
 * unrecognised charset or acknowledge mode are checked too.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.Session;

import org.junit.Test;

public class SessionSettingsTest {

	/**
	 * Exchange sessions are keyed by "e:" plus their receive queue, as in ConnectionSettingsTest.
	 */
	private static SessionSettings session(ConnectionSettings connection, String queue) {
		return (SessionSettings) connection.getSessions().get("e:" + queue);
	}

	@Test
	public void sessionAttributesOverrideTheConnections() throws Exception {
		ConnectionSettings connection = ConnectionSettingsTest.parse("<jms-connection connection-factory='CF'"
			+ " ivory-user='conn' acknowledge-mode='client' charset='ISO-8859-1' content-type='text/plain'"
			+ " proxy-host='conn-proxy' proxy-port='1' proxy-type='socks' http-connect-timeout='1' http-read-timeout='2'>"
			+ "<session queue-receive-from='own' ivory-user='own' acknowledge-mode='transacted' charset='US-ASCII'"
			+ " content-type='application/json' proxy-host='own-proxy' proxy-port='2' proxy-type='http'"
			+ " http-connect-timeout='3' http-read-timeout='4'/>"
			+ "<session queue-receive-from='inherited'/>"
			+ "</jms-connection>");

		SessionSettings own = session(connection, "own");
		assertEquals("own", own.getUser());
		assertEquals(Session.SESSION_TRANSACTED, own.getAckModeCode());
		assertEquals("US-ASCII", own.getCharset());
		assertEquals("application/json", own.getContentType());
		assertEquals("own-proxy", own.getProxyHost());
		assertEquals(2, own.getProxyPortNumber());
		// proxy-type='http' gives an HTTP proxy, while the inherited socks type does not.
		assertTrue(own.isHttpProxy());
		// The timeout attributes are returned as milliseconds exactly as written.
		assertEquals(3, own.getConnectTimeoutMillis());
		assertEquals(4, own.getReadTimeoutMillis());

		SessionSettings inherited = session(connection, "inherited");
		assertEquals("conn", inherited.getUser());
		assertEquals(Session.CLIENT_ACKNOWLEDGE, inherited.getAckModeCode());
		assertEquals("ISO-8859-1", inherited.getCharset());
		assertEquals("text/plain", inherited.getContentType());
		assertEquals("conn-proxy", inherited.getProxyHost());
		assertEquals(1, inherited.getProxyPortNumber());
		assertFalse(inherited.isHttpProxy());
		assertEquals(1, inherited.getConnectTimeoutMillis());
		assertEquals(2, inherited.getReadTimeoutMillis());
	}

	@Test
	public void unknownCharsetAndAcknowledgeModeFallBack() throws Exception {
		ConnectionSettings withCharset = ConnectionSettingsTest.parse("<jms-connection connection-factory='CF'"
			+ " charset='ISO-8859-1' acknowledge-mode='client'>"
			+ "<session queue-receive-from='q' charset='x-unknown' acknowledge-mode='sometimes'/></jms-connection>");
		// An unknown session charset falls back to the connection's charset. An unknown
		// acknowledge mode gives AUTO_ACKNOWLEDGE, not the connection's client mode.
		assertEquals("ISO-8859-1", session(withCharset, "q").getCharset());
		assertEquals(Session.AUTO_ACKNOWLEDGE, session(withCharset, "q").getAckModeCode());

		ConnectionSettings withoutCharset = ConnectionSettingsTest.parse("<jms-connection connection-factory='CF'>"
			+ "<session queue-receive-from='q' charset='x-unknown'/></jms-connection>");
		// With no charset on the connection either, an unknown charset becomes UTF-8.
		assertEquals("UTF-8", session(withoutCharset, "q").getCharset());
	}
}
