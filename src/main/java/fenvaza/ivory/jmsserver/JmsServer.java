package fenvaza.ivory.jmsserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Multithreaded service for asynchronous processing JMS messages. The service
 * manages processing of each client connections groups by running the client
 * groups in the dedicated thread. The client group is associated with
 * MessageExchangeSession objects. Each ExchangeSession is submitted to the
 * thread pool executor. The queue must implement Destination interface.
 */
public class JmsServer implements ConnectionInfo, Runnable {

	/**
	 * Service logger instance by default is log4j logger.
	 */
	static Logger log = Logger.getLogger("MExService");

	/** JMS service configuration parameters. */
	private final JmsSettings config;

	/** Owner providing connection key, data and broken state. */
	private final ConnectionInfo owner;

	/** JNDI context. */
	private Context jndiContext;

	/**
	 * Connection facades associated with client connection settings object(s)
	 * and controlled by connection handler. Each connection is used to create
	 * message exchange sessions.
	 */
	private final HashMap sessionGroups;

	/**
	 * Connection factory facades associated with client connection settings
	 * object(s) and controlled by connection handler. Each connection factory
	 * is used to create JMS connections.
	 */
	private final HashMap factories;

	/** Core threads count. */
	private final int threadCount;

	/** Message exchange sessions count. */
	private int pendingCount;

	/** Server wakeup latch. */
	private final CountDownLatch startLatch;

	/** Server running state information. */
	private final AtomicBoolean running;

	/** Executor work queue. */
	private final BlockingQueue taskQueue;

	/** Threads executor service. */
	private final ThreadPoolExecutor executor;

	/**
	 * Private non parameter constructor.
	 */
	private JmsServer() {
		super();
		this.config = null;
		this.owner = null;
		this.jndiContext = null;
		this.factories = null;
		this.sessionGroups = null;
		this.threadCount = 0;
		this.running = new AtomicBoolean(false);
		this.taskQueue = null;
		this.executor = null;
		this.pendingCount = 0;
		startLatch = new CountDownLatch(0);
	}

	/**
	 * Constructor. Constructs instance of the service object. The service
	 * constructed from configuration object.
	 * 
	 * @param conf
	 *            - a reference to a configuration object.
	 * @param parent
	 *            - a reference to the owner connection info.
	 */
	public JmsServer(JmsSettings conf, ConnectionInfo parent) {
		super();
		this.config = conf;
		this.owner = parent;
		this.jndiContext = null;
		this.factories = new HashMap();
		this.sessionGroups = new HashMap();
		this.threadCount = countThreads();
		this.running = new AtomicBoolean(false);
		/** Should create synchronous blocking queue with fair mode. */
		this.taskQueue = new SynchronousQueue(true);
		this.executor = new ThreadPoolExecutor(this.threadCount, Integer.MAX_VALUE, Long.MAX_VALUE,
				TimeUnit.NANOSECONDS, this.taskQueue);
		this.pendingCount = 0;
		startLatch = new CountDownLatch(1);
	}

	/**
	 * Initializes JNDI context object.
	 * 
	 * @return JNDI context object.
	 */
	private Context createContext() {
		InitialContext ctx = null;
		String errorMessage = null;
		Properties cfgProps = null;

		if (this.config != null) {
			cfgProps = this.config.getJndiProperties();
		}
		if (cfgProps == null) {
			errorMessage = "Could not create initial JNDI context instance."
					+ " JNDI properties object is null.";
		} else {
			try {
				ctx = new InitialContext(cfgProps);
			} catch (NamingException e) {
				errorMessage = String.format(
						"Could not create JNDI context instance. %1$s %2$s",
						e.toString(true), cfgProps.toString());
			} catch (Exception e) {
				errorMessage = String.format(
						"Could not create JNDI context instance. %1$s %2$s",
						e.getLocalizedMessage(), cfgProps.toString());
			}
		}
		if (errorMessage != null) {
			log.error(errorMessage);
		}
		return ctx;
	}

