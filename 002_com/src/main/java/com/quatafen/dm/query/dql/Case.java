/*
 * Models a conditional expression, either a value-matching case or a chain of condition tests. The
 * parts are set after construction through setCase, and every traversal, comparison and rendering
 * method reads them. When and then entries pair up by index, and the optional field and default
 * parts are visited around them.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

class Case extends INode {
	private ExpNode field;
	private List<ExpNode> whenList;
	private List<ExpNode> thenList;
	private ExpNode defaultExp;

	public Case() {
	}

	/**
	 * Must be called before any other method, since the traversals iterate both lists without a
	 * null check. thenList needs at least as many entries as whenList because it is read with the
	 * same index; field and defaultExp may be null.
	 */
	public void setCase(ExpNode field, List<ExpNode> whenList,
			List<ExpNode> thenList, ExpNode defaultExp) {
		this.field = field;
		this.whenList = whenList;
		this.thenList = thenList;
		this.defaultExp = defaultExp;
	}

	public void listFieldNode(List<FieldNode> ay) {
		if (field != null) {
			field.listFieldNode(ay);
		}
		for (ExpNode node : whenList) {
			node.listFieldNode(ay);
		}
		for (ExpNode node : thenList) {
			node.listFieldNode(ay);
		}
		if (defaultExp != null) {
			defaultExp.listFieldNode(ay);
		}
	}

	public void listGatherNode(List<GatherNode> ay) {
		if (field != null) {
			field.listGatherNode(ay);
		}
		for (ExpNode node : whenList) {
			node.listGatherNode(ay);
		}
		for (ExpNode node : thenList) {
			node.listGatherNode(ay);
		}
		if (defaultExp != null) {
			defaultExp.listGatherNode(ay);
		}
	}

	/**
	 * Compares field and default with isSameExp, requires equal whenList sizes, then compares each
	 * when and then pair at the same index; any mismatch returns false.
	 */
	public boolean isEquals(INode obj) {
		if (!(obj instanceof Case)) {
			return false;
		}
		Case exp = (Case) obj;
		if (isSameExp(field, exp.field) && isSameExp(defaultExp, exp.defaultExp)) {
			int len = whenList.size();
			if (len != exp.whenList.size()) {
				return false;
			}
			for (int i = 0; i < len; ++i) {
				if (!isSameExp(whenList.get(i), exp.whenList.get(i))
						|| !isSameExp(thenList.get(i), exp.thenList.get(i))) {
					return false;
				}
			}
			return isSameExp(defaultExp, exp.defaultExp);
		}
		return false;
	}

	public void replaceTableNode(INode table) {
		if (field != null) {
			field.replaceTableNode(table);
		}
		for (ExpNode node : whenList) {
			node.replaceTableNode(table);
		}
		for (ExpNode node : thenList) {
			node.replaceTableNode(table);
		}
		if (defaultExp != null) {
			defaultExp.replaceTableNode(table);
		}
	}

	/**
	 * A null field selects the test form: two pairs and a default render as "if(w1:t1,w2:t2;d)".
	 * Otherwise the matched field comes first, as in "case(f,w1:t1,w2:t2;d)", so every pair is
	 * preceded by a comma.
	 */
	public void toExpression(StringBuffer sb) {
		int size;
		if (field == null) {
			sb.append("if(");
			size = whenList.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					sb.append(",");
				}
				whenList.get(i).toExpression(sb);
				sb.append(":");
				thenList.get(i).toExpression(sb);
			}
		} else {
			sb.append("case(");
			field.toExpression(sb);
			size = whenList.size();
			for (int i = 0; i < size; ++i) {
				sb.append(",");
				whenList.get(i).toExpression(sb);
				sb.append(":");
				thenList.get(i).toExpression(sb);
			}
		}
		// The default follows a semicolon and is left out entirely when absent, giving for example
		// "if(w1:t1)".
		if (defaultExp != null) {
			sb.append(";");
			defaultExp.toExpression(sb);
		}
		sb.append(")");
	}
	
	/**
	 * Same layout as toExpression, but each child writes its final form.
	 */
	public void toFinalExpression(StringBuffer sb) {
		int size;
		if (field == null) {
			sb.append("if(");
			size = whenList.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					sb.append(",");
				}
				whenList.get(i).toFinalExpression(sb);
				sb.append(":");
				thenList.get(i).toFinalExpression(sb);
			}
		} else {
			sb.append("case(");
			field.toFinalExpression(sb);
			size = whenList.size();
			for (int i = 0; i < size; ++i) {
				sb.append(",");
				whenList.get(i).toFinalExpression(sb);
				sb.append(":");
				thenList.get(i).toFinalExpression(sb);
			}
		}
		if (defaultExp != null) {
			sb.append(";");
			defaultExp.toFinalExpression(sb);
		}
		sb.append(")");
	}
}
