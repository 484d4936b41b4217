/*
 * Compiles Java source held in strings and loads the resulting classes without writing files to
 * disk. Each source is wrapped as a JavaSourceFromString and passed to the system compiler through
 * ClassFileManager. The manager captures each emitted class file as a JavaClassFileObject in a
 * static name-to-bytes map, and the class loader it builds later defines classes from those bytes.
 * The two compile methods cache loaded classes in map by name and do no work for names already
 * there. javaCodeToBytes returns raw bytes, which compile0 passes to DynamicClassLoader; every
 * read or write of either map happens while holding the lock on map.
 */
package com.quatafen.compile;

import com.quatafen.common.RQException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * 代码编译器，将源程序编译成类
 *
 */
public class CodeCompiler {
	/**
	 * true: 显示错误信息有助于定位问题； false: 不显示错误
	 */
	public static boolean debug = false; 
	/**
	 * Cache of loaded classes keyed by the name passed to compile, and also the lock object that
	 * guards ClassFileManager's byte map.
	 */
	static HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
	/**
	 * Returns null for any name that neither compile method has loaded, including classes made by
	 * compile0.
	 */
	public static Class<?> findClass(String cls) {
		synchronized (map) {
			return map.get(cls);
		}
	}

	static class JavaSourceFromString extends SimpleJavaFileObject {
		final String code;

		public JavaSourceFromString(String name, String code) {
			super(URI.create("string:///" + name.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.code = code;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return code;
		}
	}

	static class JavaClassFileObject extends SimpleJavaFileObject {
		/**
		 * Bytes the compiler writes through openOutputStream build up here, and getClassBytes
		 * returns a copy of what has been written so far.
		 */
		ByteArrayOutputStream outputStream = null;

		public JavaClassFileObject(String className, Kind kind) {
			super(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind);
			outputStream = new ByteArrayOutputStream();
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			return outputStream;
		}

		public byte[] getClassBytes() {
			return outputStream.toByteArray();
		}

	}

	// 存放字节码
	static class ClassFileManager extends ForwardingJavaFileManager<JavaFileManager> {

		/**
		 * Overwritten on every output request, so after a task that writes several class files it
		 * holds only the last one.
		 */
		JavaClassFileObject classFileObject;
		public JavaClassFileObject getClassFileObject() {
			return classFileObject;
		}
		/**
		 * Static, so entries outlive each manager and each compile; the first object stored for a
		 * class name is kept and later ones for the same name are not stored, though the compiler
		 * still writes into each new object.
		 */
		static HashMap<String, JavaClassFileObject> classFileObjectMap = new HashMap<String, JavaClassFileObject>();

		protected ClassFileManager(JavaFileManager fileManager) {
			super(fileManager);
		}

		@Override
		public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
				FileObject sibling) throws IOException {
			classFileObject = new JavaClassFileObject(className, kind);
			synchronized (map) {
				if (!classFileObjectMap.containsKey(className)) {
					classFileObjectMap.put(className, classFileObject);
				}
			}
			return classFileObject;
		}

		@Override
		public ClassLoader getClassLoader(Location location) {
			
			// Each call makes a new loader whose parent is the loader of this manager class; the
			// parent is asked first, so findClass only sees names the parent cannot resolve.
			return new ClassLoader(getClass().getClassLoader()) {

				@Override
				protected Class<?> findClass(String name) {
					// 从编译生成的字节码中定义类
					JavaClassFileObject fileObject;
					synchronized (map) {
						fileObject = classFileObjectMap.get(name);
					}
					if (fileObject != null) {
						byte[] classBytes = fileObject.getClassBytes();
						return defineClass(name, classBytes, 0, classBytes.length);
					}
					// Unknown names fail with RQException rather than ClassNotFoundException, and
					// callers catch it as a general Exception.
					throw new RQException(name + " no found");
				}
			};
		}
	}

