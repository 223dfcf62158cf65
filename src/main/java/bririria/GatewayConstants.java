/*
 * Shared names and values for the gateway: product and license file names, the server platform
 * labels it recognises, header and metadata keys, init-parameter names, serialization modes and
 * status codes. Classes implement the interface so they can use the constants unqualified, as
 * Gateway and GatewayLogger do.
 */
package bririria;

public interface GatewayConstants
{
    String GATEWAY_NAME = "Flash Remoting";
    String LICENSE_FILE = "frconfig.txt";
    String LICENSE_KEY  = "sn";
    String LICENSE_CODE = "code";
    String LICENSE_IP   = "ip";
    String GATEWAY_JAR_FILENAME = "bririria.jar";
    String INDEX_PAGE_NAME  = "/flashservices/index.html";
    String CONTENT_TYPE = "application/x-amf";
    String[] PROTECTED_PACKAGES = new String[]{"jrun","jrunx","allaire","coldfusion","com.allaire","com.macromedia"};

    /**
     * These are the platform labels Gateway.findPlatform can return; SERVER_J2EE is its result
     * when no probe class loads.
     */
    String SERVER_JRUN      = "JRun";
    String SERVER_CF        = "ColdFusion";
    String SERVER_CF_J2EE   = "ColdFusion on J2EE";
    String SERVER_WEBSPHERE = "WebSphere";
    String SERVER_WEBLOGIC  = "WebLogic";
    String SERVER_IPLANET   = "iPlanet";
    String SERVER_J2EE      = "j2ee";
    String SERVER_NET       = ".net";
    /**
     * GatewayLogger compares the platform to this value, ignoring case, and uses an empty log
     * prefix when they match.
     */
    String SERVER_FLEX      = "Flex";

    String CFSERVLET_CONTEXT= "";

    String CF_XML_DOCUMENT_CLASS  = "coldfusion.xml.XmlNodeList";
    String CF_XML_DOCUMENT_METHOD = "getFirstNode";

    String CF_FILE_EXTENSION = ".cfm";
    String CFC_FILE_EXTENSION = ".cfc";

    /**
     * Each value begins with its own slash separator.
     */
    String RESULT_METHOD = "/onResult";
    String STATUS_METHOD = "/onStatus";

    String SECURITY_HEADER_NAME = "Credentials";
    String SECURITY_PRINCIPAL   = "userid";
    String SECURITY_CREDENTIALS = "password";

    String WILDCARD_CHAR = "*";

    /**
     * A bracketed marker string, kept apart from WILDCARD_CHAR, which is a bare asterisk.
     */
    String JMX_WILDCARD = "[WILDCARD]";
    String JMX_DOMAIN_NAME = "Flash Remoting Domain";
    String DEFAULT_ATTRIBUTE_DESCRIPTION    = "Flash Remoting Manageable Attribute";
    String DEFAULT_CONSTRUCTOR_DESCRIPTION  = "Flash Remoting MBean Constructor";
    String DEFAULT_XMLBEAN_DESCRIPTION      = "Flash Remoting Dynamic MBean";

    String LOG_LEVEL_INIT_PARAM    = "LOG_LEVEL";
    String DISABLE_JAVA_ADAPTERS_INIT_PARAM = "DISABLE_JAVA_ADAPTERS";
    String DISABLE_CFWS_ADAPTERS_INIT_PARAM = "DISABLE_CFWS_ADAPTERS";
    String DISABLE_SERVER_AUTHENTICATION_INIT_PARAM = "DISABLE_SERVER_AUTHENTICATION";
    String PAGEABLE_RESULTSET_SERVICE_NAME = "PageableResultSet";

    //Headers for client/gateway communication
    String DESCRIBE_HEADER_NAME     = "DescribeService";
    String URL_REWRITE_HEADER     = "ReplaceGatewayUrl";
    String URL_APPEND_HEADER      = "AppendToGatewayUrl";
    String SERVICE_TYPE_HEADER      = "ServiceType";



    String METADATA_SERVICE_ASOBJECT_TYPE   = "ServiceMetadata";
    String METADATA_FUNCTION_ASOBJECT_TYPE  = "FunctionMetadata";
    String METADATA_ARGUMENT_ASOBJECT_TYPE  = "ArgumentMetadata";
    String METADATA_VERSION_NUMBER      = "1.0";

    String METADATA_NAME    = "name";
    String METADATA_SERVICE_ADDRESS = "address";
    String METADATA_EXTENDS = "extends";
    String METADATA_SUFFIX  = "suffix";
    String METADATA_DESCRIPTION = "description";
    String METADATA_VERSION = "version";
    String METADATA_FUNCTIONS   = "functions";

    String METADATA_RETURNS = "returns";
    String METADATA_REQUIRED = "required";
    String METADATA_ARGUMENTS = "arguments";
    String METADATA_TYPE = "type";
    String METADATA_OBJECT_VALUE = "Object";

    String CONFIG_INIT_PARAM = "gateway.configuration.file"; //Init parameter naming a different configuration file.
    /**
     * The file lives under WEB-INF, which the servlet container does not serve to clients
     * directly.
     */
    String CONFIG_DEFAULT_FILE = "/WEB-INF/gateway-config.xml";

    String SERIALIZATION_CLASSIC = "Classic";
    /**
     * Same text as SERVER_FLEX but a separate constant, so a serialization mode and a platform
     * label can change independently.
     */
    String SERIALIZATION_FLEX    = "Flex";
    String FLEX_CLASS_FIELD      = "_remoteClass";
    String ENVELOPE_FLAG_KEY     = "_flag";
    String ENVELOPE_FLAG_VALUE   = "Envelope";

    String WHITELIST_CONFIG                = "whitelist.configuration.file";
    String WHITELIST_CONFIG_PARENT         = "whitelist.parent.node";
    String WHITELIST_CONFIG_DEFAULT_PARENT = "gateway-config";

    String REDIRECT_URL_CONTEXT_TOKEN    = "{context.root}";

    /**
     * Three distinct codes from 0 to 2; only zero means success.
     */
    int STATUS_OK     = 0;        // No error
    int STATUS_ERR    = 1;        // Error
    int STATUS_NOTAMF = 2;        // Not AMF message

    String SERVER_MATCH_OVERRIDE = "all";
}
