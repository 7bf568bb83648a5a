package fenvaza.ivory.jmsserver;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * The purpose of this type is to process incoming JMS messages and replies.
 * The processing actually sends the message data to an Ivory application service,
 * receives the service reply, and then sends the reply on to the 
 * appropriate JMS reply destination
 *
 */
public class MessageExchangeSession implements Runnable, MessageListener
{

	// Constants
	private static Logger log = Logger.getLogger("MExSession");
	private static boolean debugEnabled = false;
	
	private static final String SERVICE_URI_KEY = "IvoryServiceUri";
	private static final String SERVICE_ENDPOINT_KEY = "IvoryServiceEndpoint";
	private static final String CONTENT_TYPE_KEY = "IvoryContentType";
	private static final String CHARSET_KEY = "IvoryCharsetEncoding";

	
	// Fields
	private final Session consumerSession;
	private final Session producerSession;
	private final Destination consumeDestination;
	private final Destination produceDestination;
	private final Destination replyDestination;
	private final SessionSettings settings;
	private boolean exchangeMode;
	private boolean listening;
	private boolean receiveMode;
	private boolean sendMode;

	private MessageConsumer consumer;
	private MessageProducer producer;
	private final ConnectionInfo context;

	// Constructors ---------------------------------------------------------
	private MessageExchangeSession() 
	{
		
		consumerSession = null;
		producerSession = null;
		consumeDestination = null;
		produceDestination = null;
		replyDestination = null;
		settings = null;
		
		context = null;
		
		exchangeMode = false;
		listening = false;
		receiveMode = false;
		sendMode = false;
		
		consumer = null;
		producer = null;
		 
		return;
	}
	
	public MessageExchangeSession(
			Session consumerSession,
			Session producerSession,
			Destination consumeDestination,
			Destination produceDestination,
			Destination replyDestination,
			SessionSettings settings,
			ConnectionInfo context) 
	{
		boolean hasException = false;
		this.consumerSession = consumerSession;
		this.producerSession = producerSession;
		this.consumeDestination = consumeDestination;
		this.produceDestination = produceDestination;
		this.replyDestination = replyDestination;
		this.settings = settings;
		this.context = context;
		
		// Valid mode values:
		//   's' (send only)
		//   'r' (receive only)
		//   'e' (exchange)
		
		exchangeMode = (
				consumerSession != null && 
				consumeDestination != null &&
				context != null &&
				settings != null &&
				settings.getSessionMode() == 'e');

		receiveMode = (
				consumerSession != null && 
				consumeDestination != null &&
				context != null &&
				settings != null &&
				settings.getSessionMode() == 'r');

		sendMode = (
				consumerSession != null && 
				produceDestination != null &&
				context != null &&
				settings != null &&
				settings.getSessionMode() == 's');
		
		// Create consumer and producer.
		try
		{
			if (exchangeMode || receiveMode)
			{
				if (consumeDestination != null)
				{
					consumer = consumerSession.createConsumer(consumeDestination);
				}
			}
			
			if (exchangeMode || sendMode)
			{
				if (produceDestination != null)
				{
					producer = consumerSession.createProducer(produceDestination);
				}
			}
			
			if (exchangeMode)
			{
				// Exchange mode is served by the message listener.
				listening = true;
				exchangeMode = false;
			}
			
			if (listening && consumer != null)
			{
				consumer.setMessageListener(this);
			}
			
		}
		catch(JMSException jmsex)
		{
			hasException = true;
			exchangeMode = false;
			listening = false;
			receiveMode = false;
			sendMode = false;
		}
		
		if (hasException == true)
		{
			closeConsumer(consumer);
			closeProducer(producer);
		}
		
		return;
	}
	
	// Private Methods ------------------------------------------------------
	
	/**
	 * Indicate whether the object is set up properly to run the receive loop.
	 */
	private boolean isReady()
	{
		// If any member value is not set properly then return false.
		boolean isReady = false;
		if (
				consumerSession != null &&
				consumeDestination != null &&
				settings != null && 
				context != null && 
				consumer != null 
				)
		{
			isReady = true;
		}
		return isReady;
	}
	
	/**
	 * Indicate whether the settings make the session one way:
	 * no reply is sent, and only the consuming session is
	 * committed or rolled back.
	 */
	private boolean isOneWay()
	{
		boolean isOneWay = false;
		if (settings != null)
		{
			isOneWay = settings.isOneWay();
		}
		return isOneWay;
	}
	
