package bririria.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Serializes Serializable objects to AMF as ASObjects typed with their class
 * name, holding their non-static, non-transient fields, those of the
 * superclasses included.
 * </p>
 */
public class SerializableSerializer {
	private SerializableSerializer() {
	}

	public static void writeObject(DataOutput out, Object obj,
			boolean lowerCaseKeys) throws IOException {
		// an object met again (as in a cycle) keeps its ASObject, so that
		// it is written as a reference
		ASObject aso;
		Object known = out._knownObjects.get(obj);
		if (known instanceof ASObject) {
			aso = (ASObject) known;
		} else {
			aso = new ASObject(lowerCaseKeys);
			out._knownObjects.put(obj, aso);
		}
		aso.setType(obj.getClass().getName());

		// superclasses first, so a subclass field wins over a hidden one
		List classes = new ArrayList();
		for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (int i = 0; i < classes.size(); i++) {
			Field[] fields = ((Class) classes.get(i)).getDeclaredFields();
			for (int j = 0; j < fields.length; j++) {
				int modifiers = fields[j].getModifiers();
				if (Modifier.isStatic(modifiers)
						|| Modifier.isTransient(modifiers)) {
					continue;
				}
				try {
					fields[j].setAccessible(true);
					aso.put(fields[j].getName(), fields[j].get(obj));
				} catch (Exception e) {
					// an inaccessible field is left out
				}
			}
		}

		out.writeASObject(aso);
	}
}
