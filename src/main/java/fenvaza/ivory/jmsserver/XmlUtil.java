/*
 * Parses the XML configuration file into a DOM document and pulls out its sections by absolute
 * XPath under /root-settings: the log4j configuration element, admin settings, debug settings and
 * any number of service-settings elements. load must succeed first. Every loader checks that a
 * document exists and otherwise leaves its field unchanged. The static evaluateNodeList is also
 * used by JmsSettings for relative queries on a single node.
 */
package fenvaza.ivory.jmsserver;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

	private static final String LOG_SETTINGS_XPATH = "/root-settings/log-settings/*";
	private static final String LOG4J_CONFIGURATION_ELEMENT = "log4j:configuration";

	private static final String DEBUG_SETTINGS_XPATH = "/root-settings/debug-settings";
	private static final String ADMIN_SETTINGS_XPATH = "/root-settings/admin-settings";
	private static final String SERVICE_SETTINGS_XPATH = "/root-settings/service-settings";

	private Document document = null;
	private Element loggingElement = null;

	private DebugSettings debugSettings = null;
	private AdminSettings adminSettings = null;
	/**
	 * One JmsSettings per service-settings element, in document order.
	 */
	private ArrayList serviceSettingsList = null; 

	public XmlUtil() {
		serviceSettingsList = new ArrayList();
	} 

	public int getAdminPort() {
		// Default used when loadAdminSettings found no admin-settings element or was never called.
		int port = AdminSettings.DEFAULT_PORT;

           	if (adminSettings != null)
	                port = adminSettings.getPort();

		return port;
	} 

	public DebugSettings getDebugSettings() {
		return debugSettings;
	} 

	public Iterator getServiceSettingsIterator() {
		if (serviceSettingsList != null)
			return serviceSettingsList.iterator();
		else
			return null;
	} 

	public JmsSettings getServiceSettings(int index)
	{
		JmsSettings ret = null;

		// Out-of-range indexes, negative ones included, return null rather than throwing.
		if (index >= 0 && index < getServiceSettingsCount())
			ret = (JmsSettings) serviceSettingsList.get(index);
	
		return ret;
	} 

	public int getServiceSettingsCount()
	{
		int ret = 0;

		if (serviceSettingsList != null)
			ret = serviceSettingsList.size();
	
		return ret;
	} 
	
	/**
	 * Only the first debug-settings element is parsed and later ones are ignored. With none,
	 * debugSettings stays null.
	 */
	public void loadDebugSettings() {
		if (document != null) {

			NodeList nodes = queryNodes(DEBUG_SETTINGS_XPATH);
			Node element = null;

			if (nodes.getLength() > 0) 
			{
				element = nodes.item(0);

				debugSettings = new DebugSettings();
				debugSettings.parse(element);
			} 

			nodes = null;
			element = null;
		} 
	} 

	/**
	 * Follows the same first-element rule as loadDebugSettings. Without an admin-settings element
	 * adminSettings stays null, and getAdminPort returns its default.
	 */
	public void loadAdminSettings() {
		if (document != null) {
			NodeList nodes = queryNodes(ADMIN_SETTINGS_XPATH);
			Node element = null;

			if (nodes.getLength() > 0) 
			{
				element = nodes.item(0);

				adminSettings = new AdminSettings();
				adminSettings.load(element);
			} 

			nodes = null;
			element = null;
		} 
	} 


	/**
	 * Each call appends to the list and never clears it, so a second call would hold every service
	 * twice.
	 */
	public void loadServiceSettings() {

		if (document != null) {

			NodeList nodes = queryNodes(SERVICE_SETTINGS_XPATH);
			final int count = nodes.getLength();

			for (int i = 0; i < count; i++) {
				Node node = nodes.item(i);
				addServiceSettings(node);
			} 

			nodes = null;
		} 
	} 

	private void addServiceSettings(Node node) {

		JmsSettings settings = new JmsSettings();

		settings.load(node);
		serviceSettingsList.add(settings);
	} 

	public boolean isLoaded() {
		return document != null;
	} 

	/**
	 * Any parse or I/O failure is printed to standard output and leaves document null, which the
	 * caller sees through isLoaded.
	 */
	public void load(String configurationFileName) {

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Factory settings apply only to builders created afterwards, so they are set before
			// newDocumentBuilder.
			factory.setNamespaceAware(true);

			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			document = builder.parse(configurationFileName);

		} catch (Exception ex) 
		{
			final String message = String.format("[error] %1$s", ex.getMessage());
			System.out.println(message);

			document = null;
		} 
	} 

	/**
	 * The result is cached after the first match, but a miss is not cached, so the query runs
	 * again on each call. Only element children of log-settings named exactly log4j:configuration,
	 * prefix included, qualify, and the first one wins.
	 */
	public Element getLoggingElement() {

		if (loggingElement == null) 
		{
			final NodeList logNodes = queryNodes(LOG_SETTINGS_XPATH);
			final int nodeCount = (logNodes == null) ? 0 : logNodes.getLength();

			for (int i = 0; i < nodeCount && logNodes != null; i++) {
				Node item = logNodes.item(i);
				String itemName = null;

				if (item != null) 
					itemName = item.getNodeName();

				if (item != null && item.getNodeType() == Node.ELEMENT_NODE && 
					LOG4J_CONFIGURATION_ELEMENT.equals(itemName)) 
				{
					loggingElement = (Element) item;
				} 

				if (loggingElement != null)
					break;	
			} 

		} 

		return loggingElement;
	} 

	private NodeList queryNodes(String xPath) {
		return evaluateNodeList(document, xPath);
	} 

	/**
	 * Returns null instead of throwing when the context node is null, when the expression is
	 * blank, or when compiling or evaluating fails. A new XPath factory and compiler are created
	 * on every call.
	 */
	public static NodeList evaluateNodeList(Node contextNode, String xPath) {

		NodeList retVal = null;

		if (contextNode != null && xPath != null && xPath.trim().length() != 0) {
			try {
				XPathFactory factory = XPathFactory.newInstance();
				XPath xp = factory.newXPath();
				XPathExpression expression = xp.compile(xPath);

				// NODESET requests a NodeList, so the instanceof check only guards the cast.
				Object result = expression.evaluate(contextNode, XPathConstants.NODESET);

				if (result instanceof NodeList) {
					retVal = (NodeList) result;
				} 

			} catch (Exception ex) {
			} 
		} 

		return retVal;

	} 

}
