package fenvaza.ivory.jmsserver;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * This class designates Ivory session settings.
 */
public class SessionSettings {

  /** Logger. */
  private static Logger logger = Logger.getLogger("SessionSettings");

  /** The element key associated with session settings. */
  public static final String SESSION_ELEMENT = "session";

  /** The session attribute key associated with receive queue. */
  private static final String RECEIVE_QUEUE_ATTR = "queue-receive-from";

  /** The session attribute key associated with reply queue. */
  private static final String REPLY_QUEUE_ATTR = "queue-reply-to";

  /** The session attribute key associated with Ivory service URI path.  */
  public static final String SERVICE_URI_ATTR = "ivory-service-uri";

  /** The session attribute key associated with one way. */
  public static final String ONE_WAY_ATTR = "one-way";

  /** The session attribute key associated with Ivory server URI
      prefix. */
  public static final String SERVER_URI_PREFIX_ATTR = "ivory-server-uri-prefix";

  /** The session attribute key associated with Ivory service endpoint
      URI. */
  public static final String SERVICE_ENDPOINT_ATTR = "ivory-service-endpoint";

  /** The session attribute key associated with Ivory user. */
  public static final String USER_ATTR = "ivory-user";

  /** The session attribute key associated with Ivory password. */
  public static final String PASSWORD_ATTR = "ivory-password";

  /** The session attribute key associated with debug queue. */
  private static final String DEBUG_QUEUE_ATTR = "debug-queue";

  /** The session attribute key associated with Ivory debug URI path. */
  private static final String DEBUG_URI_ATTR = "debug-uri";

  /** The session attribute key associated with Ivory debug URI */
  private static final String DEBUG_ENDPOINT_ATTR = "debug-endpoint";

  /** The session attribute key associated with acknowledge mode. */
  public static final String ACK_MODE_ATTR = "acknowledge-mode";

  /** The acknowledge mode attribute value for auto. */
  private static final String AUTO_ACK_VALUE = "auto";

  /** The acknowledge mode attribute value client. */
  private static final String CLIENT_ACK_VALUE = "client";

  /** The acknowledge mode attribute value for dups ok. */
  private static final String DUPS_OK_ACK_VALUE = "dups-ok";

  /** The acknowledge mode attribute value for transacted. */
  private static final String TRANSACTED_ACK_VALUE = "transacted";

  /** The content type attribute. */
  public static final String CONTENT_TYPE_ATTR = "content-type";

  /** The charset attribute. */
  public static final String CHARSET_ATTR = "charset";

  /** The proxy hostname attribute. */
  public static final String PROXY_HOST_ATTR = "proxy-host";

  /** The proxy port number attribute. */
  public static final String PROXY_PORT_ATTR = "proxy-port";

  /** The proxy type attribute. */
  public static final String PROXY_TYPE_ATTR = "proxy-type";

  /** The HTTP proxy type attribute value. */
  public static final String HTTP_PROXY_TYPE  = "http";

  /** The SOCKS proxy type attribute value. */
  public static final String SOCKS_PROXY_TYPE = "socks";

  /** The HTTP connect timeout attribute. */
  public static final String CONNECT_TIMEOUT_ATTR = "http-connect-timeout";

  /** The HTTP read timeout attribute. */
  public static final String READ_TIMEOUT_ATTR = "http-read-timeout";

  /** The correlationID only attribute. */
  public static final String CORRELATION_ID_ONLY_ATTR = "exchange-correlation-id-only";

  // ---------------------------------------------------------------------
  // Member Variables
  // ---------------------------------------------------------------------

  /** Parent node. */
  private ConnectionSettings parent;

  /** Receive queue attribute. */
  private String receiveQueue;

  /** Reply queue attribute. */
  private String replyQueue;

  /** One way attribute. */
  private String oneWay;

  /** Ivory service URI attribute. */
  private String serviceUri;

  /** Ivory service endpoint URI attribute. */
  private String serviceEndpoint;

  /** The Ivory user associated with a session. */
  private String user;

  /** The Ivory password associated with a session. */
  private String password;

  /** The acknowledge mode attribute. */
  private String acknowledgeMode;

  /** The content type associated with a session. */
  private String contentType;

  /** The charset associated with a session. */
  private String charset;

  /** Debug queue attribute. */
  private String debugQueue;

  /** Debug URI attribute. */
  private String debugUri;

