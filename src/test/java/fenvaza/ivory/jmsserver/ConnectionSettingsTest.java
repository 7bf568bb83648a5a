/*
 * Checks how ConnectionSettings.parse keys its sessions: exchange sessions by "e:" and their
 * receive queue, and send sessions (rse='s') by "s:" and their reply queue.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class ConnectionSettingsTest {

	static ConnectionSettings parse(String xml) throws Exception {
		ConnectionSettings connection = new ConnectionSettings(null);
		connection.parse(ServerFixture.element(xml));
		return connection;
	}

	@Test
	public void sessionsNeedOneReceiveQueueOrASendSessionsReplyQueue() throws Exception {
		// The exchange session without queue-receive-from is dropped. The second session on queue
		// 'a' does not replace the first, so only "e:a" remains, with user 'first'.
		ConnectionSettings exchange = parse("<jms-connection connection-factory='CF'>"
			+ "<session queue-reply-to='r'/>"
			+ "<session queue-receive-from='a' ivory-user='first'/>"
			+ "<session queue-receive-from='a' ivory-user='second'/>"
			+ "</jms-connection>");
		assertEquals(Collections.singleton("e:a"), exchange.getSessions().keySet());
		assertEquals("first", ((SessionSettings) exchange.getSessions().get("e:a")).getUser());

		ConnectionSettings send = parse("<jms-connection rse='s' connection-factory='CF'>"
			+ "<session queue-reply-to='r'/></jms-connection>");
		assertEquals(Collections.singleton("s:r"), send.getSessions().keySet());
	}
}
