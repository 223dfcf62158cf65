package bririria.translator;

import bririria.GatewayConstants;

/**
 * Decides which classes and properties are left out of translation:
 * java.lang.Class and the classes of the protected packages.
 */
public class TranslationFilter
{
	/**
	 * @return true for java.lang.Class and for classes in a protected package
	 */
	public static boolean doIgnoreClass(Class aClass)
	{
		if (aClass == null)
			return false;

		while (aClass.isArray())
			aClass = aClass.getComponentType();

		if (aClass == Class.class)
			return true;

		String name = aClass.getName();
		int dot = name.lastIndexOf('.');
		String pkg = dot == -1 ? "" : name.substring(0, dot);

		for (int i = 0; i < GatewayConstants.PROTECTED_PACKAGES.length; i++)
		{
			String protectedPkg = GatewayConstants.PROTECTED_PACKAGES[i];
			if (pkg.equals(protectedPkg) || pkg.startsWith(protectedPkg + "."))
				return true;
		}
		return false;
	}

	/**
	 * @return true for the properties of a class that doIgnoreClass ignores
	 */
	public static boolean doIgnoreProperty(Class beanClass, String propertyName)
	{
		return doIgnoreClass(beanClass);
	}
}
