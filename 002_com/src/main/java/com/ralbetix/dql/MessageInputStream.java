package com.ralbetix.dql;

import com.ralbetix.dql.server.RemoteCursor;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.SerialBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the serialized requests and responses of the DQL server and its driver. Only the classes
 * that these messages carry are admitted; any other class is refused before an object of it is
 * made.
 */
public class MessageInputStream extends ObjectInputStream {
	private static final List<Class<?>> CLASSES = Arrays.<Class<?>>asList(Request.class, Response.class,
			RemoteCursor.class, Object.class, String.class, Boolean.class, Character.class,
			StackTraceElement.class, HashMap.class, ArrayList.class);

	// admitted with their subclasses of the JDK and of the program
	private static final List<Class<?>> KINDS = Arrays.<Class<?>>asList(Number.class, Date.class,
			Throwable.class, Sequence.class, BaseRecord.class, DataStruct.class, SerialBytes.class);

	public MessageInputStream(InputStream in) throws IOException {
		super(in);
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		Class<?> c = super.resolveClass(desc);
		if (!isCarried(c)) {
			throw new InvalidClassException(desc.getName(), "not a class of the DQL messages");
		}
		return c;
	}

	private static boolean isCarried(Class<?> c) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		// the fixed lists that an exception carries
		if (c.isPrimitive() || CLASSES.contains(c) || c.getEnclosingClass() == Collections.class) {
			return true;
		}
		String name = c.getName();
		if (!name.startsWith("java.") && !name.startsWith("com.quatafen.") && !name.startsWith("com.ralbetix.")) {
			return false;
		}
		for (Class<?> kind : KINDS) {
			if (kind.isAssignableFrom(c)) {
				return true;
			}
		}
		return false;
	}
}