	/**
	 * Indicate whether the settings restrict the response
	 * correlation ID to the one on the incoming JMS message.
	 * When false, the JMS message ID is used if the incoming
	 * message has no correlation ID.
	 */
	private boolean isCorrelationIdOnly()
	{
		boolean isCorrelationIdOnly = false;
		if (settings != null)
		{
			isCorrelationIdOnly = settings.isCorrelationIdOnly();
		}
		return isCorrelationIdOnly;
	}
	
	private int getConnectTimeout()
	{
		int timeout = -1;
		if (settings != null)
		{
			timeout = settings.getConnectTimeoutMillis();
		}
		return timeout;
	}
	
	private int getReadTimeout()
	{
		int timeout = -1;
		if (settings != null)
		{
			timeout = settings.getReadTimeoutMillis();
		}
		return timeout;
	}
	
	/**
	 * Get the service URI given by the message property,
	 * when it is on a configured host, or else the service
	 * URI of the settings.
	 * @param endPointUri
	 */
	private String resolveServiceUri(String endPointUri)
	{
		String serviceUri = null;
		
		if (!StringUtil.isNullOrEmpty(endPointUri) && isConfiguredHost(endPointUri))
		{
			// If the property indicates a setting the use the setting
			// as the service URI.
			serviceUri = endPointUri;
		}
		else if (settings != null)
		{
			// If the settings indicates a setting then
			// use the setting as the service URI.
			serviceUri = settings.getServiceUri();
		}
		
		return serviceUri;
	}
	
	/**
	 * Indicate whether the URI names the protocol, host and port
	 * of the service URI or the server URI prefix of the settings,
	 * so that a message cannot send the request and the credentials
	 * to another host.
	 */
	private boolean isConfiguredHost(String uri)
	{
		boolean isConfigured = false;
		String origin = getOrigin(uri);
		if (origin != null && settings != null)
		{
			isConfigured = origin.equals(getOrigin(settings.getServiceUri()))
					|| origin.equals(getOrigin(getBaseUri()));
		}
		return isConfigured;
	}
	
