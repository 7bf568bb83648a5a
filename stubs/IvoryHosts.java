/*
 * Stand-in hosts for running the server on this machine; not part of the server itself.
 * It starts the real ActiveMQ broker (not persistent) on tcp://localhost:61616, and a plain
 * stand-in for the Ivory application service, which can't be had here: an HTTP endpoint on
 * localhost:8080 that answers each POST with status 200, the request's own body bytes and its own
 * Content-Type header. Run after `mvn -B package`:
 *     java -cp "target/dependency/*" stubs/IvoryHosts.java
 */
import java.net.InetSocketAddress;

import org.apache.activemq.broker.BrokerService;

import com.sun.net.httpserver.HttpServer;

public class IvoryHosts {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();

		HttpServer ivoryService = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		ivoryService.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else {
				if (contentType != null)
					exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		ivoryService.start();

		System.out.println("Broker on tcp://localhost:61616, Ivory service stand-in on http://localhost:8080/");
		broker.waitUntilStopped();
	}
}