  /** Debug endpoint attribute. */
  private String debugEndpoint;

  /** The proxy hostname associated with a session. */
  private String proxyHost;

  /** The proxy port number associated with a session. */
  private String proxyPort;

  /** The proxy type associated with a session. */
  private String proxyType;

  /** The HTTP connect timeout associated with a session. */
  private String connectTimeout;

  /** The HTTP read timeout associated with a session. */
  private String readTimeout;

  /** The correlation ID only attribute for a session. */
  private String correlationIdOnly;

  /** Defines the session mode. */
  // Default is an exchange session.
  private char sessionMode = 'e';

  // ---------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------

  /** Default constructor for this class that is hidden from processing. */
  @SuppressWarnings("unused")
  private SessionSettings() {
    this(null);
  }

  /**
   * Constructor to be used by an external client.
   *
   * @param parent
   *     The parent node to get fields like uriPrefix from
   */
  public SessionSettings(ConnectionSettings parent) {

    this.parent                = parent;

    this.receiveQueue          = null;
    this.replyQueue            = null;
    this.oneWay                = null;
    this.serviceUri            = null;
    this.serviceEndpoint       = null;
    this.user                  = null;
    this.password              = null;
    this.acknowledgeMode       = null;
    this.contentType           = null;
    this.charset               = null;
    this.debugQueue            = null;
    this.debugUri              = null;
    this.debugEndpoint         = null;
    this.proxyHost             = null;
    this.proxyPort             = null;
    this.proxyType             = null;
    this.connectTimeout        = null;
    this.readTimeout           = null;
    this.correlationIdOnly     = null;
    // Default session mode is exchange session.
    this.sessionMode           = 'e';
  }

  // ---------------------------------------------------------------------
  // Property Access Methods
  // ---------------------------------------------------------------------
  /**
   * Gets receive queue.
   * 
   * @return
   *     The receive queue or null if undefined.
   */
  public String getReceiveQueue() {
    return this.receiveQueue;
  }
  
  /**
   * Gets reply to queue.
   * 
   * @return
   *     The reply to queue or null if undefined.
   */
  public String getReplyQueue()
  {
    return this.replyQueue;
  }
  
  /**
   * Gets one way attribute as an unparsed String value.
   * 
   * @return
   *     The one way attribute value or null if undefined.
   */
  public String getOneWay() {
    return this.oneWay;
  }

  /**
   * Gets one way attribute value.
   * 
   * @return
   *     True if one way session otherwise, false.
   */
  public boolean isOneWay() {
    return Boolean.parseBoolean(this.oneWay);
  }

  /**
   * Gets Ivory service URI path.
   * 
   * @return
   *     The string containing Ivory URI path or null if undefined.
   */
  public String getServiceUri() {
    return this.serviceUri;
  }

  /**
   * Gets Ivory server URI prefix of the parent connection.
   * 
   * @return
   *     The Ivory server URI prefix or null if not defined.
   */
  public String getUriPrefix() {
    String result = null;
    if (null != parent) {
      result = parent.getUriPrefix();
    }
    return result;
}
  
  /**
   * Gets Ivory service endpoint URI. 
   * 
   * @return
   *     The string containing Ivory service endpoint URI or null if
   *     undefined.
   */
  public String getServiceEndpoint() {
    return this.serviceEndpoint;
  }
  
  /**
   * Gets debug queue attribute.
   * 
   * @return
   *     The string containing debug queue attribute or null if
   *     undefined.
   */
  public String getDebugQueue() {
    return this.debugQueue;
  }
  
  /**
   * Gets Ivory debug URI.
   * 
   * @return
   *     The string containing Ivory debug URI path or null if
   *     undefined.
   */
  public String getDebugUri() {
    return this.debugUri;
  }
  
  /**
   * Gets debug endpoint. 
   * 
   * @return
   *     The string containing debug endpoint or null if undefined.
   */
  public String getDebugEndpoint() {
    return this.debugEndpoint;
  }

  /**
   * Gets Ivory user associated with a session.
   * 
   * @return
   *     The Ivory user or null if not defined.
   */
  public String getUser() {
    String user = this.user;
    if (StringUtil.isNullOrEmpty(user) && (null != parent)) {
      user = parent.getIvoryUser();
    }
    return user;
  }
  
