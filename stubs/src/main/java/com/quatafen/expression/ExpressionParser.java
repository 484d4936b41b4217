// Stand-in for the missing calculation engine: recursive-descent parser from expression text to
// the node tree (comma, assignments, || && relations, + - & |, * / % \ ^, unary ! - +, member
// access, element/move references, literals, names and function calls).
package com.quatafen.expression;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.expression.fn.PCSFunction;
import com.quatafen.expression.operator.*;
import com.quatafen.util.Variant;

final class ExpressionParser {
	private final ICellSet cs;
	private final Context ctx;
	private final String text;
	private final int len;
	private int pos;

	ExpressionParser(ICellSet cs, Context ctx, String text) {
		this.cs = cs;
		this.ctx = ctx;
		this.text = text;
		this.len = text.length();
	}

	Node parse() {
		Node node = parseComma();
		skipWs();
		if (pos < len) {
			throw error("unexpected \"" + text.charAt(pos) + "\"");
		}
		return node;
	}

	private RQException error(String msg) {
		return new RQException(msg + " at position " + (pos + 1) + " in expression: " + text);
	}

	private void skipWs() {
		while (pos < len && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private char peek(int offset) {
		int i = pos + offset;
		return i < len ? text.charAt(i) : '\0';
	}

	private boolean startsWith(String s) {
		return text.startsWith(s, pos);
	}

	private static Node binary(Node op, Node left, Node right) {
		op.setLeft(left);
		op.setRight(right);
		return op;
	}

	private Node parseComma() {
		Node node = parseAssign();
		while (true) {
			skipWs();
			if (peek(0) == ',') {
				pos++;
				node = binary(new Comma(), node, parseAssign());
			} else {
				return node;
			}
		}
	}

	private Node parseAssign() {
		Node left = parseOr();
		skipWs();
		Node op = null;
		int skip = 2;
		char c = peek(0);
		if (c == '=' && peek(1) != '=') {
			op = new Assign();
			skip = 1;
		} else if (peek(1) == '=') {
			switch (c) {
			case '+': op = new AddAssign(); break;
			case '-': op = new SubtractAssign(); break;
			case '*': op = new MultiplyAssign(); break;
			case '/': op = new DivideAssign(); break;
			case '%': op = new ModAssign(); break;
			case '\\': op = new IntDivideAssign(); break;
			case '&': op = new UnionAssign(); break;
			case '|': op = new ConjAssign(); break;
			case '^': op = new ISectAssign(); break;
			default: break;
			}
		}
		if (op == null) {
			return left;
		}
		pos += skip;
		return binary(op, left, parseAssign());
	}

	private Node parseOr() {
		Node node = parseAnd();
		while (true) {
			skipWs();
			if (startsWith("||")) {
				pos += 2;
				node = binary(new Or(), node, parseAnd());
			} else {
				return node;
			}
		}
	}

	private Node parseAnd() {
		Node node = parseRelation();
		while (true) {
			skipWs();
			if (startsWith("&&")) {
				pos += 2;
				node = binary(new And(), node, parseRelation());
			} else {
				return node;
			}
		}
	}

	private Node parseRelation() {
		Node node = parseAdditive();
		while (true) {
			skipWs();
			Node op;
			if (startsWith("==")) {
				op = new Equals();
				pos += 2;
			} else if (startsWith("!=")) {
				op = new NotEquals();
				pos += 2;
			} else if (startsWith(">=")) {
				op = new NotSmaller();
				pos += 2;
			} else if (startsWith("<=")) {
				op = new NotGreater();
				pos += 2;
			} else if (peek(0) == '>') {
				op = new Greater();
				pos++;
			} else if (peek(0) == '<') {
				op = new Smaller();
				pos++;
			} else {
				return node;
			}
			node = binary(op, node, parseAdditive());
		}
	}

	private Node parseAdditive() {
		Node node = parseMultiplicative();
		while (true) {
			skipWs();
			char c = peek(0);
			char n = peek(1);
			Node op;
			int skip = 1;
			if (c == '+' && n != '=') {
				op = new Add();
			} else if (c == '-' && n != '=') {
				op = new Subtract();
			} else if (c == '&' && n != '&' && n != '=') {
				op = new Union();
			} else if (c == '|' && n != '|' && n != '=') {
				op = new Conj();
			} else if (c == '@' && n == '+') {
				op = new MemAdd();
				skip = 2;
			} else if (c == '@' && n == '-') {
				op = new MemSubtract();
				skip = 2;
			} else {
				return node;
			}
			pos += skip;
			node = binary(op, node, parseMultiplicative());
		}
	}

	private Node parseMultiplicative() {
		Node node = parseUnary();
		while (true) {
			skipWs();
			char c = peek(0);
			char n = peek(1);
			Node op;
			int skip = 1;
			if (n == '=' && (c == '*' || c == '/' || c == '%' || c == '\\' || c == '^')) {
				return node;
			} else if (c == '*') {
				op = new Multiply();
			} else if (c == '/') {
				op = new Divide();
			} else if (c == '%') {
				op = new Mod();
			} else if (c == '\\') {
				op = new Diff();
			} else if (c == '^') {
				op = new ISect();
			} else if (c == '@' && n == '*') {
				op = new MemMultiply();
				skip = 2;
			} else if (c == '@' && n == '/') {
				op = new MemDivide();
				skip = 2;
			} else if (c == '@' && n == '%') {
				op = new MemMod();
				skip = 2;
			} else if (c == '@' && n == '\\') {
				op = new MemIntDivide();
				skip = 2;
			} else {
				return node;
			}
			pos += skip;
			node = binary(op, node, parseUnary());
		}
	}

	private Node parseUnary() {
		skipWs();
		char c = peek(0);
		if (c == '!' && peek(1) != '=') {
			pos++;
			return binary(new Not(), null, parseUnary());
		} else if (c == '-') {
			pos++;
			Node operand = parseUnary();
			if (operand instanceof Constant && ((Constant) operand).getValue() instanceof Number) {
				return new Constant(Variant.negate(((Constant) operand).getValue()));
			}
			return binary(new Negative(), null, operand);
		} else if (c == '+') {
			pos++;
			return binary(new Plus(), null, parseUnary());
		}
		return parsePostfix(parsePrimary());
	}

	private Node parsePostfix(Node node) {
		while (true) {
			skipWs();
			char c = peek(0);
			if (c == '.' && !Character.isDigit(peek(1))) {
				pos++;
				skipWs();
				node = parseMember(node);
			} else if (c == '(') {
				String inner = enclosed('(', ')');
				ElementRef ref = new ElementRef();
				ref.setLeft(node);
				ref.setParameter(cs, ctx, inner);
				node = ref;
			} else if (c == '[') {
				String inner = enclosed('[', ']');
				Move move = new Move();
				move.setLeft(node);
				move.setParameter(cs, ctx, inner);
				node = move;
			} else if (c == '{') {
				String inner = enclosed('{', '}');
				Moves moves = new Moves();
				moves.setLeft(node);
				moves.setParameter(cs, ctx, inner);
				node = moves;
			} else {
				return node;
			}
		}
	}

	private Node parseMember(Node left) {
		DotOperator dot = new DotOperator();
		dot.setLeft(left);
		char c = peek(0);
		if (c == '~') {
			pos++;
			dot.setRight(new CurrentElement());
			return dot;
		} else if (c == '#') {
			pos++;
			dot.setRight(new CurrentSeq());
			return dot;
		} else if (c == '(') {
			String inner = enclosed('(', ')');
			Calc calc = new Calc();
			calc.setFunctionName("calc");
			calc.setParameter(cs, ctx, inner);
			dot.setRight(calc);
			return dot;
		}

		String name;
		if (c == '\'') {
			// a quoted member name, as in ~.'field'
			int end = text.indexOf('\'', pos + 1);
			if (end < 0) {
				throw error("unclosed quote");
			}
			name = text.substring(pos + 1, end);
			pos = end + 1;
		} else {
			name = readName();
		}
		if (name == null) {
			throw error("a member name is expected after \".\"");
		}
		String option = readOption();
		skipWs();
		if (peek(0) == '(') {
			String inner = enclosed('(', ')');
			MemberFunction fn = FunctionLib.newMemberFunction(name);
			if (fn == null) {
				throw error("unknown member function " + name);
			}
			for (MemberFunction f = fn; f != null; f = f.getNextFunction()) {
				f.setOption(option);
				f.setParameter(cs, ctx, inner);
			}
			dot.setRight(fn);
		} else {
			if (option != null) {
				throw error("\"(\" is expected after " + name + "@" + option);
			}
			dot.setRight(new FieldRef(name));
		}
		return dot;
	}

	private Node parsePrimary() {
		skipWs();
		if (pos >= len) {
			throw error("an operand is missing");
		}
		char c = text.charAt(pos);
		if (c == '(') {
			String inner = enclosed('(', ')');
			if (inner.trim().length() == 0) {
				throw error("empty parentheses");
			}
			return new ExpressionParser(cs, ctx, inner).parse();
		} else if (c == '[') {
			String inner = enclosed('[', ']');
			ValueList list = new ValueList();
			list.setParameter(cs, ctx, inner);
			return list;
		} else if (c == '"') {
			return new Constant(readString());
		} else if (c == '\'') {
			int end = text.indexOf('\'', pos + 1);
			if (end < 0) {
				throw error("unclosed quote");
			}
			String name = text.substring(pos + 1, end);
			pos = end + 1;
			return new UnknownSymbol(name);
		} else if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
			return new Constant(readNumber());
		} else if (c == '~') {
			pos++;
			return new CurrentElement();
		} else if (c == '#') {
			pos++;
			if (Character.isDigit(peek(0))) {
				int start = pos;
				while (pos < len && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
				return new FieldId(Integer.parseInt(text.substring(start, pos)));
			} else if (isNameStart(peek(0))) {
				String name = readName();
				INormalCell cell = findCell(name);
				if (cell == null) {
					throw error("#" + name + " does not name a cell");
				}
				return new ForCellCurSeq(cell);
			}
			return new CurrentSeq();
		} else if (c == '@' && !isNameStart(peek(1))) {
			pos++;
			return new CurrentCell(cs);
		} else if (isNameStart(c)) {
			return parseName();
		}
		throw error("unexpected \"" + c + "\"");
	}

	private Node parseName() {
		String name = readName();
		String option = readOption();
		skipWs();
		if (peek(0) == '(') {
			int save = pos;
			String inner = enclosed('(', ')');
			Function fn = FunctionLib.newFunction(name);
			if (fn != null) {
				fn.setOption(option);
				fn.setParameter(cs, ctx, inner);
				return fn;
			}
			if (cs instanceof PgmCellSet) {
				PgmCellSet.FuncInfo info = ((PgmCellSet) cs).getFuncInfo(name);
				if (info != null) {
					PCSFunction pcs = new PCSFunction(info);
					pcs.setOption(option);
					pcs.setParameter(cs, ctx, inner);
					return pcs;
				}
			}
			if (option == null && (findCell(name) != null || findParam(name) != null)) {
				pos = save;
				return nameNode(name);
			}
			throw error("unknown function " + name);
		}
		if (option != null) {
			throw error("\"(\" is expected after " + name + "@" + option);
		}
		if (name.equals("true")) {
			return new Constant(Boolean.TRUE);
		} else if (name.equals("false")) {
			return new Constant(Boolean.FALSE);
		} else if (name.equals("null")) {
			return new Constant(null);
		}
		return nameNode(name);
	}

	private Node nameNode(String name) {
		INormalCell cell = findCell(name);
		if (cell != null) {
			return new CSVariable(cell);
		}
		Param param = findParam(name);
		if (param != null) {
			return new VarParam(param);
		}
		return new UnknownSymbol(name);
	}

	private INormalCell findCell(String name) {
		if (cs == null) {
			return null;
		}
		int i = 0;
		int n = name.length();
		while (i < n && name.charAt(i) >= 'A' && name.charAt(i) <= 'Z') {
			i++;
		}
		if (i == 0 || i == n) {
			return null;
		}
		for (int j = i; j < n; ++j) {
			if (!Character.isDigit(name.charAt(j))) {
				return null;
			}
		}
		int col = 0;
		for (int j = 0; j < i; ++j) {
			col = col * 26 + (name.charAt(j) - 'A' + 1);
		}
		int row = Integer.parseInt(name.substring(i));
		if (row < 1 || row > cs.getRowCount() || col > cs.getColCount()) {
			return null;
		}
		return cs.getCell(row, col);
	}

	private Param findParam(String name) {
		if (ctx == null) {
			return null;
		}
		return ctx.getParam(name);
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c > 0x7f;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c > 0x7f;
	}

	private String readName() {
		if (pos >= len || !isNameStart(text.charAt(pos))) {
			return null;
		}
		int start = pos;
		while (pos < len && isNamePart(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	/**
	 * Reads "@opts" directly after a function name.
	 */
	private String readOption() {
		if (peek(0) != '@') {
			return null;
		}
		if (peek(1) == '(') {
			// an empty option
			pos++;
			return null;
		}
		if (!Character.isLetterOrDigit(peek(1))) {
			return null;
		}
		int start = ++pos;
		while (pos < len && Character.isLetterOrDigit(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (pos < len) {
			char c = text.charAt(pos++);
			if (c == '"') {
				if (peek(0) == '"') {
					sb.append('"');
					pos++;
					continue;
				}
				return sb.toString();
			} else if (c == '\\' && pos < len) {
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (pos + 4 <= len) {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
					} else {
						sb.append(e);
					}
					break;
				default: sb.append(e); break;
				}
			} else {
				sb.append(c);
			}
		}
		throw error("unclosed string");
	}

	private Object readNumber() {
		int start = pos;
		if (startsWith("0x") || startsWith("0X")) {
			pos += 2;
			while (pos < len && Character.digit(text.charAt(pos), 16) >= 0) {
				pos++;
			}
			long v = Long.parseLong(text.substring(start + 2, pos), 16);
			if (peek(0) == 'L') {
				pos++;
				return v;
			}
			return v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
		}
		boolean isDecimal = false;
		while (pos < len && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		if (peek(0) == '.' && Character.isDigit(peek(1))) {
			isDecimal = true;
			pos++;
			while (pos < len && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		if ((peek(0) == 'e' || peek(0) == 'E')
				&& (Character.isDigit(peek(1)) || ((peek(1) == '-' || peek(1) == '+') && Character.isDigit(peek(2))))) {
			isDecimal = true;
			pos += 2;
			while (pos < len && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		String s = text.substring(start, pos);
		if (isDecimal) {
			return Double.valueOf(s);
		}
		if (peek(0) == 'L') {
			pos++;
			return Long.valueOf(s);
		}
		long v = Long.parseLong(s);
		return v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
	}

	/**
	 * Reads a bracketed part starting at the opening char and returns the text between the
	 * brackets, skipping nested brackets and quoted strings.
	 */
	private String enclosed(char open, char close) {
		int end = scanClosing(text, pos);
		if (end < 0) {
			throw error("\"" + open + "\" is not closed");
		}
		String inner = text.substring(pos + 1, end);
		pos = end + 1;
		return inner;
	}

	/**
	 * Index of the bracket closing the one at start, or -1.
	 */
	static int scanClosing(String s, int start) {
		int depth = 0;
		int n = s.length();
		for (int i = start; i < n; ++i) {
			char c = s.charAt(i);
			if (c == '"' || c == '\'') {
				i = skipQuoted(s, i);
				if (i < 0) {
					return -1;
				}
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Index of the quote closing the one at start, or -1.
	 */
	static int skipQuoted(String s, int start) {
		char q = s.charAt(start);
		int n = s.length();
		for (int i = start + 1; i < n; ++i) {
			char c = s.charAt(i);
			if (c == '\\' && q == '"') {
				i++;
			} else if (c == q) {
				return i;
			}
		}
		return -1;
	}
}
