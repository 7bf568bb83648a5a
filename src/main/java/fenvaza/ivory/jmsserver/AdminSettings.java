/*
 * Holds the settings of an admin-settings element, which is just the command listener port that
 * ServerLauncher passes to CommandSender and CommandReceiver.
 */
package fenvaza.ivory.jmsserver;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AdminSettings {

	private static Logger log = Logger.getLogger("AdminSettings");

	public static final String ELEMENT_NAME = "admin-settings";
	private static final String PORT_ATTRIBUTE = "command-listener-port";

	public static final int DEFAULT_PORT = 54321;
	private int port = DEFAULT_PORT;

	public AdminSettings() {
	} 

	public int getPort() {
		return port;
	} 

	/**
	 * Ignores nodes not named admin-settings. A missing command-listener-port attribute keeps the
	 * current port, which is DEFAULT_PORT on a new instance. A present value goes through
	 * StringUtil.parseIntOrDefault with DEFAULT_PORT as the fallback.
	 */
	public void load(Node elementNode) {

		if (elementNode != null) {

			String nodeName = elementNode.getNodeName();

			if (ELEMENT_NAME.equals(nodeName)) {
				String value = null;

				NamedNodeMap attributes = elementNode.getAttributes();

				Node node = attributes.getNamedItem(PORT_ATTRIBUTE);
				if (node != null) {
					value = node.getNodeValue();
				} 

				if (value != null) {
					port = StringUtil.parseIntOrDefault(value, DEFAULT_PORT);
				} 
			} 
		} 
	} 
}
