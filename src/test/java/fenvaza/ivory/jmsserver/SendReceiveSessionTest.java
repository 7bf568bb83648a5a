/*
 * Starts one ServerFixture whose debug-settings point soap-envelope-source at a temporary file, so
 * the send session has a body to send. awaitExchange on q.sent waits until the exchange session
 * answers. The tests then check what the send session put on q.sent, what the exchange session
 * posted, and whether the receive session empties its queue.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.jms.BytesMessage;
import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A send, a receive and an exchange session in one server: the send session's messages go to the
 * exchange session, whose answers go to the debug queue that the receive session drains.
 */
public class SendReceiveSessionTest {

	/**
	 * The send session's debug-uri and debug-endpoint become the IvoryServiceUri and
	 * IvoryServiceEndpoint properties of what it sends, and its debug-queue becomes the
	 * JMSReplyTo.
	 */
	private static final String CONNECTIONS =
		"<jms-connection rse='s' connection-factory='ConnectionFactory'>"
		+ "<session queue-reply-to='dynamicQueues/q.sent' debug-queue='dynamicQueues/q.debug'"
		+ " debug-uri='SERVICE/debug' debug-endpoint='/envelope'/></jms-connection>"
		+ "<jms-connection connection-factory='ConnectionFactory'>"
		+ "<session queue-receive-from='dynamicQueues/q.sent' ivory-service-uri='SERVICE/ivory'/></jms-connection>"
		+ "<jms-connection rse='r' connection-factory='ConnectionFactory'>"
		+ "<session queue-receive-from='dynamicQueues/q.debug'/>"
		+ "<session queue-receive-from='dynamicQueues/q.drained'/></jms-connection>";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerFixture hosts;
	private static byte[] envelope;

	@BeforeClass
	public static void start() throws Exception {
		File source = folder.newFile("envelope.xml");
		envelope = "<Envelope>ping</Envelope>".getBytes("UTF-8");
		Files.write(source.toPath(), envelope);
		String debugSettings = "<debug-settings><soap-envelope-source location='" + source.getPath()
			+ "'/></debug-settings>";
		hosts = new ServerFixture(folder.getRoot(), debugSettings, CONNECTIONS);
		hosts.awaitExchange("q.sent");
	}

	@AfterClass
	public static void stop() throws Exception {
		hosts.stop();
	}

	@Test
	public void sendSessionSendsTheFileWithReplyToAndServiceProperties() throws Exception {
		BytesMessage sent = (BytesMessage) hosts.receive(hosts.queue("q.sent"), 10000);
		byte[] body = new byte[(int) sent.getBodyLength()];
		sent.readBytes(body);
		assertArrayEquals(envelope, body);
		assertEquals(hosts.queue("q.debug"), sent.getJMSReplyTo());
		assertEquals(hosts.serviceUrl + "/debug", sent.getStringProperty("IvoryServiceUri"));
		assertEquals("/envelope", sent.getStringProperty("IvoryServiceEndpoint"));
	}

	@Test
	public void exchangeSessionPostsWhatTheSendSessionSent() throws Exception {
		// Clearing drops earlier posts, so the assertions apply to one recorded later. That post
		// goes to the debug-uri path with the envelope file's bytes unchanged.
		hosts.serviceRequests.clear();
		ServerFixture.Request posted = hosts.serviceRequest();
		assertEquals("/debug", posted.uri);
		assertArrayEquals(envelope, posted.body);
	}

	@Test
	public void receiveSessionTakesMessagesOffItsQueue() throws Exception {
		// Three messages are sent, and isDrained waits up to five seconds for the receive session
		// on q.drained to consume all of them.
		for (int i = 0; i < 3; i++) {
			Message message = hosts.session.createTextMessage("<drain n='" + i + "'/>");
			hosts.send("q.drained", message);
		}
		assertTrue(hosts.isDrained("q.drained"));
	}
}
