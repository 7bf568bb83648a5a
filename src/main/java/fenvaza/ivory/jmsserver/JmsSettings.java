/*
 * Holds the settings read from one service-settings XML element: an optional JNDI context reader
 * and a map of JMS connection settings keyed by description. load fills both, first the JNDI part
 * and then the connections. Each of the two loaders checks on its own that the node is a
 * service-settings element. XmlUtil creates one instance per service-settings element, and each
 * ConnectionSettings it parses gets a back-reference to the instance that owns it.
 */
package fenvaza.ivory.jmsserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JmsSettings {

	private static Logger log = Logger.getLogger("ServiceSettings");

	private static final String JNDI_SETTINGS_XPATH = "./jndi-context-settings";
	private static final String JNDI_SETTINGS_ELEMENT = "jndi-context-settings";
	private static final String JMS_CONNECTION_XPATH = "./jms-connection";
	private static final String SERVICE_SETTINGS_ELEMENT = "service-settings";

	private ContextPropertyReader jndiSettings = null;

	/**
	 * Keyed by connection description; final and never null. HashMap order is unspecified, so
	 * iterating it does not follow the order of the elements in the file.
	 */
	private final HashMap connections = new HashMap();

	public JmsSettings() {
	} 

	public void setJndiSettings(ContextPropertyReader contextSettings) {
		this.jndiSettings = contextSettings;
	} 

	public ContextPropertyReader getJndiSettings()
	{
		return jndiSettings;
	} 

	public Properties getJndiProperties() {
		Properties ret = null;

		if (jndiSettings != null)
			ret = jndiSettings.getProperties();

		return ret;
	} 

	/**
	 * Returns the live internal map, not a copy, so changes made by the caller change this
	 * object's connections.
	 */
	public HashMap getConnections()
	{
		return connections;
	} 

	public int getConnectionCount() {
		if (connections != null)
			return connections.size();
		else
			return 0;
	} 

	public Iterator getConnectionIterator() {
		if (connections != null)
			return connections.values().iterator();
		else
			return null;
	} 

	public void load(final Node clientSettingsNode) {
		loadJndiSettings(clientSettingsNode);
		loadConnections(clientSettingsNode);
	}

	/**
	 * Always overwrites jndiSettings. If the node is null, is not a service-settings element, or
	 * has no jndi-context-settings child, the field becomes null. Only the first matching child is
	 * read.
	 */
	private void loadJndiSettings(final Node elementNode) {
		ContextPropertyReader contextReader = null;

		if (elementNode != null) {
			final String serviceNodeName = elementNode.getNodeName();

			if (SERVICE_SETTINGS_ELEMENT.equals(serviceNodeName)) {
				final NodeList contextNodes = 
					XmlUtil.evaluateNodeList(elementNode, JNDI_SETTINGS_XPATH);

				if (contextNodes.getLength() > 0) 
				{
					final Node node = contextNodes.item(0);
					final String nodeName = node.getNodeName();

					if (node != null && node.getNodeType() == Node.ELEMENT_NODE &&
						JNDI_SETTINGS_ELEMENT.equals(nodeName)) 
					{
						contextReader = new ContextPropertyReader();
						contextReader.loadProperties(node);
					} 
				} 
			} // if (SERVICE_SETTINGS_ELEMENT.equals(serviceNodeName)) 
		} 
		
		jndiSettings = contextReader;
	} 

	/**
	 * Each jms-connection child is parsed into a ConnectionSettings and kept only if it has a
	 * non-empty description and a connection factory. The description is the map key, so if two
	 * connections are both described as "orders", the first is stored and the second is logged as
	 * rejected with its duplicate message. Nothing is removed first, so repeated calls add to the
	 * existing map.
	 */
	private void loadConnections(final Node elementNode) {
		
		if (elementNode != null) {
			final String serviceNodeName = elementNode.getNodeName();

			if (SERVICE_SETTINGS_ELEMENT.equals(serviceNodeName)) {
				final NodeList nodeList = 
					XmlUtil.evaluateNodeList(elementNode, JMS_CONNECTION_XPATH);

				final int nodeCount = nodeList.getLength();

				if (nodeCount > 0) 
				{
					for (int i = 0; i < nodeCount; i++) {
						final Node node = nodeList.item(i);
						final String nodeName = node.getNodeName();

						if (node != null && node.getNodeType() == Node.ELEMENT_NODE &&
							"jms-connection".equals(nodeName)) 
						{
							final ConnectionSettings conn = new ConnectionSettings(this);
							conn.parse(node);

							final String description = conn.getDescription();

							if (!StringUtil.isNullOrEmpty(description) && conn.hasConnectionFactory() ) {
								if (!connections.containsKey(description)) {
									connections.put(description, conn);
								} else {
									final String duplicateMessage = conn.getDuplicateMessage();
									final String message = String.format(
										"A %1$s element is rejected. %2$s",
										 "jms-connection", duplicateMessage);

									log.error(message);
								} 
							} else {
								final String emptyMessage = conn.getEmptyMessage();
								final String message = String.format(
									"A %1$s element is rejected. %2$s",
									 "jms-connection", emptyMessage);

								log.error(message);
							} 

						} // if (node != null && 
					} 
				} 

			} // if (SERVICE_SETTINGS_ELEMENT.equals(serviceNodeName)) 
		} 
	} 

}
