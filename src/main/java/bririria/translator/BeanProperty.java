/*
 * Binds a java.beans property descriptor to one bean instance, so decoders can list a bean's
 * properties, check whether each can be read or written, and get or set it. Any failure, whether
 * from introspection or thrown inside the accessor itself, surfaces as an ASTranslationException.
 */
package bririria.translator;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Java Bean property bound to a bean instance. Two properties are equal when
 * their names are equal.
 */
public class BeanProperty
{
	private final Object bean;
	private final String name;
	private final Method readMethod;
	private final Method writeMethod;

	private BeanProperty(Object bean, PropertyDescriptor descriptor)
	{
		this.bean = bean;
		this.name = descriptor.getName();
		this.readMethod = descriptor.getReadMethod();
		this.writeMethod = descriptor.getWriteMethod();
	}

	/**
	 * @return the properties of the bean's class, each bound to the bean
	 */
	public static BeanProperty[] getProperties(Object bean)
	{
		// A null bean yields an empty array rather than an exception, so callers can loop over the
		// result without checking.
		if (bean == null)
			return new BeanProperty[0];

		try
		{
			// Introspection includes inherited properties, among them the read-only class property
			// that comes from Object.getClass.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
			BeanProperty[] properties = new BeanProperty[descriptors.length];
			for (int i = 0; i < descriptors.length; i++)
				properties[i] = new BeanProperty(bean, descriptors[i]);
			return properties;
		}
		catch (Exception e)
		{
			throw new ASTranslationException("Could not introspect " + bean.getClass(), e);
		}
	}

	public String getName()
	{
		return name;
	}

	public boolean isRead()
	{
		return readMethod != null;
	}

	public boolean isWrite()
	{
		return writeMethod != null;
	}

	public Class getReadType()
	{
		return readMethod == null ? null : readMethod.getReturnType();
	}

	public Class getWriteType()
	{
		// A bean write method takes exactly one parameter, so that parameter's type is the
		// property type; the result is null for a read-only property.
		return writeMethod == null ? null : writeMethod.getParameterTypes()[0];
	}

	/**
	 * @return the property value read from the bean
	 */
	public Object get()
	{
		if (readMethod == null)
			throw new ASTranslationException("Property " + name + " is not readable.");

		try
		{
			return readMethod.invoke(bean, new Object[0]);
		}
		catch (InvocationTargetException e)
		{
			// The exception thrown inside the getter is unwrapped, so the ASTranslationException
			// carries the real cause rather than the reflection wrapper.
			throw new ASTranslationException("Could not read property " + name, e.getTargetException());
		}
		catch (Exception e)
		{
			throw new ASTranslationException("Could not read property " + name, e);
		}
	}

	/**
	 * Writes the value to the bean property.
	 */
	public void set(Object value)
	{
		if (writeMethod == null)
			throw new ASTranslationException("Property " + name + " is not writable.");

		try
		{
			writeMethod.invoke(bean, new Object[] {value});
		}
		catch (InvocationTargetException e)
		{
			throw new ASTranslationException("Could not set property " + name, e.getTargetException());
		}
		catch (Exception e)
		{
			throw new ASTranslationException("Could not set property " + name, e);
		}
	}

	/**
	 * Equality ignores the bound bean and the accessors, so same-named properties of different
	 * beans compare equal.
	 */
	public boolean equals(Object o)
	{
		return o instanceof BeanProperty && name.equals(((BeanProperty) o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}
}