	private static String getOrigin(String uri)
	{
		String origin = null;
		try
		{
			if (!StringUtil.isNullOrEmpty(uri))
			{
				URL url = new URL(uri);
				origin = String.format(
						"%1$s://%2$s:%3$d",
						url.getProtocol(),
						url.getHost().toLowerCase(),
						url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			}
		}
		catch (MalformedURLException muex)
		{
			origin = null;
		}
		return origin;
	}
	
	private String getBaseUri()
	{
		String baseUri = null;
		if (settings != null)
		{
			baseUri = settings.getUriPrefix();
		}
		return baseUri;
	}
	
	private String buildPath(String servicePath)
	{
		String serviceUri = null;
		if (!StringUtil.isNullOrEmpty(servicePath))
		{
			String baseUri = getBaseUri();
			if (!StringUtil.isNullOrEmpty(baseUri))
			{
				serviceUri = String.format(
						"%1$s%2$s",
						baseUri,
						servicePath);
				if (!isConfiguredHost(serviceUri))
				{
					// The endpoint may not lead the request to another host.
					serviceUri = null;
				}
			}
		}
		return serviceUri;
	}
	
	/**
	 * Get the debug URI from the settings values.
	 */
	private String getDebugUri()
	{
		String serviceUri = null;
		
		if (settings != null)
		{
			serviceUri = settings.getDebugUri();
		}
		
		return serviceUri;
	}
	
	/**
	 * Get the debug end point from the settings values.
	 */
	private String getDebugEndpoint()
	{
		String endpoint = null;
		
		if (settings != null)
		{
			endpoint = settings.getDebugEndpoint();
		}
		
		return endpoint;
	}
	
	/**
	 * Get the charset indicated by the incoming message
	 * or the default.
	 * @param messageCharset
	 */
	private String resolveCharset(String messageCharset)
	{
		String charset = null;
		
		if (StringUtil.isKnownCharset(messageCharset))
		{
			// The incoming message used the property 
			// to indicate the character set.
			// Use the value of the property.
			charset = messageCharset;
		}
		
		if (charset == null)
		{
			// The charset property was not sent with the incoming message
			// or it did not contain a valid charset value.
			// The default charset of the settings is used instead.
			if (settings != null)
			{
				charset = settings.getCharset();
			}
		}

		if (charset == null)
		{
			charset = StringUtil.defaultCharset;
		}
		
		return charset;
	}	
	
	/**
	 * Get the content type indicated by the
	 * incoming message or the default.
	 * 
	 * @param messageContentType
	 */
	private String resolveContentType(
			String messageContentType)
	{
		String contentType = null;
		
		if (StringUtil.isKnownMimeType(messageContentType))
		{
			// The incoming message used the property 
			// to indicate the content type.
			// Use the value of the property.
			contentType = messageContentType;
		}
		
		if (contentType == null)
		{
			// The content type property was not sent with the incoming message
			// or it did not contain a valid content type value.
			// The default content type of the settings is used instead.
			if (settings != null)
			{
				contentType = settings.getContentType();
			}
		}

		if (contentType == null)
		{
			contentType = StringUtil.defaultMimeType;
		}

		
		return contentType;
	}
	
	
	private String buildBinaryHeader(int byteCount)
	{
		// Content-Type: application/binary
		// Content-Length: <byteCount>
		
		final String formatNoAuthorization =
			"Content-Type: application/binary\r\n"+
			"Content-Length: %1$d\r\n\r\n";
			
		final String formatWithAuthorization = 
			"Content-Type: application/binary\r\n"+
			"Authorization: %1$s\r\n"+
			"Content-Length: %2$d\r\n\r\n";
		
		String headers = null;
		String authorizationToken = null;
		
		authorizationToken = getAuthorizationHeader();
		if (authorizationToken == null)
		{
			headers = String.format(
					formatNoAuthorization,
					byteCount);
		}	
		else
		{
			headers = String.format(
					formatWithAuthorization,
					authorizationToken,
					byteCount);			
		}
			
		return headers;
	}
	
	private String buildHeaders(String contentType, String charset, int byteCount)
	{
		// Content-Type: text/plain;charset=UTF-8
		// Content-Length: <byteCount>

		final String formatNoAuthorization =
			"Content-Type: %1$s;charset=%2$s\r\n"+
			"Content-Length: %3$d\r\n\r\n";
			
		final String formatWithAuthorization = 
			"Content-Type: %1$s;charset=%2$s\r\n"+
			"Authorization: %3$s\r\n" +
			"Content-Length: %4$d\r\n\r\n";
		
		String headers = null;
		String authorizationToken = null;
		
		String resolvedContentType = resolveContentType(contentType);
		if (resolvedContentType != null)
		{
			String resolvedCharset = resolveCharset(charset);
			if (resolvedCharset != null)
			{
				if ("application/binary".equalsIgnoreCase(resolvedContentType))
				{
					headers = buildBinaryHeader(byteCount);
				}
				else 
				{
					authorizationToken = getAuthorizationHeader();
					resolvedContentType = resolvedContentType.toLowerCase();
					resolvedCharset = resolvedCharset.toLowerCase();
					if (authorizationToken == null)
					{
						headers = String.format(
								formatNoAuthorization,
								resolvedContentType,
								resolvedCharset,
								byteCount);		
					}
					else 
					{
						headers = String.format(
								formatWithAuthorization,
								resolvedContentType,
								resolvedCharset,
								authorizationToken,
								byteCount);							
					}
				}
			}
		}
		
		return headers;
	}
	
	private String getAuthorizationHeader()
	{
		String authorizationToken = null;
		if (settings != null)
		{
			authorizationToken = AuthHeaders.basicAuthHeader(settings.getUser(), settings.getPassword());
		}
		return authorizationToken;
		
	}

	
	// Public Methods -------------------------------------------------------

	@Override
	public void run() 
	{
		boolean rethrowInterruptedException = false;
		try
		{
			runLoop();
		}
		catch (InterruptedException intrex)
		{
			rethrowInterruptedException = true;
		}
		finally
		{
			closeConsumer(consumer);
			closeProducer(producer);
			log.debug("MExSession.Run FINALLY");
		}
		return;
	}

	/**
	 * Process a new JMS message.
	 */
	public void onMessage(Message message)
	{
		processMessage(message);
		return;
	}
	
	private void runLoop() throws InterruptedException
	{
		
		while (true)
		{
			if (context.isBroken())
			{
				break;
			}

			// Valid mode values:
			//   's' (send only)
			//   'r' (receive only)
			//   'e' (exchange)

			if (!context.isActive())
			{
				Thread.yield();
			}
			else if (exchangeMode)
			{
				receiveMessage();
			}
			else if (listening)
			{
				// Message processing is handled by the onMessage method,
				// so this loop only yields.
				Thread.yield();
			}
			else if (receiveMode)
			{
				drainMessages();
			}
			else if (sendMode)
			{
				sendMessage();
			}
			else
			{
				// No mode is active.
				break;
			}
						
			Thread.sleep(10L);

		}

		return;
	}
	
	

	private void receiveMessage()
	{
	
		Message message = null;
		String errorMessage = null;
		Exception ex = null;
		
		try
		{
			message = consumer.receiveNoWait();
		}
		catch (JMSException jmsex)
		{
			ex = jmsex;
			errorMessage = "Encountered JMSException on JMS message receive.";
		}
		catch (Exception guex)
		{
			ex = guex;
			errorMessage = "Encountered Exception on JMS message receive.";
		}
		
		if (errorMessage != null)
		{
			if (ex != null)
			{
				errorMessage = String.format(
						"%1$s. %2$s ",
						errorMessage,
						ex.getMessage());
			}
			log.warn(errorMessage);
		}
		
		if (message != null)
		{
			// Process the incoming jms message.
			processMessage(message);
		}
		
	
		return;
	}
	
	/**
	 * Process a received JMS message
	 * @param message
	 */
	private void processMessage(final Message message)
	{
		Message responseMessage = null;
		Destination replyTo = null;
		String errorMessage = null;
		String errorDetail = null;
		String messageId = null;
		String messageCorrelationId = null;
		
		String messageServiceUri = null;
		String messageServiceEndpoint = null;
		
		String inboundContentType = null;
		String inboundCharset = null;
		byte[] requestBytes = null;
		byte[] replyBytes = null;
		String replyText = null;
		String target = null;
		
		boolean isOneWay = isOneWay();
		
		boolean serviceSucceeded = false;
		String drainErrorMessage = null;
		String drainErrorDetail = null;
		
		boolean httpOk = false;
		
		try
		{
			if (message != null)
			{
				if (context.isActive() && !context.isBroken())
				{
					// Get the message ID and the correlationID
					messageId = message.getJMSMessageID();
					messageCorrelationId = message.getJMSCorrelationID();

					// Read the message data to be sent to the service.
					if (message instanceof TextMessage)
					{
						TextMessage textMessage = (TextMessage)message;
						replyText = textMessage.getText();
						inboundContentType = resolveContentType(
								getStringProperty(
										message, 
										CONTENT_TYPE_KEY));
						inboundCharset = resolveCharset(
								getStringProperty(
										message,
										CHARSET_KEY));
						if (replyText != null)
						{
							requestBytes = replyText.getBytes(inboundCharset);
						}

						replyTo = message.getJMSReplyTo();
						messageServiceUri = getStringProperty(message, SERVICE_URI_KEY);
						messageServiceEndpoint = getStringProperty(message, SERVICE_ENDPOINT_KEY);

					}
					else if (message instanceof BytesMessage)
					{
						BytesMessage bmessage = (BytesMessage)message;
						inboundContentType = resolveContentType(
								getStringProperty(
										message, 
										CONTENT_TYPE_KEY));
						inboundCharset = resolveCharset(
								getStringProperty(
										message,
										CHARSET_KEY));
						
						long bufferSize = bmessage.getBodyLength();
						if (bufferSize <= Integer.MAX_VALUE)
						{
							requestBytes = new byte[(int)bufferSize];
							bmessage.readBytes(requestBytes);
							replyText = StringUtil.decodeBytes(requestBytes, inboundCharset);
							if (replyText == null)
							{
								replyText = String.format(
										"Could not convert binary message data to a string when character encoding is %1$s",
										inboundCharset);
							}
						}
						else
						{
							String errorString = String.format(
									"[%1$s], error - Could not process BytesMessages larger then Integer.MAX_VALUE",
									"eR");
							log.debug(errorString);
						}

						replyTo = message.getJMSReplyTo();
						messageServiceUri = getStringProperty(message, SERVICE_URI_KEY);
						messageServiceEndpoint = getStringProperty(message, SERVICE_ENDPOINT_KEY);
					}
					
					if (replyText != null)
					{
						// Log incoming request data.
						log.debug(String.format("[%1$s], %2$s", "eR", replyText));						
					}
				}
			}
		}
		catch (JMSException jmsex)
		{
			errorMessage = "Encountered JMSException on JMS message receive.";
			errorDetail = jmsex.getMessage();
		}
		catch (Exception guex)
		{
			errorMessage = "Encountered Exception on JMS message receive.";
			errorDetail = guex.getMessage();
		}

		
		// The service is only called when the incoming message was read without error.
		if (errorMessage == null && requestBytes != null)
		{
			if (replyTo != null || producer != null)
			{
				// The JMS message has enough information to make 
				// the service call now.					

				String endpoint = buildPath(messageServiceEndpoint);
				if (!StringUtil.isNullOrEmpty(endpoint))
				{
					target = endpoint;
				}
				else
				{
					// Fall back to the service URI of the message or the settings.
					target = resolveServiceUri(messageServiceUri);
				}
				
				if (!StringUtil.isNullOrEmpty(target))
				{
					if (!context.isBroken())
					{

						try
						{
							// Send the data to the target.
							HttpSender sender = new HttpSender();
							sender.setConnectTimeout(getConnectTimeout());
							sender.setReadTimeout(getReadTimeout());
							if (settings.isProxyEnabled())
							{
								sender.setProxy(
										settings.getProxyHost(),
										settings.getProxyPortNumber(),
										settings.isHttpProxy());
							}
							else 
							{
								sender.clearProxy();
							}
							
							String headers = null;
							
							// post bytes.
							if (StringUtil.isBlank(target))
							{
								headers = buildBinaryHeader(requestBytes.length);
							}
							else
							{
								headers = buildHeaders(inboundContentType, inboundCharset, requestBytes.length);
							}
							
							int httpStatusCode = sender.post(target, headers, requestBytes);
							httpOk = (httpStatusCode < 300);
							serviceSucceeded = httpOk;
							
							replyBytes = sender.getResponseBytes();
							if (!httpOk)
							{
								errorDetail = "HTTP response error.";
								errorMessage = sender.getErrorMessage();
							}
						}
						catch (Exception hex)
						{
							errorMessage = "Ivory service processing exception.";
							errorDetail = hex.getMessage();
						}
					}
				}				
			}
		}
		
		if (replyBytes != null 
				&& (replyTo != null || producer != null)
				&& serviceSucceeded)
		{
			// Create a response JMS message for the 
			// destination.
			try
			{
				if (!isOneWay && !context.isBroken())
				{
					
					// If the original message is a TextMessage
					// then create a TextMessage with the reply text.
					if (message instanceof TextMessage)
					{
						replyText = StringUtil.decodeBytes(replyBytes, inboundCharset);							
						if (replyTo != null)
						{
							responseMessage = consumerSession.createTextMessage(replyText);
						}
						else
						{
							responseMessage = producerSession.createTextMessage(replyText);
						}
					}
					
					// If the original message is a BytesMessage
					// then create a BytesMessage with the reply bytes.
					else if (message instanceof BytesMessage)
					{
						if (replyTo != null)
						{
							responseMessage = consumerSession.createBytesMessage();
						}
						else
						{
							responseMessage = producerSession.createBytesMessage();
						}
						
						
						((BytesMessage)responseMessage).writeBytes(replyBytes);
						
						replyText = StringUtil.decodeBytes(replyBytes, inboundCharset);
						if (replyText == null)
						{
							replyText = String.format(
									"Could not convert binary message data to a string when character encoding is %1$s",
									inboundCharset);
						}
						
					}

					if (responseMessage != null)
					{
						// Set the JMSCorrelationID header on the response message.
						if (!StringUtil.isNullOrEmpty(messageCorrelationId))
						{
							responseMessage.setJMSCorrelationID(messageCorrelationId);
						}
						else if (!isCorrelationIdOnly())
						{
							responseMessage.setJMSCorrelationID(messageId);
						}
						
						String jmsType = message.getJMSType();
						if (jmsType != null)
						{
							// Set the JMS type header on the response message.
							responseMessage.setJMSType(jmsType);
						}
						
						// Send the message back to the destination specified
						// by the client.
						if (replyTo != null)
						{
							MessageProducer responseProducer = consumerSession.createProducer(replyTo);
							if (responseProducer != null)
							{
								try
								{
									responseProducer.send(responseMessage);
								}
								finally
								{
									closeProducer(responseProducer);
								}
								log.debug(String.format("[%1$s], %2$s", "eS", replyText));	  
							}
						}
						else if (producer != null)
						{
							producer.send(responseMessage);
							log.debug(String.format("[%1$s], %2$s", "eS", replyText));	
						}
					}
				}
			}
			catch (JMSException jmsex)
			{
				errorMessage = "Encountered JMSException on JMS message send.";
				errorDetail = jmsex.getMessage();
			}
			catch (Exception guex)
			{
				errorMessage = "Encountered Exception on JMS message send.";
				errorDetail = guex.getMessage();
			}
		}
		
		if (errorMessage != null)
		{
			if (errorDetail != null)
			{
				errorMessage = String.format(
						"%1$s. %2$s ",
						errorMessage,
						errorDetail);
			}
			log.warn(errorMessage);
			errorMessage = null;
			errorDetail = null;
		}
		
		// Try to commit or rollback 
		if (context.isActive() && !isOneWay)
		{
			if (serviceSucceeded
					&& canCommitSessions(consumerSession, producerSession, message, responseMessage))
			{
				drainErrorDetail = commitTransaction(consumerSession, producerSession, message, responseMessage);
			}
			else if (canRollbackSessions(consumerSession, producerSession, message, responseMessage))
			{
				drainErrorDetail = rollbackTransaction(consumerSession, producerSession, message, responseMessage);
			}
			if (drainErrorDetail != null)
			{
				drainErrorMessage = "Encountered Exception when attempting to commit or rollback session transaction.";
			}
		}
		
		if (context.isActive() && isOneWay)
		{
			if (serviceSucceeded)
			{
				drainErrorDetail = commitSession(consumerSession, message);
			}
			else 
			{
				drainErrorDetail = rollbackAfterProcess(consumerSession, message);
			}
			if (drainErrorDetail != null)
			{
				drainErrorMessage = "Encountered Exception when attempting to commit or rollback session transaction.";
			}
		}
		
		if (drainErrorMessage != null)
		{
			if (drainErrorDetail != null)
			{
				drainErrorMessage = String.format(
						"%1$s. %2$s ",
						drainErrorMessage,
						drainErrorDetail);
			}
			log.warn(drainErrorMessage);
			drainErrorMessage = null;
			drainErrorDetail = null;
		}
		
	}
	
	/**
	 * Attempt to gather all messages waiting to be received. 
	 * Once all the messages have been read from the queue/topic
	 * then an attempt will be made to commit the gathered messages.
	 * 
	 */
	private void drainMessages()
	{
		int emptyReceiveCount = 0;
		int receivedCount = 0;
		boolean receiveFailed = false;
		Message message = null;
		
		while (true)
		{
			String messageText = null;
			
			// Get the next message from the queue/topic.
			try
			{
				message = consumer.receiveNoWait();
				if (message != null)
				{
					if (message instanceof TextMessage)
					{
						TextMessage textMessage = (TextMessage)message;
						messageText = textMessage.getText();
					}
					else if(message instanceof BytesMessage)
					{
						
						long bufferSize = ((BytesMessage)message).getBodyLength();
						if (bufferSize > Integer.MAX_VALUE)
						{
							bufferSize = Integer.MAX_VALUE;
						}
						byte[] buffer = new byte[(int)bufferSize];
						((BytesMessage)message).readBytes(buffer);
						messageText = StringUtil.decodeUtf8(buffer);
					}
					receivedCount +=1;
					emptyReceiveCount = 0;
				}
				else
				{
					emptyReceiveCount += 1;
				}
			}
			catch (JMSException jmsex)
			{
				String errorMessage = jmsex.getMessage();
				errorMessage = String.format(
						"Encountered JMSException when processing receive message. %1$s.",
						errorMessage);					
				log.warn(errorMessage);
				receiveFailed = true;
				break;
			}
			catch (Exception guex)
			{
				String errorMessage = "Encountered Exception when processing receive message.";
				log.warn(errorMessage);
				receiveFailed = true;
				break;
			}
			
			if (messageText != null)
			{
				// Log incoming received message data.
				final String id = " R";
				log.debug(String.format("[%1$s], %2$s", id, messageText));
			}

			if (emptyReceiveCount <= 1 && receivedCount <= 0)
			{
				continue;
			}
			else 
			{
				break;
			}
		}
		
		String errorMessage = null;
		if (context.isActive() && receivedCount != 0)
		{
			if (receiveFailed == false)
			{
				errorMessage = commitAfterReceive(consumerSession, message);
			}
			else 
			{
				errorMessage = rollbackAfterReceive(consumerSession, message);
			}
		}
		if (errorMessage != null)
		{
			errorMessage = String.format("RECEIVE: %1$s", errorMessage);
			log.warn(errorMessage);
		}

	}	
	
	
	private void sendMessage()
	{
		String format = "bin";
		
		boolean send = false;
		String errorMessage = null;
		Message message = null;
		boolean messageOk = false;
		
		byte[] buffer = context.getData();
		String previewMessage = null;
		if (buffer != null)
		{
			previewMessage = StringUtil.decodeUtf8(buffer);
			send = true;
		
			try
			{
				if ("bin".equalsIgnoreCase(format))
				{
					message = producerSession.createBytesMessage();
					((BytesMessage)message).writeBytes(buffer);
					messageOk = true;
				}
				else if ("text".equalsIgnoreCase(format))
				{
					if (previewMessage != null)
					{
						message = producerSession.createTextMessage(previewMessage);
						messageOk = true;
					}
				}

				if (messageOk)
				{
					message.setJMSCorrelationID(message.getJMSMessageID());

					if (this.replyDestination != null)
					{
						// Replies are expected on the reply destination.
						message.setJMSReplyTo(this.replyDestination);
					}

					String serviceUri = getDebugUri();
					if (serviceUri != null)
					{
						message.setStringProperty(SERVICE_URI_KEY, serviceUri);
					}

					String endpoint = getDebugEndpoint();
					if (endpoint != null)
					{
						message.setStringProperty(SERVICE_ENDPOINT_KEY, endpoint);
					}
					
					// Actually send the message.
					producer.send(message);

				}
			}
			catch (JMSException jmsex)
			{
				errorMessage = jmsex.getMessage();
				errorMessage = String.format(
						"Encountered JMSException when processing send message. %1$s.",
						errorMessage);					
				log.warn(errorMessage);
				send = false;
			}

			// Log sent message data.
			final String id = " S";
			log.debug( String.format("[%1$s], %2$s", id, previewMessage));
				
		}		
		
		if (previewMessage == null)
		{
			// No data was available to send.
			final String id = " S";
			final String noDataMessage = "JMS message not sent: data source is not available.";
			log.debug( String.format("[%1$s], %2$s", id, noDataMessage));			
		}
			
		errorMessage = null;
		if (context.isActive())
		{
			if (send)
			{
				errorMessage = commitAfterSend(consumerSession, message);
			}
			else 
			{
				errorMessage = rollbackAfterSend(consumerSession, message);
			}
		}

		if (errorMessage != null)
		{
			errorMessage = String.format("SEND: %1$s", errorMessage);
			log.warn(errorMessage);
		}
		
	}
	

	// Private Static Methods -----------------------------------------------
	
	private static String getStringProperty(Message message, String propertyName)
	{
		String value = null;
		try
		{
			if (message != null && !StringUtil.isNullOrEmpty(propertyName))
			{
				value = message.getStringProperty(propertyName);
			}
		}
		catch(JMSException jmsex)
		{
			value = null;
		}

		return value;		
	}
	
	private static int getIntProperty(Message message, String propertyName, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			if (message != null && !StringUtil.isNullOrEmpty(propertyName))
			{
				value = message.getIntProperty(propertyName);
			}
		}
		catch(JMSException jmsex)
		{
			value = defaultValue;
		}
		return value;		
	}
	
