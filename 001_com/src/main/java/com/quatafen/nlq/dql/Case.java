/*
 * Holds a conditional expression with when and then expressions paired by index and an optional
 * default. With no switch field it renders as if(...); with one it renders as case(field,...). The
 * default follows a semicolon. The no-argument constructor leaves every field null, so setCase
 * must be called before any other method, because whenList and thenList are iterated with no null
 * check. Each tree walk visits the field, then all whens, then all thens, then the default,
 * skipping the field and default when they are null.
 */
package com.quatafen.nlq.dql;

import java.util.List;

class Case extends INode {
	private ExpNode field;
	private List<ExpNode> whenList;
	private List<ExpNode> thenList;
	private ExpNode defaultExp;

	public Case() {
	}

	/**
	 * thenList must have at least as many entries as whenList, since equality and rendering read
	 * thenList.get(i) for each index of whenList.
	 */
	public void setCase(ExpNode field, List<ExpNode> whenList, List<ExpNode> thenList, ExpNode defaultExp) {
		this.field = field;
		this.whenList = whenList;
		this.thenList = thenList;
		this.defaultExp = defaultExp;
	}

	@Override
	public void listFieldNode(List<FieldNode> out) {
		if (field != null) {
			field.listFieldNode(out);
		}

		for (ExpNode exp : whenList) {
			exp.listFieldNode(out);
		}

		for (ExpNode exp : thenList) {
			exp.listFieldNode(out);
		}

		if (defaultExp != null) {
			defaultExp.listFieldNode(out);
		}
	}

	@Override
	public void listGatherNode(List<GatherNode> out) {
		if (field != null) {
			field.listGatherNode(out);
		}

		for (ExpNode exp : whenList) {
			exp.listGatherNode(out);
		}

		for (ExpNode exp : thenList) {
			exp.listGatherNode(out);
		}

		if (defaultExp != null) {
			defaultExp.listGatherNode(out);
		}
	}

	@Override
	public boolean isEquals(INode node) {
		if (!(node instanceof Case)) {
			return false;
		}

		Case other = (Case) node;
		if (!isSame(field, other.field)) {
			return false;
		}

		if (!isSame(defaultExp, other.defaultExp)) {
			return false;
		}

		// Only the whenList sizes are compared; thenList is read at the same indexes and is
		// expected to have matching length.
		int count = whenList.size();
		if (count != other.whenList.size()) {
			return false;
		}

		for (int i = 0; i < count; ++i) {
			if (!isSame(whenList.get(i), other.whenList.get(i))) {
				return false;
			}

			if (!isSame(thenList.get(i), other.thenList.get(i))) {
				return false;
			}
		}

		return isSame(defaultExp, other.defaultExp);
	}

	@Override
	public void replaceTableNode(INode leftNode) {
		if (field != null) {
			field.replaceTableNode(leftNode);
		}

		for (ExpNode exp : whenList) {
			exp.replaceTableNode(leftNode);
		}

		for (ExpNode exp : thenList) {
			exp.replaceTableNode(leftNode);
		}

		if (defaultExp != null) {
			defaultExp.replaceTableNode(leftNode);
		}
	}

	@Override
	public void toExpression(StringBuffer out) {
		// Without a field, each when is a condition of its own: when a>1, then x, default y
		// renders if(a>1:x;y).
		if (field == null) {
			out.append("if(");
			int size = whenList.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					out.append(",");
				}

				whenList.get(i).toExpression(out);
				out.append(":");
				thenList.get(i).toExpression(out);
			}
		} else {
			out.append("case(");
			field.toExpression(out);

			int size = whenList.size();
			for (int i = 0; i < size; ++i) {
				// A comma goes before every pair because the field is written first: field f, when
				// 1, then x renders case(f,1:x).
				out.append(",");
				whenList.get(i).toExpression(out);
				out.append(":");
				thenList.get(i).toExpression(out);
			}
		}

		// The default is set off with a semicolon, not a comma, so it cannot be confused with
		// another when:then pair.
		if (defaultExp != null) {
			out.append(";");
			defaultExp.toExpression(out);
		}

		out.append(")");
	}

	@Override
	public void toFinalExpression(StringBuffer out) {
		if (field == null) {
			out.append("if(");
			int size = whenList.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					out.append(",");
				}

				whenList.get(i).toFinalExpression(out);
				out.append(":");
				thenList.get(i).toFinalExpression(out);
			}
		} else {
			out.append("case(");
			field.toFinalExpression(out);

			int size = whenList.size();
			for (int i = 0; i < size; ++i) {
				out.append(",");
				whenList.get(i).toFinalExpression(out);
				out.append(":");
				thenList.get(i).toFinalExpression(out);
			}
		}

		if (defaultExp != null) {
			out.append(";");
			defaultExp.toFinalExpression(out);
		}

		out.append(")");
	}
}