	/**
	 * Creates JMS connections and bound exchange objects based on client
	 * information. Client description used as a key for sessionGroups.
	 */
	private void createSessionGroups() {
		String virtualHost = "";
		String user = null;
		String description = null;
		String password = null;
		String userTo = null;
		String passwordTo = null;
		ConnectionSettings connectionSettings = null;
		String factoryNameFrom, factoryNameTo;
		ConnectionFactoryHolder factoryHolderFrom, factoryHolderTo;
		Connection connFrom = null;
		Connection connTo = null;

		if (this.factories == null || this.sessionGroups == null
				|| this.config == null || this.jndiContext == null) {
			return;
		}
		Iterator connSettings = this.config.getConnectionIterator();
		if (connSettings == null) {
			return;
		}
		/** Iterate for connection settings objects. */
		while (connSettings.hasNext()) {
			connectionSettings = (ConnectionSettings) connSettings.next();
			if (connectionSettings == null) {
				continue;
			}
			/** Create or get connection over receive queue factory. */
			factoryNameFrom = connectionSettings.getConnectionFactory();
			user = connectionSettings.getUser();
			password = connectionSettings.getPassword();
			factoryHolderFrom = getFactory(virtualHost, factoryNameFrom);
			factoryNameTo = connectionSettings.getConnectionFactoryTo();
			userTo = connectionSettings.getUserTo();
			passwordTo = connectionSettings.getPasswordTo();
			factoryHolderTo = getFactory(virtualHost, factoryNameTo);
			connFrom = getConnection(factoryHolderFrom, user, password);
			/** Create or get connection over reply queue factory. */
			connTo = getConnection(factoryHolderTo, userTo, passwordTo);
			if (connTo == null) {
				connTo = connFrom;
			}
			ExchangeConnection sessionGroup = null;
			description = connectionSettings.getDescription();
			/**
			 * Key is required for the group. Do not create group for duplicate
			 * key.
			 */
			if (!StringUtil.isBlank(description)
					&& !this.sessionGroups.containsKey(description)) {
				sessionGroup = new ExchangeConnection(connFrom, connTo,
						connectionSettings, this);
				this.sessionGroups.put(description, sessionGroup);
			} else if (!StringUtil.isBlank(description)) {
				/** Get session group by key. */
				sessionGroup = (ExchangeConnection) this.sessionGroups
						.get(description);
			}
			if (sessionGroup != null) {
				this.bindDestinations(sessionGroup, connectionSettings);
			}
		}
		return;
	}

	/**
	 * Creates or gets factory facade from cache.
	 * 
	 * @param virtualHost
	 *            - a virtual host name.
	 * @param factoryName
	 *            - a connection factory name defined in configuration file.
	 * @return connection factory facade instance.
	 */
	private ConnectionFactoryHolder getFactory(String virtualHost,
			String factoryName) {
		ConnectionFactoryHolder result = null;
		ConnectionFactory connFactory = null;
		String virtualKey = ConnectionFactoryHolder.buildKey(virtualHost,
				factoryName);
		if (virtualKey != null && !this.factories.containsKey(virtualKey)) {
			/** Get native JMS factory object. */
			connFactory = lookupConnectionFactory(factoryName);
			/**
			 * Put factory wrapper to the cache. It is cached for be able to
			 * restart all connections.
			 */
			result = new ConnectionFactoryHolder(connFactory, factoryName,
					virtualHost);
			this.factories.put(result.getConnectionKey(), result);
		} else if (virtualKey != null) {
			/** Try to get connection factory from cache by name. */
			result = (ConnectionFactoryHolder) this.factories.get(virtualKey);
		}
		return result;
	}

	/**
	 * Returns cached or newly created JMS connection for the user name.
	 * 
	 * @param factoryHolder
	 *            - a reference to factory holder.
	 * @param user
	 *            - user name for the connection.
	 * @param password
	 *            - password for the connection.
	 * @return JMS connection instance or null.
	 */
	private Connection getConnection(ConnectionFactoryHolder factoryHolder,
			String user, String password) {
		Connection result = null;

		if (factoryHolder != null) {
			result = factoryHolder.getConnection(user);
			if (result == null) {
				/** Create connection and put connection to the cache. */
				result = factoryHolder.createConnection(user, password);
				if (result != null) {
					factoryHolder.putConnection(result, user, password);
				}
			}
		}
		return result;
	}

	/**
	 * Gets client connection iterator.
	 * 
	 * @return client connection iterator.
	 */
	private Iterator sessionGroupIterator() {
		Iterator result = null;

		if ((this.sessionGroups != null)
				&& (this.sessionGroups.values() != null)) {
			result = this.sessionGroups.values().iterator();
		}
		return result;
	}

