/*
 * Speeds up SPL cell expressions by turning typed arithmetic and comparison sub-expressions into
 * generated Java classes. openSplx reads a cell set, parses each cell's tip into variable types
 * and optional code snippets, and hands each cell to a parse overload. parse collects candidate
 * sub-expressions, compile infers a numeric type from the declared variable types, parseNode
 * translates the node tree into Java source while recording variables in a NodeInfo, and the
 * private compile(NodeInfo) builds and compiles a Function subclass. Each compiled class is
 * registered in FunctionLib, and its call text replaces the matching source text in the cell.
 * compile(String, String) and run hand their work to the compile package.
 */
package com.quatafen.trial.optimize;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.compile.DataType;
import com.quatafen.compile.VarItem;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Constant;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.Operator;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.VarParam;
import com.quatafen.expression.fn.math.Cos;
import com.quatafen.expression.fn.math.Pow;
import com.quatafen.expression.fn.math.Sin;
import com.quatafen.expression.fn.math.Sqrt;
import com.quatafen.expression.mfn.sequence.Derive;
import com.quatafen.expression.mfn.sequence.Select;
import com.quatafen.expression.operator.Add;
import com.quatafen.expression.operator.And;
import com.quatafen.expression.operator.Divide;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.expression.operator.Equals;
import com.quatafen.expression.operator.Greater;
import com.quatafen.expression.operator.Multiply;
import com.quatafen.expression.operator.NotEquals;
import com.quatafen.expression.operator.NotGreater;
import com.quatafen.expression.operator.NotSmaller;
import com.quatafen.expression.operator.Smaller;
import com.quatafen.expression.operator.Subtract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Optimizes the SPL code by integrating TRIAL Java compiler
 *
 */
public class Optimizer {
	/**
	 * int type
	 */
	public static final int TYPE_INT = 1;
	/**
	 * long type
	 */
	public static final int TYPE_LONG = 2;
	/**
	 * double type
	 */
	public static final int TYPE_DOUBLE = 3;
	/**
	 * boolean type
	 */
	public static final int TYPE_BOOL = 4;	
	/**
	 * sequence or Table type
	 */
	public static final int TYPE_TABLE = 5;
	/**
	 * Object type
	 */
	public static final int TYPE_OBJECT = 6;
	/**
	 * unknown type
	 */
	public static final int TYPE_NONE = Integer.MAX_VALUE;
	
	/**
	 * int, long, double, boolean, sequence, Object
	 */
	public static final String[] TYPE_NAMES = new String[] { "", "int", "long",
			"double", "boolean", "Table", "Object", "" };
	
	/**
	 * Compiles the SPL code file
	 * @param filePath file path of SPL code to compile
	 * @param arg space-separated arguments
	 */
	public static Object compile(String filePath, String arg) {
		// A null argument string yields an empty array; splitting on single spaces means adjacent
		// spaces produce empty arguments, e.g. "a  b" gives three entries.
		String[] args = new String[0];
		if (arg != null) {
			args = arg.split(" ");
		}
		return com.quatafen.compile.SplxCompiler.compile(filePath, args);
	}

	/**
	 * Executes the compiled program 
	 * @param cellSet compiled Java program from compile API
	 */
	public static Object run(PgmCellSet cellSet) {
		return com.quatafen.compile.CellSetUtil2.execute(cellSet);
	}
	
	/**
	 * Open a SPL file to prepare running, optimizing it if it is a .splx source file
	 * @param file .splb or .splx file
	 */
	public static PgmCellSet open(String file) {
		// Dispatch is by extension only: .splb files are opened as they are without type-directed
		// rewriting, .splx files are rewritten by openSplx, and any other extension returns null.
		if (file.endsWith(".splb")) {
			return com.quatafen.compile.SplxCompiler.open(file);
		} else if (file.endsWith(".splx")) {
			return openSplx(file);
		}
		return null;
	}

