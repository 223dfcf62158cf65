/*
 * Converts an encoded array or Collection into a Java array of the requested array type in two
 * steps: decodeShell allocates an empty array sized to the input, and decodeObject fills that
 * shell element by element. Each non-null element is decoded by a decoder that DecoderFactory
 * picks for the component type. The knownObjects table maps encoded values to decoded ones, so a
 * value seen again reuses its earlier result when canUseByReference allows.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Decoder for arrays.
 * @see ActionScriptDecoder
 */
public class ArrayDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {        
        // desiredClass must be an array class; for any other class getComponentType returns null,
        // and Array.newInstance then throws.
        Class arrayElementClass = desiredClass.getComponentType();
        int size = 0;
        
        if (encodedObject.getClass().isArray())
        {
            size = Array.getLength(encodedObject);
        }
        else if (encodedObject instanceof Collection)
        {
            size = ((Collection)encodedObject).size();
        }
        
        // Input that is neither an array nor a Collection leaves size at 0, giving an empty array;
        // a List of three items with desired int[] gives a new int[3].
        return Array.newInstance(arrayElementClass, size);
    }
    
    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        Class arrayElementClass = desiredClass.getComponentType();
        Object decodedArray = shell;
        Object encodedValue = null;
        Object decodedValue = null;
        int len = 0;
        
        if (encodedObject instanceof Collection)
        {
            Collection collection = (Collection)encodedObject;
            // Turning a Collection into an array lets the loop below read both input kinds through
            // the same reflective Array access.
            encodedObject = collection.toArray();
        }
        
        // decode the values of the encoded array into the returned array.
        ActionScriptDecoder decoder = null;
				
        int n = 0;
        int i = 0;
        len = Array.getLength(encodedObject);
        
        // n and i advance together, so each element lands at its source index; the shell must hold
        // at least len slots, which decodeShell's sizing provides.
        for (i=0; i<len; i++)
        {
            encodedValue = Array.get(encodedObject, i);
			if (encodedValue == null) // Arrays of objects can store null; a primitive keeps its default.
            {
                if (!arrayElementClass.isPrimitive())
                    Array.set(decodedArray , n, null);
            }
            else
            {
                Object ref = null;
                
                // Check for an earlier decoding of this value first, so a shared encoded object
                // maps to one decoded object.
                if (canUseByReference(encodedValue))
                {
                    ref = knownObjects.get(encodedValue);
                }
                
                if (ref == null)
                {
                    decoder = DecoderFactory.getDecoder (encodedValue, arrayElementClass);
                    
                    decodedValue = decoder.decodeObject (encodedValue, arrayElementClass, knownObjects);
                    
                    // Only decoded values that qualify as references are recorded, keyed by the
                    // encoded value, for later lookups.
                    if (canUseByReference(decodedValue))
                    {
                        knownObjects.put(encodedValue, decodedValue);
                    }
                }
                else
                {
                    decodedValue = ref;
                }
                
                try
                {
                    // A value the component type cannot hold, such as a String into int[], raises
                    // IllegalArgumentException here.
                    Array.set(decodedArray , n, decodedValue);
                }
                catch (IllegalArgumentException ex)
                {
                    // decoded value is not of appropriate type for element class. Set it null,
                    // or leave a primitive at its default.
                    if (!arrayElementClass.isPrimitive())
                        Array.set(decodedArray , n, null);
                }
            }
            n++;
        }
                
        return decodedArray;
    }
}
