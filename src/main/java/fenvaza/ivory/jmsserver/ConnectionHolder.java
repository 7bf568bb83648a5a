/*
 * Wraps a JMS connection with the namespace, factory name and user name it was opened with, and
 * derives a lookup key from those three values. start begins delivery and records it in an atomic
 * flag, so repeated calls do nothing until stop closes the connection and clears the flag. A
 * JMSException from either call is logged as a warning, naming the factory and user, instead of
 * being thrown.
 */
package fenvaza.ivory.jmsserver;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class ConnectionHolder {
	
	// Static Fields --------------------------------------------------------
	private static Logger log = Logger.getLogger("ConnectionHolder");
	private static final String DEFAULT_KEY_PROPERTY = "default.connection.key.value";
	
	// Fields ---------------------------------------------------------------
	private final Connection connection;
	private final String key;
	private final String userName;
	private final String userId;
	private final String factoryName;
	private final String namespace;
	/**
	 * Set to true only after connection.start returns; cleared by stop or by a failed start.
	 */
	private final AtomicBoolean started;
	
	// Constructors ---------------------------------------------------------
	private ConnectionHolder()
	{
		super();
		connection = null;
		userName = null;
		userId = null;
		factoryName = null;
		namespace = null;
		key = null;
		started = new AtomicBoolean(false);
	}
	
	public ConnectionHolder(Connection connection,
			String userName,
			String password,
			String factoryName,
			String namespace)
	{
		this.connection = connection;
		this.userName = userName;
		this.userId = userName;
		this.factoryName = factoryName;
		this.namespace = namespace;
		// Computed once from the constructor arguments, so it is null whenever factoryName is
		// null.
		this.key = buildKey(namespace, factoryName, userName);
		this.started = new AtomicBoolean(false);
	}
	
	// Public Properties ----------------------------------------------------
	public String getKey()
	{
		return this.key;
	}
	
	public Connection getConnection()
	{
		return connection;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getUserIdentity()
	{
		return userId;
	}
	
	// Public methods -------------------------------------------------------
	public static String buildKey(String namespace, String factoryName, String userName)
	{
		String key = null;
		// Examples: namespace "a", factory "f", user "u" gives "a.f.u"; a null namespace gives
		// ".f.u"; a null user gives "a.f"; a null factory gives null whatever the other values
		// are.
		if (factoryName != null)
		{
			if (namespace == null)
			{
				namespace = "";
			}
			key = String.format("%1$s.%2$s", namespace, factoryName);
			if (userName != null)
			{
				key = String.format("%1$s.%2$s", key, userName);
			}
		}
		
		return key;
	}
	
	public void start()
	{
		try
		{
			// The flag skips a second connection.start; after a JMSException it stays false, so a
			// later call tries again.
			if (connection != null && !started.get())
			{
				connection.start();
				started.set(true);
			}
		}
		catch (JMSException jmsex)
		{
			started.set(false);
			String exceptionMessage = jmsex.getMessage();
			String optionalInfo = String.format("Connection factory name = %1$s, user name = %2$s.", factoryName, userName);
			String logMessage = String.format("Could not start connection. %1$s %2$s.", optionalInfo, exceptionMessage);
			log.warn(logMessage);
		}
		
		return;
	}
	
	public void stop()
	{
		try
		{
			// The flag is cleared whether close succeeds or throws, so start never treats this
			// connection as running afterwards.
			if (connection != null)
			{
				connection.close();
				started.set(false);
			}
		}
		catch (JMSException jmsex)
		{
			started.set(false);
			String exceptionMessage = jmsex.getMessage();
			String optionalInfo = String.format("Connection factory name = %1$s, user name = %2$s.", factoryName, userName);
			String logMessage = String.format("Could not stop connection. %1$s %2$s.", optionalInfo, exceptionMessage);
			log.warn(logMessage);
		}
		
		return;
	}
}
