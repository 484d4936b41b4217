// Stand-in for the missing calculation engine: invoke(pkg.Class.method,arg,...), calls the public
// static Java method of that name with the argument values and gives its result.
package com.quatafen.expression.fn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

public class Invoke extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException(name() + ": the method is missing");
		}
		IParam sub0 = param.getType() == IParam.Comma ? param.getSub(0) : param;
		if (sub0 == null || !sub0.isLeaf()) {
			throw new RQException(name() + ": the method is missing");
		}
		String fullName = sub0.getLeafExpression().toString().trim();
		int dot = fullName.lastIndexOf('.');
		if (dot <= 0) {
			throw new RQException(name() + ": class.method is expected: " + fullName);
		}
		String className = fullName.substring(0, dot);
		String methodName = fullName.substring(dot + 1);

		int count = param.getType() == IParam.Comma ? param.getSubSize() - 1 : 0;
		Object[] args = new Object[count];
		for (int i = 0; i < count; ++i) {
			IParam sub = param.getSub(i + 1);
			if (sub != null) {
				if (!sub.isLeaf()) {
					throw new RQException(name() + ": invalid parameter");
				}
				args[i] = sub.getLeafExpression().calculate(ctx);
			}
		}

		Class<?> cls;
		try {
			cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RQException(name() + ": class not found: " + className, e);
		}
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
					|| m.getParameterTypes().length != count || !accepts(m.getParameterTypes(), args)) {
				continue;
			}
			try {
				return m.invoke(null, args);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				throw new RQException(t.getMessage(), t);
			} catch (IllegalAccessException e) {
				throw new RQException(e.getMessage(), e);
			}
		}
		throw new RQException(name() + ": no public static method " + fullName + " takes " + count + " such arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; ++i) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!box(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		} else if (c == int.class) {
			return Integer.class;
		} else if (c == long.class) {
			return Long.class;
		} else if (c == double.class) {
			return Double.class;
		} else if (c == boolean.class) {
			return Boolean.class;
		} else if (c == float.class) {
			return Float.class;
		} else if (c == short.class) {
			return Short.class;
		} else if (c == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
