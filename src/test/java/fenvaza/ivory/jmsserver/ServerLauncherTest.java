/*
 * Runs ServerLauncher with various argument arrays while System.out is redirected to a buffer, and
 * compares the printed text. -version prints the title and build, and malformed command lines
 * print the usage line. Configuration files that are missing, are not XML, or lack log settings
 * print their own error followed by the initialization failure line. ServerFixture also uses
 * launch to stop a running server with -stop.
 */
package fenvaza.ivory.jmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerLauncherTest {

	private static final String FAILED = "[error] Initialization failed, terminating  prococess.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the launcher as IvoryJmsServer does and returns what it printed. */
	static String launch(String... args) {
		// System.out is restored in finally, so a failing launch cannot leave later output going
		// into the buffer. The PrintStream flushes automatically, so the buffer already holds
		// everything when toString is called.
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new ServerLauncher(args).run();
		} finally {
			System.setOut(original);
		}
		return out.toString();
	}

	@Test
	public void versionPrintsTitleAndBuild() {
		assertEquals("Ivory JMS Server, Acme Corp. Build 6.2.0.20171107", launch("-version").trim());
	}

	@Test
	public void badCommandLinesPrintUsage() {
		String usage = "usage: fenvaza.ivory.jmsserver.IvoryJmsServer [-version] [-start | -stop] [-cf configuration_xml_file_name]";
		assertEquals(usage, launch().trim());
		// Both -start and -stop together, and -cf with no file name, count as bad command lines.
		assertEquals(usage, launch("-start", "-stop").trim());
		assertEquals(usage, launch("-start", "-cf").trim());
	}

	@Test
	public void unusableConfigurationFilesStopTheStart() throws Exception {
		String missing = new File(folder.getRoot(), "missing.xml").getPath();
		assertEquals("[error] Unable to read configuration file " + missing + ".\n" + FAILED,
			launch("-start", "-cf", missing).trim());

		File notXml = folder.newFile("plain.xml");
		Files.write(notXml.toPath(), "not xml".getBytes("UTF-8"));
		String printed = launch("-start", "-cf", notXml.getPath());
		assertTrue(printed, printed.contains(
			"[error] The configuration file " + notXml.getPath() + " is invalid xml document.\n" + FAILED));

		File noLog = folder.newFile("nolog.xml");
		Files.write(noLog.toPath(), "<root-settings><admin-settings/></root-settings>".getBytes("UTF-8"));
		assertEquals("[error] Unable to load log4j cofiguration element from the file " + noLog.getPath() + ".\n"
			+ FAILED, launch("-start", "-cf", noLog.getPath()).trim());
	}
}
