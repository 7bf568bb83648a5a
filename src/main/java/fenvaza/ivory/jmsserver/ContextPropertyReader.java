/*
 * Collects JNDI environment settings from property child elements of a DOM node into one
 * Properties object. Each element needs both a name and a value attribute. Names written as
 * Context constant names, such as "Context.PROVIDER_URL", become the matching property string
 * "java.naming.provider.url", and any other name is kept as written. Repeated loadProperties calls
 * add to the same object, and a later property with the same key replaces the earlier one.
 */
package fenvaza.ivory.jmsserver;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContextPropertyReader {
    /**
     * Parallel to contextPropertyKeys: the string at each index belongs to the constant name at
     * the same index, so both arrays must keep the same order and length.
     */
    private static final String jndiPropertyNames[] = { "java.naming.applet",
	    "java.naming.authoritative", "java.naming.batchsize",
	    "java.naming.dns.url", "java.naming.factory.initial",
	    "java.naming.language", "java.naming.factory.object",
	    "java.naming.provider.url", "java.naming.referral",
	    "java.naming.security.authentication",
	    "java.naming.security.credentials",
	    "java.naming.security.principal",
	    "java.naming.security.protocol", "java.naming.factory.state",
	    "java.naming.factory.url.pkgs" };

    private static final String[] contextPropertyKeys = { "Context.APPLET",
	    "Context.AUTHORITATIVE", "Context.BATCHSIZE", "Context.DNS_URL",
	    "Context.INITIAL_CONTEXT_FACTORY", "Context.LANGUAGE",
	    "Context.OBJECT_FACTORIES", "Context.PROVIDER_URL",
	    "Context.REFERRAL", "Context.SECURITY_AUTHENTICATION",
	    "Context.SECURITY_CREDENTIALS", "Context.SECURITY_PRINCIPAL",
	    "Context.SECURITY_PROTOCOL", "Context.STATE_FACTORIES",
	    "Context.URL_PKG_PREFIXES" };

    private static final String propertyXPath = "./property";

    private static final String propertyElementName = "property";

    private static final String nameAttribute = "name";

    private static final String valueAttribute = "value";

    private Element rootElement = null;

    private Properties properties = null;

    public ContextPropertyReader() {
	properties = new Properties();
    }

    private ContextPropertyReader(Node rootNode) {
	properties = new Properties();
	this.loadProperties(rootNode);
    }

    /**
     * Returns the live object rather than a copy, so later loads show up in it.
     */
    public Properties getProperties() {
	return properties;
    }

    public void loadProperties(Node parentNode) {
	loadPropertyNodes(parentNode, propertyXPath);
    }

    private boolean loadPropertyNodes(Node parentNode, String xPathToChildren) {
	boolean result = false;
	if (parentNode == null || xPathToChildren == null
		|| xPathToChildren.trim() == "") {
	    return result;
	} // end if
	// Selects children with the relative path "./property", then still checks that each result is
	// an element named property before parsing it.
	NodeList children = XmlUtil.evaluateNodeList(parentNode,
		xPathToChildren);
	if (children != null) {
	    int nChildren = children.getLength();
	    for (int i = 0; i < nChildren; ++i) {
		Node child = children.item(i);
		String nodeName = child.getNodeName();
		if (child != null && child.getNodeType() == Node.ELEMENT_NODE
			&& propertyElementName.equals(nodeName)) {
		    String[] property = parseProperty(child);
		    if (property != null) {
			properties.setProperty(property[0], property[1]);
		    } // end if
		} // end if
	    } // end for loop
	} // end if

	return result;
    }

    /**
     * Returns a key/value pair, or null when either attribute is missing, which makes the caller
     * skip that element; an empty value attribute is kept.
     */
    private String[] parseProperty(Node propertyNode) {
	String[] result = null;
	if (propertyNode == null || propertyElementName == null
		|| !propertyElementName.equals(propertyNode.getNodeName())) {
	    return result;
	}
	String name = null;
	String value = null;
	Node nNode = propertyNode.getAttributes().getNamedItem(nameAttribute);
	if (nNode != null) {
	    name = nNode.getNodeValue();
	}
	Node vNode = propertyNode.getAttributes().getNamedItem(valueAttribute);
	if (vNode != null) {
	    value = vNode.getNodeValue();
	}
	if (name != null && value != null) {
	    String jndiName = toJndiKey(name);
	    result = new String[] { jndiName, value };
	} // end if
	return result;
    }

    private boolean isContextKey(String key) {
	boolean isContextKey = key != null
		&& key.startsWith("Context.") == true;
	return isContextKey;
    }

    /**
     * A "Context." name not in the table, such as "Context.FOO", passes through unchanged like any
     * other name.
     */
    private String toJndiKey(String key) {
	String jndiKey = key;
	if (isContextKey(key) == false) {
	    jndiKey = key;
	} else {
	    for (int i = 0; i < contextPropertyKeys.length; ++i) {
		if (key.equals(contextPropertyKeys[i])) {
		    jndiKey = jndiPropertyNames[i];
		    break;
		} // end if
	    } // end for loop
	} // end if
	return jndiKey;
    }
}
