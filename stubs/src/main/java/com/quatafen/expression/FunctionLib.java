// Stand-in for the missing calculation engine: the registry of functions (name(...)) and member
// functions (obj.name(...)); the engine's classes and the program's plug-ins are registered by
// class name and loaded when first used.
package com.quatafen.expression;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.quatafen.common.RQException;

public final class FunctionLib {
	private static final String[] FUNCTIONS = {
		"between", "com.quatafen.expression.fn.Between",
		"call", "com.quatafen.expression.fn.Call",
		"connect", "com.quatafen.expression.fn.Connect",
		"create", "com.quatafen.expression.fn.Create",
		"file", "com.quatafen.expression.fn.CreateFile",
		"E", "com.quatafen.expression.fn.E",
		"env", "com.quatafen.expression.fn.EnvSet",
		"eval", "com.quatafen.expression.fn.Eval",
		"func", "com.quatafen.expression.fn.Func",
		"if", "com.quatafen.expression.fn.If",
		"ifn", "com.quatafen.expression.fn.Ifn",
		"join", "com.quatafen.expression.fn.Join",
		"invoke", "com.quatafen.expression.fn.Invoke",
		"new", "com.quatafen.expression.fn.New",
		"output", "com.quatafen.expression.fn.Output",
		"pseudo", "com.quatafen.expression.fn.CreatePseudo",
		"register", "com.quatafen.expression.fn.Register",
		"to", "com.quatafen.expression.fn.To",
		"var", "com.quatafen.expression.fn.algebra.Var",
		"ifa", "com.quatafen.expression.fn.convert.IfSequence",
		"ifv", "com.quatafen.expression.fn.convert.IfVariable",
		"isalpha", "com.quatafen.expression.fn.convert.IsAlpha",
		"asc", "com.quatafen.expression.fn.convert.ToAsc",
		"char", "com.quatafen.expression.fn.convert.ToChar",
		"int", "com.quatafen.expression.fn.convert.ToInteger",
		"string", "com.quatafen.expression.fn.convert.ToString",
		"typeof", "com.quatafen.expression.fn.convert.Typeof",
		"day", "com.quatafen.expression.fn.datetime.Day",
		"days", "com.quatafen.expression.fn.datetime.Days",
		"interval", "com.quatafen.expression.fn.datetime.Interval",
		"month", "com.quatafen.expression.fn.datetime.Month",
		"now", "com.quatafen.expression.fn.datetime.Now",
		"date", "com.quatafen.expression.fn.datetime.ToDate",
		"datetime", "com.quatafen.expression.fn.datetime.ToDateTime",
		"workday", "com.quatafen.expression.fn.datetime.WorkDay",
		"year", "com.quatafen.expression.fn.datetime.Year",
		"abs", "com.quatafen.expression.fn.math.Abs",
		"and", "com.quatafen.expression.fn.math.And",
		"acos", "com.quatafen.expression.fn.math.Arccos",
		"acosh", "com.quatafen.expression.fn.math.Arccosh",
		"asin", "com.quatafen.expression.fn.math.Arcsin",
		"asinh", "com.quatafen.expression.fn.math.Arcsinh",
		"atan", "com.quatafen.expression.fn.math.Arctan",
		"atanh", "com.quatafen.expression.fn.math.Arctanh",
		"bin", "com.quatafen.expression.fn.math.Bin",
		"bit1", "com.quatafen.expression.fn.math.Bit1",
		"ceil", "com.quatafen.expression.fn.math.Ceiling",
		"cos", "com.quatafen.expression.fn.math.Cos",
		"cosh", "com.quatafen.expression.fn.math.Cosh",
		"digit", "com.quatafen.expression.fn.math.Digit",
		"digits", "com.quatafen.expression.fn.math.Digits",
		"exp", "com.quatafen.expression.fn.math.Exp",
		"fact", "com.quatafen.expression.fn.math.Fact",
		"floor", "com.quatafen.expression.fn.math.Floor",
		"gcd", "com.quatafen.expression.fn.math.Gcd",
		"hash", "com.quatafen.expression.fn.math.Hash",
		"hex", "com.quatafen.expression.fn.math.Hex",
		"inf", "com.quatafen.expression.fn.math.Inf",
		"lcm", "com.quatafen.expression.fn.math.Lcm",
		"log", "com.quatafen.expression.fn.math.Log",
		"loga", "com.quatafen.expression.fn.math.Loga",
		"not", "com.quatafen.expression.fn.math.Not",
		"or", "com.quatafen.expression.fn.math.Or",
		"permut", "com.quatafen.expression.fn.math.Permut",
		"pi", "com.quatafen.expression.fn.math.Pi",
		"power", "com.quatafen.expression.fn.math.Pow",
		"product", "com.quatafen.expression.fn.math.Product",
		"rand", "com.quatafen.expression.fn.math.Rand",
		"remainder", "com.quatafen.expression.fn.math.Remainder",
		"round", "com.quatafen.expression.fn.math.Round",
		"shift", "com.quatafen.expression.fn.math.Shift",
		"sign", "com.quatafen.expression.fn.math.Sign",
		"sin", "com.quatafen.expression.fn.math.Sin",
		"sinh", "com.quatafen.expression.fn.math.Sinh",
		"sqrt", "com.quatafen.expression.fn.math.Sqrt",
		"tan", "com.quatafen.expression.fn.math.Tan",
		"tanh", "com.quatafen.expression.fn.math.Tanh",
		"xor", "com.quatafen.expression.fn.math.Xor",
		"fill", "com.quatafen.expression.fn.string.Fill",
		"left", "com.quatafen.expression.fn.string.Left",
		"like", "com.quatafen.expression.fn.string.Like",
		"len", "com.quatafen.expression.fn.string.Len",
		"lower", "com.quatafen.expression.fn.string.Lower",
		"mid", "com.quatafen.expression.fn.string.Mid",
		"pos", "com.quatafen.expression.fn.string.Pos",
		"right", "com.quatafen.expression.fn.string.Right",
		"upper", "com.quatafen.expression.fn.string.Upper",
		"avg", "com.quatafen.expression.fn.gather.Average",
		"max", "com.quatafen.expression.fn.gather.Max",
		"min", "com.quatafen.expression.fn.gather.Min",
		"sum", "com.quatafen.expression.fn.gather.Sum",
		"count", "com.quatafen.expression.fn.gather.Count",
		"top", "com.quatafen.expression.fn.gather.Top",
		"icount", "com.quatafen.expression.fn.gather.ICount",
		"dots", "com.quatafen.expression.fn.Dots",
		"ifpure", "com.quatafen.expression.fn.IfPure",
		"j", "com.quatafen.expression.fn.JTable",
	};

