/*
 * Holds helpers shared by the parser and the function tips. They register context params as global
 * variables, parse tip text made of name:type pairs and function descriptions such as
 * name@option(fields...), and classify expression nodes into byte codes (101 unknown, 1 database
 * object, 2 file, 3 sequence, 4 table, 5 cursor). They also walk expression trees to find nodes of
 * a given class and split conditions at top-level &&.
 */
package com.quatafen.compile;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.mfn.cursor.Fetch;
import com.quatafen.expression.mfn.db.CreateCursor;
import com.quatafen.expression.mfn.sequence.Select;
import com.quatafen.expression.operator.DotOperator;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语法解释器和函数提示通用的公用逻辑
 *
 */
public class CompilerUtil {

	/**
	 * Each context param becomes a VarItem whose type is inferred from its current value; an entry
	 * with the same name is replaced.
	 */
	public static void setGlobalVarsByCtx(ConcurrentHashMap<String, VarItem> globalVars, Context ctx) {
		if(globalVars==null || ctx==null) return;
		ParamList pg = ctx.getParamList();
		int len = pg.count();
		for (int i = 0; i < len; i++) {
			Param item = pg.get(i);
			String name = item.getName();
			Object value = item.getValue();
			DataType type = MethodMaker.getObjectType(value);
			globalVars.put(name, new VarItem(name, type, null));
		}
	}
	
	// 通过index指定起始点
	private static int indexOfMatch(String content, int index) {
		int len = content.length();
		int q = 0;
		for (int i = index; i < len; i++) {
			char c = content.charAt(i);
			if (c == '(')
				q++;
			else if (c == ')') {
				if (q == 0) {
					return i;
				} else {
					q--;
				}
			}
		}
        throw new RuntimeException();
	}
	
	// 解析形如@k(...).的简单形式
	private static FuncInfo parseFunc(String content) {
		if (content == null || content.length() < 2)
			return null;
		int p = content.indexOf('(');
		int p2 = -1;
		if(p!=-1){
			p2=indexOfMatch(content,p+1); //(..(..)..)
		}
		
		String name=content.substring(0, p);
		FuncInfo info = new FuncInfo(name);

		content = content.substring(p + 1, p2);
		if(content.contains("(") && content.contains(")")) {
			// 如果其中再次包含(或)
			while (content != null && content.length() > 0) {
				p = content.indexOf('(');
				if (p == -1) {
					for(String field:content.split(",")){
						info.addFields(field);
					}
					return info;
				}
				// The last comma before the nested '(' separates the plain fields from the nested
				// call's name.
				int c = content.lastIndexOf(',', p);
				if (c != -1) {
					for(String field:content.substring(0, c).split(",")){
						info.addFields(field);
					}
					content = content.substring(c + 1);
					// p is shifted so it still points at the same '(' in the shortened content.
					p = p - c - 1;
				}
				p2 = indexOfMatch(content, p + 1);
				String sub = content.substring(0, p2 + 1);
				FuncInfo subinfo = parseFunc(sub);
				if(subinfo!=null){
					subinfo.setSuperFunc(info);
					info.addSubFunc(subinfo);
				}
				if (p2 + 1 >= content.length()) {
					break;
				} else {
					if (content.charAt(p2 + 1) == ',') {
						content = content.substring(p2 + 2);
					} else {
						content = content.substring(p2 + 1);
					}
				}
			}
		}else{
			String[] fields=content.split(",");
			for(String field:fields){
				info.addFields(field);
			}
		}
		
		return info;
	}
	
	// 根据@K()的描述，得到一个具体的函数对象
	public static List<FuncInfo> getFuncByTip(String tip) {
		if(tip==null) return null;
		List<FuncInfo> list=new ArrayList<>();
		tip=tip.replaceAll("\r", "");
		tip=tip.replaceAll("\n", "");
		String[] lines=tip.split(";");
		for(String line:lines){
			if(line!=null && line.contains("(") && line.contains(")")) {
				FuncInfo info=parseFunc(line);
				list.add(info);
			}
		}
		if(list.size()==0) return null;
		return list;
	}

	// 解析形如a:int;b:int;.例子
	public static void parseTip(ConcurrentHashMap<String, String> types,
			String tip) {
		if(types==null||tip==null) return;
		tip=tip.replaceAll("\r", "");
		tip=tip.replaceAll("\n", "");
		String[] lines=tip.split(";");
		for(String line:lines){
			if(line!=null && !line.contains("(")) {
				String[] subs=line.split(":");
				if(subs.length!=2 || subs[0]==null || subs[1]==null) continue;
				types.put(subs[0], subs[1]);
			}
		}
	}

