/*
 * Starts one ServerFixture for the whole class and waits until q.plain answers. Each test then
 * puts JMS messages on the server's receive queues and checks two things: the HTTP post recorded
 * by the fixture's service or proxy, and the reply taken from the broker. The recorded posts are
 * cleared before each test but the broker queues are not, so each test replies to queues of its
 * own.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Exchange sessions of a server started with -start and stopped with -stop. */
public class ExchangeSessionTest {

	/**
	 * The fixture replaces SERVICE and PROXY_PORT. Sessions of the first connection take its
	 * ivory-user, ivory-password and SERVICE/prefix, and each adds one option of its own. The
	 * second connection's prefix has no path, which the endpoint test relies on.
	 */
	private static final String CONNECTIONS =
		"<jms-connection connection-factory='ConnectionFactory' ivory-user='bob' ivory-password='p'"
		+ " ivory-server-uri-prefix='SERVICE/prefix'>"
		+ "<session queue-receive-from='dynamicQueues/q.plain' queue-reply-to='dynamicQueues/q.plain.reply'"
		+ " ivory-service-uri='SERVICE/ivory'/>"
		+ "<session queue-receive-from='dynamicQueues/q.oneway' one-way='true' ivory-service-uri='SERVICE/ivory'/>"
		+ "<session queue-receive-from='dynamicQueues/q.corr' exchange-correlation-id-only='true'"
		+ " ivory-service-uri='SERVICE/ivory'/>"
		+ "<session queue-receive-from='dynamicQueues/q.tx' acknowledge-mode='transacted' ivory-service-uri='SERVICE/ivory'/>"
		+ "<session queue-receive-from='dynamicQueues/q.client' acknowledge-mode='client' ivory-service-uri='SERVICE/ivory'/>"
		+ "<session queue-receive-from='dynamicQueues/q.proxy' proxy-host='localhost' proxy-port='PROXY_PORT'"
		+ " proxy-type='http' ivory-service-uri='SERVICE/ivory'/>"
		+ "</jms-connection>"
		+ "<jms-connection rse='e' connection-factory='ConnectionFactory' ivory-server-uri-prefix='SERVICE'>"
		+ "<session queue-receive-from='dynamicQueues/q.bare' ivory-service-uri='SERVICE/ivory'/></jms-connection>";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerFixture hosts;

	@BeforeClass
	public static void start() throws Exception {
		hosts = new ServerFixture(folder.getRoot(), "", CONNECTIONS);
		// Blocks until the server answers a ping on q.plain; awaitExchange then clears that ping's
		// recorded post.
		hosts.awaitExchange("q.plain");
	}

	@AfterClass
	public static void stop() throws Exception {
		hosts.stop();
	}

	@Before
	public void forgetEarlierRequests() {
		// Without this, a post from an earlier test whose reply was never awaited would be polled
		// as this test's.
		hosts.serviceRequests.clear();
		hosts.proxyRequests.clear();
	}

	private static TextMessage request(String text, String replyQueue) throws Exception {
		TextMessage message = hosts.session.createTextMessage(text);
		message.setJMSReplyTo(hosts.queue(replyQueue));
		return message;
	}

	private static String replyText(String queue) throws Exception {
		Message reply = hosts.receive(hosts.queue(queue), 10000);
		return reply == null ? null : ((TextMessage) reply).getText();
	}

