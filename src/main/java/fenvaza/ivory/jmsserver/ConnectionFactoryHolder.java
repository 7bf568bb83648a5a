package fenvaza.ivory.jmsserver;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * This class manages a connection factory and many attached
 * connections.
 */
public class ConnectionFactoryHolder
{
  // ---------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------

  /** Logger. */
  private static Logger logger = Logger.getLogger("ConnectionFactoryHolder");

  /** Default text. */
  private static final String DEFAULT_KEY_VALUE = "default.connection.factory.key.value";

  // ---------------------------------------------------------------------
  // Member Variables
  // ---------------------------------------------------------------------

  /** The connection factory sitting behind this object. */
  private final ConnectionFactory connectionFactory;

  /** The connection factory name. */
  private final String factoryName;

  /** The connection factory prefix. */
  private final String prefix;

  /** The connection key created at construction. */
  private final String connectionKey;

  /** The connections managed by this object. */
  private final HashMap connections;

  // ---------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------

  /**
   * The constructor for this class.
   */
  private ConnectionFactoryHolder()
  {
    super();
    this.connectionFactory = null;
    this.factoryName = null;
    this.prefix = null;
    this.connectionKey = null;
    this.connections = null;
  }

  /**
   * The constructor for this class.
   * 
   * @param connectionFactory
   *            The connection factory instance to open connections upon.
   * @param factoryName
   *            The connection factory name.
   * @param prefix
   *            The connection factory prefix.
   */
  public ConnectionFactoryHolder(ConnectionFactory connectionFactory, String factoryName, String prefix)
  {
    super();
    this.connectionFactory = connectionFactory;
    this.factoryName = factoryName;
    this.prefix = prefix;
    this.connectionKey = buildKey(prefix, factoryName);
    this.connections = new HashMap();
  }

  // ---------------------------------------------------------------------
  // Support methods
  // ---------------------------------------------------------------------
  /**
   * Gets the key for this object to enable clients to manage it.
   * 
   * @return
   *     The key as a String value.
   */
  public String getConnectionKey()
  {
    return this.connectionKey;
  }

  /**
   * Constructs the name used in the connection collection
   * hashtable.
   * @param prefix The connection factory name prefix
   * @param factoryName The connection factory name
   * @return The component string used to build the connection key.
   */
  public static String buildKey(String prefix, String factoryName)
  {
    String s = null;
    if (factoryName != null)
    {
      if (prefix == null) prefix = "";
      s = String.format("%1$s.%2$s", prefix, factoryName);
    }
    return s;
  }

  /**
   * Gets a JMS connection instance under the given user ID. 
   * 
   * @return
   *     The JMS Connection instance or null if not found.
   */
  public Connection getConnection(String userId)
  {
    Connection jmsConnection = null;

    //Determine persistent connection's key.
    String connectionKey = ConnectionHolder.buildKey(this.prefix, this.factoryName, userId);
    if ( this.connections != null ) {
      ConnectionHolder holder = (ConnectionHolder) connections.get(connectionKey);
      if ( holder != null )
      {
        jmsConnection = holder.getConnection();
      }
    }
    return jmsConnection;
  }

  /**
   * Stores a connection instance for persistent storage. This is typically used for any server connections.
   * 
   * @param connection
   *     The JMS connection instance to be set.
   */
  public void putConnection(Connection connection, String userId, String password)
  {
    //Construct a key for a server connection.
    String connectionKey = ConnectionHolder.buildKey(this.prefix, this.factoryName, userId);

    if ((connectionKey != null) && (this.connections != null))
    {
      if ( ! this.connections.containsKey(connectionKey) )
      {
        ConnectionHolder holder = new ConnectionHolder(
          connection, userId, password, this.factoryName, this.prefix);
        connections.put(connectionKey, holder);
      }
    }
  }

  /**
   * Creates a new JMS connection using the connection factory and
   * puts stores the new JMS connection to the connections map.This
   * often does not set the default user id and password for this
   * connection holder.
   * 
   * @param userId The optional user id for the JMS connection
   * @param password The optional password for the JMS connection
   */
  public void addConnection(String userId, String password)
  {
    //Construct a key for a server connection.
    String connectionKey = ConnectionHolder.buildKey(this.prefix, this.factoryName, userId);
    if ((connectionKey != null) && (this.connections != null))
    {
      if ( ! this.connections.containsKey(connectionKey) )
      {
        Connection jmsConnection = createConnection(userId, password);
        if ( jmsConnection != null )
        {
          ConnectionHolder holder = new ConnectionHolder(
            jmsConnection, userId, password, this.factoryName, this.prefix);
          connections.put(connectionKey, holder);
        }
      }
    }
  }

  /**
   * Creates a new JMS connection from the represented connection
   * factory.
   * 
   * @param userId The default user id for the generated connection
   * @param password The password for the generated connection
   * @return The newly-created JMS connection
   */
  public Connection createConnection(String userId, String password)
  {
    Connection jmsConnection = null;

    // In case one is supplied, validating user id and password values to
    // use Connection factory methods that can set user id as well.
    if (! StringUtil.isNullOrEmpty(userId))
    {
      if (StringUtil.isNullOrEmpty(password))
      {
        password = "";
      }
    }
    else if (StringUtil.isNullOrEmpty(userId))
    {
      userId = null;
      password = null;
    }

    try
    {
      if ( this.connectionFactory != null ) {
        if (userId != null && password != null)
        {
          // In case one is supplied, validating user id and password
          // values to use Connection factory methods that can set
          // user id as well.
          jmsConnection = connectionFactory.createConnection(userId, password);
        }
        else
        {
          jmsConnection = connectionFactory.createConnection();
        }
      }
    }
    catch (JMSException ex) {
      String message = ex.getMessage();
      String cfn = String.format("Connection factory name = %1$s.", this.factoryName);
      String text = String.format("Could not create connection. %1$s %2$s.", cfn, message);
      logger.warn(text);
      jmsConnection = null;
    }
    return jmsConnection;
  }

  /**
   * Starts all connections.
   */
  public void startAll()
  {
    Iterator i = null;
    if ( (this.connections != null) && (this.connections.values() != null) ) i = this.connections.values().iterator();
    if ( i != null ) {
      while ( i.hasNext() ) {
        ConnectionHolder holder = (ConnectionHolder)i.next();
        if ( holder != null ) {
          holder.start();
        }
      }
    }
  }

  /**
   * Closes all connections.
   */
  public void closeAll()
  {
    Iterator i = null;
    if ( (this.connections != null) && (this.connections.values() != null) ) i = this.connections.values().iterator();
    if ( i != null ) {
      while ( i.hasNext() ) {
        ConnectionHolder holder = (ConnectionHolder)i.next();
        if ( holder != null ) {
          holder.stop();
        }
      }
    }
  }

}