  /**
   * Gets Ivory password associated with a session. 
   * 
   * @return
   *     The Ivory password or null if not defined.
   */
  public String getPassword() {
    String password = this.password;
    if (StringUtil.isNullOrEmpty(password) && (null != parent)) {
      password = parent.getIvoryPassword();
    }
    return password;
  }

  /**
   * Gets acknowledge mode as an unparsed String value. 
   * 
   * @return
   *     The acknowledge mode as an unparsed String value or null if
   *     not defined.
   */
  public String getAcknowledgeMode() {
    String acknowledgeMode = this.acknowledgeMode;
    if (StringUtil.isNullOrEmpty(acknowledgeMode) && (null != parent)) {
      acknowledgeMode = parent.getAcknowledgeMode();
    }
    
    return acknowledgeMode;
  }

  /**
   * Gets acknowledge mode code for Session creation. 
   * 
   * @return
   *     The acknowledge mode code for Session creation.
   */
  public int getAckModeCode() {
    // Default is AUTO_ACKNOWLEDGE.
    int mode = parseAckMode(this.getAcknowledgeMode());
    if ( mode == -1 )
      mode = javax.jms.Session.AUTO_ACKNOWLEDGE;
    
    return mode; 
  }
  
  /**
   * Parse the AckMode string value into an integer.
   * 
   * @return
   *     The parsed integer or -1 if the unparsed value is undefined
   *       or does not match one of the known Ack Mode types.
   */
  private static int parseAckMode(String mode) {
    if ( AUTO_ACK_VALUE.equalsIgnoreCase(mode))
      return javax.jms.Session.AUTO_ACKNOWLEDGE;
    else if ( CLIENT_ACK_VALUE.equalsIgnoreCase(mode))
      return javax.jms.Session.CLIENT_ACKNOWLEDGE;
    else if ( DUPS_OK_ACK_VALUE.equalsIgnoreCase(mode))
      return javax.jms.Session.DUPS_OK_ACKNOWLEDGE;
    else if (TRANSACTED_ACK_VALUE.equalsIgnoreCase(mode))
      return javax.jms.Session.SESSION_TRANSACTED;
    else
      return -1;
  }
  