	/**
	 * 编译源程序，将目标类置入类装入器
	 * @param cls
	 * @param src
	 */
	public static void compile(String cls, String src) {
		// The whole compile runs under the map lock, so concurrent calls are serialized and a name
		// already cached returns at once.
		synchronized (map) {
			if (map.containsKey(cls)) {
				return;
			}
			try {
				List<SimpleJavaFileObject> fileObjects = new ArrayList<SimpleJavaFileObject>();
				fileObjects.add(new JavaSourceFromString(cls, src));

				JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

				ClassFileManager fileManager = new ClassFileManager(compiler.getStandardFileManager(null, null, null));

				JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, null, null, fileObjects);
				// If the compiler writes no class file for cls, loadClass below throws, the trace
				// is printed, and map gets no entry, so a later call compiles again.
				task.call();
				fileManager.close();

				// Called after close; the bytes live in the static map, so the closed manager is
				// only used here to build the loader.
				ClassLoader classLoader = fileManager.getClassLoader(null);
				Class<?> clss = classLoader.loadClass(cls);
				if (!map.containsKey(cls)) {
					map.put(cls, clss);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 编译源程序，将目标类置入类装入器
	 * @param cls
	 * @param src
	 */
	public static void compile(String cls[], String src[]) {
		synchronized (map) {
			// Returns early only when every non-null name is already cached; null entries are
			// skipped here and below, and cls needs at least src.length entries.
			boolean allCached = true;
			for (int i = 0, len = src.length; i < len; i++) {
				if (cls[i] != null && (!map.containsKey(cls[i]))) {
					allCached = false;
					break;
				}
			}
			if (allCached)
				return;
			try {
				List<SimpleJavaFileObject> fileObjects = new ArrayList<SimpleJavaFileObject>();
				for (int i = 0, len = src.length; i < len; i++) {
					if (cls[i] != null) {
						fileObjects.add(new JavaSourceFromString(cls[i], src[i]));
					}
				}
				if (fileObjects.size() == 0)
					return;

				JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

				ClassFileManager fileManager = new ClassFileManager(compiler.getStandardFileManager(null, null, null));

				JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, null, null, fileObjects);
				// All sources go into one task, so they can refer to one another.
				task.call();
				fileManager.close();

				ClassLoader classLoader = fileManager.getClassLoader(null);
				for (int i = 0, len = src.length; i < len; i++) {
					if (cls[i] != null) {
						Class<?> clss = classLoader.loadClass(cls[i]);
						// A name already in map keeps its cached class, and the newly loaded one
						// is dropped.
						if (!map.containsKey(cls[i])) {
							map.put(cls[i], clss);
						}
					}
				}
			} catch (Exception e) {
				// On any failure every source is printed to standard output and the error is
				// rethrown wrapped in RQException, whereas the single-class compile only prints
				// the trace.
				for (int i = 0, len = src.length; i < len; i++) {
					System.out.println(src[i]);
				}
				throw new RQException(e);
			}

		}
	}
	/**
	 * 编译源程序, 返回类的字节代码
	 * 
	 * @param cls
	 * @param src
	 * @return
	 */
	public static byte[] javaCodeToBytes(String cls[], String src[]) {
		try {
			List<SimpleJavaFileObject> fileObjects = new ArrayList<SimpleJavaFileObject>();
			for (int i = 0, len = cls.length; i < len; i++) {
				fileObjects.add(new JavaSourceFromString(cls[i], src[i]));
			}

			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

			ClassFileManager fileManager = new ClassFileManager(compiler.getStandardFileManager(null, null, null));
			// Class files are produced at the 1.8 language and target level.
			List<String> options = new ArrayList<String>();
			options.add("-source");
			options.add("1.8");
			options.add("-target");
			options.add("1.8");
			
			JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, options, null, fileObjects);
			boolean b = task.call();
			fileManager.close();
			// Returns null when the compiler reports errors.
			if (!b)
				return null;

			ClassLoader classLoader = fileManager.getClassLoader(null);
			// Loading each name forces it to be defined from the captured bytes; a name with no
			// class file throws, and the method returns null.
			for (int i = 0, len = cls.length; i < len; i++) {
				classLoader.loadClass(cls[i]);
			}
			
			// Returns the bytes of the last class file written, so with several sources or nested
			// classes this is a single class file.
			return fileManager.classFileObject.getClassBytes();
		} catch (Exception e) {
			// The stack trace is printed only when debug is set.
			if (debug)
				e.printStackTrace();
			return null;
		}

	}

	/**
	 * 编译源程序，将目标类置入类装入器
	 * @param cls
	 * @param src
	 * @return
	 */
	public static Class<?> compile0(String cls, String src) {
		// 编译,返回字节码
		byte buf[] = javaCodeToBytes(new String[] {cls}, new String[] {src});
		// Each call makes a new loader on the thread's context loader, so every result is a
		// distinct class that is not stored in map; buf is null when compilation failed.
		DynamicClassLoader customClassLoader = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
		
		return customClassLoader.loadClass(cls, buf);
	}
}
