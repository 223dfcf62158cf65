/*
 * Creates the bean with its no-arg constructor, then walks its introspected properties and sets
 * each writable one from the matching map entry. Each entry value is decoded recursively through
 * DecoderFactory toward the property's parameter type. Decoded values are shared through
 * knownObjects, so a map that appears twice in the input becomes one shared Java object.
 */
package bririria.translator.decoder;

import bririria.translator.BeanProperty;
import bririria.translator.ClassUtil;
import bririria.translator.ReferenceTranslation;
import bririria.translator.TranslationFilter;

import java.util.Iterator;
import java.util.Map;

/**
 * Decodes a map into a Java Bean of the desired class. Each writable property is set
 * from the map value whose key equals the property name, ignoring case.
 * @see ActionScriptDecoder
 */
public class BeanDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        return ClassUtil.createInstance(desiredClass);
    }

    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        Map map = (Map)encodedObject;
        BeanProperty[] properties = BeanProperty.getProperties(shell);

        for (int i = 0; i < properties.length; i++)
        {
            BeanProperty property = properties[i];
            String name = property.getName();
            Class writeType = property.getWriteType();

            // Read-only properties, such as the class property, are skipped, and so are properties
            // whose type is java.lang.Class or lies in a protected package.
            if (!property.isWrite() || TranslationFilter.doIgnoreClass(writeType))
                continue;

            // find the key equal to the property name, ignoring case
            Object key = null;
            Iterator keys = map.keySet().iterator();
            while (keys.hasNext())
            {
                Object k = keys.next();
                // An exact-case match stops the search; otherwise the last case-insensitive match
                // wins, so with keys "Name" and "NAME" and property name, whichever comes later in
                // the map's iteration order is used.
                if (k instanceof String && name.equalsIgnoreCase((String)k))
                {
                    key = k;
                    if (name.equals(k))
                        break;
                }
            }

            if (key == null)
                continue;

            Object value = map.get(key);

            if (value == null)
            {
                // A null cannot be passed to a primitive setter, so a null value leaves a
                // primitive property at its current value.
                if (!writeType.isPrimitive())
                    property.set(null);
                continue;
            }

            Object ref = null;
            Object decodedValue = null;

            if (canUseByReference(value))
            {
                ref = knownObjects.get(value);
            }

            if (ref == null)
            {
                ActionScriptDecoder decoder = DecoderFactory.getDecoder(value, writeType);
                decodedValue = decoder.decodeObject(value, writeType, knownObjects);

                if (canUseByReference(decodedValue))
                {
                    knownObjects.put(value, decodedValue);
                }
            }
            else
            {
                decodedValue = ref;
            }

            property.set(decodedValue);
        }

        return shell;
    }
}