  /**
   * Gets content type associated with session capabilities or
   * defaults.
   * 
   * @return
   *     The content type associated with session capabilities or
   *     defaults.
   */
  public String getContentType()
  {
    String value = contentType;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getContentType();
    }
    if (StringUtil.isNullOrEmpty(value))
    {
      value = StringUtil.defaultMimeType;
    }
    return value;
  }

  /**
   * Gets charset associated with session capabilities or defaults.
   * 
   * @return
   *     The charset associated with session capabilities or
   *     defaults.
   */
  public String getCharset()
  {
      String value = charset;
      if (! StringUtil.isKnownCharset(value) && (null != parent))
      {
          value = parent.getCharset();
      }
      if (! StringUtil.isKnownCharset(value))
      {
          value = StringUtil.defaultCharset;
      }
      return value;
  }

  /**
   * Gets the proxy host name associated with a session. 
   * 
   * @return
   *     The string containing proxy host name value or null if
   *     undefined.
   */
  public String getProxyHost()
  {
    String value = proxyHost;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getProxyHost();
    }
    return value;
  }

  /**
   * Gets the proxy port number associated with a session.
   * 
   * @return
   *     The string containing proxy port number value or null if
   *     undefined.
   */
  public String getProxyPort()
  {
    String value = proxyPort;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getProxyPort();
    }
    return value;
  }

  /**
   * Gets the proxy port number associated with a session.
   * 
   * @return
   *     The integer containing proxy port number value or a default
   *     value of zero when undefined.
   */
  public int getProxyPortNumber()
  {
    int value = StringUtil.parseIntOrDefault(proxyPort, 0);
    if (value == 0 && (null != parent))
    {
      value = parent.getProxyPortNumber();
    }
    return value;
  }

  /**
   * Determines is session specifies a host and port combo.
   * 
   * @return
   *     True if session specifies a proxy host name and port number.
   */
  public boolean isProxyEnabled()
  {
    boolean result = false;
    String host = this.getProxyHost();
    int port = this.getProxyPortNumber();
    if ((! StringUtil.isNullOrEmpty(host)) && (port > 0))
    {
      result = true;
    }
    return result;
  }

  /**
   * Gets the proxy type as an unparsed String value.
   * 
   * @return
   *     The proxy type as an unparsed String value or null if not
   *     defined.
   */
  public String getProxyType()
  {
    return proxyType;
  }
  
  /**
   * Determines if proxy type is HTTP.
   * 
   * @return
   *     True if proxy type is HTTP otherwise, false.
   */
  public boolean isHttpProxy()
  {
    boolean result = false;
    if (! StringUtil.isNullOrEmpty(proxyType))
    {
      result = HTTP_PROXY_TYPE.equalsIgnoreCase(proxyType);
    }
    if (! result)
    {
      // if not override HTTP or SOCKS cases, check parent
      if (! SOCKS_PROXY_TYPE.equalsIgnoreCase(proxyType))
      {
        if (null != parent)
        {
          result = parent.isHttpProxy();
        }
        if (! result)
        {
          // Pick HTTP, as default if not SOCKS
          result = ! this.isSocksProxy();
        }
      }
    }
    return result;
  }

  /**
   * Determines if proxy type is SOCKS.
   * 
   * @return
   *     True if proxy type is SOCKS otherwise, false.
   */
  public boolean isSocksProxy()
  {
    boolean result = false;
    if (! StringUtil.isNullOrEmpty(proxyType))
    {
      result = SOCKS_PROXY_TYPE.equalsIgnoreCase(proxyType);
    }
    if (! result)
    {
      if (null != parent)
      {
        result = parent.isSocksProxy();
      }
    }
    return result;
  }

  /**
   * Returns the HTTP connect timeout setting.
   * 
   * @return The HTTP connect timeout setting or the default of -1.
   */
  public int getConnectTimeoutMillis()
  {
    return StringUtil.parseIntOrDefault(getConnectTimeout(), -1);
  }

  /**
   * Gets the HTTP connect timeout setting associated with a session.
   * 
   * @return
   *     The string containing HTTP connect timeout value or null if
   *     undefined.
   */
  public String getConnectTimeout()
  {
    String value = connectTimeout;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getHttpConnectTimeout();
    }
    return value;
  }

  /**
   * Gets the HTTP read timeout setting associated with a session.
   * 
   * @return
   *     The string containing HTTP read timeout value or null if
   *     undefined.
   */
  public String getReadTimeout()
  {
    String value = readTimeout;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getHttpReadTimeout();
    }
    return value;
  }
  
  /**
   * Returns the HTTP read timeout setting.
   * 
   * @return 
   *     The HTTP read timeout setting or the default of -1.
   */
  public int getReadTimeoutMillis()
  {
    return StringUtil.parseIntOrDefault(getReadTimeout(), -1);
  }
  
  /**
   * Gets the correlationID only attribute associated with a session.
   * 
   * @return
   *     The string containing correlationID only attribute value or 
   *     null if undefined.
   */
  public String getCorrelationIdOnly()
  {
    String value = correlationIdOnly;
    if (StringUtil.isNullOrEmpty(value) && (null != parent))
    {
      value = parent.getExchangeCorrelationIdOnly();
    }
    return value;
  }
  
  /**
   * Determines if correlationID is used only or session and 
   * correlationID combination.
   * 
   * @return
   *     True if correlationID is used only otherwise, false.
   */
  public boolean isCorrelationIdOnly() {
    return Boolean.parseBoolean(getCorrelationIdOnly());
  }
  
  /**
   * Enumerates this exchange session's destination. 
   * 
   * @return 
   *     The string containing a session's destination.
   */
  public String getSessionDestination()
  {
    String destination = null;
    if (! StringUtil.isNullOrEmpty(receiveQueue))
    {
      destination = String.format("%1$c:%2$s", sessionMode, receiveQueue);
    }
    else if (! StringUtil.isNullOrEmpty(replyQueue) && sessionMode == 's')
    {
      destination = String.format("%1$c:%2$s", sessionMode, replyQueue);
    }
    return destination;
  }

  /**
   * Gets the session mode as a single character.
   * 
   * @return
   *     The one character session mode value.
   */
  public char getSessionMode()
  {
    return sessionMode;
  }

  /**
   * Sets the session mode to one of the known values. If the input
   * value is missing or invalid, then the mode defaults to 'e' or an
   * exchange session mode. No explicit validation here of session
   * mode in relation to receive or reply queues other than treating
   * this supplied setting as an override for session mode.
   * 
   * @param mode The session mode as a string value
   */
  public void setSessionMode(String mode)
  {
    char modeChar = 'e';
    if (! StringUtil.isNullOrEmpty(mode))
    {
      modeChar = mode.charAt(0);
    }
    // Only valid values are 'r' (for receive session) and 's' (for
    // send session) and 'e' (for exchange session). Since the
    // exchange session is the default, ignore the 'e' case here.
    if ( modeChar == 'r' || modeChar == 's' )
    {
      this.sessionMode = modeChar;
    }
    else
      this.sessionMode = 'e';
  }

  // ---------------------------------------------------------------------
  // XML Reader Methods
  // ---------------------------------------------------------------------

  /**
   * Loads attributes from node.
   *
   * @param node
   *     The session element node; ignored when null or not a session
   *     element.
   */
  public void loadFromNode(Node node)
  {
    Node attributeNode = null;

    if (node != null && SESSION_ELEMENT.equals(node.getNodeName()))
    {
      if ((attributeNode = node.getAttributes().getNamedItem(RECEIVE_QUEUE_ATTR)) != null)
      {
        receiveQueue = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(REPLY_QUEUE_ATTR)) != null)
      {
        replyQueue = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(ONE_WAY_ATTR)) != null)
      {
        oneWay = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(DEBUG_QUEUE_ATTR)) != null)
      {
        debugQueue = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(SERVICE_URI_ATTR)) != null)
      {
        serviceUri = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(SERVICE_ENDPOINT_ATTR)) != null)
      {
        serviceEndpoint = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(DEBUG_URI_ATTR)) != null)
      {
        debugUri = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(DEBUG_ENDPOINT_ATTR)) != null)
      {
        debugEndpoint = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(USER_ATTR)) != null)
      {
        user = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(PASSWORD_ATTR)) != null)
      {
        password = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(ACK_MODE_ATTR)) != null)
      {
        acknowledgeMode = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(CHARSET_ATTR)) != null)
      {
        charset = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(CONTENT_TYPE_ATTR)) != null)
      {
        contentType = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(PROXY_HOST_ATTR)) != null)
      {
          proxyHost = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(PROXY_PORT_ATTR)) != null)
      {
          proxyPort = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(PROXY_TYPE_ATTR)) != null)
      {
          proxyType = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(CONNECT_TIMEOUT_ATTR)) != null)
      {
          connectTimeout = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(READ_TIMEOUT_ATTR)) != null)
      {
          readTimeout = attributeNode.getNodeValue();
      }
      if ((attributeNode = node.getAttributes().getNamedItem(CORRELATION_ID_ONLY_ATTR)) != null)
      {
          correlationIdOnly = attributeNode.getNodeValue();
      }    
    }
  }

  /**
   * Checks the receive or reply queue destination parameter relative
   * to the session mode. The receive queue counts for any session
   * mode; the reply queue counts only for a sender session.
   * 
   * @return
   *     True if the receive queue is defined, or the reply queue is
   *       defined for a sender session.
   */
  public boolean isQueueDefined()
  {
    boolean result = false;
    if (! StringUtil.isNullOrEmpty(receiveQueue))
    {
      result = true;
    }
    else if (! StringUtil.isNullOrEmpty(replyQueue) && sessionMode == 's')
    {
      result = true;
    }
    return result;
  }

  /**
   * Returns the construct of this class's defined attribute name for
   * receive queue definition.
   * 
   * @return
   *     The attribute name for receive queue.
   */
  private String getReceiveQueueAttrName()
  {
    return RECEIVE_QUEUE_ATTR;
  }

  /**
   * Gets the duplicate receive queue message.
   * 
   * @return
   *     The string containing duplicate receive queue message.
   */
  public String getDuplicateReceiveQueueMessage()
  {
    return String.format("The %1$s attribute has duplicate value \"%2$s\" in a %3$s element.",
      RECEIVE_QUEUE_ATTR, receiveQueue, SESSION_ELEMENT);
  }

  /**
   * Gets the empty receive queue message.
   * 
   * @return
   *     The string containing empty receive queue message.
   */
  public String getEmptyReceiveQueueMessage()
  {
    return String.format("The %1$s attribute in a %2$s element is empty or undefined.",
      getReceiveQueueAttrName(), SESSION_ELEMENT);
  }
}