	private static int getDeliveryCount(Message message)
	{
		return getIntProperty(message, "JMSXDeliveryCount", -1);
	}
	
	private static String getCorrelationId(Message message)
	{
		String value = null;
		try
		{
			if (message != null)
			{
				value = message.getJMSCorrelationID();
			}
		}
		catch(JMSException jmsex)
		{
			value = null;
		}
		return value;
	}
	
	
	/**
	 * Indicate whether the consumingSession and producingSession
	 * are capable of using commit to properly end the transaction.
	 * @param consumingSession
	 * @param producingSession
	 * @param consumingMessage
	 * @param producingMessage
	 */
	private boolean canCommitSessions(
			Session consumingSession,
			Session producingSession,
			Message consumingMessage,
			Message producingMessage)
	{
		boolean issueCommit = false;
		if (
				consumingSession != null &&
				producingSession != null &&
				consumingMessage != null &&
				producingMessage != null
				)
		{
			issueCommit = true;
		}

		return issueCommit;
	}
	
	private boolean canRollbackSessions(
			Session consumingSession,
			Session producingSession,
			Message consumingMessage,
			Message producingMessage)
	{
		boolean issueRollback = false;
		if (
				consumingSession != null &&
				producingSession != null &&
				consumingMessage != null
				)
		{
			issueRollback = true;
		}

		return issueRollback;
	}
	
