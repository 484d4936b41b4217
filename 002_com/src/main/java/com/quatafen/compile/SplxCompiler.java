/*
 * Compiles a cell script into a package file and loads such a package back. compile reads the
 * flags, optionally runs SplxChecker, and gets from ClassMaker a list holding the modified script
 * bytes followed by alternating class names and class bytes. When that list has more than one
 * element, it is written as a .splb file with a count, a length-prefixed script, and
 * name/length/bytes triples. open reads the same layout back, defines or resolves each class, and
 * registers it in FunctionLib. loadFunctions must have run so that custom and placeholder
 * functions are known during compilation.
 */
package com.quatafen.compile;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.compile.function.FakeFetch;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.ObjectWriter;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.MemberFunction;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 编译脚本或运行编译后的脚本
 * 
 *
 */
public class SplxCompiler {
	/**
	 * Set after the first attempt even when the custom function file fails to load, so a later
	 * call does neither step again.
	 */
	private static boolean loaded = false;
	public static void loadFunctions() {
		if (loaded) return;
		try {
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		} catch (Throwable t) {
		}
		
		loaded = true;
		// 添加虚拟函数
		FunctionLib.addMemberFunction(FakeFetch.class.getSimpleName(), FakeFetch.class);
	}

	/**
	 * 编译脚本
	 * @param file splx文件
	 * @param args 编译参数{-fast -debug -encrypt -check}
	 * @return 写入包文件时返回true，否则返回false
	 */
	public static boolean compile(String file, String[] args) {
		// Flags match by case-insensitive prefix, so "-FASTER" also sets fast; unrecognised
		// arguments are ignored.
		boolean fast = false;
		boolean debug = false;
		boolean encrypt = false;
		boolean check = false;

		loadFunctions();
		
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg != null) {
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
		}

		// check
		if (check) {
			// Runs before compilation, and it executes the script for timing.
			SplxChecker.check(file);
		}

		try {
			FileObject fo = new FileObject(file);
			String fname = fo.getFileName();

			// 编译函数
			PgmCellSet cellSet = AppUtil.readCellSet(file);
			ClassMaker maker = new ClassMaker(fname, cellSet);
			maker.setFast(fast);
			maker.setDebug(debug);
			maker.setEncrypt(encrypt);
			List<Object> files = maker.compileFunctions(fname, cellSet);
			
			// 调试模式下写出调试脚本
			if (files.size() > 0 && debug) {
				FileObject out = new FileObject(fname + "_debug.splx");
				OutputStream os = out.getOutputStream(false);
				ObjectWriter writer = new ObjectWriter(os);
				try {
					writer.write((byte[])files.get(0)); // 写出修改过单元格表达式的脚本
				} finally {
					writer.close();
				}
			}
			
			// 如果编译结果超过1个文件,写入包文件
			if (files.size() > 1) {
				// The name must contain ".splx", which is replaced; for example, "calc.splx"
				// becomes "calc.splb".
				int idx = fname.lastIndexOf(".splx");
				String newFn = fname.substring(0, idx) + ".splb";
				FileObject out = new FileObject(newFn);
				out.delete();
				OutputStream os = out.getOutputStream(false);
				ObjectWriter writer = new ObjectWriter(os);
				
				try {
				int size = files.size();
				// The count written is the full list size including the script; with five
				// elements, the script is followed by two name/bytes pairs, which open reads back
				// by stepping i by 2 from 1.
				writer.writeInt32(size);
				byte[] bytes = (byte[]) files.get(0);
				writer.writeInt32(bytes.length);
				writer.write(bytes);
				for (int i = 1; i < size; i+=2) {
					String name = (String) files.get(i);
					bytes = (byte[]) files.get(i+1);
					writer.writeObject(name);
					writer.writeInt32(bytes.length);
					writer.write(bytes);
				}
				} finally {
					writer.close();
				}
			}
			
			if (files.size() > 1) { // 写入包文件
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 打开编译后的文件
	 * @param file 包文件
	 * @return  打开的单元格集
	 */
	public static PgmCellSet open(String file) {
		// Returns the embedded script as a cell set and, as a side effect, registers every
		// packaged class in FunctionLib; any exception yields null.
		try {
			FileObject fo = new FileObject(file);
			ObjectReader reader = new ObjectReader(fo.getInputStream());
			try {

			int cnt = reader.readInt32();
			int size = reader.readInt32();
			byte[] buf = new byte[size];
			reader.read(buf);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			PgmCellSet cellSet = CellSetUtil.readPgmCellSet(bis);

			cellSet.setName(file);
			DynamicClassLoader loader = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
			for (int i = 1; i < cnt; i += 2) {
				String fullName = (String) reader.readObject();
				size = reader.readInt32();
				// A zero length means no bytes were stored, so the class is resolved by name and
				// registered only when its simple name is not yet a function.
				if (size == 0) {
					@SuppressWarnings("unchecked")
					Class<? extends Function> cls = (Class<? extends Function>) Class.forName(fullName);
					if (!FunctionLib.isFnName(cls.getSimpleName())) {
						FunctionLib.addFunction(cls.getSimpleName(), cls);
					}
				} else {
					buf = new byte[size];
					reader.read(buf);
					// 后缀为_F表示是Function类，而不是MemberFunction类
					boolean isMemberFunction = !fullName.endsWith("_F");
					if (isMemberFunction) {
						@SuppressWarnings("unchecked")
						Class<? extends MemberFunction> cls = (Class<? extends MemberFunction>) loader.loadClass(fullName, buf);
						FunctionLib.addMemberFunction(cls.getSimpleName(), cls);
					} else {
						@SuppressWarnings("unchecked")
						Class<? extends Function> cls = (Class<? extends Function>) loader.loadClass(fullName, buf);
						FunctionLib.addFunction(cls.getSimpleName(), cls);
					}
				}
			}

			return cellSet;
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
