/*
 * Command-line entry point that either starts the server or tells a running one to stop. The
 * constructor parses the arguments. For -start or -stop it reads the XML configuration file,
 * configures log4j from an element inside it and loads the admin settings, plus the debug and
 * service settings when starting. Any failure leaves initialized false and prints one error line.
 * run then acts on the options: -stop sends a stop command to the admin port, and -start runs the
 * ServiceManager on a thread pool while a CommandReceiver listens on that port until it ends, then
 * shuts the pool down.
 */
package fenvaza.ivory.jmsserver;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

import fenvaza.ivory.server.build.BuildInfo;

public class ServerLauncher {

	private static final String SERVER_NAME = "Ivory JMS Server";
	private static final String SERVER_TITLE = "Ivory JMS Server, Acme Corp.";

	private static final String MAIN_CLASS_NAME = IvoryJmsServer.class.getName();

	private static final String VERSION = BuildInfo.version;
	private static final String USAGE_MESSAGE = String.format(
		"usage: %1$s [-version] [-start | -stop] [-cf configuration_xml_file_name]",
		MAIN_CLASS_NAME);

	private static final String VERSION_MESSAGE = String.format("%1$s %2$s", SERVER_TITLE, VERSION);

	private static Logger log = Logger.getLogger("MainEntry");

	private final CommandLineOptions settings;
	private final XmlUtil xmlConfig;
	private final String configFile;
	private final int port;

	private boolean initialized;

	/**
	 * Leaves settings null, in which case run only prints the usage line.
	 */
	private ServerLauncher() 
	{
		this.settings = null;
		this.configFile = null;
		this.xmlConfig = null;
		this.port = -1;
		this.initialized = false;
	} 
	
	public ServerLauncher(String[] args) {

		initialized = false;

		settings = new CommandLineOptions(args);
		configFile = settings.getConfigFile();
		xmlConfig = new XmlUtil();

		String message = null;

		// The configuration is read only for -start or -stop. With neither, for example with just
		// -version, initialized stays false and the port falls back to the XmlUtil default.
		if (settings.isStart() || settings.isStop() ) {

			if (StringUtil.isNullOrEmpty(configFile)) {
				message = String.format("[error] The configuration file parameter -cf value is empty or undefined.");

			} else if (!FileUtil.isReadableFile(configFile)) {
				message = String.format("[error] Unable to read configuration file %1$s.", configFile);

			} else {
				xmlConfig.load(configFile);

				if (!xmlConfig.isLoaded()) {
					message = String.format("[error] The configuration file %1$s is invalid xml document.", configFile);

				} else {
					Element loggingElement = xmlConfig.getLoggingElement();

					if (loggingElement == null) {
						message = String.format(
							"[error] Unable to load log4j cofiguration element from the file %1$s.", configFile);

					} else {
						// Logging is configured before any settings are loaded, so messages logged
						// while loading them, such as rejected connections, go through the file's
						// log4j setup.
						DOMConfigurator.configure(loggingElement);

						xmlConfig.loadAdminSettings();

						if (settings.isStart()) {
							xmlConfig.loadDebugSettings();
							xmlConfig.loadServiceSettings();
						} 

						initialized = true;
					} 
				} 
			} 
		} // if (settings.isStart() ... 

		// Read even when loading failed; without a loaded admin-settings element getAdminPort
		// returns AdminSettings.DEFAULT_PORT.
		port = xmlConfig.getAdminPort();

		if (message != null)
			System.out.println(message);
	} 

	/**
	 * The version line can be printed together with a start or stop. Because -stop is tested
	 * first, it wins when both -stop and -start were given.
	 */
	public void run() {
		
		if (settings == null) {
			System.out.println(USAGE_MESSAGE);
		} else if (settings.isError()) {
			System.out.println(USAGE_MESSAGE);
		} else {
			if (settings.isVersion()) {
				System.out.println(VERSION_MESSAGE);
			} 

			if (settings.isStop()) {
				if (initialized) {
					stopServer();
				} else {
					System.out.println("[error] Initialization failed, terminating  prococess.");
				} 

			} else if (settings.isStart()) {
				if (initialized) {
					startServer();
				} else {
					System.out.println("[error] Initialization failed, terminating  prococess.");
				} 
			} 
		} 
	} 

