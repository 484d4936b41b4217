/*
 * Compiles a program cell set read from a file into generated classes, saves them, and later
 * reloads and runs them. compile reads option flags into the shared static fields and hands the
 * cell set to ClassMaker. When ClassMaker returns more than the main program, compile writes a
 * .splb file: a count, the length-prefixed cell set bytes, then a name, length and bytes for each
 * class. open reads that same layout back, registers each class with FunctionLib and returns the
 * cell set, which runFile executes. compileSplxFile and run take a separate path, through
 * CompilerUtil and a reflective call to a static run method.
 */
package com.quatafen.compile;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.compile.function.FakeFetch;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.ObjectWriter;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.MemberFunction;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class SplxCompiler {

	/**
	 * These four option flags are static state shared by every call; compile and compileSplxFile
	 * each reset them before reading their own arguments.
	 */
	static boolean fast = false;

	static boolean debug = false;

	static boolean encrypt = false;

	static boolean check = false;

	/**
	 * Set even when reading the custom function list fails, so later calls skip that loading step.
	 */
	private static boolean loaded = false;

	/**
	 * 加载用户自定义函数
	 */
	public static void loadFunctions() {
		if (loaded) return;

		// Any failure loading the custom function list is swallowed, and compilation continues
		// without those functions.
		try {
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		} catch (Throwable e) {
		}

		loaded = true;

		FunctionLib.addMemberFunction(FakeFetch.class.getSimpleName(),FakeFetch.class);
	}

	/**
	 * 编译表达式文件
	 * @param file 表达式文件名
	 * @param args 编译参数
	 * @return 生成了splb文件时返回true
	 */
	public static boolean compile(String file, String[] args) {
		fast = false;
		debug = false;
		encrypt = false;
		check = false;
		loadFunctions();//激活用户自定义函数
		
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
			
				if (arg==null) continue;
				
				// Options match by case-insensitive prefix, so "-FAST" and "-fastx" both turn on
				// fast; unrecognised and null arguments are skipped.
				if (arg.toLowerCase().startsWith("-fast")) {
					fast = true;
				} else if (arg.toLowerCase().startsWith("-debug")) {
					debug = true;
				} else if (arg.toLowerCase().startsWith("-encrypt")) {
					encrypt = true;
				} else if (arg.toLowerCase().startsWith("-check")) {
					check = true;
				}
			}
		}
		if (check) {
			SplxChecker.check(file);
		}
		try {
			FileObject fo = new FileObject(file);
			String fname = fo.getFileName();
			PgmCellSet cellSet = AppUtil.readCellSet(file);
			cellSet.getFunctionMap();
			ClassMaker maker = new ClassMaker(fname, cellSet);

			maker.setFast(fast);
			maker.setDebug(debug);
			maker.setEncrypt(encrypt);
			// Element 0 holds the main program bytes, and the rest come in pairs of class name and
			// bytecode; both writers below rely on this layout.
			List<Object> files = maker.compileFunctions(fname, cellSet);

			// 生成debug文件
			if (files.size() > 0 && debug) {
				// The suffix is appended to the whole name, so "calc.splx" gives
				// "calc.splx_debug.splx".
				FileObject out = new FileObject(fname + "_debug.splx");
				OutputStream os = out.getOutputStream(false);
				ObjectWriter writer = new ObjectWriter(os);
				try {
					writer.write((byte[]) files.get(0));
				} finally {
					writer.close();
				}
			}

			// 除目标程序文件外有其它文件，保存splb文件
			if (files.size() > 1) {
				// Swaps the extension, so "calc.splx" becomes "calc.splb"; a name without ".splx"
				// makes substring throw, which the catch below turns into false.
				int idx = fname.lastIndexOf(".splx");
				String newFn = fname.substring(0, idx)+".splb";
				FileObject out = new FileObject(newFn);
				out.delete();
				
				OutputStream os = out.getOutputStream(false);
				ObjectWriter writer = new ObjectWriter(os);
				try {

				int size = files.size();
				// The stored count is the list size, not the class count: a main program plus two
				// classes writes 5, and open's loop then reads pairs at i = 1 and 3.
				writer.writeInt32(size);
				byte[] bytes = (byte[]) files.get(0);
				writer.writeInt32(bytes.length);
				writer.write(bytes);

				String name;
				for (int i = 1; i < size; i += 2) {
					name = (String) files.get(i);
					bytes = (byte[]) files.get(i + 1);
					writer.writeObject(name);
					writer.writeInt32(bytes.length);
					writer.write(bytes);
				}
				} finally {
					writer.close();
				}
			}

			// True only when at least one class was produced besides the main program, which is
			// exactly when the .splb file was written.
			if (files.size() > 1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 打开编译后的文件
	 * @param file 编译后的文件
	 * @return PgmCellSet
	 */
	public static PgmCellSet open(String file) {
		try {
			FileObject fo = new FileObject(file);
			ObjectReader reader = new ObjectReader(fo.getInputStream());
			try {

			// cnt is the list size written by compile; the loop below steps by two from 1 to read
			// one name/bytes pair per iteration.
			int cnt = reader.readInt32();
			int size = reader.readInt32();
			byte[] buf = new byte[size];
			reader.read(buf);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			PgmCellSet cellSet = CellSetUtil.readPgmCellSet(bis);
			cellSet.setName(file);
			
			String fullName;
			// A single loader, parented on the thread's context class loader, defines every class
			// stored in this file.
			DynamicClassLoader loader = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
			for (int i = 1; i < cnt; i += 2) {
				fullName = (String) reader.readObject();
				size = reader.readInt32();
				// A zero length means no bytes follow, so the class is resolved by name and
				// registered as an ordinary function unless that simple name is already a
				// function.
				if (size == 0) {
					Class<? extends Function> cls = (Class<? extends Function>)Class.forName(fullName);
					if (!FunctionLib.isFnName(cls.getSimpleName()) ) {
						FunctionLib.addFunction(cls.getSimpleName(), cls);
					}
					continue ;
				}

				buf = new byte[size];
				reader.read(buf);
				// A name ending in "_F" marks an ordinary function; any other name is loaded as a
				// member function.
				boolean isMemberFunction = !fullName.endsWith("_F");
				
				if (isMemberFunction) {
					Class<? extends MemberFunction> cls = (Class<? extends MemberFunction>)loader.loadClass(fullName, buf);
					FunctionLib.addMemberFunction(cls.getSimpleName(), cls);
				} else {
					Class<? extends Function> cls = (Class<? extends Function>)loader.loadClass(fullName, buf);
					FunctionLib.addFunction(cls.getSimpleName(), cls);
				}
			}
			return cellSet;
			} finally {
				reader.close();
			}
		} catch(Exception e) {
			// Any read or load failure is printed and yields null, which runFile passes on to
			// execute.
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 运行编译后的文件
	 * @param file 编译后的文件
	 * @return 返回运行时的返回值
	 */
	public static Object runFile(String file) {
		PgmCellSet cellSet = open(file);
		return CellSetUtil2.execute(cellSet);
	}

	/**
	 * 编译文件
	 * @param file 程序文件
	 * @param args 含d时生成调试信息，含r时编译后运行
	 * @return 编译后的类的信息，运行时返回运行的返回值
	 */
	public static Object compileSplxFile(String file, String args) {
		fast = false;
		debug = false;
		encrypt = false;
		check = false;
		boolean run = false;

		if (args != null) {
			// Plain substring tests, so "dr" turns on both debug and running, and a letter
			// anywhere in the string counts.
			debug = args.indexOf("d") != -1;
			run = args.indexOf("r") != -1;
		}
		if (check) {
			SplxChecker.check(file);
		}
		try {
			PgmCellSet cellSet = AppUtil.readCellSet(file);
			cellSet.getFunctionMap();
			ClassInfo info = CompilerUtil.compileSplx(cellSet);
			// Returns the class info unchanged when compilation produced nothing or running was
			// not requested.
			if (info == null || !run) {
				return info;
			} else {
				return run(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 动态加载编译后的类并运行
	 * @param info 编译后的类信息
	 * @return 运行中的返回值
	 */
	public static Object run(ClassInfo info) {
		DynamicClassLoader loader = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
		Class<?> cls = loader.loadClass(info.getFullClassName(), info.getBytecode());

		try {
			// getMethod only finds a public run with no parameters, and invoke with a null target
			// needs it to be static; reflection failures are wrapped in RQException.
			Method method = cls.getMethod("run");
			return method.invoke(null);
		} catch (Exception e) {
			throw new RQException(e);
		}
	}
	
	/**
	 * Prints the record's structure as {field:Type,...}, for example {id:Integer,name:String},
	 * using each value's runtime type.
	 */
	private static void printDs(BaseRecord rec) {
		DataStruct ds = rec.dataStruct();
		Object[] objs = rec.getFieldValues();
		System.out.print("{");
		int len = objs.length;
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				System.out.print(",");
			}
			System.out.print(ds.getFieldName(i));
			System.out.print(":");
			printType(objs[i]);
		}
		System.out.print("}");
	}
	
	/**
	 * Prints a short type name for a value; null prints as "Object", and Table is tested before
	 * Sequence so a table takes the first of those branches.
	 */
	private static void printType(Object obj) {
		if (obj == null) {
			System.out.print("Object");
		} else if (obj instanceof Integer) {
			System.out.print("Integer");
		} else if (obj instanceof Long) {
			System.out.print("Long");
		} else if (obj instanceof Double) {
			System.out.print("Double");
		} else if (obj instanceof String) {
			System.out.print("String");
		} else if (obj instanceof Date) {
			System.out.print("Date");
		} else if (obj instanceof com.quatafen.dm.Table) {
			Table table = (Table) obj;
			System.out.print("Table");
			// Records are numbered from 1, and the structure is printed only for a non-empty
			// table.
			if (table.length() > 0) printDs(table.getRecord(1));
		} else if (obj instanceof Sequence) {
			Sequence seq = (Sequence)obj;
			// The element returned by ifn decides whether a record structure is printed after
			// "Sequence".
			obj = seq.ifn();
			
			System.out.print("Sequence");
			if (obj instanceof BaseRecord) {
				printDs((BaseRecord) obj);
			}
		} else if (obj instanceof BaseRecord) {
			System.out.print("BaseRecord");
			printDs((BaseRecord) obj);
		} else {
			System.out.print(obj.getClass().getName());
		}
	}
	
	public static void printDataType(Object obj) {
		printType(obj);
		System.out.println();
	}
}
