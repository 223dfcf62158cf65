package bririria.translator;

/**
 * Loads and instantiates classes, reporting failures as ASTranslationException.
 */
public class ClassUtil
{
	/**
	 * Loads the class of the given name.
	 */
	public static Class createClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (Exception | LinkageError e)
		{
			throw new ASTranslationException("Could not load class " + className, e);
		}
	}

	/**
	 * Creates an instance of the class with its public no-arg constructor.
	 */
	public static Object createInstance(Class aClass)
	{
		try
		{
			return aClass.newInstance();
		}
		catch (Exception | LinkageError e)
		{
			throw new ASTranslationException("Could not create an instance of " + aClass, e);
		}
	}
}