	private static final String[] MEMBER_FUNCTIONS = {
		"import", "com.quatafen.pdm.mfn.dw.Import",
		"memory", "com.quatafen.pdm.mfn.dw.PureMemory",
		"fetch", "com.quatafen.expression.mfn.cursor.Fetch",
		"cursor", "com.quatafen.expression.mfn.db.CreateCursor",
		"query", "com.quatafen.expression.mfn.db.Query",
		"export", "com.quatafen.expression.mfn.file.Export",
		"iselect", "com.quatafen.expression.mfn.file.ISelect",
		"import", "com.quatafen.expression.mfn.file.Import",
		"open", "com.quatafen.expression.mfn.file.Open",
		"read", "com.quatafen.expression.mfn.file.Read",
		"memory", "com.quatafen.expression.mfn.pseudo.Memory",
		"fname", "com.quatafen.expression.mfn.record.FieldName",
		"field", "com.quatafen.expression.mfn.record.FieldValue",
		"key", "com.quatafen.expression.mfn.record.Key",
		"align", "com.quatafen.expression.mfn.sequence.Align",
		"avg", "com.quatafen.expression.mfn.sequence.Avg",
		"concat", "com.quatafen.expression.mfn.sequence.Concat",
		"conj", "com.quatafen.expression.mfn.sequence.Conj",
		"contain", "com.quatafen.expression.mfn.sequence.Contain",
		"count", "com.quatafen.expression.mfn.sequence.Count",
		"delete", "com.quatafen.expression.mfn.sequence.Delete",
		"derive", "com.quatafen.expression.mfn.sequence.Derive",
		"derive", "com.quatafen.expression.mfn.op.AttachDerive",
		"group", "com.quatafen.expression.mfn.sequence.Group",
		"groups", "com.quatafen.expression.mfn.sequence.Groups",
		"id", "com.quatafen.expression.mfn.sequence.Id",
		"insert", "com.quatafen.expression.mfn.sequence.Insert",
		"len", "com.quatafen.expression.mfn.sequence.Len",
		"m", "com.quatafen.expression.mfn.sequence.MGet",
		"max", "com.quatafen.expression.mfn.sequence.Max",
		"maxp", "com.quatafen.expression.mfn.sequence.Maxp",
		"merge", "com.quatafen.expression.mfn.sequence.Merge",
		"min", "com.quatafen.expression.mfn.sequence.Min",
		"new", "com.quatafen.expression.mfn.sequence.New",
		"new", "com.quatafen.expression.mfn.op.AttachNew",
		"pmin", "com.quatafen.expression.mfn.sequence.PMin",
		"pseg", "com.quatafen.expression.mfn.sequence.PSeg",
		"pselect", "com.quatafen.expression.mfn.sequence.PSelect",
		"psort", "com.quatafen.expression.mfn.sequence.PSort",
		"ptop", "com.quatafen.expression.mfn.sequence.PTop",
		"pos", "com.quatafen.expression.mfn.sequence.Pos",
		"v", "com.quatafen.expression.mfn.sequence.RecordValue",
		"run", "com.quatafen.expression.mfn.sequence.Run",
		"run", "com.quatafen.expression.mfn.op.AttachRun",
		"rvs", "com.quatafen.expression.mfn.sequence.Rvs",
		"select", "com.quatafen.expression.mfn.sequence.Select",
		"select", "com.quatafen.expression.mfn.op.AttachSelect",
		"sort", "com.quatafen.expression.mfn.sequence.Sort",
		"step", "com.quatafen.expression.mfn.sequence.Step",
		"sum", "com.quatafen.expression.mfn.sequence.Sum",
		"to", "com.quatafen.expression.mfn.sequence.To",
		"top", "com.quatafen.expression.mfn.sequence.Top",
		"union", "com.quatafen.expression.mfn.sequence.Union",
		"split", "com.quatafen.expression.mfn.string.Split",
		"alter", "com.quatafen.expression.mfn.table.Alter",
		"rename", "com.quatafen.expression.mfn.table.Rename",
		"cursor", "com.quatafen.expression.mfn.pseudo.CreateCursor",
		"cursor", "com.quatafen.expression.mfn.dw.CreateCursor",
		"cursor", "com.quatafen.expression.mfn.sequence.CreateCursor",
		"sortx", "com.quatafen.expression.mfn.file.Sortx",
		"open", "com.quatafen.expression.mfn.cluster.Open",
		"import", "com.quatafen.expression.mfn.pseudo.Import",
		"setPseudo", "com.quatafen.expression.mfn.pseudo.SetPseudo",
		"sortx", "com.quatafen.expression.mfn.sequence.Sortx",
		"toPure", "com.quatafen.expression.mfn.sequence.ToPureType",
		"toObject", "com.quatafen.expression.mfn.sequence.ToObjectType",
	};

