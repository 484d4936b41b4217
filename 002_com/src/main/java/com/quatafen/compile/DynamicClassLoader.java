/*
 * Defines classes from given bytecode, leaving all other class loading to the parent loader.
 */
package com.quatafen.compile;

import com.quatafen.common.RQException;

/**
 * 装入编译生成的类：按给定的类名和字节码定义类，其它类交给父装入器。
 * 同一装入器装入的类可以互相引用。
 */
public class DynamicClassLoader extends ClassLoader {
	public DynamicClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * 用字节码定义类，已用此装入器定义过的类直接返回
	 * @param name 类的全名
	 * @param bytes 类的字节码
	 * @return 类
	 */
	public synchronized Class<?> loadClass(String name, byte[] bytes) {
		// A name this loader already holds is returned as it is, so a second call with the same
		// name does not define it again, which defineClass would refuse.
		Class<?> cls = findLoadedClass(name);
		if (cls != null) {
			return cls;
		}
		if (bytes == null || bytes.length == 0) {
			throw new RQException("No bytecode for the class " + name);
		}
		return defineClass(name, bytes, 0, bytes.length);
	}
}