	private static String commitTransaction(
			Session consumingSession,
			Session producingSession,
			Message consumingMessage,
			Message producingMessage)
	{
		String errorMessage = null;
		try
		{
			if (
				consumingSession != null && 
				producingSession != null &&
				consumingMessage != null && 
				producingMessage != null
			)
			{
				errorMessage = commitOrAcknowledge(
						consumingSession,
						consumingMessage);
	
				if (errorMessage == null)
				{
					// Also commit the producing session when it is a distinct,
					// transacted session and the incoming message had no reply-to.
					if (consumingSession != producingSession &&
							consumingMessage.getJMSReplyTo() == null &&
							producingSession.getAcknowledgeMode() == Session.SESSION_TRANSACTED)
					{
						errorMessage = commitOrAcknowledge(
								producingSession,
								producingMessage);
					}
				}
			}
		}
		catch (Exception ex)
		{
			errorMessage = ex.getMessage();
		}
		return errorMessage;
	}
	
	private static String rollbackTransaction(
			Session consumingSession,
			Session producingSession,
			Message consumingMessage,
			Message producingMessage)
	{
		String errorMessage = null;
		try
		{
			if (
				consumingSession != null && 
				producingSession != null &&
				consumingMessage != null
			)
			{
				errorMessage = rollbackSession(consumingSession, consumingMessage);

				// Try to rollback the producer session if it is different
				// from the consumer session, if there is a producer message,
				// and if the session is transacted.
				if (errorMessage == null 
						&& producingMessage != null
						&& consumingSession != producingSession
						&& producingSession.getAcknowledgeMode() == Session.SESSION_TRANSACTED)
				{
					errorMessage = rollbackSession(producingSession, producingMessage);
				}
			}
		}
		catch (Exception ex)
		{
			errorMessage = ex.getMessage();
		}
		return errorMessage;
	}
	