	// name -> Class or class name
	private static final Map<String, Object> fnMap = new HashMap<String, Object>();
	// name -> list of Class or class name, tried in order
	private static final Map<String, List<Object>> mfnMap = new HashMap<String, List<Object>>();

	static {
		for (int i = 0; i < FUNCTIONS.length; i += 2) {
			fnMap.put(FUNCTIONS[i], FUNCTIONS[i + 1]);
		}
		for (int i = 0; i < MEMBER_FUNCTIONS.length; i += 2) {
			addMember(MEMBER_FUNCTIONS[i], MEMBER_FUNCTIONS[i + 1], false);
		}
	}

	private FunctionLib() {
	}

	private static synchronized void addMember(String name, Object cls, boolean first) {
		List<Object> list = mfnMap.get(name);
		if (list == null) {
			list = new ArrayList<Object>();
			mfnMap.put(name, list);
		}
		list.add(first ? 0 : list.size(), cls);
	}

	public static synchronized void addFunction(String name, Class<? extends Function> cls) {
		fnMap.put(name, cls);
	}

	/**
	 * Registers a member function; it is tried before those already registered under the name.
	 */
	public static void addMemberFunction(String name, Class<? extends MemberFunction> cls) {
		addMember(name, cls, true);
	}

	public static synchronized boolean isFnName(String name) {
		return fnMap.containsKey(name);
	}

