/*
 * Turns program cells into generated Java source classes and compiles them to bytecode.
 * compileFunctions walks every cell row by row, left to right, recording cell names and
 * assignments in a shared globalVars map so later cells can see earlier ones. It hands each cell
 * that holds a Calc node, or exactly one run call, to compileFunctionCalc or compileFunctionRun.
 * Those build a ClassMaker, fill it with imports, fields and methods from a CalcMethodMaker or
 * RunMethodMaker, assemble the source with finish and compile it. On success they rewrite the
 * cell's expression text to call the generated class, and the rewritten cell set is serialized and
 * returned together with each class name and its bytecode.
 */
package com.quatafen.compile;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.expression.Calc;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.mfn.sequence.Run;
import com.quatafen.expression.operator.Assign;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 生成类文件
 *
 */
public class ClassMaker {
	/**
	 * Full import statements, emitted in the order getImports leaves them.
	 */
	private List<String> imports;
	private String className;
	private PgmCellSet cellSet;
	private List<String> methods;
	private List<String> fields;
	/**
	 * When true, compileFunctions does not execute the cell set, the generators skip the cell-set
	 * type pass, and compileFunctionRun emits all three numeric variants when the type stays
	 * unresolved.
	 */
	private boolean fast;
	/**
	 * Turns on printing of stack traces and of the generated source.
	 */
	private boolean debug;
	/**
	 * Chooses which form strReplace writes back into the cell.
	 */
	private boolean encrypt;
	
	/**
	 * className is written verbatim after "public class ", so callers pass the name plus any
	 * extends clause and the opening brace, e.g. "Foo extends Calc {"; finish supplies the
	 * matching closing brace.
	 */
	public ClassMaker(String className, PgmCellSet cellSet) {
		setClassName(className);
		setCellSet(cellSet);
		methods = new ArrayList<String>();
		imports = new ArrayList<String>();
		fields = new ArrayList<String>();
	}
	
	private List<String> getImports() {
		// A null comparator sorts in natural string order, so the emitted imports are alphabetical
		// and the stored list itself is reordered.
		imports.sort(null);
		return imports;
	}
	
	public void addImport(String imp) {
		imports.add(imp);
	}
	
	/**
	 * 汇总所有excel格子的代码生成信息，进行后续变量分析和代码生成
	 * @param fileName  脚本文件名
	 * @param cellSet  
	 */
	static public String finishRun(String fileName, PgmCellSet cellSet) {
		int col = cellSet.getColCount();
		int row = cellSet.getRowCount();
		ConcurrentHashMap<String, VarItem> globalVars = new ConcurrentHashMap<String, VarItem>();
		
		// Rows are the outer loop and columns the inner one, so globalVars already holds every
		// earlier cell when a later cell is analysed.
		for (int r = 1; r <= row; ++r){
			for (int c = 1; c <= col; ++c){
				PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
				Expression exp = cell.getExpression();
				String expStr = cell.getExpString();
				if (exp != null){
					String name = MethodMaker.col2varName(c, r);
					Node node = exp.getHome();
					if (node instanceof Assign) {
						//赋值运算的右侧一定是单元格表达式，递归分析右侧单元格的引用列表
						RunMethodMaker.searchVar(node, globalVars);
					} else {
						//非赋值运算字段名就是单元格名，添加字段名到globalVars里，后面的单元格就可以替换成该字段名
						VarItem csvar = new VarItem(name, null, null, true, true);
						csvar.setR(r);
						csvar.setC(c);
						globalVars.put(name, csvar);
						
						Node right = node.getRight();
						if (right instanceof Run){		//只处理带run()序列计算，Calc暂不处理
							Run run = (Run)right;
							IParam param = run.getParam();
							
							ParamInfo2 pi = ParamInfo2.parse(param, "run", true, false);
							Expression[] exps = pi.getExpressions1();
							int len = exps.length;
							int hash = 123;
							ClassMaker cls = new ClassMaker("SequenceFunc_" + hash + "_" + name + " {", cellSet);
							
							//添加默认的calculate方法
							cls.addMethod(RunMethodMaker.defaultRunMethod());
							
							//添加文件头部的import信息
							cls.addImport("import com.quatafen.dm.*;");
							cls.addImport("import com.quatafen.expression.*;");
							cls.addImport("import com.quatafen.array.*;");
							cls.addImport("import com.quatafen.array.LongArray;");		//这里要把long修改为LongArray
							
							//创建代码生成工具
							RunMethodMaker maker = new RunMethodMaker("calculate(Context ctx) {", "public ", "Object ");
							String currentVar = "datas[i]";			//默认的变量名，表示数据项
							maker.setCurrentVar(currentVar);
							maker.setCurrentSeq("i");				//默认的序号名
							maker.setSeqType("SeqDefaultType");		//默认序号的类型，表示是数据项的序号
							
							Node left = node.getLeft();
							String currentVarName = MethodMaker.getVarName(left);
							maker.setCurrentVarName(currentVarName);
							
							//run的所有参数表达式都要逐个生成函数调用代码，执行顺序很重要，即使无用的也要添加到代码里执行
							try {
								for (int i = 0; i < len; ++i){
									maker.addExp(c, r, exps[i], expStr);
								}
							} catch (ParseNodeException e) {
								e.printStackTrace();
							}
							//收集run过程中新声明变量的信息(最好记在globalVars里)
							maker.adjustVarType(globalVars);
							
							//生成3个变体，分别处理int和long和double型
							maker.setName("calculate_int(Context ctx) ");
							maker.setSeqType("int");
							cls.addMethod(maker.finish());
							
							maker.setName("calculate_long(Context ctx) ");
							maker.setSeqType("long");
							cls.addMethod(maker.finish());

							maker.setName("calculate_double(Context ctx) ");
							maker.setSeqType("double");
							cls.addMethod(maker.finish());
							
							cls.addField("private SequenceFunction srcFun;");
							
							// The assembled source goes to standard output; the method itself
							// returns null.
							System.out.println(cls.finish());
						}
					}
				}
			}
		}
		return null;
	}
	
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public boolean isFast() {
		return fast;
	}