	/**
	 * Creates exchange objects for exchange configuration data.
	 * Gets destination objects from JNDI for receive and reply queues
	 * parameter values.
	 * @param connectionHolder - a reference to exchange connection holder,
	 * that will include all message exchange sessions.
	 * @param connection - client connection settings bound to the exchange. 
	 */
	private void bindDestinations(ExchangeConnection connectionHolder, 
			ConnectionSettings connection) {
		String receiveQueueName = null;
		String replyQueueName = null;
		String debugQueueName = null;
		SessionSettings qs = null;
		Destination receiveQueue = null;
		Destination replyQueue = null;
		Destination debugQueue = null;
		
		if(connectionHolder == null || connection == null) {
			return;
		}
		Iterator sessionSettings = connection.sessionIterator();
		if(sessionSettings == null) {
			return;
		}
		while (sessionSettings.hasNext()) {
			qs = (SessionSettings) sessionSettings.next();
			if (qs == null) {
				continue;
			}
			/** Bind destination objects with exchange objects. */
			receiveQueueName = qs.getReceiveQueue();
			receiveQueue = null;
			if (!StringUtil.isBlank(receiveQueueName)) {
				receiveQueue = lookupDestination(receiveQueueName);
			}
			replyQueueName = qs.getReplyQueue();
			replyQueue = null;
			if (!StringUtil.isBlank(replyQueueName)) {
				replyQueue = lookupDestination(replyQueueName);
			}
			debugQueueName = qs.getDebugQueue();
			debugQueue = null;
			if (!StringUtil.isBlank(debugQueueName)) {
				debugQueue = lookupDestination(debugQueueName);
			}
			/** At least reply or receive queue must be given by config. */
			if (receiveQueue != null || replyQueue != null) {
				connectionHolder.createExchange(receiveQueue, replyQueue, 
						debugQueue, qs);
			}
		}
		return;
	}
	
	/**
	 * Creates JmsFactory instance by name through JNDI service.
	 * 
	 * @param name
	 *            JMS activation factory name.
	 * @return a reference to JMS factory instance.
	 */
	private ConnectionFactory lookupConnectionFactory(String name) {
		ConnectionFactory result = null;
		String errorMessage = null;
		Object target = null;

		if (StringUtil.isBlank(name)) {
			errorMessage = "Could not create JMS connection factory class"
					+ " instance. Connection factory name is null or empty.";
		} else {
			try {
				target = this.jndiContext.lookup(name);
				if (target instanceof ConnectionFactory) {
					result = (ConnectionFactory) target;
				} else {
					errorMessage = String
							.format("Could not create JMS connection factory instance."
									+ " %1$s is not connection factory name.",
									name);
				}
			} catch (NamingException e) {
				errorMessage = String.format(
						"Could not create %1$s JMS connection factory instance."
								+ " %2$s", name, e.toString(true));
			}
		}
		if (errorMessage != null) {
			log.error(errorMessage);
		}
		return result;
	}

	/**
	 * Gets destination object from JNDI by name.
	 * 
	 * @param name
	 *            - a destination/queue name.
	 * @return destination/queue object or null if name is not destination
	 *         object.
	 */
	private Destination lookupDestination(String name) {
		Destination result = null;
		String errorMessage = null;
		Object target = null;

		if (!StringUtil.isBlank(name)) {
			try {
				target = this.jndiContext.lookup(name);
				if (target instanceof Destination) {
					result = (Destination) target;
				} else {
					errorMessage = String
							.format("Could not create JMS destinantion/queue instance."
									+ " %1$s is not destination/queue name.",
									name);
				}
			} catch (NamingException e) {
				errorMessage = String
						.format("Could not create %1$s JMS destination/queue instance."
								+ " %2$s", name, e.toString(true));
			}
		}
		if (errorMessage != null) {
			log.error(errorMessage);
		}
		return result;
	}

