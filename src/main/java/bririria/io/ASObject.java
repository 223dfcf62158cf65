package bririria.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An ActionScript object: a map of its attributes, with a type name for a
 * typed object, or none for an anonymous one. Keys may be lower-cased.
 */
public class ASObject extends HashMap
{
	private String type;
	private boolean lowerCaseKeys;

	public ASObject()
	{
	}

	public ASObject(boolean lowerCaseKeys)
	{
		this.lowerCaseKeys = lowerCaseKeys;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public Object put(Object key, Object value)
	{
		return super.put(toKey(key), value);
	}

	public void putAll(Map map)
	{
		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public Object get(Object key)
	{
		return super.get(toKey(key));
	}

	private Object toKey(Object key)
	{
		return (lowerCaseKeys && key instanceof String) ? ((String) key).toLowerCase() : key;
	}
}
