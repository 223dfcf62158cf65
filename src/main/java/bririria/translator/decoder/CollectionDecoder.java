/*
 * Fills a collection with the elements of an encoded array or collection. Each element is decoded
 * through DecoderFactory, and objects already decoded are reused from knownObjects, so shared
 * elements stay shared.
 */
package bririria.translator.decoder;

import bririria.translator.ClassUtil;
import bririria.translator.ReferenceTranslation;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Decodes an array or a collection into a collection. Instantiates the desired class
 * if it is concrete, and otherwise builds a java.util.TreeSet for a sorted set,
 * a java.util.HashSet for a set or else a java.util.ArrayList.
 * @see ActionScriptDecoder
 */
public class CollectionDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        // A concrete desired class is instantiated directly and needs a public no-arg constructor.
        // For an interface or abstract class, SortedSet gets a TreeSet, Set gets a HashSet, and
        // List, Collection or any other abstract type gets an ArrayList.
        if (!desiredClass.isInterface() && !Modifier.isAbstract(desiredClass.getModifiers()))
        {
            return ClassUtil.createInstance(desiredClass);
        }
        else if (SortedSet.class.isAssignableFrom(desiredClass))
        {
            return new TreeSet();
        }
        else if (Set.class.isAssignableFrom(desiredClass))
        {
            return new HashSet();
        }
        else
        {
            return new ArrayList();
        }
    }

    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        Collection collection = (Collection)shell;
        Collection values = null;

        if (encodedObject instanceof Collection)
        {
            values = (Collection)encodedObject;
        }
        else
        {
            // Arrays, primitive ones included, are read through java.lang.reflect.Array, which
            // boxes each element, so an int[] {1, 2} becomes two Integers.
            int len = Array.getLength(encodedObject);
            values = new ArrayList(len);
            for (int i = 0; i < len; i++)
            {
                values.add(Array.get(encodedObject, i));
            }
        }

        Iterator it = values.iterator();
        while (it.hasNext())
        {
            Object value = it.next();
            Object decodedValue = null;

            if (value != null)
            {
                Object ref = null;

                if (canUseByReference(value))
                {
                    ref = knownObjects.get(value);
                }

                if (ref == null)
                {
                    // The element's own class is passed as the desired class, so no conversion
                    // toward a declared element type happens; nested lists and maps go to the
                    // collection and map decoders, and strings pass through unchanged.
                    ActionScriptDecoder decoder = DecoderFactory.getDecoder(value, value.getClass());
                    decodedValue = decoder.decodeObject(value, value.getClass(), knownObjects);

                    if (canUseByReference(decodedValue))
                    {
                        knownObjects.put(value, decodedValue);
                    }
                }
                else
                {
                    decodedValue = ref;
                }
            }

            // Null elements are added as null, which keeps element positions in a list shell.
            collection.add(decodedValue);
        }

        return collection;
    }
}