	private void stopServer() {
		final CommandSender sender = new CommandSender(port);
		log.info(String.format("%1$s stop initiated.", SERVER_NAME));

		sender.stop();
		sender.close();
	} 

	/**
	 * If the receiver already reports an error, neither the manager nor the pool is created and
	 * nothing further happens here.
	 */
	private void startServer() {

		final CommandReceiver receiver = new CommandReceiver(port);

		if (!receiver.hasError()) {

			final ServiceManager manager = new ServiceManager(xmlConfig);
			// A fair SynchronousQueue holds no tasks, so each execute hands the task straight to a
			// thread. With one core thread, no thread limit and a keep-alive of Long.MAX_VALUE
			// nanoseconds, every task gets a thread, new or idle, and idle threads are in effect
			// never reclaimed.
			final SynchronousQueue queue = new SynchronousQueue(true);

			final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				1, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS, queue);

			threadPool.execute(manager);

			// The returned count decides the rest. A count of zero or less makes the loop below
			// request shutdown at once, without listening.
			int accountingCount = manager.awaitRemaining();

			if (accountingCount > 0) {
				log.info(String.format("%1$s started.", SERVER_NAME));
			} 


			for (;;) {
				if (accountingCount <= 0) {
					manager.setShutdownRequested(true);
					break;
				} 

				// One listen call per pass. The loop ends when the receiver reports termination or
				// an error, and both exits set the manager's shutdown flag before leaving.
				receiver.listen();

				if (receiver.isTerminated() || receiver.hasError()) {
					manager.setShutdownRequested(true);
					break;
				} 
			} 

			// wait queued tasks
			try {
				// Shutdown is staged. First wait for the pool to go idle with a limit of
				// accountingCount * 10 (a count of 5 gives 50). Then refuse new tasks and wait up
				// to 20 seconds. Only if the pool is still running, interrupt its tasks with
				// shutdownNow and wait another 20 seconds.
				StringUtil.awaitIdle(threadPool, accountingCount * 10);
				long waitSeconds = 20L;

				threadPool.shutdown();

				threadPool.awaitTermination(waitSeconds, TimeUnit.SECONDS);

				if (!threadPool.isTerminated()) {
					threadPool.shutdownNow();
					threadPool.awaitTermination(waitSeconds, TimeUnit.SECONDS);
				} 

			} catch (InterruptedException e) {
				String message = String.format("main threadPool: InterruptedException 2");
				log.debug(message);
			} 
		
			logThreadPoolState(threadPool);

			log.info(String.format("%1$s stopped.",  SERVER_NAME));
		} 
	} // private void startServer()

	/**
	 * Writes the pool's final state at debug level, after the shutdown sequence.
	 */
	private void logThreadPoolState(ThreadPoolExecutor threadPool) {
		String message = String.format("main ThreadPoolExecutor.activeCount = %1$d",
			threadPool.getActiveCount());

		log.debug(message);

		message = String.format("main ThreadPoolExecutor.isShutdown = %1$b", threadPool.isShutdown());
		log.debug(message);

		message = String.format("main ThreadPoolExecutor.isTerminating = %1$b", threadPool.isTerminating());
		log.debug(message);

		message = String.format("main ThreadPoolExecutor.isTerminated = %1$b", threadPool.isTerminated());
		log.debug(message);

		message = String.format("main ThreadPoolExecutor shutdown ");
		log.debug(message);
	} 


	public static void main(String[] args) {
		ServerLauncher app = new ServerLauncher(args);
		app.run();
	} 

}
