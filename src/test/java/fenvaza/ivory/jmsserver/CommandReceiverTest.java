/*
 * Runs CommandReceiver.listen on its own thread on a free port and writes command lines to it over
 * a socket. A -status line must leave it listening, while -stop must end listen and set
 * isTerminated.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

public class CommandReceiverTest {

	@Test
	public void onlyTheStopLineEndsListening() throws Exception {
		int port = ServerFixture.freePort();
		final CommandReceiver receiver = new CommandReceiver(port);
		Thread listener = new Thread(new Runnable() {
			public void run() {
				receiver.listen();
			}
		});
		listener.start();

		Socket socket = new Socket("localhost", port);
		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		writer.println("-status");
		// A thread still alive after half a second shows that -status did not end listen.
		listener.join(500);
		assertTrue(listener.isAlive());
		assertFalse(receiver.isTerminated());

		writer.println("-stop");
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertTrue(receiver.isTerminated());
		socket.close();
	}
}