	private static Object newInstance(Object cls, String name) {
		try {
			Class<?> c = cls instanceof Class ? (Class<?>) cls : Class.forName((String) cls);
			return c.newInstance();
		} catch (ClassNotFoundException e) {
			throw new RQException("the class of function " + name + " is missing: " + cls, e);
		} catch (InstantiationException e) {
			throw new RQException("function " + name + " cannot be created", e);
		} catch (IllegalAccessException e) {
			throw new RQException("function " + name + " cannot be created", e);
		}
	}

	/**
	 * A new node of the function, null if the name is not a function.
	 */
	public static Function newFunction(String name) {
		Object cls;
		synchronized (FunctionLib.class) {
			cls = fnMap.get(name);
		}
		if (cls == null) {
			return null;
		}
		Function fn = (Function) newInstance(cls, name);
		fn.setFunctionName(name);
		return fn;
	}

	/**
	 * New nodes of the member functions of the name chained in the order they are tried, null if
	 * there is none.
	 */
	public static MemberFunction newMemberFunction(String name) {
		List<Object> list;
		synchronized (FunctionLib.class) {
			list = mfnMap.get(name);
			list = list == null ? null : new ArrayList<Object>(list);
		}
		if (list == null) {
			return null;
		}
		MemberFunction head = null;
		MemberFunction prev = null;
		for (int i = 0; i < list.size(); ++i) {
			MemberFunction fn = (MemberFunction) newInstance(list.get(i), name);
			fn.setFunctionName(name);
			if (prev == null) {
				head = fn;
			} else {
				prev.setNextFunction(fn);
			}
			prev = fn;
		}
		return head;
	}

	/**
	 * Loads name=class entries from a properties file (a file path, or a resource on the class
	 * path); a class that is a MemberFunction is registered as a member function.
	 */
	@SuppressWarnings("unchecked")
	public static void loadCustomFunctions(String fileName) {
		InputStream in = null;
		try {
			File file = new File(fileName);
			if (file.isFile()) {
				in = new FileInputStream(file);
			} else {
				in = FunctionLib.class.getClassLoader().getResourceAsStream(fileName);
			}
			if (in == null) {
				throw new RQException("custom function file not found: " + fileName);
			}
			Properties props = new Properties();
			props.load(in);
			for (String name : props.stringPropertyNames()) {
				Class<?> cls = Class.forName(props.getProperty(name).trim());
				if (MemberFunction.class.isAssignableFrom(cls)) {
					addMemberFunction(name, (Class<? extends MemberFunction>) cls);
				} else if (Function.class.isAssignableFrom(cls)) {
					addFunction(name, (Class<? extends Function>) cls);
				} else {
					throw new RQException(cls.getName() + " is not a function class");
				}
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
