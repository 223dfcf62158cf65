package bririria.util;

import java.util.ResourceBundle;

/**
 * Looks up messages in the resource bundle named Resources in the package of a class.
 */
public class RB
{
	private RB()
	{
	}

	/**
	 * @param classOrObject a Class, or an object whose class is taken
	 * @param key the message key
	 */
	public static String getString(Object classOrObject, String key)
	{
		Class c = (classOrObject instanceof Class) ? (Class) classOrObject : classOrObject.getClass();
		String pkg = c.getName().substring(0, c.getName().lastIndexOf('.') + 1);
		return ResourceBundle.getBundle(pkg + "Resources", java.util.Locale.ROOT, c.getClassLoader()).getString(key);
	}
}
