/*
 * Decodes an encoded Map into a Map of the requested type: decodeShell picks or creates the target
 * map, and decodeObject copies every entry into it. Keys are kept as they are, null values stay
 * null, and each other value is decoded. knownObjects is consulted before decoding so a value
 * already decoded is reused, and new results are registered there when canUseByReference allows.
 */
package bririria.translator.decoder;

import bririria.translator.ASTranslationException;
import bririria.translator.ReferenceTranslation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Decodes a map object. Reuses the encoded map if it already fits, instantiates the
 * desired class if it is a concrete map, and otherwise builds the returned structure
 * as a java.util.HashMap or a java.util.TreeMap if the sorted map is expected.
 * @see ActionScriptDecoder
 */
public class MapDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        Object map = null;
        
        try 
        {
            // A null input leaves map null, and decodeObject then returns null for that shell.
            if (encodedObject != null)
			{
				if (encodedObject instanceof Map && desiredClass.isAssignableFrom(encodedObject.getClass()))
				{
					// In this case the shell is the encoded map itself, so decodeObject writes
					// decoded values back under the same keys it iterates.
					map = encodedObject;
				}
				else if (desiredClass.isInterface() == false && Map.class.isAssignableFrom(desiredClass))
				{
		            // newInstance needs an accessible no-argument constructor; a failure is caught
		            // below.
		            map = desiredClass.newInstance();
				}
				else if (SortedMap.class.isAssignableFrom(desiredClass))
				{
		            map = new TreeMap();
				}
				else
				{
					map = new HashMap();	          
				}
			}
        }
        catch (Exception e)
        {
            // Any creation failure, such as an abstract map class, is rethrown as an
            // ASTranslationException naming the desired class.
            throw new ASTranslationException("Could not create Map " + desiredClass, e);
        }
        
        return map;
    }
    
    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        Map map = (Map)shell;
        
        if (map == null)
            return null;
        
        Object key = null;
        Object value = null;
        Object decodedValue = null;
        ActionScriptDecoder decoder = null;
        Iterator keys = ((Map)encodedObject).keySet().iterator();

        while (keys.hasNext()) {
            key = keys.next();
            value = ((Map)encodedObject).get(key);

            if (value == null) {
                map.put(key, null);
                continue;
            }

            Object ref = null;

            if (canUseByReference(value)) {
                ref = knownObjects.get(value);
            }

            if (ref == null) {
                // A map carries no element type, so each value is decoded with its own runtime
                // class as the target.
                decoder = DecoderFactory.getDecoder(value, value.getClass());
                decodedValue = decoder.decodeObject(value, value.getClass(), knownObjects);

                if (canUseByReference(decodedValue)) {
                    knownObjects.put(value, decodedValue);
                }
            } else {
                decodedValue = ref;
            }

            map.put(key, decodedValue);
        }
        
        return (map);
    }
}
