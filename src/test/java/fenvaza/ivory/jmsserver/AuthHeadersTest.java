package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthHeadersTest {

	@Test
	public void basicAuthHeaderPadsLikeStandardBase64() {
		// "user:password" of 4 and of 5 bytes leaves one and two bytes in the last group.
		assertEquals("Basic Ym9iOg==", AuthHeaders.basicAuthHeader("bob", ""));
		assertEquals("Basic Ym9iOnA=", AuthHeaders.basicAuthHeader("bob", "p"));
	}
}
