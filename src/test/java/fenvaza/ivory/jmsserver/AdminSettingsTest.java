/*
 * Checks how XmlUtil reads the admin command port. Each case writes the XML to a temporary file,
 * then calls load, loadAdminSettings and getAdminPort in that order. A missing admin-settings
 * element and a non-numeric port both give 54321, and a numeric port is returned as written.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminSettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int adminPort(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		XmlUtil config = new XmlUtil();
		config.load(file.getPath());
		config.loadAdminSettings();
		return config.getAdminPort();
	}

	@Test
	public void missingElementOrNonNumericPortGivesTheDefaultPort() throws Exception {
		assertEquals(54321, adminPort("<root-settings/>"));
		assertEquals(54321, adminPort("<root-settings><admin-settings command-listener-port='abc'/></root-settings>"));
		assertEquals(1234, adminPort("<root-settings><admin-settings command-listener-port='1234'/></root-settings>"));
	}
}
