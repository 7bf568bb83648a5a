/*
 * Checks which jms-connection elements JmsSettings.load keeps, and under what keys. A connection
 * without connection-factory is dropped. A send connection is keyed by rse, factory, user, target
 * factory and target user joined by colons, and a second connection with the same key leaves the
 * first in place.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class JmsSettingsTest {

	@Test
	public void connectionsWithoutFactoryOrWithARepeatedDescriptionAreRejected() throws Exception {
		JmsSettings settings = new JmsSettings();
		settings.load(ServerFixture.element("<service-settings>"
			+ "<jms-connection user='u'><session queue-receive-from='a'/></jms-connection>"
			+ "<jms-connection rse='s' connection-factory='CF' user='u' connection-factory-to='CF2' user-to='v' ivory-user='first'/>"
			+ "<jms-connection rse='s' connection-factory='CF' user='u' connection-factory-to='CF2' user-to='v' ivory-user='second'/>"
			+ "<jms-connection connection-factory='CF' user='u'/>"
			+ "</service-settings>"));

		assertEquals(new HashSet<Object>(Arrays.asList("s:CF:u:CF2:v", "CF:u")), settings.getConnections().keySet());
		assertEquals("first", ((ConnectionSettings) settings.getConnections().get("s:CF:u:CF2:v")).getIvoryUser());
	}
}
