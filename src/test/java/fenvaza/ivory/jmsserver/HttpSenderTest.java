/*
 * Checks HttpSender.post against a port with nothing listening and against a local HTTP server.
 * post returns the status code, and a failed connection gives 500 with an error message naming the
 * URL. getResponseBytes holds the latest post's body, or null when that post had none.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpSenderTest {

	@Test
	public void nothingListeningGives500WithAnErrorMessage() throws Exception {
		String url = "http://localhost:" + ServerFixture.freePort() + "/ivory";
		HttpSender sender = new HttpSender();
		assertEquals(500, sender.post(url, "Content-Type: text/xml\r\n", "<a/>".getBytes("UTF-8")));
		assertTrue(sender.getErrorMessage(), sender.getErrorMessage().contains(url));
	}

	@Test
	public void eachPostReportsItsOwnStatusAndBody() throws Exception {
		// "/answer" answers 200 with a body, "/empty" 200 with none, "/unchanged" 304 with none.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The request body is read fully before answering. A length of -1 in sendResponseHeaders
		// means no body, so /empty and /unchanged send none.
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			byte[] body = "x".getBytes("UTF-8");
			exchange.sendResponseHeaders(path.equals("/unchanged") ? 304 : 200, path.equals("/answer") ? 1 : -1);
			if (path.equals("/answer"))
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			String url = "http://localhost:" + http.getAddress().getPort();
			HttpSender sender = new HttpSender();
			byte[] payload = "<a/>".getBytes("UTF-8");
			// This header string has no trailing CRLF while the later ones do, and both forms are
			// accepted.
			assertEquals(200, sender.post(url + "/answer", "Content-Type: text/xml", payload));
			assertArrayEquals("x".getBytes("UTF-8"), sender.getResponseBytes());
			assertEquals(200, sender.post(url + "/empty", "Content-Type: text/xml\r\n", payload));
			// The body of the earlier /answer post is not carried over: after /empty it is null.
			assertNull(sender.getResponseBytes());
			assertEquals(304, sender.post(url + "/unchanged", "Content-Type: text/xml\r\n", payload));
		} finally {
			http.stop(0);
		}
	}
}