	/**
	 * Gets value of pending JMS messages queues count.
	 * 
	 * @return value of pending JMS messages queues count.
	 */
	public int getPendingCount() {
		int result = 0;

		try {
			this.startLatch.await(60, TimeUnit.SECONDS);
			if (this.pendingCount <= 0) {
				/** Count active client connections. */
				this.pendingCount = countPending();
			}
			result = this.pendingCount;
		} catch (InterruptedException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Count all active message exchange session in all exchange connections.
	 * 
	 * @return total active message exchange session count.
	 */
	private int countPending() {
		int result = 0;
		ExchangeConnection connection = null;

		Iterator clientConnections = sessionGroupIterator();
		if (clientConnections != null) {
			/** Count active message exchange sessions. */
			while (clientConnections.hasNext()) {
				connection = (ExchangeConnection) clientConnections.next();
				if (connection == null) {
					continue;
				}
				result += connection.exchangeCount();
			}
		}
		return result;
	}

	/**
	 * Count threads required for all connections defined in configuration file.
	 * This is a sum of threads values for each connection section.
	 * 
	 * @return count of threads/queues count defined in configuration file of
	 *         the service.
	 */
	private int countThreads() {
		int result = 0;
		ConnectionSettings conn = null;

		if (this.config != null) {
			Iterator connSettings = this.config.getConnectionIterator();
			if (connSettings != null) {
				while (connSettings.hasNext()) {
					conn = (ConnectionSettings) connSettings.next();
					if (conn == null) {
						continue;
					}
					result += conn.getSessionCount();
				}
			}
		}
		return result;
	}

	/**
	 * Opens all connections and starts all exchange sessions.
	 */
	private void start() {
		if (!this.running.get()) {
			startFactories();
			startSessionGroups();
			this.running.set(true);
		}
	}

	/**
	 * Opens all JMS connection facade objects.
	 */
	private void startFactories() {
		ConnectionFactoryHolder factory = null;
		Iterator factories = null;

		if (this.factories != null && this.factories.values() != null) {
			factories = this.factories.values().iterator();
		}
		if (factories == null) {
			return;
		}
		while (factories.hasNext()) {
			factory = (ConnectionFactoryHolder) factories.next();
			if (factory == null) {
				continue;
			}
			factory.startAll();
		}
		return;
	}

	/**
	 * Starts all exchange connection groups and their message exchange
	 * sessions.
	 */
	private void startSessionGroups() {
		ExchangeConnection conn = null;
		Iterator connections = sessionGroupIterator();
		if (connections != null) {
			/** Start all message exchange sessions. */
			while (connections.hasNext()) {
				conn = (ExchangeConnection) connections.next();
				if (conn == null) {
					continue;
				}
				conn.start();
			}
		}
		return;
	}

	/**
	 * Stops all JMS sessions and connections.
	 */
	private void stopAll() {
		this.running.set(false);
		stopSessionGroups();
		stopFactories();
	}

	/**
	 * Closes all JMS connection facade objects.
	 */
	private void stopFactories() {
		ConnectionFactoryHolder factory = null;
		Iterator factories = null;

		if (this.factories != null && this.factories.values() != null) {
			factories = this.factories.values().iterator();
		}
		if (factories == null) {
			return;
		}
		while (factories.hasNext()) {
			factory = (ConnectionFactoryHolder) factories.next();
			if (factory == null) {
				continue;
			}
			factory.closeAll();
		}
		return;
	}

	/**
	 * Stops all exchange connection groups.
	 */
	private void stopSessionGroups() {
		ExchangeConnection conn = null;
		Iterator connections = sessionGroupIterator();
		if (connections != null) {
			/** Stop all exchange sessions. */
			while (connections.hasNext()) {
				conn = (ExchangeConnection) connections.next();
				if (conn == null) {
					continue;
				}
				conn.stop();
			}
		}
		return;
	}

	/**
	 * Submits all ExchangeSessions to the executor which starts pending
	 * sessions.
	 */
	private void submitAllSessions() {
		ExchangeConnection conn = null;
		Iterator connections = sessionGroupIterator();
		if (connections != null) {
			/** Start all exchange sessions. */
			while (connections.hasNext()) {
				conn = (ExchangeConnection) connections.next();
				submitSessions(conn);
			}
		}
		return;
	}

	/**
	 * Submits ExchangeSessions bounded to the connection handler.
	 */
	private void submitSessions(ExchangeConnection conn) {
		MessageExchangeSession exchange = null;

		if (conn == null) {
			return;
		}
		Iterator exchanges = conn.exchangeIterator();
		if (exchanges == null) {
			return;
		}
		while (exchanges.hasNext()) {
			exchange = (MessageExchangeSession) exchanges.next();
			submitSession(exchange);
		}
		return;
	}

	/**
	 * Submits pending message exchange session to executor. Logs an error if
	 * the execution is rejected.
	 * 
	 * @param exchange
	 *            - a reference to exchange object.
	 */
	private void submitSession(MessageExchangeSession exchange) {
		String errorMessage = null;

		if (exchange == null || this.executor == null) {
			return;
		}
		try {
			this.executor.execute(exchange);
		} catch (RejectedExecutionException ree) {
			errorMessage = String.format(
					"Session thread execution has been rejected: %1$s",
					exchange.toString());
		}
		if (errorMessage != null) {
			log.error(errorMessage);
		}
		return;
	}

	public void initialize() {
		this.jndiContext = createContext();
		createSessionGroups();
		this.pendingCount = countPending();
		return;
	}

	public void shutdown() {
		boolean shutdown = false;
		int submittedCount = 0;

		/** Run all exchange sessions. */
		submitAllSessions();
		StringUtil.drainLatch(startLatch);
		if (this.executor != null) {
			submittedCount = this.executor.getActiveCount();
		}
		if (submittedCount <= 0) {
			/** No session is active yet. Wait for a second. */
			shutdown = !StringUtil.sleepUnlessInterrupted(1000);
		} else if (submittedCount < this.pendingCount) {
			/** Some threads completed the task. Wait for less time. */
			shutdown = !StringUtil.sleepUnlessInterrupted(500);
		}
		if (this.pendingCount > 0 && !shutdown) {
			/** Start exchange sessions if not running. */
			start();
		}
		/** Wait until active sessions exists in the pool. */
		while (!shutdown && pendingCount > 0 && isActive() && !isBroken()) {
			/** Wait for a one second. */
			shutdown = !StringUtil.sleepUnlessInterrupted(1000);
			if (this.executor != null) {
				submittedCount = this.executor.getActiveCount();
			}
		}
		if (this.executor != null) {
			try {
				final long shutdownTimeout = 5;
				if (this.executor != null) {
					submittedCount = this.executor.getActiveCount();
				}
				StringUtil.awaitIdle(this.executor,
						submittedCount * 10);
				stopAll();
				/** Request shutdown of thread pool. */
				this.executor.shutdown();
				this.executor.awaitTermination(shutdownTimeout,
						TimeUnit.SECONDS);
				/** Force shutdown if the pool has not terminated. */
				if (!this.executor.isTerminated()) {
					this.executor.shutdownNow();
					this.executor.awaitTermination(shutdownTimeout,
							TimeUnit.SECONDS);
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			} catch (Exception ie) {
				log.error(ie.toString());
			} finally {
				/** Log active threads count. */
				logPoolState();
			}
		}
	}

	/** Logs state of the thread exchange service executor. */
	private void logPoolState() {
		String message = String.format("MExService.process - activeCount = %1$d",
				Integer.valueOf(this.executor.getActiveCount()));
		log.debug(message);
		message = String.format("MExService.process - isShutdown = %1$b",
				Boolean.valueOf(this.executor.isShutdown()));
		log.debug(message);
		message = String.format("MExService.process - isTerminating = %1$b",
				Boolean.valueOf(this.executor.isTerminating()));
		log.debug(message);
		message = String.format("MExService.process - isTerminated = %1$b",
				Boolean.valueOf(this.executor.isTerminated()));
		log.debug(message);
		log.debug("MExService.process - FINALLY");
	}

	public void finish() {
		try {
			if (this.jndiContext != null) {
				this.jndiContext.close();
			}
		} catch (NamingException e) {
			log.error(e.toString(true));
		}
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvaza.ivory.jmsserver.ConnectionInfo#getKey()
	 */
	@Override
	public String getKey() {
		if (this.owner != null) {
			return this.owner.getKey();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvaza.ivory.jmsserver.ConnectionInfo#getData()
	 */
	@Override
	public byte[] getData() {
		if (this.owner != null) {
			return this.owner.getData();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvaza.ivory.jmsserver.ConnectionInfo#isActive()
	 */
	@Override
	public boolean isActive() {
		return this.running.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvaza.ivory.jmsserver.ConnectionInfo#isBroken()
	 */
	@Override
	public boolean isBroken() {
		if (this.owner != null) {
			return this.owner.isBroken();
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		initialize();
		shutdown();
		finish();
		return;
	}
}