	@Test
	public void exchangePostsTheRequestAndRepliesWithTheAnswer() throws Exception {
		TextMessage request = request("<order id='1'/>", "reply.job");
		request.setJMSCorrelationID("corr-1");
		request.setJMSType("order");
		hosts.send("q.plain", request);

		ServerFixture.Request posted = hosts.serviceRequest();
		// The post goes to the path of ivory-service-uri. Its content type is text/xml with utf-8,
		// since neither session nor message sets another. It carries Basic credentials built from
		// the connection's ivory-user and ivory-password.
		assertEquals("/ivory", posted.uri);
		assertEquals("<order id='1'/>", new String(posted.body, "UTF-8"));
		assertEquals("text/xml;charset=utf-8", posted.headers.getFirst("Content-Type"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:p".getBytes("UTF-8")),
			posted.headers.getFirst("Authorization"));

		TextMessage reply = (TextMessage) hosts.receive(hosts.queue("reply.job"), 10000);
		// The reply carries the fixture's answer and copies the request's correlation ID and
		// JMSType.
		assertEquals("answer:<order id='1'/>", reply.getText());
		assertEquals("corr-1", reply.getJMSCorrelationID());
		assertEquals("order", reply.getJMSType());
		// The server must close the producer it opens for each reply.
		assertTrue("the reply producer is closed", hosts.hasNoProducer("reply.job"));
	}

	@Test
	public void replyKindDestinationAndCorrelationFollowTheRequest() throws Exception {
		// A BytesMessage request must get a BytesMessage reply.
		BytesMessage bytes = hosts.session.createBytesMessage();
		bytes.writeBytes("<b/>".getBytes("UTF-8"));
		bytes.setJMSReplyTo(hosts.queue("reply.bytes"));
		hosts.send("q.plain", bytes);
		BytesMessage bytesReply = (BytesMessage) hosts.receive(hosts.queue("reply.bytes"), 10000);
		byte[] body = new byte[(int) bytesReply.getBodyLength()];
		bytesReply.readBytes(body);
		assertEquals("answer:<b/>", new String(body, "UTF-8"));

		// No JMSReplyTo: the reply goes to queue-reply-to, correlated by the request's message ID.
		TextMessage plain = hosts.session.createTextMessage("<p/>");
		hosts.send("q.plain", plain);
		Message reply = hosts.receive(hosts.queue("q.plain.reply"), 10000);
		assertEquals("answer:<p/>", ((TextMessage) reply).getText());
		// send has already assigned the message ID to the request object, so it can be compared
		// here.
		assertEquals(plain.getJMSMessageID(), reply.getJMSCorrelationID());

		// With exchange-correlation-id-only, a request without a correlation ID gets a reply with
		// none, rather than its message ID as on q.plain.
		hosts.send("q.corr", request("<c/>", "reply.corr"));
		reply = hosts.receive(hosts.queue("reply.corr"), 10000);
		assertEquals("answer:<c/>", ((TextMessage) reply).getText());
		assertNull(reply.getJMSCorrelationID());
	}

	@Test
	public void oneWayAndHttpErrorsSendNoReply() throws Exception {
		hosts.send("q.oneway", request("<one/>", "reply.oneway"));
		assertEquals("<one/>", new String(hosts.serviceRequest().body, "UTF-8"));
		// The one-way session still posts but sends no reply, even though JMSReplyTo is set.
		assertNull(hosts.receive(hosts.queue("reply.oneway"), 1500));

		TextMessage failing = request("<fail/>", "reply.fail");
		// The property moves the post to /fail on the same host, where the fixture answers 500,
		// and no reply follows.
		failing.setStringProperty("IvoryServiceUri", hosts.serviceUrl + "/fail");
		hosts.send("q.plain", failing);
		assertEquals("/fail", hosts.serviceRequest().uri);
		assertNull(hosts.receive(hosts.queue("reply.fail"), 1500));
	}

	@Test
	public void messagePropertiesChooseTheTargetAndContentType() throws Exception {
		TextMessage request = request("<caf\u00e9/>", "reply.props");
		request.setStringProperty("IvoryServiceEndpoint", "/orders");
		request.setStringProperty("IvoryContentType", "application/json");
		request.setStringProperty("IvoryCharsetEncoding", "ISO-8859-1");
		hosts.send("q.plain", request);

		ServerFixture.Request posted = hosts.serviceRequest();
		// IvoryServiceEndpoint is appended to the connection's prefix path. The content type and
		// charset from the properties replace the defaults; the charset is written in lower case
		// and is used to encode the body.
		assertEquals("/prefix/orders", posted.uri);
		assertEquals("application/json;charset=iso-8859-1", posted.headers.getFirst("Content-Type"));
		assertArrayEquals("<caf\u00e9/>".getBytes("ISO-8859-1"), posted.body);
		assertEquals("answer:<caf\u00e9/>", replyText("reply.props"));
	}

	@Test
	public void messagePropertiesCannotSendThePostToAnotherHost() throws Exception {
		String elsewhere = "localhost:" + hosts.proxyPort;
		TextMessage request = request("<uri/>", "reply.uri");
		request.setStringProperty("IvoryServiceUri", "http://" + elsewhere + "/elsewhere");
		hosts.send("q.plain", request);
		// An IvoryServiceUri naming another host is ignored, and the session's ivory-service-uri
		// is used instead.
		assertEquals("/ivory", hosts.serviceRequest().uri);

		// Appended to a prefix without a path, "@host:port/path" would name another host.
		request = request("<endpoint/>", "reply.endpoint");
		request.setStringProperty("IvoryServiceEndpoint", "@" + elsewhere + "/elsewhere");
		hosts.send("q.bare", request);
		// The endpoint is ignored as well, and the second host receives nothing.
		assertEquals("/ivory", hosts.serviceRequest().uri);
		assertTrue(hosts.proxyRequests.isEmpty());
	}

	@Test
	public void transactedAndClientSessionsAnswerAndEmptyTheQueue() throws Exception {
		for (String mode : new String[] { "tx", "client" }) {
			hosts.send("q." + mode, request("<" + mode + "/>", "reply." + mode));
			assertEquals("answer:<" + mode + "/>", replyText("reply." + mode));
			// The reply alone does not show that the transacted or client-acknowledged request was
			// committed or acknowledged; isDrained shows the broker no longer holds it.
			assertTrue(mode, hosts.isDrained("q." + mode));
		}
	}

	@Test
	public void proxySettingsSendThePostThroughTheProxy() throws Exception {
		hosts.send("q.proxy", request("<proxied/>", "reply.proxy"));
		ServerFixture.Request posted = hosts.proxyRequests.poll(10, TimeUnit.SECONDS);
		// Through the proxy, the request line holds the absolute service URL and the reply is the
		// proxy's answer, while the service itself receives nothing.
		assertEquals(hosts.serviceUrl + "/ivory", posted.uri);
		assertEquals("answer:<proxied/>", replyText("reply.proxy"));
		assertTrue(hosts.serviceRequests.isEmpty());
	}
}
