package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpSenderTest {

	@Test
	public void nothingListeningGives500WithAnErrorMessage() throws Exception {
		String url = "http://localhost:" + ServerFixture.freePort() + "/ivory";
		HttpSender sender = new HttpSender();
		assertEquals(500, sender.post(url, "Content-Type: text/xml\r\n", "<a/>".getBytes("UTF-8")));
		assertTrue(sender.getErrorMessage(), sender.getErrorMessage().contains(url));
	}
}
