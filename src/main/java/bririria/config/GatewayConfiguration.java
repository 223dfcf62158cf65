package bririria.config;

import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.log.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The gateway's settings, from the servlet's init parameters and from the
 * configuration file in the web application (by default
 * /WEB-INF/gateway-config.xml). Without a servlet config, or without the
 * file, every setting takes its default.
 */
public class GatewayConfiguration implements GatewayConstants
{
	private Logger logger;
	private String serializationMethod = SERIALIZATION_CLASSIC;
	private boolean lowerCaseKeys = true;
	private boolean showStacktraces = false;
	private boolean javaAdaptersDisabled;
	private boolean serverAuthenticationDisabled;
	private List whitelist; // the <source> entries, null when no whitelist is configured

	public GatewayConfiguration(ServletConfig config, String serverPlatform, String serverInfo)
	{
		logger = new Logger(getInitParameter(config, LOG_LEVEL_INIT_PARAM, null));
		javaAdaptersDisabled = "true".equalsIgnoreCase(getInitParameter(config, DISABLE_JAVA_ADAPTERS_INIT_PARAM, null));
		serverAuthenticationDisabled = "true".equalsIgnoreCase(getInitParameter(config, DISABLE_SERVER_AUTHENTICATION_INIT_PARAM, null));

		String configFile = getInitParameter(config, CONFIG_INIT_PARAM, CONFIG_DEFAULT_FILE);
		Element root = readFile(config, configFile);
		if (root != null)
		{
			serializationMethod = getText(root, "serialization", serializationMethod);
			lowerCaseKeys = Boolean.valueOf(getText(root, "lowercase-keys", "true")).booleanValue();
			showStacktraces = Boolean.valueOf(getText(root, "show-stacktraces", "false")).booleanValue();
		}

		String whitelistFile = getInitParameter(config, WHITELIST_CONFIG, configFile);
		String parentName = getInitParameter(config, WHITELIST_CONFIG_PARENT, WHITELIST_CONFIG_DEFAULT_PARENT);
		Element whitelistRoot = whitelistFile.equals(configFile) ? root : readFile(config, whitelistFile);
		if (whitelistRoot != null)
		{
			NodeList parents = whitelistRoot.getOwnerDocument().getElementsByTagName(parentName);
			for (int i = 0; i < parents.getLength(); i++)
			{
				Element list = getChild((Element) parents.item(i), "whitelist");
				if (list != null)
				{
					whitelist = new ArrayList();
					NodeList sources = list.getElementsByTagName("source");
					for (int j = 0; j < sources.getLength(); j++)
					{
						whitelist.add(sources.item(j).getTextContent().trim());
					}
				}
			}
		}
	}

	public Logger getLogger()
	{
		return logger;
	}

	public String getSerializationMethod()
	{
		return serializationMethod;
	}

	public boolean isLowerCaseKeys()
	{
		return lowerCaseKeys;
	}

	public boolean isShowStacktraces()
	{
		return showStacktraces;
	}

	public boolean isJavaAdaptersDisabled()
	{
		return javaAdaptersDisabled;
	}

	public boolean isServerAuthenticationDisabled()
	{
		return serverAuthenticationDisabled;
	}

	public boolean useWhitelist()
	{
		return whitelist != null;
	}

	/**
	 * Passes when a whitelist source is the class name, the wildcard alone, or
	 * a prefix of the class name followed by the wildcard.
	 * 
	 * @throws GatewayException when the class is not in the whitelist
	 */
	public void checkWhitelist(String className)
	{
		for (int i = 0; whitelist != null && i < whitelist.size(); i++)
		{
			String source = (String) whitelist.get(i);
			if (source.equals(className) || (source.endsWith(WILDCARD_CHAR)
					&& className.startsWith(source.substring(0, source.length() - WILDCARD_CHAR.length()))))
			{
				return;
			}
		}
		throw new GatewayException("Class " + className + " is not in the whitelist.");
	}

	private static String getInitParameter(ServletConfig config, String name, String defaultValue)
	{
		String value = (config == null) ? null : config.getInitParameter(name);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * @return the root element of an XML file of the web application, or null when there is none
	 */
	private static Element readFile(ServletConfig config, String path)
	{
		if (config == null)
		{
			return null;
		}
		InputStream in = config.getServletContext().getResourceAsStream(path);
		if (in == null)
		{
			return null;
		}
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new GatewayException("Could not read " + path, e);
		}
	}

	private static Element getChild(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals(name))
			{
				return (Element) n;
			}
		}
		return null;
	}

	private static String getText(Element parent, String name, String defaultValue)
	{
		Element child = getChild(parent, name);
		return (child == null) ? defaultValue : child.getTextContent().trim();
	}
}