	public void setFast(boolean fast) {
		this.fast = fast;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String finish() {
		//整理imports，字段，方法，组合整个java代码
		StringBuffer sb = new StringBuffer();
		sb.append("package com.quatafen.optimize.function;");  //这里的包目前是写死的，不方便将后续代码单独拿出来
		sb.append(System.lineSeparator());
		
		List<String> imports = getImports();
		for (String imp :imports) {
			sb.append(imp);
			sb.append(System.lineSeparator());
		}
		sb.append(System.lineSeparator());
		
		// className ends with its own opening brace, which the "}" appended at the end closes.
		sb.append("public class " + className);
		sb.append(System.lineSeparator());
		
		List<String> fields = getFields();
		for (String f :fields) {
			sb.append(f);
			sb.append(System.lineSeparator());
		}
		sb.append(System.lineSeparator());
		
		List<String> methods = this.methods;
		for (String m :methods) {
			sb.append(m);
			sb.append(System.lineSeparator());
		}
		sb.append(System.lineSeparator());
		
		sb.append("}");
		sb.append(System.lineSeparator());
		return sb.toString();
	}

	public void addMethod(String s) {
		methods.add(s);
	}
	
	public void addField(String s) {
		fields.add(s);
	}
	public PgmCellSet getCellSet() {
		return cellSet;
	}

	public void setCellSet(PgmCellSet cellSet) {
		this.cellSet = cellSet;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Depth-first search over left and right children: true as soon as any node in the tree is an
	 * instance of cls, false for a null tree.
	 */
	private static boolean containNode(Node home, Class<?> cls) {
		if (home == null)
			return false;
		if (cls.isInstance(home))
			return true;
		if (containNode(home.getLeft(), cls))
			return true;
		if (containNode(home.getRight(), cls))
			return true;
		return false;
	}
	
	/**
	 * Rewrites the first occurrence of src into a call of the generated class. The loop tracks
	 * nesting depth to find the ')' that matches src's '('. For "A1.run(x,y)" with src ".run(",
	 * the encrypt form gives "A1.Cls()", dropping the arguments, while the other form gives
	 * "A1.Cls(x,y)", keeping them.
	 */
	private static String strReplace(String expStr, String src, String className, boolean encrypt) {
		int len = expStr.length();
		int idx = expStr.indexOf(src);
		int cnt = 0;
		int end = -1;
		for (int i = idx + src.length(); i < len; ++i) {
			char ch = expStr.charAt(i);
			if (ch == ')') {
				if (cnt == 0) {
					end = i;
					break;
				} else {
					cnt--;
				}
			} else if (ch == '(') {
				cnt++;
			}
		}
		// With no matching ')' after src the rewrite is impossible, so the method throws instead
		// of returning a partial string.
		if (end == -1)
			throw new RuntimeException();
		
		if (encrypt){
			String result = expStr.substring(0, idx) + "." +  className + "(" + expStr.substring(end, len);
			return result;
		} else {
			end = idx + src.length();
			String result = expStr.substring(0, idx) + "." +  className + "(" + expStr.substring(end, len);
			return result;
		}
	}
	
	/**
	 * Restarts the search one character past each match start, so overlapping matches count too:
	 * "aaa" holds "aa" twice.
	 */
	private static int strCount(String str, String target) {
		String res = str;
		int count = 0;
		while (res.contains(target))
		{
			res = res.substring(res.indexOf(target) + 1);
			count++;
		}
		return count;
	}
	
	/**
	 * Same 31-multiplier polynomial as String.hashCode but in a long, e.g. "ab" gives 31*97+98 =
	 * 3105. Overflow wraps silently, and the final mask clears the sign bit so the value placed in
	 * class names is never negative.
	 */
	private static long hashCode(String str) {
		char val[] = str.toCharArray();
		long h = 0;
		for (int i = 0; i < str.length(); i++) {
	        h = 31*h + val[i];
	    }
	    return h & 0x7FFFFFFFFFFFFFFFL;
	}
	
	private byte[] compileClass(String className, String src){
		return CodeCompiler.javaCodeToBytes(className, src);
	}
	
	/**
	 * Returns null and leaves the cell untouched when the right side is not a Calc, code
	 * generation fails, or the sequence type does not resolve to int, long or double.
	 */
	private byte[] compileFunctionCalc(String fileName, PgmCellSet cellSet, Node node, int c, int r, ConcurrentHashMap<String, VarItem> globalVars) {
		long hash = hashCode(fileName);
		String name = MethodMaker.col2varName(c, r);
		// Must equal the name compileFunctions builds when it records the returned bytecode.
		String className = "SequenceFunc_" + hash + "_" + name;
		String fullClassName = "com.quatafen.optimize.function." + className;
		PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
		String expStr = cell.getExpString();
		ClassMaker cls = new ClassMaker(className + " extends Calc {", cellSet);
		cls.addImport("import java.util.Random;");
		cls.addImport("import com.quatafen.dm.*;");
		cls.addImport("import com.quatafen.expression.*;");
		cls.addImport("import com.quatafen.array.*;");               //这里要把long修改为LongArray
		cls.addImport("import com.quatafen.array.LongArray;");
		cls.addImport("import com.quatafen.expression.Calc;");
		
		CalcMethodMaker maker = new CalcMethodMaker("calculate(Context ctx) {", "public ", "Object ");
		maker.setCurrentVar("datas[i]");			//默认的变量名，表示数据项
		maker.setCurrentSeq("i");				//默认的序号名
		maker.setSeqType("SeqDefaultType");		//默认序号的类型，表示是数据项的序号
		
		Node left = node.getLeft();
		Node right = node.getRight();
		if (!(right instanceof Calc))
			return null;
		String currentVarName = MethodMaker.getVarName(left);
		maker.setCurrentVarName(currentVarName);
		
		Calc calc = (Calc)right;
		IParam param = calc.getParam();
		Expression exp = param.getLeafExpression();
		// Replaces the right operand of the parsed "~=null" root with the Calc argument's tree, so
		// the maker receives the argument in the form ~=expression.
		Expression temp = new Expression("~=null");
		temp.getHome().setRight(exp.getHome());
		
		try {
			maker.addExp(c, r, temp, null);
		} catch (ParseNodeException e) {
			if (debug) e.printStackTrace();
			return null;
		}
		
		//收集run过程中新声明变量的信息(最好记在globalVars里)
		maker.adjustVarType(globalVars);

		// A second type pass over the cell set runs only when not fast, since only then has
		// compileFunctions executed the cell set.
		if (!fast) {
			maker.adjustVarType(cellSet);
		}
		
		maker.setName("calculate(Context ctx) ");
		String seqType = maker.getSeqType();
		// Unlike the run path, only one calculate method is generated, and an unresolved type
		// means no class at all.
		if (seqType.equals("int")) {
			maker.setSeqType("int");
			cls.addMethod(maker.finish());
		} else if (seqType.equals("long")) {
			maker.setSeqType("long");
			cls.addMethod(maker.finish());
		} else if (seqType.equals("double")) {
			maker.setSeqType("double");
			cls.addMethod(maker.finish());
		} else {
			return null;
		}
		
		String clsStr = cls.finish();
		if (debug) {
			System.out.println(clsStr);
		}
		byte[] bytecode = compileClass(fullClassName, clsStr);
		// The cell text is rewritten only after compilation succeeds, so a failed compile leaves
		// the original expression in place.
		if (bytecode != null) {
			cell.setExpString(strReplace(expStr, ".(", className, this.encrypt));
		}
		return bytecode;
	}
	
	/**
	 * Same flow as compileFunctionCalc, but for a run call. Each run argument becomes a statement
	 * in order, and the resolved sequence type selects which calculate_ variant is emitted.
	 */
	private byte[] compileFunctionRun(String fileName, PgmCellSet cellSet, Node node, int c, int r, ConcurrentHashMap<String, VarItem> globalVars) {
		long hash = hashCode(fileName);
		String name = MethodMaker.col2varName(c, r);
		String className = "SequenceFunc_" + hash + "_" + name;
		String fullClassName = "com.quatafen.optimize.function." + className;
		PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
		String expStr = cell.getExpString();
		ClassMaker cls = new ClassMaker(className + " extends SequenceFunc_XXX {", cellSet);
		
		//添加默认的calculate方法
		cls.addMethod(RunMethodMaker.defaultRunMethod());
		
		//添加文件头部的import信息
		cls.addImport("import com.quatafen.dm.*;");
		cls.addImport("import com.quatafen.expression.*;");
		cls.addImport("import com.quatafen.array.*;");
		cls.addImport("import com.quatafen.array.LongArray;");    //这里要把long修改为LongArray
		cls.addImport("import com.quatafen.expression.mfn.sequence.*;");
		
		//创建代码生成工具
		RunMethodMaker maker = new RunMethodMaker("calculate(Context ctx) {", "public ", "Object ");
		maker.setCurrentVar("datas[i]");			//默认的变量名，表示数据项
		maker.setCurrentSeq("i");				//默认的序号名
		maker.setSeqType("SeqDefaultType");		//默认序号的类型，表示是数据项的序号
		
		Node left = node.getLeft();
		Node right = node.getRight();
		String currentVarName = MethodMaker.getVarName(left);
		maker.setCurrentVarName(currentVarName);
		
		try {
			// compileFunctions only calls this when the right side is a Run, so this cast holds on
			// that path.
			Run run = (Run)right;
			IParam param = run.getParam();
			
			ParamInfo2 pi = ParamInfo2.parse(param, "run", true, false);
			Expression[] exps = pi.getExpressions1();
			Expression[] assignExps = pi.getExpressions2();
			
			//run的所有参数表达式都要逐个生成函数调用代码，执行顺序很重要，即使无用的也要添加到代码里执行
			int len = exps.length;
			for (int i = 0; i < len; ++i){
				// An argument that carries an assignment target is rebuilt as an Assign node,
				// target on the left and value on the right, so the generated code performs the
				// assignment in its original position.
				if (assignExps[i] != null) {
					//这里是直接扫描run的参数是否有赋值表达式
					Assign ass = new Assign();
					ass.setLeft(assignExps[i].getHome());
					ass.setRight(exps[i].getHome());
					maker.addExp(c, r, new Expression(ass), expStr);
				} else {
					maker.addExp(c, r, exps[i], expStr);
				}
			}
		} catch (ParseNodeException e) {
			if (debug) e.printStackTrace();
			return null;
		}
		
		//收集run过程中新声明变量的信息(最好记在globalVars里)
		maker.adjustVarType(globalVars);
		
		if (!fast) {
			maker.adjustVarType(cellSet);
		}

		String seqType = maker.getSeqType();
		if (seqType.equals("int")) {
			maker.setName("calculate_int(Context ctx) ");
			maker.setSeqType("int");
			cls.addMethod(maker.finish());
		} else if (seqType.equals("long")) {
			maker.setName("calculate_long(Context ctx) ");
			maker.setSeqType("long");
			cls.addMethod(maker.finish());
		} else if (seqType.equals("double")) {
			maker.setName("calculate_double(Context ctx) ");
			maker.setSeqType("double");
			cls.addMethod(maker.finish());
		} else if (fast){
			//类型不确定时生成3个变体，分别处理int和long和double型
			maker.setName("calculate_int(Context ctx) ");
			maker.setSeqType("int");
			cls.addMethod(maker.finish());
			
			maker.setName("calculate_long(Context ctx) ");
			maker.setSeqType("long");
			cls.addMethod(maker.finish());

			maker.setName("calculate_double(Context ctx) ");
			maker.setSeqType("double");
			cls.addMethod(maker.finish());
			
		} else {
			return null;
		}
		
		String clsStr = cls.finish();
		if (debug) {
			System.out.println(clsStr);
		}
		byte[] bytecode = compileClass(fullClassName, clsStr);
		if (bytecode != null) {
			cell.setExpString(strReplace(expStr, ".run(", className, this.encrypt));
		}
		return bytecode;
	}
	
	/**
	 * 编译脚本文件里的函数，生成java代码字节码文件
	 * @param fileName  脚本文件名
	 * @param cellSet  脚本内容，输入
	 */
	public List<Object> compileFunctions(String fileName, PgmCellSet cellSet) {
		List<Object> files =  new ArrayList<Object>();
		if (!fast) {
			SplxCompiler.loadFunctions();
			cellSet.execute();  //执行脚本用于分析全局变量
		}
		
		long hash = hashCode(fileName);
		int col = cellSet.getColCount();
		int row = cellSet.getRowCount();
		ConcurrentHashMap<String, VarItem> globalVars = new ConcurrentHashMap<String, VarItem>();
		for (int r = 1; r <= row; ++r){
			for (int c = 1; c <= col; ++c){
				String name = MethodMaker.col2varName(c, r);
				PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
				Expression exp = cell.getExpression();
				String expStr = cell.getExpString();
				// Cells with no parsed expression or no text are skipped.
				if (exp != null && expStr != null) {
					Node node = exp.getHome();
					if (node instanceof Assign) {
						//赋值运算的右侧一定是单元格表达式，递归分析右侧单元格的引用列表
						RunMethodMaker.searchVar(node, globalVars);
					} else if (containNode(node, Calc.class) )  {
						byte[] bytecode = compileFunctionCalc(fileName, cellSet, node, c, r, globalVars);
						if (bytecode != null) {
							String className = "SequenceFunc_" + hash + "_" + name;
							String fullClassName = "com.quatafen.optimize.function." + className;
							files.add(fullClassName);
							files.add(bytecode);
						}
					} else {
						//非赋值运算字段名就是单元格名，添加字段名到globalVars里，后面的单元格就可以替换成该字段名
						VarItem csvar = new VarItem(name, null, null, true, true);
						csvar.setR(r);
						csvar.setC(c);
						globalVars.put(name, csvar);
						String className = "SequenceFunc_" + hash + "_" + name;
						String fullClassName = "com.quatafen.optimize.function." + className;
						
						Node right = node.getRight();
						//只处理含一个run()函数的语句
						if (right instanceof Run && strCount(expStr, ".run(") == 1) {
							byte[] bytecode = compileFunctionRun(fileName, cellSet, node, c, r, globalVars);
							if (bytecode != null) {
								files.add(fullClassName);
								files.add(bytecode);
							}
						}
					}
				}
			}
		}
		
		try {
			//写出已替换函数调用后的网格
			ByteArrayOutputStream os = new ByteArrayOutputStream(10240);
			CellSetUtil.writePgmCellSet(os, cellSet);
			os.close();
			// The cell set goes first, so the list reads [cellSetBytes, name1, bytes1, name2,
			// bytes2, ...]; because the rewrites were made in place, it already refers to the
			// generated classes.
			files.add(0, os.toByteArray());
			return files;
		} catch (Exception e) {
			// A serialization failure returns null, discarding any classes compiled above.
			return null;
		}
	}
	
}
