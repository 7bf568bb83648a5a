/*
 * Wraps one or two JMS connections for a configured connection and creates a
 * MessageExchangeSession for each createExchange call, keeping them in a list. It registers itself
 * as the exception listener of its connections. A reported failure clears the active flag and sets
 * the failed flag, which the shown code never resets. Key and data come from the wrapped
 * ConnectionInfo, while isActive and isBroken combine that object's state with these flags, so the
 * connection reports active only after start is called.
 */
package fenvaza.ivory.jmsserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class ExchangeConnection implements ConnectionInfo, ExceptionListener
{
  private static Logger LOG = Logger.getLogger("MExConnection");
  private final Connection         connection;
  /**
   * May be the same object as connection; then only one listener is registered, and each exchange
   * uses a single session for both sides.
   */
  private final Connection         secondConnection;
  private final ConnectionSettings settings;
  private final ConnectionInfo     info;
  private final ArrayList          exchanges;
  /**
   * Atomic because a JMS provider may call onException on its own thread while other threads read
   * the flags.
   */
  private final AtomicBoolean      active;
  private final AtomicBoolean      failed;
  
  private ExchangeConnection()
  { 
    this.connection       = null;
    this.secondConnection = null;
    this.settings         = null;
    this.info             = null;
    this.active           = new AtomicBoolean(false);    
    this.failed           = new AtomicBoolean(false);    
    this.exchanges        = null;    
  }
  
  public ExchangeConnection( Connection firstConnection, Connection secondConnection
                           , ConnectionSettings connectionSettings
                           , ConnectionInfo connectionInfo ) 
  {
    this.settings         = connectionSettings;
    this.info             = connectionInfo;
    this.active           = new AtomicBoolean(false);
    this.failed           = new AtomicBoolean(false);
    this.connection       = firstConnection;
    this.secondConnection = secondConnection;
    this.registerExceptionListeners();
    this.exchanges        = new ArrayList();     
  }
  
  
  /**
   * A failure to register sets failed, so isBroken reports true from construction on.
   */
  private void registerExceptionListeners()
  {
    try 
    {
      if (this.connection!= null)
      {
        this.connection.setExceptionListener(this );
      }

      if (this.secondConnection != null)
      {
        if (this.secondConnection != this.connection )
        {
          this.secondConnection.setExceptionListener(this );
        }  
      }      
    } 
    catch (JMSException e) 
    {
      // Failures of a connection that is not watched would go unseen.
      this.failed.set( true );
    }    
  }
 
  /**
   * If the first connection is null, no session is created and nothing is added. If creating the
   * second session fails, the first is closed and the error logged, so no partly built exchange is
   * added.
   */
  public void createExchange( Destination destination, Destination destinationTo
                              , Destination reportDestination, SessionSettings sessionSettings )
  {
    Session firstSession  = null;
    Session secondSession = null;
    
    try 
    {
      int  ackMode  = getAckMode(sessionSettings); 
      boolean transacted  = isTransacted(ackMode);
      
      // Acknowledge mode is not used by transacted sessions.
      if ( transacted )
      {
        ackMode = -1;
      } 
      
      // If both connections are the same, the sessions share one session.
      if ( (this.connection != null) && ( this.connection == this.secondConnection ))
      {
        firstSession = this.connection.createSession(transacted, ackMode);
        secondSession = firstSession; 
      }
      // If two connections are available use each for separate sessions.
      else if ( (this.connection!= null) && ( this.connection != this.secondConnection ))
      {
        firstSession  = this.connection.createSession(transacted, ackMode); 
        secondSession = this.secondConnection.createSession(transacted, ackMode);
      }
    } 
    catch (JMSException e) 
    {
      if ( firstSession != null )
      {
        try { firstSession.close(); } catch (JMSException ce) { }
      }
      LOG.error( String.format( "Could not create a JMS session. %1$s", e.getMessage() ) );
      firstSession = null;    
    }
    
    // Each successful call appends one exchange; nothing in the shown code removes entries.
    if ( firstSession != null )
    {
       MessageExchangeSession sessionController= 
           new MessageExchangeSession( firstSession, secondSession, destination, destinationTo, reportDestination, sessionSettings, this);

       this.exchanges.add( sessionController );
    }      
  }
 
  
  /**
   * Null settings, or settings that report -1 for an unset mode, give Session.AUTO_ACKNOWLEDGE.
   * Session.SESSION_TRANSACTED is passed through and makes createExchange open a transacted
   * session.
   */
  private static int getAckMode(SessionSettings sessionSettings)
  {
    int ackMode = -1;
    
    // Apply session mode       
    if ( sessionSettings != null )
    {    
      ackMode = sessionSettings.getAckModeCode();
    } 
    
    if (ackMode == -1)
    {
      ackMode = Session.AUTO_ACKNOWLEDGE;
    } 
    
    return ackMode;    
  }
  
  private static boolean isTransacted(int ackMode)
  {
    return (ackMode == Session.SESSION_TRANSACTED);
  }
   
  /**
   * Sets only this flag; the JMS connections and sessions are not started here.
   */
  public void start()
  {
    this.active.set( true );
  }

  public void stop()
  {    
    this.active.set( false );
  } 
  
  public Iterator exchangeIterator()
  {
    if (this.exchanges != null)
    {
      return this.exchanges.iterator();
    }
    
    return null;
  }
  
  public int exchangeCount() 
  {
    if ( this.exchanges != null)
    {
      return this.exchanges.size();
    }
    
    return 0;
  }
  
  
  
  // ==============================================================================
  // == Internal logic
  // ==============================================================================
  
  
  // Implement ConnectionInfo interface
  // ------------------------------------------------------------------------------  
  
  public String getKey()
  {
    if (this.info != null)
    {
      return this.info.getKey();
    }
    
    return null;
  }
  
  public byte[] getData()
  {
    if (this.info != null)
    {
      return this.info.getData();
    }   
    
    return null;
  }
  
  /**
   * True only when the wrapped info is active, start has been called, and no exception has been
   * reported since; a null info gives false.
   */
  public boolean isActive()
  {
    if ((this.info != null) && (this.active != null) )
    {
      return (this.info.isActive() && this.active.get());
    }
    
    return false;
  }
  
  /**
   * A null info counts as broken; otherwise, a broken wrapped info or this object's failed flag is
   * enough.
   */
  public boolean isBroken()
  {
    if ((this.info != null) && (this.failed != null) )
    {
      return (this.info.isBroken() || this.failed.get());
    }
    
    return true;
  }  
 
  // Implement ExceptionListener interface
  // ------------------------------------------------------------------------------
  public void onException(JMSException exception)
  {

    // Both flags change before logging, and failed stays set, so this connection remains broken
    // from now on.
    this.active.set( false );
    this.failed.set( true );
    
    String message = "";
    
    if ( this.settings != null )
    {
      message = String.format( "Stoping %1$s connection related threads. JMS connection problem is detected" 
                                , this.settings.getConnectionFactory() );
    }
    
    if ( exception != null )
    {
      // With null settings, the message starts with ". " followed by the exception text.
      message = String.format( "%1$s. %2$s", message, exception.getMessage() );
    }
    
    LOG.fatal( message );    
  }    
}
