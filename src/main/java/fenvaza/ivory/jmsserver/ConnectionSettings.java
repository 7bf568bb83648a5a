/*
 * Holds the settings of one jms-connection XML element. parse reads its attributes into string
 * fields, builds the session map from its session children, and then computes a colon-separated
 * description. Attributes other than connection-factory are read only when that one is non-empty,
 * so a connection without a factory keeps every other field null and has no sessions. Each
 * accepted SessionSettings is keyed by its destination, and the first one with a given destination
 * wins; rejected sessions are only logged. hasConnectionFactory, getDuplicateMessage and
 * getEmptyMessage support reporting a rejected connection.
 */
package fenvaza.ivory.jmsserver;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConnectionSettings
{
  private static Logger               LOG                           = Logger.getLogger("ConnectionSettings");   
  public final static String          JMS_CONNECTION_ELEMENT        = "jms-connection";    
  private final static String         CONNECTION_FACTORY_ATTR       = "connection-factory";
  private final static String         CONNECTION_FACTORY_TO_ATTR    = "connection-factory-to";
  private final static String         SESSION_PATH                  = "./session";
  private final static String         USER_ATTR                     = "user";
  private final static String         PASSWORD_ATTR                 = "password";
  private final static String         USER_TO_ATTR                  = "user-to";
  private final static String         PASSWORD_TO_ATTR              = "password-to";
  private final static String         RSE_ATTR                      = "rse";  
                                                                    
  private JmsSettings                 parent;                       
                                                                    
  /**
   * These fields hold the attribute text as written; nothing is validated or converted when
   * parsing, and only a few getters derive typed or normalised values.
   */
  private String                      connectionFactory;            
  private String                      connectionFactoryTo;          
  private String                      user;                         
  private String                      userTo;                       
  private String                      password;                     
  private String                      passwordTo;                   
  private String                      uriPrefix;                    
  private String                      ivoryUser;                    
  private String                      ivoryPassword;                
  private String                      acknowledgeMode;              
  private String                      contentType;             
  private String                      charset;                  
  private String                      proxyHost;
  private String                      proxyPort;
  private String                      proxyType;    
  private String                      httpConnectTimeout;    
  private String                      httpReadTimeout; 
  private String                      exchangeCorrelationIdOnly; 
  private String                      rse;
  private String                      description;
  /**
   * Raw map from destination string to SessionSettings, filled only by parse.
   */
  private final HashMap               sessions;                     
                                                                    
                                                                    
  private ConnectionSettings()
  {
    this(null);
  }
                                                                    
  public ConnectionSettings(JmsSettings newParent)
  {
    this.parent         = newParent;
    // Created here so parse can add to it and getSessionCount reports 0 before any parsing.
    this.sessions       = new HashMap();
    this.connectionFactory    = null;
    this.connectionFactoryTo  = null;
    this.user           = null;
    this.userTo         = null;
    this.password       = null;
    this.passwordTo     = null;
    this.uriPrefix      = null;    
    this.ivoryUser      = null;
    this.ivoryPassword  = null;    
    this.acknowledgeMode= null;    
    this.contentType    = null;
    this.charset        = null;     
    this.proxyHost      = null;
    this.proxyPort      = null;
    this.proxyType      = null;    
    this.httpConnectTimeout = null;
    this.httpReadTimeout = null;    
    this.exchangeCorrelationIdOnly = null;
    this.rse            = null;
  	this.description    = null;
  }
  
  
  public String getConnectionFactory()
  {
    return this.connectionFactory;
  } 

  public String getConnectionFactoryTo()
  {
    return this.connectionFactoryTo;
  }
    
  public String getDescription()
  {
    return this.description;
  }
  
  /**
   * Joins the non-empty parts with colons in the order rse, connection-factory, user,
   * connection-factory-to, user-to. For example, rse "R", factory "CF", user "u" and factory-to
   * "CF2" with no user-to give "R:CF:u:CF2". Without a connection factory the result is the empty
   * string. user-to is added only when connection-factory-to is present, and passwords are never
   * included.
   */
  private String buildDescription()
  {
  	String description = "";
  	
  	if (!StringUtil.isNullOrEmpty(this.connectionFactory))
  	{
  		if (StringUtil.isNullOrEmpty(this.rse))
  		{
  			description = this.connectionFactory;
  		}
  		else
  		{
  			description = String.format("%1$s:%2$s",this.rse,this.connectionFactory);
  		}

  		if (!StringUtil.isNullOrEmpty(this.user))
    	{
  			description = String.format("%1$s:%2$s",description,this.user);
  		}
  				
  		if (!StringUtil.isNullOrEmpty(this.connectionFactoryTo))
    	{
    		description = String.format("%1$s:%2$s", description,this.connectionFactoryTo);
    		
    		if (!StringUtil.isNullOrEmpty(this.userTo))
    		{
    			description = String.format("%1$s:%2$s", description,this.userTo);    			
    		}
    	}
  	}    	
  	return description;
  }
  
  public String getUser()
  {
    return this.user;
  }

  public String getPassword()
  {
    return this.password;
  }

  public String getUserTo()
  {
    return this.userTo;
  }

  public String getPasswordTo()
  {
    return this.passwordTo;
  }

  public String getUriPrefix()
  {
    return this.uriPrefix;
  }
  
  public String getIvoryUser()
  {
    return this.ivoryUser;
  }

  public String getIvoryPassword()
  {
    return this.ivoryPassword;
  }
 
  public String getAcknowledgeMode()
  {
    return this.acknowledgeMode;
  }  

  /**
   * An empty content-type attribute becomes null, so callers see null both for a missing and for
   * an empty attribute.
   */
  public String getContentType()
  {
    if ( !StringUtil.isNullOrEmpty(this.contentType))
    {
      return this.contentType;
    }
    
    return null;
  }
  
  /**
   * Returns null for any value that StringUtil.isBlank rejects; getContentType tests with
   * isNullOrEmpty instead.
   */
  public String getCharset()
  {
    if ( !StringUtil.isBlank(this.charset) )
    {
      return this.charset;
    }
    
    return null;
  }  

  public String getProxyHost()
  {
    return this.proxyHost;
  }
  
  public String getProxyPort()
  {
    return this.proxyPort;
  }

  /**
   * Converts proxy-port through StringUtil.parseIntOrDefault with 0 as the fallback; the text form
   * stays available through getProxyPort.
   */
  public int getProxyPortNumber()
  {
    return StringUtil.parseIntOrDefault( this.proxyPort, 0);    
  }

  public String getProxyType()
  {
    return this.proxyType;
  } 
  
  /**
   * Compares without regard to case, so "HTTP" or "Http" count; a null or empty proxy-type gives
   * false.
   */
  public boolean isHttpProxy()
  {
    boolean result = false;
    
    if ( !StringUtil.isNullOrEmpty( this.proxyType ) )
    {
      result = "http".equalsIgnoreCase( this.proxyType );
    }
    
    return result;
  }
 
  /**
   * Same test as isHttpProxy against "socks". Both can be false, for example for an unrecognised
   * proxy-type.
   */
  public boolean isSocksProxy()
  {
    boolean result = false;
    
    if ( !StringUtil.isNullOrEmpty( this.proxyType ) )
    {
      result = "socks".equalsIgnoreCase( this.proxyType );
    }
    
    return result;
  }
  
  public String getHttpConnectTimeout()
  {
    return this.httpConnectTimeout;
  }  

  public String getHttpReadTimeout()
  {
    return this.httpReadTimeout;
  } 
  
  public String getExchangeCorrelationIdOnly()
  {
    return this.exchangeCorrelationIdOnly;
  }
   
  
  
  
  /**
   * Returns the internal map itself, so changes made through it change this object's sessions.
   */
  public HashMap getSessions()
  {
    return this.sessions;
  }
  
  public int getSessionCount()
  {
    if ( this.sessions!= null )
    {
      return this.sessions.size();
    }

    return 0;
  }
  
  /**
   * Iterates the SessionSettings values in HashMap order, which has no relation to their order in
   * the XML.
   */
  public Iterator sessionIterator()
  {
    if ( this.sessions!= null )
    {
      return this.sessions.values().iterator();
    } 
    
    return null;
  }
  
  
  /**
   * Expects a jms-connection element. A null node, or one with another name, leaves the fields
   * unchanged but still recomputes the description. A missing attribute leaves its field as it
   * was, which is null after construction.
   */
  public void parse( Node connectionNode )
  {        
    if ( connectionNode != null )
    {
      if ( JMS_CONNECTION_ELEMENT.equals( connectionNode.getNodeName() ) )
      {
        Node  n = connectionNode.getAttributes().getNamedItem( CONNECTION_FACTORY_ATTR );
        if ( n != null )
        {
          this.connectionFactory = n.getNodeValue();
        }

        // All further attributes and all sessions depend on a non-empty connection-factory;
        // without one, the description becomes the empty string.
        if (!StringUtil.isNullOrEmpty(this.connectionFactory))
        {
          n = connectionNode.getAttributes().getNamedItem( USER_ATTR );
          if ( n != null )
          {
             this.user = n.getNodeValue();
          }

          n = connectionNode.getAttributes().getNamedItem( PASSWORD_ATTR );
          if ( n != null )
          {
             this.password = n.getNodeValue();
          }

          n = connectionNode.getAttributes().getNamedItem( CONNECTION_FACTORY_TO_ATTR );
          if ( n != null )
          {
            this.connectionFactoryTo = n.getNodeValue();
          }  

          n = connectionNode.getAttributes().getNamedItem( USER_TO_ATTR );
          if ( n != null )
          {
             this.userTo = n.getNodeValue();
          }  

          n = connectionNode.getAttributes().getNamedItem( PASSWORD_TO_ATTR );
          if ( n != null )
          {
             this.passwordTo = n.getNodeValue();
          }       
          

          n = connectionNode.getAttributes().getNamedItem( "ivory-server-uri-prefix" );
          if ( n != null )
          {
             this.uriPrefix = n.getNodeValue();
          }          

          n = connectionNode.getAttributes().getNamedItem( "ivory-user" );
          if ( n != null )
          {
             this.ivoryUser = n.getNodeValue();
          }      

          n = connectionNode.getAttributes().getNamedItem( "ivory-password" );
          if ( n != null )
          {
             this.ivoryPassword = n.getNodeValue();
          }        
          

          n = connectionNode.getAttributes().getNamedItem( "acknowledge-mode" );
          if ( n != null )
          {
             this.acknowledgeMode = n.getNodeValue();
          }          
          
          

          n = connectionNode.getAttributes().getNamedItem( "charset" );
          if ( n != null )
          {
             this.charset = n.getNodeValue();
          }          
          

          n = connectionNode.getAttributes().getNamedItem( "content-type" );
          if ( n != null )
          {
             this.contentType = n.getNodeValue();
          }          
          
          n = connectionNode.getAttributes().getNamedItem( "proxy-host" );
          if ( n != null )
          {
            this.proxyHost= n.getNodeValue();
          }   
          
          n = connectionNode.getAttributes().getNamedItem( "proxy-port" );
          if ( n != null )
          {
             this.proxyPort= n.getNodeValue();
          }        
          
          n = connectionNode.getAttributes().getNamedItem( "proxy-type" );
          if ( n != null )
          {
             this.proxyType= n.getNodeValue();
          }                  
          
          n = connectionNode.getAttributes().getNamedItem( "http-connect-timeout" );
          if ( n != null )
          {
             this.httpConnectTimeout= n.getNodeValue();
          }           
          
          n = connectionNode.getAttributes().getNamedItem( "http-read-timeout" );
          if ( n != null )
          {
             this.httpReadTimeout= n.getNodeValue();
          }                       
          
          n = connectionNode.getAttributes().getNamedItem( "exchange-correlation-id-only" );
          if ( n != null )
          {
             this.exchangeCorrelationIdOnly= n.getNodeValue();
          }                      
          
          n = connectionNode.getAttributes().getNamedItem( RSE_ATTR );
          if ( n != null )
          {
             this.rse= n.getNodeValue();
          }                       
          
          
          // parse session
          // ==============================================================
          SessionSettings sessionSettings;
          // The relative path selects session children of this element. The loop below still
          // checks node type and name before using an item.
          NodeList nodeList = XmlUtil.evaluateNodeList(connectionNode, SESSION_PATH );
          int      itemCount= nodeList.getLength();
          
          String   nodeName;
          
          if ( itemCount > 0 )
          {
            for (int i= 0; i < itemCount; i++ )
            {
              n = nodeList.item( i );
              
              nodeName = n.getNodeName();
              
              if ( n != null )
              {
                if ( n.getNodeType() == Node.ELEMENT_NODE )
                {
                  if ( "session".equals( nodeName ) )
                  {
                    // Each session is created with this ConnectionSettings as its owner.
                    sessionSettings= new SessionSettings( this ); 

                    // Apply session mode       
                    if ( this.rse != null  )
                    {                      
                      // The rse value is applied before loadFromNode, so the session mode is
                      // already set while the session element is loaded.
                      sessionSettings.setSessionMode( this.rse );
                    }
                    
                    // Load session and apply session mode
                    sessionSettings.loadFromNode( n );
                                      
                    
                    // Register exchange session
                    String destination = sessionSettings.getSessionDestination();

                    // A session is kept only with a non-empty destination and a defined queue;
                    // otherwise the empty-queue message is logged and the session is dropped.
                    if ( !StringUtil.isNullOrEmpty( destination ) && sessionSettings.isQueueDefined() )
                    {
                      // First instance is stored.
                      if ( !this.sessions.containsKey( destination ) )
                      {
                        // For example, with two sessions for destination "Q1", the first is kept
                        // and the second is only reported through its duplicate message.
                        this.sessions.put( destination, sessionSettings );
                      }
                      else
                      {
                        String msg = sessionSettings.getDuplicateReceiveQueueMessage();
                        msg= String.format( "A %1$s element is rejected. %2$s"
                            , "session", msg  );

                        // Log the error
                        LOG.error( msg );                           
                      }
                    }
                    else
                    {
                      String msg = sessionSettings.getEmptyReceiveQueueMessage();
                      msg= String.format( "A %1$s element is rejected. %2$s"
                          , "session", msg  );

                      // Log the error
                      LOG.error( msg ); 
                    }                                       
                  }           
                }                
              }            
            }  
          }          
        }        
      }      
    }
    
    // Runs on every call, including for a null or differently named node, so getDescription always
    // matches the fields as they stand after the call.
    this.description = buildDescription();        
  }    
  
  public boolean hasConnectionFactory()
  {
    return !StringUtil.isNullOrEmpty( this.connectionFactory );
  }
  
  /**
   * Only builds text and checks nothing itself. The message names both attributes when
   * connection-factory-to is set, otherwise only connection-factory, and quotes the values as
   * read.
   */
  public String getDuplicateMessage()
  {
    String msg = null;
    
    if ( !StringUtil.isNullOrEmpty( this.connectionFactoryTo ) )
    {
      msg= String.format( "The %1$s and %2$s attributes has duplicate value \"%3$s\" and \"%4$s\" in a %5$s element."
                            , CONNECTION_FACTORY_ATTR, CONNECTION_FACTORY_TO_ATTR, connectionFactory, connectionFactoryTo
                            , JMS_CONNECTION_ELEMENT  );
    }
    else
    {
      msg= String.format( "The %1$s attribute has duplicate value \"%2$s\" in a %3$s element."
                          , CONNECTION_FACTORY_ATTR, connectionFactory, JMS_CONNECTION_ELEMENT  );
        
    }    
    
    return msg;
  }
  
  /**
   * Fixed text naming the connection-factory attribute; it does not depend on this object's state.
   */
  public String getEmptyMessage()
  {
    String msg = String.format( "The %1$s attribute in a %2$s element is empty or undefined."
        , CONNECTION_FACTORY_ATTR, JMS_CONNECTION_ELEMENT  );    
    
    return msg;
  } 
  
  
   
}
