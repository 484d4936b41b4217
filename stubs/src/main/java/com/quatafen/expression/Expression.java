// Stand-in for the missing calculation engine: an expression parsed from text into a node tree
// (literals, arithmetic, comparison, logic, cell/field/parameter references, functions).
package com.quatafen.expression;

import java.util.List;

import com.quatafen.array.IArray;
import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.operator.DotOperator;

public class Expression {
	/** The expression that always gives null. */
	public static final Expression NULL = new Expression(new Constant(null));

	private String expStr;
	private Node home;
	private ICellSet cs;

	public Expression(String str) {
		this(null, null, str);
	}

	public Expression(Context ctx, String str) {
		this(null, ctx, str);
	}

	public Expression(ICellSet cs, Context ctx, String str) {
		this.cs = cs;
		this.expStr = str;
		if (str == null || str.trim().length() == 0) {
			home = new Constant(null);
		} else {
			home = new ExpressionParser(cs, ctx, str).parse();
			home.checkValidity();
		}
	}

	public Expression(Node home) {
		this.home = home;
	}

	public Node getHome() {
		return home;
	}

	public Object calculate(Context ctx) {
		return home.calculate(ctx);
	}

	public IArray calculateAll(Context ctx) {
		return home.calculateAll(ctx);
	}

	/**
	 * Like calculateAll, but only for the members whose sign in signArray equals sign; the
	 * others get null.
	 */
	public IArray calculateAll(Context ctx, IArray signArray, boolean sign) {
		return home.calculateAll(ctx, signArray, sign);
	}

	/**
	 * The cell that the expression refers to, for a plain cell reference.
	 */
	public INormalCell calculateCell(Context ctx) {
		if (home instanceof CSVariable) {
			return ((CSVariable) home).getSourceCell();
		} else if (home instanceof CurrentCell) {
			return ((CurrentCell) home).getCell();
		}
		throw new RQException(toString() + " is not a cell reference");
	}

	/**
	 * The same expression parsed again for the context.
	 */
	public Expression newExpression(Context ctx) {
		if (expStr == null) {
			return new Expression(home);
		}
		return new Expression(cs, ctx, expStr);
	}

	public boolean isConstExpression() {
		return home instanceof Constant;
	}

	/**
	 * The index of the field of the structure that the expression refers to (a name or #n), -1
	 * if it is not a plain field reference.
	 */
	public int getFieldIndex(DataStruct ds) {
		if (home instanceof UnknownSymbol) {
			return ds.getFieldIndex(((UnknownSymbol) home).getName());
		} else if (home instanceof FieldId) {
			int f = ((FieldId) home).getFieldIndex();
			return f < ds.getFieldCount() ? f : -1;
		}
		return -1;
	}

	/**
	 * Adds the bare names used in the expression (field or variable names) to the list.
	 */
	public void getUsedFields(Context ctx, List<String> list) {
		addUsedFields(home, list);
	}

	private static void addUsedFields(Node node, List<String> list) {
		if (node == null) {
			return;
		}
		if (node instanceof UnknownSymbol) {
			String name = ((UnknownSymbol) node).getName();
			if (!list.contains(name)) {
				list.add(name);
			}
		}
		addUsedFields(node.getLeft(), list);
		addUsedFields(node.getRight(), list);
		if (node instanceof Function) {
			addUsedFields(((Function) node).getParam(), list);
		}
	}

	private static void addUsedFields(IParam param, List<String> list) {
		if (param == null) {
			return;
		}
		if (param.isLeaf()) {
			addUsedFields(param.getLeafExpression().getHome(), list);
		} else {
			for (int i = 0; i < param.getSubSize(); ++i) {
				addUsedFields(param.getSub(i), list);
			}
		}
	}

	public Object assign(Object value, Context ctx) {
		return home.assign(value, ctx);
	}

	public void optimize(Context ctx) {
		home = home.optimize(ctx);
	}

	/**
	 * Adds the cells referred to in the expression to the list.
	 */
	public void getUsedCells(List<INormalCell> list) {
		addUsedCells(home, list);
	}

	private static void addUsedCells(Node node, List<INormalCell> list) {
		if (node == null) {
			return;
		}
		if (node instanceof CSVariable) {
			INormalCell cell = ((CSVariable) node).getSourceCell();
			if (!list.contains(cell)) {
				list.add(cell);
			}
		}
		addUsedCells(node.getLeft(), list);
		addUsedCells(node.getRight(), list);
		if (node instanceof Function) {
			addUsedCells(((Function) node).getParam(), list);
		}
	}

	private static void addUsedCells(IParam param, List<INormalCell> list) {
		if (param == null) {
			return;
		}
		if (param.isLeaf()) {
			addUsedCells(param.getLeafExpression().getHome(), list);
		} else {
			for (int i = 0; i < param.getSubSize(); ++i) {
				addUsedCells(param.getSub(i), list);
			}
		}
	}

	/**
	 * The name a field computed by this expression gets: the field or variable name for a plain
	 * reference, the source text otherwise.
	 */
	public String getFieldName() {
		return getIdentifierName();
	}

	/**
	 * The field name with #n taken from the structure.
	 */
	public String getFieldName(DataStruct ds) {
		if (home instanceof FieldId) {
			int f = ((FieldId) home).getFieldIndex();
			if (f < ds.getFieldCount()) {
				return ds.getFieldName(f);
			}
		}
		return getFieldName();
	}

	/**
	 * The bare name for a field, parameter or member-field reference; the text otherwise.
	 */
	public String getIdentifierName() {
		Node node = home;
		if (node instanceof UnknownSymbol) {
			return ((UnknownSymbol) node).getName();
		} else if (node instanceof VarParam) {
			return ((VarParam) node).getParam().getName();
		} else if (node instanceof DotOperator && node.getRight() instanceof FieldRef) {
			return ((FieldRef) node.getRight()).getName();
		} else if (node instanceof FieldRef) {
			return ((FieldRef) node).getName();
		}
		String str = toString();
		if (str != null && str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
			return str.substring(1, str.length() - 1);
		}
		return str;
	}

	public String toString() {
		if (expStr != null) {
			return expStr;
		}
		return home == null ? null : home.toString();
	}
}