	// 返回值：101未知，4表格，1数据库对象，2文件对象
	public static byte calcExpValueType(PgmNormalCell cell,ConcurrentHashMap<String, String> types,Context ctx) {
		Object val=cell.getValue();
		if (val == null) {
			Expression exp=cell.getExpression();
			if(exp==null) return 101;
			return getNodeType(exp.getHome().getRight(),types,ctx);
		} else {
			if (val instanceof Table){// 表格
				return 4;
			}
			else if (val instanceof DBObject)
				return 1; //数据库对象
			else if (val instanceof FileObject) //文件对象
				return 2;
		}
		return 101;
	}
	
	
	public static String getNodeName(Node leftNode) {
		return MethodMaker.getVarName(leftNode);
	}

	/**
	 * Comparisons are case sensitive, so "Date" matches but "date" does not; integer, float and
	 * bool are accepted as aliases, and any other name gives null.
	 */
	public static Class<?> toJavaType(String type) {
		if (type.equals("table"))
			return Table.class;
		else if (type.equals("cursor"))
			return ICursor.class;
		else if (type.equals("sequence"))
			return Sequence.class;
		else if (type.equals("file"))
			return FileObject.class;
		else if (type.equals("int") || type.equals("integer"))
			return Integer.class;
		else if (type.equals("long"))
			return Long.class;
		else if (type.equals("double") || type.equals("float"))
			return Double.class;
		else if (type.equals("string"))
			return String.class;
		else if (type.equals("bool")||type.equals("boolean"))
			return Boolean.class;
		else if (type.equals("Date"))
			return Date.class;
		else
			return null;
	}
	
	/**
	 * The lookup order is a known type in globalVars, then an entry for the name in types, then
	 * the types entry named "default".
	 */
	public static String getType(String nodeName,
			ConcurrentHashMap<String, VarItem> globalVars,
			ConcurrentHashMap<String, String> types) {
		if (nodeName == null)
			return null;
		if (globalVars != null && globalVars.containsKey(nodeName)) {
			DataType dt = globalVars.get(nodeName).getType();
			if (!dt.getTypeName().equals(DataType.UnknownType))
				return dt.getTypeName();
		}
		if (types != null && types.containsKey(nodeName)) {
			String typeName = types.get(nodeName);
			return typeName;
		}
		if (types != null && types.containsKey("default")) {
			String typeName = types.get("default");
			return typeName;
		}
		return null;
	}
	
	// 返回值：101未知，4表格，5游标，3序列，2文件对象
	public static byte getTypeByName(String typeName,
			ConcurrentHashMap<String, String> types, Context ctx) {
		if (typeName == null)
			return 101;
		if (types != null && types.containsKey(typeName)) {
			String type = types.get(typeName).toLowerCase();
			if (type.equals("table"))
				return 4;
			else if (type.equals("cursor"))
				return 5;
			else if (type.equals("sequence"))
				return 3;
			else if (type.equals("file"))
				return 2;
		}
		return 101;
	}

	/**
	 * A type declared in types for the node's variable name wins; otherwise the node class
	 * decides: Fetch is a table, CreateCursor a cursor, a cell variable takes the class of its
	 * source cell, and a dot operator takes the class of its left operand.
	 */
	public static byte getNodeType(Node leftNode,
			ConcurrentHashMap<String, String> types, Context ctx) {
		if (leftNode == null)
			return 101;
		if(types!=null){
			String nodeName = getNodeName(leftNode);
			if (nodeName != null && types.containsKey(nodeName)) {
				String type = types.get(nodeName).toLowerCase();
				if (type.equals("table"))
					return 4;
				else if (type.equals("cursor"))
					return 5;
				else if (type.equals("sequence"))
					return 3;
				else if (type.equals("file"))
					return 2;
			}
		}

		if (leftNode instanceof Fetch)
			return 4;
		else if (leftNode instanceof CreateCursor)
			return 5;
		else if (leftNode instanceof CSVariable) {
			CSVariable csv = (CSVariable) leftNode;
			INormalCell varValue = csv.getSourceCell();
			if (varValue instanceof PgmNormalCell) {
				return CompilerUtil.calcExpValueType((PgmNormalCell) varValue, types, ctx);
			}
		} else if (leftNode instanceof DotOperator) {
			return getNodeType(leftNode.getLeft(),types,ctx);
		}
		return 101;
	}
	
	//获得往左按.排布的最左的普通参数
	public static Node getLeftNode(Node node) {
		if (node == null) return null;
		Node left=node.getLeft();
		while(left!=null){
			if(left instanceof DotOperator){
				left=left.getLeft();
				continue;
			}
			return left;
		}
		return null;
	}
	
