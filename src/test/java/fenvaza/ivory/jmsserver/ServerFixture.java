package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The hosts a running server needs, on free local ports: an embedded broker, an HTTP service that
 * records each request and answers "answer:" and its body (status 500 under a path with "fail"),
 * and a second HTTP server that records what reaches it as a proxy. The server itself runs
 * `-start` on a configuration written for them, on its own thread, until stop sends `-stop`.
 */
class ServerFixture {

	static class Request {
		final String uri;
		final Headers headers;
		final byte[] body;

		Request(HttpExchange exchange, byte[] body) {
			this.uri = exchange.getRequestURI().toString();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
		}
	}

	final BlockingQueue<Request> serviceRequests = new LinkedBlockingQueue<Request>();
	final BlockingQueue<Request> proxyRequests = new LinkedBlockingQueue<Request>();
	final String serviceUrl;
	final int proxyPort;
	final String configFile;
	final Session session;

	private final BrokerService broker = new BrokerService();
	private final HttpServer service;
	private final HttpServer proxy;
	private final Connection connection;
	private final Thread server;

	/**
	 * connections holds the jms-connection elements, where SERVICE and PROXY_PORT stand for the
	 * service's base URL and the proxy's port; debugSettings goes in as it is.
	 */
	ServerFixture(File folder, String debugSettings, String connections) throws Exception {
		broker.setPersistent(false);
		broker.setUseJmx(false);
		String brokerUrl = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
		broker.start();

		service = record(serviceRequests);
		proxy = record(proxyRequests);
		serviceUrl = "http://localhost:" + service.getAddress().getPort();
		proxyPort = proxy.getAddress().getPort();

		int adminPort = freePort();
		String xml = "<root-settings><log-settings>"
			+ "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
			+ "<appender name='console' class='org.apache.log4j.ConsoleAppender'>"
			+ "<layout class='org.apache.log4j.SimpleLayout'/></appender>"
			+ "<root><priority value='debug'/><appender-ref ref='console'/></root>"
			+ "</log4j:configuration></log-settings>"
			+ "<admin-settings command-listener-port='" + adminPort + "'/>" + debugSettings
			+ "<service-settings><jndi-context-settings>"
			+ "<property name='Context.INITIAL_CONTEXT_FACTORY' value='org.apache.activemq.jndi.ActiveMQInitialContextFactory'/>"
			+ "<property name='Context.PROVIDER_URL' value='" + brokerUrl + "'/>"
			+ "</jndi-context-settings>"
			+ connections.replace("SERVICE", serviceUrl).replace("PROXY_PORT", String.valueOf(proxyPort))
			+ "</service-settings></root-settings>";
		File config = new File(folder, "jmsserver.xml");
		Files.write(config.toPath(), xml.getBytes("UTF-8"));
		configFile = config.getPath();

		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		server = new Thread(new Runnable() {
			public void run() {
				new ServerLauncher(new String[] { "-start", "-cf", configFile }).run();
			}
		});
		server.start();
	}

	static int freePort() throws java.io.IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Parses a configuration fragment as XmlUtil does and returns its document element. */
	static Element element(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static HttpServer record(final BlockingQueue<Request> requests) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(new Request(exchange, body));
			boolean fail = exchange.getRequestURI().getPath().contains("fail");
			byte[] answer = ("answer:" + new String(body, "ISO-8859-1")).getBytes("ISO-8859-1");
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			exchange.close();
		});
		http.start();
		return http;
	}

	Destination queue(String name) throws Exception {
		return session.createQueue(name);
	}

	void send(String queueName, Message message) throws Exception {
		session.createProducer(queue(queueName)).send(message);
	}

	Message receive(Destination destination, long millis) throws Exception {
		MessageConsumer consumer = session.createConsumer(destination);
		try {
			return consumer.receive(millis);
		} finally {
			consumer.close();
		}
	}

	Request serviceRequest() throws InterruptedException {
		return serviceRequests.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Sends a request to an exchange session's queue until one is answered, so that the server's
	 * sessions are known to be running.
	 */
	void awaitExchange(String queueName) throws Exception {
		Destination replies = session.createTemporaryQueue();
		MessageConsumer consumer = session.createConsumer(replies);
		Message reply = null;
		for (int i = 0; i < 20 && reply == null; i++) {
			TextMessage ping = session.createTextMessage("<ping/>");
			ping.setJMSReplyTo(replies);
			send(queueName, ping);
			reply = consumer.receive(1000);
		}
		consumer.close();
		assertTrue("the server answers", reply != null);
		serviceRequests.clear();
	}

	/** Waits up to five seconds for a queue to hold no message. */
	boolean isDrained(String queueName) throws Exception {
		for (int i = 0; i < 50; i++) {
			QueueBrowser browser = session.createBrowser(session.createQueue(queueName));
			Enumeration messages = browser.getEnumeration();
			boolean empty = !messages.hasMoreElements();
			browser.close();
			if (empty)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits up to five seconds for a queue to have no producer open on it. */
	boolean hasNoProducer(String queueName) throws Exception {
		org.apache.activemq.broker.region.Destination queue = broker.getDestination(new ActiveMQQueue(queueName));
		for (int i = 0; i < 50 && queue.getDestinationStatistics().getProducers().getCount() > 0; i++)
			Thread.sleep(100);
		return queue.getDestinationStatistics().getProducers().getCount() == 0;
	}

	/** Stops the server through `-stop` on its admin port, then the hosts. */
	void stop() throws Exception {
		try {
			ServerLauncherTest.launch("-stop", "-cf", configFile);
			server.join(30000);
			assertFalse("-start returns after -stop", server.isAlive());
		} finally {
			connection.close();
			service.stop(0);
			proxy.stop(0);
			broker.stop();
		}
	}
}
