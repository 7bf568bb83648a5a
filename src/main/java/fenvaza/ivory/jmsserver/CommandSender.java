/*
 * Client side of the local admin channel: connects to localhost on the admin port and writes the
 * stop command as one text line. The constructor opens the socket and writer at once. Failures are
 * logged and recorded in errorMessage, after which sendStop does nothing. close must be called
 * after sending to release the writer and socket.
 */
package fenvaza.ivory.jmsserver;

import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CommandSender {

	private static Logger log = Logger.getLogger("MExCommandSender");

	private final String HOST = "localhost";
	private final String STOP_COMMAND = "-stop";

	private final int port;

	private Socket socket;
	private int timeout;
	private PrintWriter writer = null;
	private String errorMessage;

	public CommandSender() {
		this(-1);
	} 

	public CommandSender(int port) {

		// A port of zero or less selects the default that XmlUtil and AdminSettings also use.
		// The 5000 ms read timeout is applied when the socket opens.
		this.port = (port > 0) ? port : AdminSettings.DEFAULT_PORT;
		this.timeout = 5000;
		this.errorMessage = null;

		this.socket = openSocket();
		this.writer = openWriter();
	} 

	private Socket openSocket() {
		Socket socket = null;

		try {
			socket = new Socket(HOST, this.port);
			socket.setSoTimeout(this.timeout);

		} catch (Exception ex) {
			socket = null;

			errorMessage = String.format("Could not send commands to port %1$d",
				this.port);

			log.error(errorMessage);
		} 

		return socket;
	} 

	private PrintWriter openWriter() {
		
		PrintWriter pw = null;

		if (socket != null) {
			
			try {
				// Autoflush is on, so each println is written out at once.
				pw = new PrintWriter(socket.getOutputStream(), true);
			} catch (Exception ex) {
				pw = null;

				errorMessage = String.format("Could not send commands to port %1$d",
					this.port);

				log.error(errorMessage);
			} 
		} 

		return pw;
	} 

	private void closeWriter() {
		try {
			if (writer != null)
				writer.close();

			writer = null;
		} catch (Exception ex) {

			writer = null;
		} 
	} 

	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();

			socket = null;

		} catch (Exception ex) {
			socket = null;
		} 
	} 

	public boolean hasError() {
		return errorMessage != null;
	} 

	public String getErrorMessage() {
		return errorMessage;
	} 

	public void stop() {
		sendStop();
	} 

	public void sendStop() {

		if (!hasError()) {
			if (writer != null) {
				writer.println(STOP_COMMAND);
				writer.flush();
			} 
		} 
	} 

	/**
	 * Closes the writer first, then the socket. Both fields are set to null even if closing
	 * throws, so a second call does nothing.
	 */
	public void close() {
		closeWriter();
		closeSocket();
	} 

}
