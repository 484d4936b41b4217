/*
 * Compiles a program cell-set file into a list of byte blocks and packs them into a ".bin" bundle,
 * and reads such a bundle back. compile reads the cell set, has ClassMaker produce the list, and
 * writes the first block (the cell set) followed by name/bytes pairs for the generated function
 * classes. open reads the same layout in the same order, rebuilds the cell set, and defines each
 * class through a DynamicClassLoader. Each class is then registered in FunctionLib under its
 * simple name, so the returned cell set can call them.
 */
package com.quatafen.compile;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.ObjectWriter;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.MemberFunction;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 编译splx文件 也可打包程序组
 *
 */
public class SplxCompiler {
    
    /**
     * Guards loadFunctions so the custom function properties are loaded at most once per class
     * loader.
     */
    private static boolean loaded = false;

    public static void loadFunctions() {
    	if (loaded) return;
        try {
            FunctionLib.loadCustomFunctions("splfunctions.properties");
        } catch (Throwable e) {
        }
        
        // Set even when loading threw, so a failed load is not retried on later calls.
        loaded = true;
    }

    public static boolean compile(String file, String []args) {
    	boolean fast = false;
    	boolean debug = false;
    	boolean encrypt = false;
    	boolean uncheck = false;
    	loadFunctions();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg == null) continue;
				// Flags are matched case-insensitively by prefix, so "-FAST" or "-debugAll" also
				// count; unknown arguments are ignored.
				if (arg.toLowerCase().startsWith("-fast")) {
					fast = true;
				} else if (arg.toLowerCase().startsWith("-debug")) {
					debug = true;
				} else if (arg.toLowerCase().startsWith("-encrypt")) {
					encrypt = true;
				} else if (arg.toLowerCase().startsWith("-uncheck")) {
					uncheck = true;
				}
			}
		}
		// The check runs unless -uncheck is given.
		if (!uncheck) {
			SplxChecker.check(file);
		}

        try {
            FileObject fo = new FileObject(file);
            String fname = fo.getFileName();

            // 解析文件
            PgmCellSet cellSet = AppUtil.readCellSet(file);
            ClassMaker maker = new ClassMaker(fname, cellSet);
            maker.setFast(fast);
            maker.setDebug(debug);
            maker.setEncrypt(encrypt);
            // The returned list holds the cell-set bytes at index 0, followed by alternating class
            // name (String) and class bytes (byte[]) entries.
            List<Object> files = maker.compileFunctions(fname, cellSet);
            
			// 写入单个splx文件
			if (files.size() > 0 && debug) {
				FileObject out = new FileObject(fname + "_debug.splx");
				OutputStream os = out.getOutputStream(false);
				ObjectWriter writer = new ObjectWriter(os);
				try {
	            writer.write((byte[])files.get(0));
				} finally {
	            writer.close();
				}
			}

            // 写入程序组文件
            if (files.size() > 1) {
                // The name is expected to contain ".splx"; the part before its last occurrence
                // gets ".bin", so "sales.splx" becomes "sales.bin".
                int idx = fname.lastIndexOf(".splx");
                String newFn = fname.substring(0, idx) + ".bin";
                FileObject out = new FileObject(newFn);
                OutputStream os = out.getOutputStream(false);
                ObjectWriter writer = new ObjectWriter(os);
                try {
                
                int size = files.size();
                // The count written is the whole list size, names included: one function class
                // gives 3, which open's loop turns back into one class.
                writer.writeInt32(size);
                byte[] bytes = (byte[])files.get(0);
                writer.writeInt32(bytes.length);
                writer.write(bytes);
                // Stepping by 2 reads each name with the bytes after it, which relies on the list
                // having an odd size.
                for (int i = 1; i < size; i += 2) {
                    String name = (String) files.get(i);
                    bytes = (byte[])files.get(i + 1);
                    writer.writeObject(name);
                    writer.writeInt32(bytes.length);
                    writer.write(bytes);
                }
                
                } finally {
                writer.close();
                }
            }

            // 若编译生成了函数类返回成功，否则返回 FALSE
            if (files.size() > 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析打包文件，返回的cellSet已加载所需函数。
     * 
     * @param file
     * @return PgmCellSet
     */
    public static PgmCellSet open(String file) {
        try {
            FileObject fo = new FileObject(file);
            ObjectReader reader = new ObjectReader(fo.getInputStream());
            try {
            
            // The reads mirror the write order in compile exactly: count, cell-set length and
            // bytes, then name, length and bytes for each class.
            int cnt = reader.readInt32();
            int size = reader.readInt32();
            byte[] buf = new byte[size];
            reader.read(buf);
            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
            
            PgmCellSet cellSet = CellSetUtil.readPgmCellSet(bis);
            cellSet.setName(file);
            
            // 加载所有需要的函数
            DynamicClassLoader loader = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
            // With cnt = 3 this loop runs once, for i = 1.
            for (int i = 1; i < cnt; i += 2) {
                String fullName = (String) reader.readObject();
                size = reader.readInt32();
                buf = new byte[size];
                reader.read(buf);
                @SuppressWarnings("unchecked")
                Class<? extends MemberFunction> cls = 
                	(Class<? extends MemberFunction>) loader.loadClass(fullName, buf);
                // Registration uses the simple name, so two classes with the same simple name in
                // different packages map to one key, and the later one is the one kept.
                FunctionLib.addMemberFunction(cls.getSimpleName(), cls);
            }
            
            return cellSet;
            } finally {
            reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or class-definition failure is printed and reported as null rather than
            // thrown.
            return null;
        }
    }
}
