package kd.bos.olap.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): the wire format
 * between client and server, Java serialization of {@link OlapRequest} and {@link OlapResponse},
 * reading back only the OLAP command classes and plain JDK value types.
 */
public final class OlapWire {

	public static final String CONTENT_TYPE = "application/x-java-serialized-object";

	private OlapWire() {
	}

	public static ObjectInputStream input(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				while (name.startsWith("[")) {
					name = name.substring(1);
				}
				if (name.length() == 1 || name.startsWith("Lkd.bos.olap.") || name.startsWith("kd.bos.olap.")
						|| name.startsWith("java.lang.") || name.startsWith("java.util.")
						|| name.startsWith("Ljava.lang.") || name.startsWith("Ljava.util.")
						|| name.startsWith("java.math.") || name.startsWith("Ljava.math.")
						|| name.startsWith("java.sql.") || name.startsWith("Ljava.sql.")) {
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(desc.getName(), "not an olap wire type");
			}
		};
	}
}