	/**
	 * Open a SPL file to prepare running
	 * 
	 * @param file the file path
	 * @return programmable cell set for the SPL file
	 */
	public static PgmCellSet openSplx(String file) {
		// Running total of replacements across every cell, printed when the scan finishes.
		int cnt = 0;

		try {
			PgmCellSet cellSet = AppUtil.readCellSet(file);
			int col = cellSet.getColCount();
			int row = cellSet.getRowCount();
			// Rows and columns are 1-based and inclusive, so every cell of the grid is visited in
			// row-major order.
			for (int r = 1; r <= row; r++) {
				for (int c = 1; c <= col; c++) {
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					if (cell.getExpression() != null) {
						if (cell.getExpString() == null) {
							continue;
						}

						// The tip text is the only source of type declarations and code snippets
						// for a cell, so cells without one are left untouched.
						String tip = cell.getTip();
						if (tip == null) {
							continue;
						}

						CommandLineParser parser = new CommandLineParser(tip);
						List<String> codes = parser.getCodes();
						// key: variable name, default like A,B,C...Z
						// value: type, such as.1: int,2: long,3: double,4: bool, 5: sequence, 6: object
						Map<String, ParamType> types = parser.getVariableTypes();
						// Without at least one declared type nothing could be typed, so the cell
						// is skipped.
						if (types.size() == 0) {
							continue;
						}

						// When the tip lists code snippets, only snippets that literally occur in
						// the cell text are compiled and replaced; otherwise the whole expression
						// tree is searched for candidates by the two-argument parse.
						if (codes.size() > 0) {
							for (String code : parser.getCodes()) {
								if (cell.getExpString().indexOf(code) != -1) {
									cnt += parse(cell, code, types);
								}
							}
						} else {
							cnt += parse(cell, types);
						}
					}
				}
			}
			System.out
					.println("Optimization done! Number of optimized items: "
							+ cnt);
			return cellSet;
		} catch (Exception e) {
			// Failures while reading or scanning are rethrown unchecked; failures inside a single
			// parse call do not reach here because both parse overloads return 0 instead.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses name:type declarations separated by semicolons into a map of type codes. Line breaks
	 * are removed first, and segments that contain a parenthesis or do not split into exactly two
	 * parts on a colon are ignored. Only int, long, double, bool and boolean are recognised, and
	 * nothing is trimmed, so "A: int" is dropped. Example: "A:int;\nB:double;C:Table" gives {A=1,
	 * B=3}; C is dropped because Table is not matched.
	 */
	public static ConcurrentHashMap<String, Integer> getTypes(String typeStr) {
		ConcurrentHashMap<String, Integer> types = new ConcurrentHashMap<>();

		// convert the content to a one-line string
		typeStr = typeStr.replaceAll("\r", "");
		typeStr = typeStr.replaceAll("\n", "");

		// split with ;
		String[] lines = typeStr.split(";");
		for (String line : lines) {
			if (line == null || line.contains("(")) {
				continue;
			}
			
			// split to name : type
			String[] subs = line.split(":");
			if (subs.length != 2 || subs[0] == null || subs[1] == null) {
				continue;
			}
			
			Integer ty = null;
			if (subs[1].equals("int")) {
				ty = TYPE_INT;
			} else if (subs[1].equals("long")) {
				ty = TYPE_LONG;
			} else if (subs[1].equals("double")) {
				ty = TYPE_DOUBLE;
			} else if (subs[1].equals("bool") || subs[1].equals("boolean")) {
				ty = TYPE_BOOL;
			}
			if (ty != null) {
				types.put(subs[0], ty);
			}
		}
		return types;
	}

	/**
	 * Counts non-overlapping occurrences by resuming the search just past each match; for example
	 * "aaaa" with "aa" counts 2, not 3. Callers use the count only to decide whether a replacement
	 * is needed.
	 */
	private static int countSubstringOccurrences(String text, String subStr) {
		int count = 0;
		int index = 0;

		while ((index = text.indexOf(subStr, index)) != -1) {
			count++;
			index += subStr.length();
		}

		return count;
	}
	
	/**
	 * Compiles one tip-listed snippet and replaces every literal occurrence of it in the cell text
	 * with the generated call, e.g. "A*B" inside "=A*B+1" becomes "=Node_<hash>()+1". Returns 1
	 * when the cell text changed and 0 otherwise; on any exception the cell is left as it was and
	 * 0 is returned.
	 */
	private static int parse(PgmNormalCell cell, String code, Map<String, ParamType> types) {		
		if (types == null) {
			return 0;
		}
		
		String expStr = cell.getExpString();
		try {
			Expression e = new Expression(code);
			String nodeStr = compile(e, types);
			if (nodeStr != null) {
				int num = countSubstringOccurrences(expStr, code);
				if (num > 0) {
					// Pattern.quote makes the snippet match as literal text, so characters such as
					// * or ( in SPL code are not read as regex syntax.
					expStr = expStr.replaceAll(Pattern.quote(code), nodeStr);
				}
			}
		} catch (Exception e) {
			return 0;
		}

		boolean changed = !expStr.equals(cell.getExpString());
		cell.setExpString(expStr);
		return changed ? 1 : 0;
	}

	/**
	 * Compiles each candidate found by getExps2 and replaces its text in the cell with the
	 * generated call, counting one per replaced expression. The cell text is written only after
	 * the loop, so an exception in any candidate discards all earlier replacements and returns 0.
	 */
	private static int parse(PgmNormalCell cell, Map<String, ParamType> types) {
		Expression exp = cell.getExpression();
		if (types == null) {
			return 0;
		}
		int cnt = 0;
		String expStr = cell.getExpString();
		try {
			List<Expression> list = new ArrayList<Expression>();
			// The list ends with the whole cell expression, so inner expressions are tried before
			// the outer ones that contain them; once an inner text is replaced, an outer text
			// containing it is no longer found, num is 0 and no replacement is counted.
			getExps2(exp, list, types);
			for (Expression e : list) {
				String s = e.getIdentifierName();
				String nodeStr = compile(e, types);
				if (nodeStr != null) {
					int num = countSubstringOccurrences(expStr, s);
					if (num > 0) {
						expStr = expStr.replaceAll(Pattern.quote(s), nodeStr);
						cnt++;
					}
				}
			}

		} catch (Exception e) {
			return 0;
		}

		cell.setExpString(expStr);
		return cnt;
	}

	/**
	 * Gets all Expressions in an Expression object
	 * @param exp  SPL expression
	 * @param list expression list in exp, it will be filled when return
	 */
	public static void getExps(Expression exp, List<Expression> list) {
		// Collects in post-order: expressions nested in the root node are added first and the root
		// expression last.
		getSubExps(exp.getHome(), list);
		list.add(exp);
	}

	private static void getExps2(Expression exp, List<Expression> list,
			Map<String, ParamType> types) {
		getSubExps2(exp.getHome(), list, types);
		list.add(exp);
	}

	/**
	 * Descends through both operands of each operator and adds the argument expressions of derive,
	 * option-less select, sqrt, pow, sin and cos, each after its own sub-expressions. Any other
	 * node, including plain variables and constants, adds nothing and ends the descent.
	 */
	private static void getSubExps(Node node, List<Expression> list) {
		if (node instanceof Operator) {
			getSubExps(node.getLeft(), list);
			getSubExps(node.getRight(), list);
		} else if (node instanceof Derive) {
			Derive derive = (Derive) node;
			IParam param = derive.getParam();
			// Only the expressions returned by getExpressions1 of the parsed derive parameters are
			// visited.
			ParamInfo2 pi = ParamInfo2.parse(param, "run", true, false);
			Expression[] exps = pi.getExpressions1();
			for (Expression exp : exps) {
				getSubExps(exp.getHome(), list);
				list.add(exp);
			}
		} else if (node instanceof Select) {
			String opt = ((Select) node).getOption();
			// A select carrying any option is not searched.
			if (opt == null) {
				Expression[] exps = ((Select) node).getParamExpressions(null,
						false);
				for (Expression exp : exps) {
					getSubExps(exp.getHome(), list);
					list.add(exp);
				}
			}
		} else if (node instanceof Sqrt) {// sqrt(x)
			Sqrt sqrt = (Sqrt) node;
			IParam param = sqrt.getParam();
			// A leaf parameter is the one-argument form; otherwise the first two sub-parameters
			// are taken as x and y, and further ones are ignored.
			if (param.isLeaf()) {
				Expression leafExp = param.getLeafExpression();
				getSubExps(leafExp.getHome(), list);
				list.add(leafExp);
			} else {
				// sqrt(x,y)
				IParam sub0 = param.getSub(0);
				IParam sub1 = param.getSub(1);
				Expression exp1 = sub0.getLeafExpression();
				Expression exp2 = sub1.getLeafExpression();

				getSubExps(exp1.getHome(), list);
				list.add(exp1);

				getSubExps(exp2.getHome(), list);
				list.add(exp2);
			}
		} else if (node instanceof Pow) {// pow(x)
			Pow pow = (Pow) node;
			IParam param = pow.getParam();
			if (param.isLeaf()) {
				Expression leafExp = param.getLeafExpression();
				getSubExps(leafExp.getHome(), list);
				list.add(leafExp);
			} else {
				// pow(x,y)
				IParam sub0 = param.getSub(0);
				IParam sub1 = param.getSub(1);
				Expression exp1 = sub0.getLeafExpression();
				Expression exp2 = sub1.getLeafExpression();

				getSubExps(exp1.getHome(), list);
				list.add(exp1);

				getSubExps(exp2.getHome(), list);
				list.add(exp2);
			}
		} else if (node instanceof Sin) {
			Sin sin = (Sin) node;
			IParam param = sin.getParam();
			Expression leafExp = param.getLeafExpression();
			getSubExps(leafExp.getHome(), list);
			list.add(leafExp);
		} else if (node instanceof Cos) {
			Cos cos = (Cos) node;
			IParam param = cos.getParam();
			Expression leafExp = param.getLeafExpression();
			getSubExps(leafExp.getHome(), list);
			list.add(leafExp);
		}
	}

	/**
	 * Narrower walk used by the whole-cell parse: it descends through operators and derive
	 * arguments as getSubExps does, ignores the math functions, and from an option-less select
	 * adds only argument expressions whose root is an operator, without descending into them.
	 */
	private static void getSubExps2(Node node, List<Expression> list,
			Map<String, ParamType> types) {
		if (node instanceof Operator) {
			getSubExps2(node.getLeft(), list, types);
			getSubExps2(node.getRight(), list, types);
		} else if (node instanceof Derive) {
			Derive derive = (Derive) node;
			IParam param = derive.getParam();
			ParamInfo2 pi = ParamInfo2.parse(param, "run", true, false);
			Expression[] exps = pi.getExpressions1();
			for (Expression exp : exps) {
				getSubExps2(exp.getHome(), list, types);
				list.add(exp);
			}
		} else if (node instanceof Select) {
			String opt = ((Select) node).getOption();
			if (opt == null) {
				Expression[] exps = ((Select) node).getParamExpressions(null,
						false);
				for (Expression exp : exps) {
					Node home = exp.getHome();
					if (home instanceof Operator) {
						list.add(exp);
					}
				}
			}
		}
	}

	/**
	 * Looks up the declared type code for a variable, falling back to the entry keyed "default"
	 * and then to TYPE_NONE. Example: with only default:double declared, every variable resolves
	 * to 3.
	 */
	private static int getType(String var, Map<String, ParamType> types) {
		if (types.containsKey(var)) {
			return types.get(var).getType();
		} else if (types.containsKey("default")) {
			return types.get("default").getType();//default type
		} else {
			return TYPE_NONE;
		}
	}

	/**
	 * Judges the node type: int, long or double
	 * @param node SPL node from SPL expression 
	 * @param types types of identifiers from command line, such as: A:int;...
	 * @return node type
	 */
	public static int getNodeType(Node node, Map<String, ParamType> types) {
		// Named variables (unknown symbols, cell variables and variable parameters) are typed by
		// their declared name before any structural rule is tried.
		String name = getVarName(node);
		if (name != null) {
			return getType(name, types);
		}

		// For a field access such as x.price, the field name rather than the record variable
		// decides the type, so price:double makes the whole access double.
		if ((node instanceof DotOperator) && (node.getRight() instanceof FieldRef)) {
			name = ((FieldRef) node.getRight()).getName();
			if (name != null) {
				return getType(name, types);
			}
		}

		// Operand types combine by taking the larger code, which relies on the order int < long <
		// double < boolean < Table < Object < none; any untyped operand makes the result
		// TYPE_NONE. Example: A:int and B:double give max(1,3)=3 for A+B.
		if (node instanceof Operator) {
			int t1 = getNodeType(node.getLeft(), types);
			int t2 = getNodeType(node.getRight(), types);
			return Integer.max(t1, t2);
		} else if ((node instanceof Sqrt) || (node instanceof Sin) || (node instanceof Cos)) {
			return TYPE_DOUBLE;
		} else if (node instanceof Pow) {
			IParam param = ((Pow)node).getParam();
			// One-argument pow squares its argument and keeps its type; the two-argument form
			// becomes Math.pow and so is double.
			if(param.isLeaf()) {
				return getNodeType(param.getLeafExpression().getHome(), types);
			}
			return TYPE_DOUBLE;
		} else if ((node instanceof Constant) && (((Constant) node).getValue() instanceof Number)) {
			// A numeric literal takes the lowest type, so the typed operand decides.
			return TYPE_INT;
		} else {
			// Anything else, including non-numeric constants and functions not listed above, is
			// untyped.
			return TYPE_NONE;
		}
	}

	private static String getVarName(UnknownSymbol symbol) {
		return symbol.getName();
	}

	private static String getVarName(VarParam vp) {
		return vp.getParam().getName();
	}

	private static String getVarName(CSVariable cs) {
		// A cell reference is typed under the variable name MethodMaker derives from the source
		// cell's column and row, so declarations must use that name.
		return com.quatafen.compile.MethodMaker.col2varName(cs.getSourceCell().getCol(), cs.getSourceCell().getRow());
	}

	private static String getVarName(Node node) {
		if (node instanceof UnknownSymbol) {
			return getVarName((UnknownSymbol) node);
		} else if (node instanceof CSVariable) {
			return getVarName((CSVariable) node);
		} else if (node instanceof VarParam) {
			return getVarName((VarParam) node);
		} else {
			return null;
		}
	}

	/**
	 * Compiles an SPL expression
	 * @param exp SPL expression
	 * @param types types of identifiers from command line, such as: A:int;...
	 * @return identifier name or null
	 */
	public static String compile(Expression exp, Map<String, ParamType> types) {
		Node home = exp.getHome();

		NodeInfo info = new NodeInfo();
		String newExpStr = null;
		if (home instanceof DotOperator) {
			Node right = home.getRight();
			boolean isDerive = right instanceof Derive;
		}
		
		// For an operator root the type is the larger of both operand types, and an unknown type
		// ends compilation with null so the caller leaves the text unchanged.
		if (home instanceof Operator) {
			Node left = home.getLeft();
			Node right = home.getRight();

			int t1 = getNodeType(left, types);
			int t2 = getNodeType(right, types);
			int t = Integer.max(t1, t2);
			if (t > TYPE_OBJECT) { // type not known
				return null;
			}

			// parseNode returns the Java expression text and also fills info with the node fields
			// and typed locals that the generated method needs.
			newExpStr = parseNode(home, t, info);
		} else {
			int t = getNodeType(home, types);
			newExpStr = parseNode(home, t, info);
		}
		
		info.setExp(newExpStr);
		// Compiling also writes the class name into info, which the return statement below depends
		// on.
		Class<? extends Function> cls = (Class<? extends Function>) compile(info);
		
		if (cls == null) {
			return null;
		}

		// Registering under the simple class name lets SPL text call the new function as
		// Node_<hash>(), the string returned to replace the original text.
		FunctionLib.addFunction(cls.getSimpleName(), cls);
		return info.getClassName() + "()";
	}

	/**
	 * Translates an SPL node into Java source text for the given type code. Variables and field
	 * accesses become Java locals computed at run time from a stored SPL node, recorded in info
	 * when it is not null; operators, sin, cos, sqrt and pow become Java operators or Math calls.
	 * Unsupported node kinds, and comparison or division operators under a type they do not
	 * handle, fall through to a RuntimeException, which the parse callers turn into 0.
	 */
	private static String parseNode(Node node, int type, NodeInfo info) {
		if (node instanceof Operator) {
			if (node instanceof DotOperator) {
				// The right side is parsed first; when it is a field reference, the left side is
				// parsed with a null info so its variable is not declared, because only the
				// combined access value is needed. Example: A.price at double yields local
				// A__price = (Double)A__price_Node.calculate(ctx), where A__price_Node is built
				// from the SPL text A.price.
				String right = parseNode(node.getRight(), type, info);
				String left;
				if (node.getRight() instanceof FieldRef) {
					left = parseNode(node.getLeft(), type, null);
				} else {
					left = parseNode(node.getLeft(), type, info);
				}

				String name = left + "__" + right;
				String nodeName = name + "_Node";
				String typeName = TYPE_NAMES[type];
				VarItem localVar = new VarItem(name, new DataType(typeName),
						"(" + upperFirstChar(typeName) + ")" + nodeName
								+ ".calculate(ctx)");
				VarItem nodeVar = new VarItem(nodeName, null, left + "."
						+ right);

				if (info != null) {
					info.addLocalVar(localVar);
					info.addNodeVar(nodeVar);
				}

				return name;
			}
			
			String left = parseNode(node.getLeft(), type, info);
			String right = parseNode(node.getRight(), type, info);

			// Integer and long equality use ==, while double equality uses Double.compare, which
			// treats NaN as equal to itself and -0.0 as different from 0.0.
			if (node instanceof Equals) {
				if (type == TYPE_INT) {
					return left + "==" + right;
				} else if (type == TYPE_LONG) {
					return left + "==" + right;
				} else if (type == TYPE_DOUBLE) {
					// x==5 => Double.compare(x, 5)==0
					return "Double.compare(" + left + ", " + right + ")==0";
				}
			} else if (node instanceof NotEquals) {
				if (type == TYPE_INT) {
					return left + "!=" + right;
				} else if (type == TYPE_LONG) {
					return left + "!=" + right;
				} else if (type == TYPE_DOUBLE) {
					// x<>5 => Double.compare(x, 5)!=0
					return "Double.compare(" + left + ", " + right + ")!=0";
				}
			} else if (node instanceof Greater) {
				// Strict comparisons emit the same Java operator for every type.
				return left + ">" + right;
			} else if (node instanceof Smaller) {
				return left + "<" + right;
			} else if (node instanceof NotGreater) {
				// x<=5
				if (type == TYPE_INT) {
					return left + "<=" + right;
				} else if (type == TYPE_LONG) {
					return left + "<=" + right;
				} else if (type == TYPE_DOUBLE) {
					return left + "<=" + right;
				}
			} else if (node instanceof NotSmaller) {
				// x>=5
				if (type == TYPE_INT) {
					return left + ">=" + right;
				} else if (type == TYPE_LONG) {
					return left + ">=" + right;
				} else if (type == TYPE_DOUBLE) {
					return left + ">=" + right;
				}
			} else if (node instanceof Add) {
				// Operands are wrapped in parentheses so each translated side keeps its own
				// precedence, e.g. A-(B+C) becomes (A)-((B)+(C)).
				return "(" + left + ")+(" + right + ")";
			} else if (node instanceof Multiply) {
				return "(" + left + ")*(" + right + ")";
			} else if (node instanceof Divide) {
				// Integer and long division cast both sides to double, so 7/2 yields 3.5 rather
				// than the truncated 3 that Java integer division gives.
				if (type == TYPE_INT) {
					// x/y => ((double)x)/((double)y)
					return "((double)" + left + ")/" + "((double)" + right
							+ ")";
				} else if (type == TYPE_LONG) {
					return "((double)" + left + ")/" + "((double)" + right
							+ ")";
				} else if (type == TYPE_DOUBLE) {
					return "(" + left + ")/(" + right + ")";
				}
			} else if (node instanceof Subtract) {
				// x - y
				return "(" + left + ")-(" + right + ")";
			} else if (node instanceof And) {
				// x && y
				return "(" + left + ")&&(" + right + ")";
			}
		} 
		
		if (node instanceof Sin) {
			String s = parseNode(((Sin) node).getParam().getLeafExpression()
					.getHome(), type, info);
			return "Math.sin(" + s + ")";
		} else if (node instanceof Cos) {
			String s = parseNode(((Cos) node).getParam().getLeafExpression()
					.getHome(), type, info);
			return "Math.cos(" + s + ")";
		} else if (node instanceof Sqrt) {
			// sqrt
			IParam param = ((Sqrt) node).getParam();
			if (param.isLeaf()) {
				String s = parseNode(param.getLeafExpression().getHome(), type,
						info);
				return "Math.sqrt(" + s + ")";
			} else {
				// sqrt(x,n) => Math.pow(x,1 / (n))
				IParam sub0 = param.getSub(0);
				IParam sub1 = param.getSub(1);
				String s0 = parseNode(sub0.getLeafExpression().getHome(), type,
						info);
				String s1 = parseNode(sub1.getLeafExpression().getHome(), type,
						info);
				// For non-double types the root index is cast so that 1/(n) is computed in
				// floating point; with int n=2 this gives 0.5 instead of 0.
				if (type != TYPE_DOUBLE) {
					s1 = "(double)" + s1;
				}
				return "Math.pow(" + s0 + ",1 / (" + s1 + "))";
			}
		} else if (node instanceof Pow) {
			// pow(x) => x*x
			Pow pow = (Pow) node;
			IParam param = pow.getParam();
			if (param.isLeaf()) {
				String s = parseNode(param.getLeafExpression().getHome(), type,
						info);
				// Single-argument pow is expanded to a product that repeats the argument text and
				// keeps its type, e.g. pow(A) becomes (A)*(A).
				return "(" + s + ")*(" + s + ")";
			} else {
				// pow(x,y) => Math.pow(x,y)
				IParam sub0 = param.getSub(0);
				IParam sub1 = param.getSub(1);
				String s0 = parseNode(sub0.getLeafExpression().getHome(), type,
						info);
				String s1 = parseNode(sub1.getLeafExpression().getHome(), type,
						info);
				return "Math.pow(" + s0 + "," + s1 + ")";
			}
		} else if (node instanceof UnknownSymbol) {
			// x
			String name = ((UnknownSymbol) node).getName();
			String nodeName = name + "_Node";
			String typeName = TYPE_NAMES[type];
			VarItem localVar = new VarItem(name, new DataType(typeName), "("
					+ upperFirstChar(typeName) + ")" + nodeName
					+ ".calculate(ctx)");
			VarItem nodeVar = new VarItem(nodeName, null, name);

			if (info != null) {
				info.addLocalVar(localVar);
				info.addNodeVar(nodeVar);
			}

			return name;
		} else if (node instanceof FieldRef) {
			// x.B, x.pos(9).price, Table1.xx
			return ((FieldRef) node).getName();
		} else if (node instanceof Constant) {
			Object val = ((Constant) node).getValue();
			return val.toString();
		} else {
			// Any node kind without a translation aborts the whole translation, with the node's
			// own string as the message.
			throw new RuntimeException(node.toString());
		}
	}

	/**
	 * Produces the boxed class name used in the generated casts: int maps to Integer as a special
	 * case, and other names only have their first letter raised, so double, long and boolean give
	 * Double, Long and Boolean while Table and Object stay unchanged. Null or empty input is
	 * returned as is.
	 */
	private static String upperFirstChar(String word) {
		if (word == null || word.isEmpty()) {
			return word;
		} else if (word.equals("int")) {
			return "Integer"; // the cast target of int is Integer, not "Int"
		}

		StringBuilder sb = new StringBuilder(word);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

		return sb.toString();
	}

	/**
	 * Builds Java source for a Function subclass from info and compiles it in memory. Each node
	 * variable becomes a field holding a parsed SPL node, calculate(Context) declares the typed
	 * locals and evaluates the translated expression, and optimize returns the instance itself.
	 * The class name comes from info.hashCode() and is written back into info only after
	 * compilation, so callers read it after this call.
	 */
	private static Class<?> compile(NodeInfo info) {
		String clsName = "Node_" + info.hashCode();
		StringBuffer sb = new StringBuffer();
		sb.append("package com.quatafen.optimize.function;");
		sb.append(System.lineSeparator());
		sb.append("import com.quatafen.dm.*;");
		sb.append("import com.quatafen.expression.*;");
		sb.append("import com.quatafen.array.*;");
		sb.append("import com.quatafen.array.LongArray;");
		sb.append("import com.quatafen.expression.mfn.sequence.*;");
		sb.append("import com.quatafen.compile.function.*;");
		sb.append("import com.quatafen.compile.op.*;");
		sb.append("import com.quatafen.dm.op.*;");
		sb.append(System.lineSeparator());
		sb.append("public class " + clsName + " extends Function {");
		sb.append(System.lineSeparator());
		
		HashMap<String, VarItem> nodeVars = info.getNodeVars();
		for (Map.Entry<String, VarItem> entry : nodeVars.entrySet()) {
			VarItem item = entry.getValue();
			// Each field initialiser embeds the recorded SPL text in a Java string literal, so the
			// node is parsed once per instance and reused by every calculate call.
			sb.append("Node " + item.getName() + "= new Expression(\""
					+ item.getInitValue() + "\").getHome()");
			sb.append(";");
			sb.append(System.lineSeparator());
		}
		
		sb.append("public Object calculate(Context ctx) {");
		sb.append(System.lineSeparator());

		String expStr = info.getExp();
		// When the translated expression splits into several conjuncts, they are evaluated one at
		// a time so evaluation stops at the first false part.
		List<String> strs = com.quatafen.compile.CompilerUtil.splitByAnd(expStr);
		if(strs.size() > 1) {
			sb.append("boolean flag;");
			sb.append(System.lineSeparator());
			
			List<String> outs = new ArrayList<String>();
			HashMap<String, VarItem> localVars = info.getLocalVars();
			
			int len = strs.size();
			for(int i = 0; i < len; i++) {
				String str = strs.get(i);
				Set<String> strSets = com.quatafen.compile.CompilerUtil.extractVariables(str);
				
				// Each local is declared just before the first conjunct that uses it, tracked in
				// outs, so values needed only by later conjuncts are not calculated once an
				// earlier one fails. Example: for (A>1)&&(B<2), A is declared and tested first,
				// and B is only calculated when A>1 holds.
				for (Map.Entry<String, VarItem> entry : localVars.entrySet()) {
					VarItem item = entry.getValue();
					String key = entry.getKey();
					if(strSets.contains(key) && !outs.contains(key)) {
						outs.add(key);
						sb.append(item.getType() + " " + item.getName() + "=" + item.getInitValue());
						sb.append(";");
						sb.append(System.lineSeparator());
					}
				}

				sb.append("flag = " + str + ";");
				sb.append(System.lineSeparator());
				
				// Every conjunct except the last returns FALSE as soon as it fails; the last one
				// decides the result below.
				if(i != len -1 ) {
					// not last one
					sb.append("if (!flag) {\r\n"
							+ "			return Boolean.FALSE; \r\n"
							+ "		}");
					sb.append(System.lineSeparator());
				}
			}
			
			sb.append("if (flag) {\r\n"
					+ "			return Boolean.TRUE; \r\n"
					+ "		} else {\r\n"
					+ "			return Boolean.FALSE;\r\n"
					+ "		}");
			sb.append(System.lineSeparator());
			
		}else {
			// With a single condition or a plain arithmetic expression, all locals are declared up
			// front in the map's iteration order.
			HashMap<String, VarItem> localVars = info.getLocalVars();
			for (Map.Entry<String, VarItem> entry : localVars.entrySet()) {
				VarItem item = entry.getValue();
				sb.append(item.getType() + " " + item.getName() + "=" + item.getInitValue());
				sb.append(";");
				sb.append(System.lineSeparator());
			}
			
			sb.append("return " + info + ";");
		}

		sb.append(System.lineSeparator());
		sb.append("}");
		sb.append(System.lineSeparator());
		sb.append("	public Node optimize(Context ctx) {\r\n"
					+ "		return this;\r\n"
					+ "	}");
		sb.append(System.lineSeparator());
		
		sb.append("}");

		String src = sb.toString();
		String fullClassName = "com.quatafen.optimize.function." + clsName;
		com.quatafen.compile.CodeCompiler.debug = true;
		// The fully qualified name passed here must match the package line emitted at the top of
		// the source.
		Class<?> cls = com.quatafen.compile.CodeCompiler.compile0(fullClassName, src);
		info.setClassName(clsName);
		info.setFullClassName(fullClassName);
		return cls;
	}

}
