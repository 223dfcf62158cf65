package bririria.io;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.config.GatewayConfiguration;
import bririria.translator.ASTranslationException;
import bririria.translator.ASTranslator;

/**
 * Deserializes ActionScript objects from AMF into instances of the named
 * Java Bean class, checking the class against the whitelist when one is
 * configured.
 */
public class JavaBeanDeserializer {
	private JavaBeanDeserializer() {
	}

	public static Object readObject(ASObject actionScriptObject,
			String className, Gateway gateway) throws GatewayException {
		GatewayConfiguration config = gateway.getConfig();
		if (config.useWhitelist()) {
			gateway.getConfig().checkWhitelist(className);
		}
		Class desiredBeanClass = null;
		try {
			desiredBeanClass = Class.forName(className);
		} catch (ClassNotFoundException cne) {
			throw new ASTranslationException("Type "
					+ className + " not found.");
		}
		return ASTranslator.fromActionScript(
				actionScriptObject, desiredBeanClass);
	}
}
