package fenvaza.ivory.jmsserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class listens on a configurable port for a single line
 * message that is treated as a "shutdown" command. It uses a raw
 * socket connection.
 */
public class CommandReceiver
{
  // ---------------------------------------------------------------------
  // Member Variables
  // ---------------------------------------------------------------------

  /** Logger. */
  private static Logger logger = Logger.getLogger("MExCommandReceiver");

  /** Stop means to shutdown. */
  private final String STOP_COMMAND = "-stop";

  /** Configurable port; actually set at constructor call. */
  private final int port;

  /** The server socket instance. */
  private ServerSocket serverSocket;

  /** The client socket instance. */
  private Socket clientSocket;

  /** 
   * The socketTimeout value in miliseconds determines
   * the read time value for java.net.SocketOptions
   * SO_TIMEOUT setting.
   *
   * The default value is set to zero so that
   * the read method blocks until data is
   * available.
   * 
   * A larger value can be used to limit the
   * wait until data is available. A value of
   * 10000 means to wait 10 seconds for data
   * to be available.
   */
  private int socketTimeout = 0;

  /** The buffered reader instance. */
  private BufferedReader reader;

  /** The stopped property. */
  private final AtomicBoolean stopped;

  /** An error message for purposes of exception handling. */
  private String errorMessage = null;

  // ---------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructor for this class.
   */
  public CommandReceiver() {
    this(-1);
  }

  /**
   * Constructor for this class.
   * 
   * @param port
   *     The port to listen on; a non-positive value selects the default admin port.
   */
  public CommandReceiver(int port) {
    this.port = ((port > 0) ? port : AdminSettings.DEFAULT_PORT);
    this.clientSocket = null;
    this.reader = null;
    this.stopped = new AtomicBoolean(false);
    try {
      this.serverSocket = new ServerSocket(this.port, 0, InetAddress.getLoopbackAddress());
    }
    catch (Exception ex)
    {
      this.serverSocket = null;
      this.stopped.set(true);
      this.errorMessage = String.format(
        "Could not receive commands on port %1$d", this.port);
      logger.error(errorMessage);
    }
  }

  public boolean isTerminated() {
    return isShutdown();
  }

  // ---------------------------------------------------------------------
  // Support Methods
  // ---------------------------------------------------------------------
  /**
   * To determine if exception occurred that resulted in a shutdown
   * case.
   * 
   * @return
   *     True if caught an exception for a shutdown
   * or stopped processing.
   */
  public boolean isShutdown()
  {
    boolean result = true;
    do { // Use do-while(false) with break as goto idiom
      if (hasError())
        break;
      if ( this.stopped != null )
        result = this.stopped.get();
    } while ( false );
    return  result;
  }

  /**
   * Determines whether an error has occurred.
   *
   * @return 
   *     True if an exception has occurred in the receive command.
   */
  public boolean hasError()
  {
	return (this.errorMessage != null);
  }

  /**
   * Gets the current error message.
   * 
   * @return
   *     The current error message or null if has not occurred.
   */
  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  /**
   * Listens for a socket connection.
   * 
   * @return
   *     The Socket instance associated with client connection.
   */
  private Socket acceptClient()
  {
    Socket socket = null;
    do { // Use do-while(false) with break as goto idiom
      if (this.hasError()) break;
      if ( this.serverSocket == null ) break;
      if (this.stopped.get()) break;

      try
      {
        socket = this.serverSocket.accept();

        socket.setSoTimeout(this.socketTimeout);
      }
      catch(Exception ex)
      {
        this.stopped.set(true);
        this.errorMessage = String.format(
          "Could not receive commands on port %1$d. Server accept failed.",
          this.port);
        logger.error(errorMessage);
      }
    } while ( false );
    return socket;
  }

  /**
   * Opens the buffered stream reader to perform read operations
   * upon.
   * 
   * @return
   *     The BufferedReader instance associated with this class.
   */
  private BufferedReader openReader()
  {
    BufferedReader reader = null;
    do { // Use do-while(false) with break as goto idiom
      if (this.hasError()) break;
      if ( this.clientSocket == null ) break;

      try
      {
        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      }
      catch(IOException ex)
      {
        this.errorMessage = String.format(
          "Could not receive commands on port %1$d. BufferedReader instantation failed.",
          this.port);
        logger.error(errorMessage);
        reader = null;
      }
    } while ( false );
    return reader;
  }

  /**
   * Reads a command line from the stream.
   * 
   * @return
   *     The String returned from stream or null if error occurred.
   */
  private String readCommand()
  {
    String command = null;
    do { // Use do-while(false) with break as goto idiom
      if (this.hasError()) break;
      if ( this.reader == null ) break;

      try
      {
        command = reader.readLine();
      }
      catch(Exception ex)
      {
        this.errorMessage = String.format(
          "Could not receive commands on port %1$d. Data reader failed.",
          this.port);
        logger.error(errorMessage);
        command = null;
      }
    } while ( false );
    return command;
  }

  /**
   * Checks to see if a valid stop keyword is specified.
   * 
   * @param command
   *     The string representing a command message sent.
   */
  private void checkStopCommand(String command)
  {
    do { // Use do-while(false) with break as goto idiom
      if (command == null) break;
      command = command.trim().toLowerCase();
      if (command.startsWith(this.STOP_COMMAND))
      {
        // When the stop command keyword is supplied, then the loop
        // understands that it needs to exit.
        this.stopped.set(true);
      }
    } while ( false );
  }

  /**
   * Closes the buffered stream reader to perform read operations
   * upon.
   */
  private void closeReader()
  {
    try
    {
      if ( this.reader != null )
      {
        this.reader.close();
      }
      this.reader = null;
    } catch (Exception ex) {
      this.reader = null;
    }
  }

  /**
   * Closes the client socket instance.
   */
  private void closeClientSocket()
  {
    try
    {
      if ( this.clientSocket != null )
      {
        this.clientSocket.close();
      }
      this.clientSocket = null;
    } catch (Exception ex) {
      this.clientSocket = null;
    }
  }

  /**
   * Closes the server socket instance.
   */
  private void closeServerSocket()
  {
    try
    {
      if ( this.serverSocket != null )
      {
        this.serverSocket.close();
      }
      this.serverSocket = null;
    } catch (Exception ex) {
      this.serverSocket = null;
    }
  }

  /**
   * Synchronously listens for an inbound command message. An inbound
   * stop keyword is used as the trigger to exit this method.
   */
  public void listen()
  {
    this.prepare();
    this.receiveLoop();
    this.cleanup();
  }

  /**
   * Preparation step before receiving; currently does nothing.
   */
  private void prepare()
  {
  }

  /**
   * Loops synchronously reading sockets for stop commands.
   */
  private void receiveLoop()
  {
    String command = null;

    for(; ;)
    {
      if (this.hasError()) break;

      // Must have a socket.
      if ( this.clientSocket == null )
      {
        this.clientSocket = this.acceptClient();
      }
      if (this.hasError()) break;

      // Must have a data reader
      if ( this.reader == null )
      {
        this.reader = this.openReader();
      }
      if (this.hasError()) break;

      command = this.readCommand();

      if ( command != null )
      {
        this.checkStopCommand(command);
      }
      else
      {
        this.closeReader();
        this.closeClientSocket();
      }

      if (this.stopped.get()) break;
    }
  }

  /**
   * Closes the reader, the client socket and the server socket.
   */
  private void cleanup()
  {
    this.closeReader();
    this.closeClientSocket();
    this.closeServerSocket();
  }

}
