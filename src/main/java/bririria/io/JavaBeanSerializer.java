/*
 * Turns an object into an ASObject map of its readable bean properties and hands it to
 * DataOutput.writeASObject for the actual bytes. The ASObject built for each source object is
 * cached in the caller's ReferenceTranslation, so a source object seen again yields the same
 * ASObject instance. Objects whose class is java.lang.Object, and Maps whose package is exactly
 * java.util, are written untyped. Any other class name becomes both the object's type and its
 * _remoteClass entry. An ASObject passed in is written unchanged.
 */
package bririria.io;

import bririria.translator.BeanProperty;
import bririria.translator.ReferenceTranslation;
import bririria.translator.TranslationFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Serializes Java Bean objects to AMF as ASObjects. All readable properties
 * are serialized. Beans are typed with their class name, which is also set
 * as the "_remoteClass" property, unless the class is generic.
 * </p>
 */
public class JavaBeanSerializer {
	
	private static final List genericClasses;
	private static final List genericMapPrefixes;

	/**
	 * Properties found on a plain Object are collected once here so populate can skip them for
	 * every bean.
	 */
	private static Set objectAttributes = new HashSet(Arrays.asList(BeanProperty.getProperties(new Object())));

	static {
		genericClasses = new ArrayList();
		genericClasses.add("java.lang.Object");
		genericMapPrefixes = new ArrayList();
		genericMapPrefixes.add("java.util.");
	}

	public static void writeObject(DataOutput out, Object obj, ReferenceTranslation knownObjects) throws IOException {
		if (obj != null) {
			ASObject aso;
			if (obj instanceof ASObject) {
				aso = (ASObject) obj;
			} else {
				String name = obj.getClass().getName();
				String pkg = getPackage(obj);
				// A source object met before gets its earlier ASObject back, so writeASObject sees
				// the instance it already saw.
				Object ref = knownObjects.get(obj);
				if ((ref != null) && (ref instanceof ASObject)) {
					aso = (ASObject) ref;
				} else {
					aso = new ASObject(out.lowerCaseObjectKeys);
					knownObjects.put(obj, aso);
				}

				// generic classes and maps are written without type
				if (genericClasses.contains(name)
						|| ((obj instanceof Map) && (pkg != null) && (genericMapPrefixes
								.contains(pkg + ".")))) {
					// A HashMap has package "java.util", so "java.util." matches and the map is
					// untyped; a map in "java.util.concurrent" gives "java.util.concurrent.",
					// which does not match, so it stays typed.
					name = null;
				} else {
					aso.setType(name);
				}

				populate(obj, aso);

				// A bean property named _remoteClass, put by populate, takes precedence over the
				// class name.
				if ((aso.get("_remoteClass") == null) && (name != null)) {
					aso.put("_remoteClass", name);
				}
			}

			out.writeASObject(aso);
		} else {
			out.writeNull();
		}
	}

	private static Map populate(Object decoded, Map encoded) {
		BeanProperty[] properties = BeanProperty.getProperties(decoded);
		for (int i = 0; i < properties.length; i++) {
			BeanProperty property = properties[i];
			if (!objectAttributes.contains(property)) {
				String name = property.getName();
				if (!TranslationFilter.doIgnoreProperty(
						decoded.getClass(), name)
						&& property.isRead()) {
					if (!TranslationFilter.doIgnoreClass(property
							.getReadType())) {
						Object attributeValue = null;
						// A getter that throws only drops that property; the rest of the bean is
						// still written.
						try {
							attributeValue = property.get();
						} catch (Exception e) {
							continue;
						}

						encoded.put(name, attributeValue);
					}
				}
			}
		}
		return encoded;
	}
	
	/**
	 * A null result makes the generic-map test fail, so such a map is written typed.
	 */
	private static String getPackage(Object obj) {
		if (obj != null) {
			Package pkg = obj.getClass().getPackage();
			if (pkg != null) {
				return pkg.getName();
			}
		}
		return null;
	}
}
