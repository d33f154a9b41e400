/*
 * Restricts deserialization by checking each class name before the class is loaded.
 */
package t3.remotehrd.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the messages of render clients and input sources. Only the project's own classes, the
 * classes their messages carry (Jama.Matrix, Rectangle2D.Double), strings and arrays of these or
 * of primitives are deserialized; any other class fails the read.
 */
class ProtocolObjectInputStream extends ObjectInputStream {

	ProtocolObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		String elementName = name.replaceAll("^\\[+L?|;$", "");
		boolean primitiveArray = name.startsWith("[") && elementName.length() == 1;
		if (!primitiveArray && !elementName.startsWith("t3.") && !elementName.equals("Jama.Matrix")
				&& !elementName.equals("java.awt.geom.Rectangle2D$Double") && !elementName.equals("java.lang.String")) {
			// Thrown before super.resolveClass is reached, so a class outside the list is never
			// resolved by this stream.
			throw new InvalidClassException(name, "Not a class of the remote HRD messages");
		}
		return super.resolveClass(desc);
	}
}