	//根据给定的表达式节点，往下层递归找到某一类型的节点
	public static Node findNodeByClass(Node node,Class<?> objClass) {
		if (node == null) return null;
		if (objClass.isInstance(node)) {
			return node;
		}
		
		if (node instanceof Function) {
			Function fun = (Function) node;
			IParam param = fun.getParam();
			Expression[] exps=null;
			if(param!=null){
		        ParamInfo2 pi=ParamInfo2.parse(param, "", false, false);
		        exps=pi.getExpressions1();
				for (Expression exp : exps) {
					Node n=findNodeByClass(exp.getHome(), objClass);
					if (n!= null) {
						return n;
					}
				}
			}
		}
		
		Node n=findNodeByClass(node.getLeft(), objClass);
		if(n!=null) {
			return n;
		}
		n=findNodeByClass(node.getRight(), objClass);
		if (n != null) {
			return n;
		}
		return null;
	}
	
	//根据给定的表达式节点，往下层递归收集右子节点属于指定类型的所有节点
	public static void findNodeByClass2(Node node,Class<?> objClass, List<Node> list) {
		if (node == null) return;
		findNodeByClass2(node.getLeft(), objClass, list);
		Node right=node.getRight();
		if (objClass.isInstance(right)) {
			list.add(node);
		}
		findNodeByClass2(node.getRight(), objClass, list);
		//如果参数需要遍历
		if (node instanceof Function) {
			Function fun = (Function) node;
			IParam param = fun.getParam();
			Expression[] exps=null;
			if(param!=null){
		        ParamInfo2 pi=ParamInfo2.parse(param, "", false, false);
		        exps=pi.getExpressions1();
				for (Expression exp : exps) {
					findNodeByClass2(exp.getHome(), objClass, list);
				}
			}
		}
		
	}

	//获得指定编号节点
	public static Node findNode(Node node, Class<?> objClass, FuncInfo info) {
		List<Node> nodes=new ArrayList<>();
		findNodeByClass2(node,objClass,nodes);
		int num=info.getOption()==null?0:Integer.valueOf(info.getOption());
		if(nodes==null || nodes.size()==0){
			return node;
		}
		if(nodes.size()==1 || num==0){
			return nodes.get(0);
		}else{
			return nodes.get(num-1);
		}
	}
	
	//根据&&进行切分语句
	public static List<String> splitByAnd(String input) {
 		List<String> result = new ArrayList<>();
 		input = removeOuterParentheses(input.trim());//把外部包围的()去掉
 		List<String> parts = splitTopLevelAnd(input);
 		if(parts.size()==1){
 			//如果只切分出一个，说明没有可以切分的位置了
 			result.add(input);
 			return result;
 		}else{
 			for (String part : parts) {
 				result.addAll(splitByAnd(part));
 			}
 			return result;
 		}
 	}

 	private static List<String> splitTopLevelAnd(String input) {
 		List<String> parts = new ArrayList<>();
 		int start = 0;
 		int depth = 0;
 		for (int i = 0; i < input.length(); i++) {
 			char c = input.charAt(i);
 			if (c == '(') {
 				depth++;
 			} else if (c == ')') {
 				depth--;
 			} else if (c == '&' && i < input.length() - 1 && input.charAt(i + 1) == '&' && depth == 0) {
 				parts.add(input.substring(start, i).trim());
 				start = i + 2;
 				i++; // skip the next &
 			}
 		}
 		parts.add(input.substring(start).trim());
 		return parts;
 	}

 	private static String removeOuterParentheses(String input) {
 		while (input.startsWith("(") && input.endsWith(")") && isWrappedInParentheses(input)) {
 			input = input.substring(1, input.length() - 1).trim();
 		}
 		return input;
 	}

 	/**
 	 * True only when the first '(' is closed by the last character, so "(a)&&(b)" gives false once
 	 * depth returns to zero at index 2.
 	 */
 	private static boolean isWrappedInParentheses(String input) {
 		int depth = 0;
 		for (int i = 0; i < input.length(); i++) {
 			char c = input.charAt(i);
 			if (c == '(') {
 				depth++;
 			} else if (c == ')') {
 				depth--;
 			}
 			if (depth == 0 && i != input.length() - 1) {
 				return false;
 			}
 		}
 		return depth == 0;
 	}
 	
 	//提取所有的变量名
 	public static Set<String> extractVariables(String input) {
        // 存放不重复变量名的集合
        Set<String> variables = new LinkedHashSet<>();

        // 正则表达式：匹配变量名（后面不能紧跟点号）
        // \b 表示单词边界，([A-Za-z_]\w*) 匹配变量名，但后面不能有紧跟的点号
        String regex = "\\b([A-Za-z_]\\w*)\\b(?![\\s.]*\\.)";

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);

        // 匹配输入字符串
        Matcher matcher = pattern.matcher(input);

        // 查找所有匹配项
        while (matcher.find()) {
            // 收集匹配到的变量名，自动去重
            variables.add(matcher.group(1));
        }
        // The set keeps first-appearance order; for "a.b + c" the name a is dropped because a dot
        // follows it, leaving b and c.
        return variables;
    }

}