	private static String commitSession(Session session, Message message)
	{
		return commitOrAcknowledge(session, message);
	}
	
	private static String rollbackAfterProcess(Session session, Message message)
	{
		return rollbackSession(session, message);
	}
	
	private static String commitAfterReceive(Session session, Message message)
	{
		return commitOrAcknowledge(session, message);
	}
	
	private static String rollbackAfterReceive(Session session, Message message)
	{
		return rollbackSession(session, message);
	}
	
	
	private static String commitAfterSend(Session session, Message message)
	{
		String errorMessage = null;
		if (session != null && isSessionTransacted(session))
		{
			errorMessage = commitOrAcknowledge(session, message);
		}
		return errorMessage;
	}
	
	private static String rollbackAfterSend(Session session, Message message)
	{
		return rollbackSession(session, message);
	}
	
	private static String commitOrAcknowledge(Session session, Message message)
	{
		String errorMessage = null;
		
		if (session != null && message != null)
		{
			int mode = -1;
			try
			{
				mode = session.getAcknowledgeMode();
				if (mode == Session.SESSION_TRANSACTED)
				{
					session.commit();
				}
				else if (mode == Session.CLIENT_ACKNOWLEDGE)
				{	
					message.acknowledge();
				}
			}
			catch (Exception ex)
			{
				errorMessage = ex.getMessage();
			}
		}
		return errorMessage;
	}
	
	private static String rollbackSession(Session session, Message message)
	{
		String errorMessage = null;
		
		if (session != null && message != null)
		{
			int mode = -1;
			try
			{
				mode = session.getAcknowledgeMode();
				if (mode == Session.SESSION_TRANSACTED)
				{
					session.rollback();
				}
			}
			catch (Exception ex)
			{
				errorMessage = ex.getMessage();
			}
		}
		return errorMessage;
	}
	
	
	
	private static boolean isSessionTransacted(Session session)
	{
		boolean isTransacted = false;
		try
		{
			if (session != null)
			{
				isTransacted = session.getTransacted();
			}
		}
		catch (Exception ex)
		{
			isTransacted = false;
		}
		return isTransacted;
	}
	
	private static boolean closeConsumer(MessageConsumer consumer)
	{
		boolean closed = true;
		try
		{
			if (consumer != null)
			{
				consumer.close();
			}
		}
		catch (JMSException jmsex)
		{
			closed = false;
		}
		return closed;
	}
	
	private static boolean closeProducer(MessageProducer producer)
	{
		boolean closed = true;
		try
		{
			if (producer != null)
			{
				producer.close();
			}
		}
		catch (JMSException jmsex)
		{
			closed = false;
		}
		return closed;
	}
	

}
