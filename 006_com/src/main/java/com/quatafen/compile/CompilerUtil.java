package com.quatafen.compile;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.Command;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.RQException;
import com.quatafen.compile.parser.NodeParser;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Constant;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.fn.Call;
import com.quatafen.expression.fn.EnvSet;
import com.quatafen.expression.fn.If;
import com.quatafen.expression.fn.Register;
import com.quatafen.expression.mfn.cursor.Fetch;
import com.quatafen.expression.mfn.db.CreateCursor;
import com.quatafen.expression.mfn.sequence.Select;
import com.quatafen.expression.operator.DotOperator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 编译器工具类：处理集算表达式和集算脚本代码编译的各种工具方法
 */

public class CompilerUtil {
    //打印编译错误信息
    public static boolean printError = true;

    //import代码
    private static final String IMPORT_STATEMENTS =
            "package com.quatafen.compile.runtime;\n" +
                    "import java.util.Date;\n" +
                    "import java.util.HashMap;\n" +
                    "import com.quatafen.app.common.AppUtil;\n" +
                    "import com.quatafen.cellset.datamodel.PgmCellSet;"+
                    "import com.quatafen.cellset.datamodel.PgmCellSet.FuncInfo;"+
                    "import com.quatafen.array.IArray;\n" +
                    "import com.quatafen.dm.Record;\n" +
                    "import com.quatafen.dm.*;\n" +
                    "import com.quatafen.dm.cursor.*;\n" +
                    "import com.quatafen.expression.*;\n" +
                    "import com.quatafen.ide.spl.Esprocx;\n" +
                    "import com.quatafen.util.Variant;\n";

    /**
     * Field declaration placed at the top of every generated class body; compileSplx's run()
     * prologue assigns it from FunctionExecutor.ctx, so generated methods can reach the context
     * through the class.
     */
    private static final String INIT_CODE = "\tstatic Context ctx;\r\n";

    /**
     * 使用上下文变量初始化全局变量表
     * @param globalVars 全局变量表
     * @param ctx 上下文变量
     */
    public static void setGlobalVarsByCtx(ConcurrentHashMap<String, VarItem> globalVars, Context ctx) {
        // Nothing is recorded when either argument is null.
        if (globalVars == null || ctx == null) {
            return;
        }
        ParamList paramList = ctx.getParamList();
        int len = paramList.count();
        for (int i = 0; i < len; i++) {
            Param param = paramList.get(i);
            String name = param.getName();
            // The type is inferred from the parameter's value at the time of this call, and the
            // VarItem gets no initial value; a repeated name replaces the earlier entry because
            // put overwrites.
            DataType type = MethodMaker.getObjectType(param.getValue());
            globalVars.put(name, new VarItem(name, type, null));
        }
    }

    /**
     * 找到字符串中与起始位置的左括号匹配的右括号的下标
     * @param str 字符串
     * @param start 起始位置
     * @return 匹配的右括号的下标
     */
    private static int indexOfMatch(String str, int start) {
        // start is the index just after the opening '(', so match counts only nested pairs.
        // Example: in "f(a(b),c)" with start 2, the '(' at 3 raises match to 1, the ')' at 5
        // lowers it to 0, and the ')' at 8 is returned.
        int end = str.length();
        int match = 0;
        char ch;
        for (int i = start; i < end; i++) {
            ch = str.charAt(i);
            if (ch == '(') {
                match++;
            } else if (ch == ')') {
                if (match == 0) return i;
                match--;
            }
        }
        // Reached when the text ends before the bracket closes; the exception carries no message.
        throw new RuntimeException();
    }

    /**
     * 解析函数
     * @param line 函数表达式字符串
     * @return 函数信息
     */
    private static FunctionInfo parseFunc(String line) {
        // getFuncByTip only passes segments that contain both '(' and ')', so the text has at
        // least two characters there.
        if (line == null || line.length() < 2) return null;
        // s is the first '(' and e its matching ')'; the name is the text before s and the
        // arguments are the text between. Example: "f(a,g(b),c)" gives name "f" and argument text
        // "a,g(b),c".
        int s = line.indexOf('(');
        int e = -1;
        if (s != -1) {
            e = indexOfMatch(line, s + 1);
        }

        String funcName = line.substring(0, s);
        FunctionInfo func = new FunctionInfo(funcName);
        line = line.substring(s + 1, e);
        //参数还是函数则递归解析
        if (line.contains("(") && line.contains(")")) {
            while (line != null && line.length() > 0) {
                s = line.indexOf('(');
                // Finds the last comma before the '(' so that everything before it is plain fields
                // and the text after it begins with the called name; with s equal to -1 this also
                // yields -1.
                int c = line.lastIndexOf(',', s);
                // When no '(' remains, the rest is split as plain fields and the loop ends;
                // otherwise the text is cut after the comma and s is shifted by c+1 so it still
                // points at the same '('. In the trace, "a,g(b),c" becomes "g(b),c" and s moves
                // from 3 to 1.
                if (s == -1 || c != -1) {
                    for (String f : (s == -1 ? line : line.substring(0, c)).split(",")) {
                        if (f.length() > 0) func.addFields(f);
                    }
                    if (s == -1) break;
                    line = line.substring(c + 1);
                    s = s - c - 1;
                }
                // The sub-call text runs from the start of line to its matching ')', is parsed
                // recursively and linked both ways through setSuperFunc and addSubFunc.
                e = indexOfMatch(line, s + 1);
                String sub = line.substring(0, e + 1);
                FunctionInfo subFunc = parseFunc(sub);
                if (subFunc != null) {
                    subFunc.setSuperFunc(func);
                    func.addSubFunc(subFunc);
                }
                // A sub-call that is not last is followed by a comma, which is skipped; a sub-call
                // that ends the text stops the loop.
                if (e + 1 < line.length()) {
                    if (line.charAt(e + 1) == ',') {
                        e = e + 1;
                    }
                } else {
                    break;
                }
                line = line.substring(e + 1);
            }
        } else {
            // Plain arguments are split on commas. Example: "f(a,b)" gives fields "a" and "b";
            // "f()" gives none.
            String[] fields = line.split(",");
            // Empty pieces from ",," or a trailing comma are dropped, so no empty field is added.
            for (String f : fields) {
                if (f.length() > 0) func.addFields(f);
            }
        }
        return func;
    }

    /**
     * 表达式提示文本解析
     * @param tip 表达式提示文本
     * @return 函数信息列表
     */
    public static List<FunctionInfo> getFuncByTip(String tip) {
        // Returns null for a null tip, and also when no segment holds a function, so callers must
        // check for null rather than an empty list.
        if (tip == null) return null;
        List<FunctionInfo> funcs = new ArrayList<>();
        // Line breaks are removed first so that a tip spread over several lines is split only on
        // ';'.
        tip = tip.replaceAll("\r", "");
        tip = tip.replaceAll("\n", "");

        String[] lines = tip.split(";");
        for (String line : lines) {
            // Segments without both brackets are type declarations, which the parseTip methods
            // handle.
            if (line == null || (!line.contains("(") || !line.contains(")"))) {
                continue;
            }
            FunctionInfo func = parseFunc(line);
            funcs.add(func);//处理函数
        }
        if (funcs.size() == 0) {
            funcs = null;
        }
        return funcs;
    }

    /**
     * 解析结构体类型
     * @param types 类型映射表
     * @param input 输入字符串
     * @param parser 节点解析器
     */
    public static void parseStructType(ConcurrentHashMap<String, DataType> types, String input, NodeParser parser) {
        // 输入验证
        if (input == null || input.isEmpty()) {
            // Expected shape is name:Container{fields}. Example: "AA2: Table{A:int, B:Date}" gives
            // name "AA2", container "Table", and fields A of type int and B of type Date.
            throw new IllegalArgumentException("输入不能为空");
        }

        // 查找关键位置
        int colonIndex = input.indexOf(':');
        int braceStartIndex = input.indexOf('{');
        int braceEndIndex = input.lastIndexOf('}');  // 使用lastIndexOf防止字段中包含'}'

        // 验证基本结构
        if (colonIndex <= 0 || braceStartIndex <= colonIndex || braceEndIndex <= braceStartIndex) {
            throw new IllegalArgumentException("格式错误: " + input);
        }

        // 提取变量名（冒号前）
        String varName = input.substring(0, colonIndex).trim();
        if (varName.isEmpty()) {
            throw new IllegalArgumentException("变量名不能为空");
        }

        // 提取类型（冒号后，大括号前）
        String type = input.substring(colonIndex + 1, braceStartIndex).trim();
        if (type.isEmpty()) {
            throw new IllegalArgumentException("类型不能为空");
        }

        // 提取字段定义（大括号内）
        String fieldsPart = input.substring(braceStartIndex + 1, braceEndIndex).trim();

        // 验证字段部分
        if (fieldsPart.isEmpty()) {
            throw new IllegalArgumentException("字段类型不能为空");
        }

        // A Sequence whose brace text has no colon is a plain member type rather than record
        // fields; the text is handed to newSequenceType as it stands.
        if (type.equals("Sequence") && fieldsPart.indexOf(":") == -1) {
            types.put(varName, DataType.newSequenceType(fieldsPart)); //处理非字段的序表
            return;
        }

        // 解析字段定义
        String[] fieldDefinitions = fieldsPart.split("\\s*,\\s*"); // 支持逗号周围的空格
        int len = fieldDefinitions.length;
        String[] fieldNames = new String[len];
        DataType[] fieldTypes = new DataType[len];

        for (int i = 0; i < len; i++) {
            String[] parts = fieldDefinitions[i].split("\\s*:\\s*"); // 支持冒号周围的空格
            // Each field must split into exactly two non-empty parts, so "A" or "A:int:x" throws.
            if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
                throw new IllegalArgumentException("字段格式错误: " + fieldDefinitions[i]);
            }

            fieldNames[i] = parts[0].trim();
            fieldTypes[i] = new DataType(parts[1].trim());
        }

        // 创建类型对象
        StructType structType = new StructType(fieldNames, fieldTypes, parser);

        // 存储类型信息
        if (type.equals("BaseRecord")) {
            types.put(varName, DataType.newRecordType(structType));
        } else if (type.equals("Sequence")) {
            DataType memberType = DataType.newRecordType(structType);
            types.put(varName, DataType.newSequenceType(memberType));
        } else if (type.equals("ICursor")) {
            types.put(varName, DataType.newCursorType(structType));
        } else {
            types.put(varName, DataType.newTableType(structType));
        }
    }

    /**
     * 解析形如a:int;b:int的类型提示，类型名按字符串记下
     * @param types 变量名对应的类型名
     * @param tip 类型提示
     */
    public static void parseTip(ConcurrentHashMap<String, String> types, String tip) {
        // Stores raw type names such as "a:int;b:table" giving a→"int" and b→"table". Keys and
        // values are not trimmed, so spaces around the colon stay part of them.
        if (types == null || tip == null) return;
        tip = tip.replaceAll("\r", "");
        tip = tip.replaceAll("\n", "");
        String[] lines = tip.split(";");
        for (String line : lines) {
            if (line != null && !line.contains("(")) {
                String[] subs = line.split(":");
                // Segments without exactly one colon are ignored.
                if (subs.length != 2 || subs[0] == null || subs[1] == null) continue;
                types.put(subs[0], subs[1]);
            }
        }
    }

    /**
     * Same splitting as the string version but builds DataType objects: segments with '{' go to
     * parseStructType, the exact word Table gives newTableType, and any other name is passed to
     * the DataType constructor. Segments with '(' are function signatures and are skipped.
     */
    public static void parseTip(ConcurrentHashMap<String, DataType> types, String tip, NodeParser parser) {
        if (types == null || tip == null) return;
        tip = tip.replaceAll("\r", "");
        tip = tip.replaceAll("\n", "");
        //AA1: Table; AA2: string{A:int; B:Date}
        String[] lines = tip.split(";");
        for (String line : lines) {
            if (line == null || line.contains("(")) { //不处理函数，需自行做类型检查
                continue;
            }
            if (line.indexOf('{') != -1) {
                parseStructType(types, line, parser); //处理结构体类型
            } else {
                String[] subs = line.split(":");
                if (subs.length == 2 && subs[0] != null && subs[1] != null) {
                    if (subs[1].equals("Table")) {
                        types.put(subs[0], DataType.newTableType());
                    } else {
                        types.put(subs[0], new DataType(subs[1]));
                    }
                }
            }
        }
    }

    //类型判断
    public static byte calcExpValueType(PgmNormalCell cell, ConcurrentHashMap<String, String> types, Context ctx) {
        // A cell that already holds a value is classified by that value's class; otherwise the
        // right child of its expression's root node is classified through getNodeType.
        Object val = cell.getValue();
        if (val == null) {
            Expression exp = cell.getExpression();
            if (exp == null) {
                // 101 is the code used across these helpers for a type they do not recognise.
                return 101;
            } else {
                return getNodeType(exp.getHome().getRight(), types, ctx);
            }
        } else {
            if (val instanceof Table) {
                return 4;
            } else if (val instanceof DBObject) {
                return 1;
            } else if (val instanceof FileObject) {
                return 2;
            } else {
                return 101;
            }
        }
    }

    public static String getNodeName(Node node) {
        return MethodMaker.getVarName(node);
    }

    /**
     * 把tip中的类型转换为Java类型
     * @param type tip中的类型
     * @return Java类型
     */
    public static Class<?> toJavaType(String type) {
        // Names are compared exactly: all are lower case except Date, which must be capitalised.
        // An unknown name gives null, and type must not be null.
        if (type.equals("table")) {
            return Table.class;
        } else if (type.equals("cursor")) {
            return ICursor.class;
        } else if (type.equals("sequence")) {
            return Sequence.class;
        } else if (type.equals("file")) {
            return FileObject.class;
        } else if (type.equals("int") || type.equals("integer")) {
            return Integer.class;
        } else if (type.equals("long")) {
            return Long.class;
        } else if (type.equals("double") || type.equals("float")) {
            return Double.class;
        } else if (type.equals("string")) {
            return String.class;
        } else if (type.equals("bool") || type.equals("boolean")) {
            return Boolean.class;
        } else if (type.equals("Date")) {
            return Date.class;
        } else {
            return null;
        }
    }

    /**
     * 判断节点类型
     * @param name 表达式
     * @param globalVars 已声明的全局变量
     * @param types 在type提示中声明的变量类型
     * @return 类型
     */
    public static String getType(String name,
                                 ConcurrentHashMap<String, VarItem> globalVars,
                                 ConcurrentHashMap<String, String> types) {
        // Lookup order: a type already known from an earlier assignment, then the tip entry for
        // the name, then the tip's "default" entry, else null.
        if (name == null) return null;
        if (globalVars != null && globalVars.containsKey(name)) { //如果在前面已经赋值，则直接取类型
            DataType dt = globalVars.get(name).getType();
            // A global whose type is still UnknownType falls through to the tips. Example: x
            // recorded as UnknownType and tips holding x:"table" gives "table".
            if (!dt.getTypeName().equals("UnknownType")) {
                return dt.getTypeName();
            }
        }
        if (types != null && types.containsKey(name)) {
            return types.get(name);
        }

        // A tip such as default:table assigns that type to every name that has no entry of its
        // own.
        if (types != null && types.containsKey("default")) { //允许在tip中设定默认类型
            return types.get("default");
        }

        return null;
    }

    public static byte getTypeByName(String name, ConcurrentHashMap<String, String> types, Context ctx) {
        if (name == null) return 101;
        //从缓存取
        if (types != null && types.containsKey(name)) {
            // The tip value is lower-cased, so "Table" and "TABLE" both map to 4; type names
            // outside these four give 101.
            String type = types.get(name).toLowerCase();
            if (type.equals("table")) {
                return 4;
            } else if (type.equals("cursor")) {
                return 5;
            } else if (type.equals("sequence")) {
                return 3;
            } else if (type.equals("file")) {
                return 2;
            }
        }
        return 101;
    }

    public static byte getNodeType(Node node, ConcurrentHashMap<String, String> types, Context ctx) {
        if (node == null) {
            return 101;
        }
        // Tip types are tried first by the node's variable name; a tip naming a type other than
        // these four falls through to the class checks below.
        if (types != null) {
            //从缓存取
            String nodeName = getNodeName(node);
            if (nodeName != null && types.containsKey(nodeName)) {
                String type = types.get(nodeName).toLowerCase();
                if (type.equals("table")) {
                    return 4;
                } else if (type.equals("cursor")) {
                    return 5;
                } else if (type.equals("sequence")) {
                    return 3;
                } else if (type.equals("file")) {
                    return 2;
                }
            }
        }
        // 未处理的node或第一个且是函数的情况
        if (node instanceof Fetch) {
            return 4;
        }
        if (node instanceof CreateCursor) {
            return 5;
        }
        // A cell reference is classified by the cell it points to, which in turn looks at that
        // cell's value or expression.
        if (node instanceof CSVariable) {
            CSVariable csv = (CSVariable) node;
            INormalCell cell = csv.getSourceCell();
            if (cell instanceof PgmNormalCell) {
                return calcExpValueType((PgmNormalCell) cell, types, ctx);
            }
        } else if (node instanceof DotOperator) {
            // A dot operator takes the type of its left operand, so a chain starting from a table
            // variable is classified as a table.
            return getNodeType(node.getLeft(), types, ctx);
        }
        return 101;
    }

    /**
     * 沿左子树找到第一个不是点操作符的节点
     * @param node 节点
     * @return 找到的节点，找不到返回null
     */
    public static Node getLeftNode(Node node) {
        // The search starts at the left child, never at node itself, and passes over dot
        // operators; null results when the node has no left child or the left chain holds only dot
        // operators.
        if (node == null) return null;
        Node left = node.getLeft();
        while (left != null) {
            if (!(left instanceof DotOperator)) return left;
            left = left.getLeft();
        }
        return null;
    }

    /**
     * 按节点类型搜索节点
     * @param node 当前节点
     * @param cls  节点类型
     * @return 搜索到的节点，搜索不到返回null
     */

    public static Node findNodeByClass(Node node, Class<?> cls) {
        // Depth-first search that returns the first match: the node itself, then each parameter
        // expression of a function node in order, then the left subtree, then the right.
        if (node == null) return null;
        if (cls.isInstance(node)) return node;
        //对于函数参数是函数的情况
        if (node instanceof Function) {
            Function fun = (Function) node;
            IParam param = fun.getParam();
            Expression[] exps = null;
            if (param != null) {
                // Function parameters are not left or right children, so they are flattened into
                // expressions through ParamInfo2 and each expression root is searched.
                ParamInfo2 pi = ParamInfo2.parse(param, "", false, false);
                exps = pi.getExpressions1();
                for (Expression exp : exps) {
                    Node n = findNodeByClass(exp.getHome(), cls);
                    if (n != null) {
                        return n;
                    }
                }

            }
        }
        //搜索节点
        Node n = findNodeByClass(node.getLeft(), cls);
        if (n != null) return n;
        n = findNodeByClass(node.getRight(), cls);
        if (n != null) return n;
        return null;
    }

    /**
     * 按节点类型搜索节点
     * @param node 当前节点
     * @param cls  节点类型
     * @param list 存放搜索到的节点的集合
     */
    public static void findNodeByClass2(Node node, Class<?> cls, List<Node> list) {
        // Unlike findNodeByClass, a node is added when its right child is of class cls, so the
        // list holds the nodes that carry the matches on their right, in left-subtree, self,
        // right-subtree, then parameter order.
        if (node == null) return;
        //搜索节点
        findNodeByClass2(node.getLeft(), cls, list);
        if (cls.isInstance(node.getRight())) {
            list.add(node);
        }
        findNodeByClass2(node.getRight(), cls, list);
        //对于函数参数是函数的情况
        if (node instanceof Function) {
            Function fun = (Function) node;
            IParam param = fun.getParam();
            Expression[] exps = null;
            if (param != null) {
                ParamInfo2 pi = ParamInfo2.parse(param, "", false, false);
                exps = pi.getExpressions1();
                for (Expression exp : exps) {
                    findNodeByClass2(exp.getHome(), cls, list);
                }

            }
        }

    }

    /**
     * 搜索节点
     * @param node 根节点
     * @param cls  节点类型
     * @param funcInfo 节点中的配置项
     * @return 搜索到的节点
     */
    public static Node findNode(Node node, Class<?> cls, FunctionInfo funcInfo) {
        List<Node> list = new ArrayList<>();
        // Collects nodes of the given class; when none are found the node itself is returned.
        findNodeByClass2(node, cls, list);
        // The option is read as a 1-based index into the matches and must be numeric when present.
        // Example: three matches with option "2" return the second; a single match, a null option
        // or "0" return the first; an index past the end throws.
        int idx = funcInfo.getOption() == null ? 0 : Integer.valueOf(funcInfo.getOption());
        if (list != null && list.size() != 0) {
            if (list.size() != 1 && idx != 0) {
                return list.get(idx - 1);
            } else {
                return list.get(0);
            }
        } else {
            return node;
        }
    }

    public static List<String> splitByAnd(String expr) {
        List<String> result = new ArrayList<>();
        // Example: "(a>1 && (b<2 && c))" loses its outer brackets, splits at the top level into
        // "a>1" and "(b<2 && c)", and the second part recurses to give the list a>1, b<2, c.
        expr = removeOuterParentheses(expr.trim());  // 去除外层小括号

        // 尝试按顶层 && 拆分
        List<String> topLevelParts = splitTopLevelAnd(expr);
        // More than one part means a top-level && was found; a single part is returned as the
        // unwrapped text.
        if (topLevelParts.size() != 1) {
            // 如果拆分成功，递归处理每个部分
            for (String part : topLevelParts) {
                result.addAll(splitByAnd(part));
            }
        } else {
            // 没有进一步拆分的空间，直接返回原表达式
            result.add(expr);
        }

        return result;
    }

    /**
     * Only && at bracket depth zero splits, and || is never a split point. Example: "a&&(b&&c)"
     * gives "a" and "(b&&c)"; a trailing "&&" leaves an empty last part.
     */
    private static List<String> splitTopLevelAnd(String expr) {
        List<String> parts = new ArrayList<>();
        int start = 0, depth = 0;

        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '&' && i < expr.length() - 1 && expr.charAt(i + 1) == '&' && depth == 0) {
                // 顶层 && 拆分
                parts.add(expr.substring(start, i).trim());
                start = i + 2;
                // Together with the loop's own increment this steps over both ampersands.
                i++;  // 跳过 &&
            }
        }

        parts.add(expr.substring(start).trim());  // 加入最后一个部分
        return parts;
    }

    // 去除最外层的小括号
    private static String removeOuterParentheses(String expr) {
        // Repeats while the whole text is one bracketed group, so "((a))" becomes "a", while
        // "(a)+(b)" stays as it is.
        while (expr.startsWith("(") && expr.endsWith(")") && isWrappedInParentheses(expr)) {
            expr = expr.substring(1, expr.length() - 1).trim();
        }
        return expr;
    }

    // 判断是否整个表达式被一对小括号包裹
    private static boolean isWrappedInParentheses(String expr) {
        int depth = 0;

        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            // 如果深度为 0 且不是最外层的括号，说明不需要去除
            if (depth == 0 && i != expr.length() - 1) {
                return false;
            }
        }

        return depth == 0;
    }

    /**
     * 提取文本中的变量，变量名后不能跟英文句点
     * @param expression 文本
     * @return 文本中的所有变量构成的Set集合
     */
    public static Set<String> extractVariables(String expression) {
        // The LinkedHashSet keeps names in first-seen order without duplicates. Example: "a + b.x
        // + a" gives a and x, since b is followed by a period; function names such as sum in
        // "sum(a)" are also collected.
        Set<String> variables = new LinkedHashSet<>();
        String regex = "\\b([A-Za-z_]\\w*)\\b(?![\\s.]*\\.)";
        // \b 表示单词边界，[A-Za-z_]\w* 表示一个以字母或下划线开头的标识符
        // (?![\s.]*\.) 是负向前瞻，表示变量名后不能紧跟着可能有空格的句点

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(expression);

        while (matcher.find()) {
            variables.add(matcher.group(1));
        }
        return variables;
    }

    private static CodeItem makeFor(NodeParser nparser) {
        // A bare for loops without a condition; an empty context is still pushed so that the pop
        // when compilePgmCellSet closes the block stays balanced.
        nparser.pushCurContext(new CurContext());
        return new LineItem("for(;;){");
    }

    /**
     * for 表达式构造
     * @param item 节点代码
     * @param nparser 节点解析器
     * @param cellName 循环单元格名
     * @return CodeItem
     */
    private static CodeItem makeFor(CodeItem item, NodeParser nparser, String cellName) throws ParseNodeException {
        // The loop shape is chosen by the type of the compiled for expression: sequence, integer
        // count, boolean condition or table; any other type is rejected.
        if (item.getType().isType("Sequence")) {
            int seq = nparser.getConstPool().generateNextId();
            String curStr = cellName;
            // The loop variable is named after the for cell and typed as the sequence member, so
            // later cells that read that cell name see the current element.
            VarItem curVar = new VarItem(curStr, item.getType().getMemberType());
            nparser.addVar(curVar);
            String seqName = item.toString(); //item是序列类型时，把for(序列)处理为数据
            String init = "";
            // A sequence given by an expression is stored once in a seq__N temporary, so it is not
            // re-evaluated on each pass.
            if (!(item instanceof VarItem)) { //序列不为变量时
                seqName = "seq__" + seq;
                init = String.format("Sequence %s = %s;", seqName, item.toString());
            }

            String idxStr = "i__" + seq;
            String lenStr = "len__" + seq;
            // Indexes run from 1 to length inclusive, and a null sequence gives length 0 and no
            // passes. Example with id 7 and cell A2: "for (int i__7 = 1, len__7 = seq__7 == null ?
            // 0 : seq__7.length(); i__7 <= len__7; i__7++) {" followed by "A2 =
            // (T)(seq__7.get(i__7))".
            String line = String.format("for (int %s = 1, %s = %s == null ? 0 : %s.length(); %s <= %s; %s++) { ",
                    idxStr, lenStr, seqName, seqName, idxStr, lenStr, idxStr) + System.lineSeparator();
            String memberTypeStr = item.getType().getMemberType().getTypeName();
            //将序列元素赋值给循环变量
            String line2 = String.format("%s = (%s)(%s.get(%s))", curStr, memberTypeStr, seqName, idxStr);
            DataType memberType = item.type.getMemberType();
            CurContext cur = CurContext.newSequenceCurItem(cellName, seqName, curStr, idxStr, memberType);
            // The context describes the current element and index for nested code and is popped
            // when the block's closing brace is emitted.
            nparser.pushCurContext(cur); //sequence for结构成一对时，在parse完成后弹出
            return new LineItem(init + line + line2);
        } else if (item.getType().isType("int") || item.getType().isType("Integer")) {
            String curStr = cellName;
            VarItem curVar = new VarItem(curStr, DataType.IntType);
            nparser.addVar(curVar);
            int seq = nparser.getConstPool().generateNextId();
            String idxStr = curStr;
            String lenStr = "len__" + seq;
            // The bound is evaluated once into len__N when the loop starts. Example for cell A3,
            // id 4 and count 10: "for (A3 = 1, len__4 = 10; A3 <= len__4; A3++) {".
            String lenInit = lenStr + " = " + item;
            String start = "1";
            // A pre-item, set by compilePgmCellSet when the for command has two expressions,
            // becomes the start value instead of 1.
            if (item.getPreItem() != null) {
                start = item.getPreItem().toString();
            }
            VarItem lenVar = new VarItem(lenStr, DataType.IntType);
            // Both the counter and the bound are registered as variables so that compilePgmCellSet
            // emits their declarations ahead of the code.
            nparser.addVar(lenVar);
            String line = String.format("for (%s = %s, %s; %s <= %s; %s++) { ",
                    idxStr, start, lenInit, idxStr, lenStr, idxStr);
            CurContext cur = new CurContext();
            // The cell name itself is the counter, so nested code finds it through the context's
            // iStr.
            cur.iStr = idxStr;
            nparser.pushCurContext(cur);
            return new LineItem(line);
        } else if (item.getType().isType("boolean")) {
            nparser.pushCurContext(new CurContext());
            // A boolean expression gives a while-style loop that re-tests the condition on every
            // pass.
            return new LineItem("for(;" + item + ";){");
        } else if (item.getType().isType("Table")) {
            int seq = nparser.getConstPool().generateNextId();
            String tableStr = item.toString();
            String init = "";
            if (!(item instanceof VarItem)) {   //table不为变量时
                tableStr = "table__" + seq;
                // A table given by an expression is stored once in a table__N temporary; the loop
                // header text comes from CurContextItem built on the pushed context.
                init = String.format("Table %s = %s;", tableStr, item.toString());
            }
            String curStr = cellName;

            String idxStr = "i__" + seq;
            StructType structType = item.getType().getStructType();
            CurContext cur = CurContext.newTableCurItem(cellName, tableStr, curStr, idxStr, structType);
            nparser.pushCurContext(cur);
            return new CurContextItem(init, cur, nparser);
        } else {
            // compilePgmCellSet catches this and rethrows it as an RQException naming the cell.
            throw new ParseNodeException(item.toString());
        }
    }

    private static DataType calcReturnType(DataType type, DataType newType) {
        // Merges the types of several return points. A null or UnknownType side yields the other
        // side's type.
        if (type == null) {
            return newType;
        }
        if (newType == null) {
            return type;
        }
        if (type.isType("UnknownType")) {
            return newType;
        }
        if (newType.isType("UnknownType")) {
            return type;
        }
        // When equalTo holds, member types are reconciled: a missing member on either side takes
        // the other's, and different members keep the container with an Object member. Example:
        // sequences of int and of String merge to a sequence of Object.
        if (type.equalTo(newType)) {
            if (type.getMemberType() == null) {
                return newType;
            } else if (newType.getMemberType() == null) {
                return type;
            } else if (!type.getMemberType().equalTo(newType.getMemberType())) {
                type = new DataType(type.getTypeName());
                type.setMemberType(DataType.ObjectType);
                return type;
            } else {
                return type;
            }
        } else {
            // Different types merge to Object, except that an Object side yields the other type.
            // Example: int with String gives Object, while Object with int gives int.
            if (type.isType("Object")) {
                return newType;
            } else if (newType.isType("Object")) {
                return type;
            }
            return DataType.ObjectType;
        }
    }


    public static boolean checkParentheses(String str) {
        // True only when the whole string is one bracketed group. Example: "(a)" is true;
        // "(a)+(b)" is false because the count reaches 0 at index 2; "((a)" is false because the
        // count ends at 2.
        if (str == null || str.length() < 2) return false;
        if (str.charAt(0) == '(' && str.charAt(str.length() - 1) == ')') {
            int parenthesesCount = 1;
            for (int i = 1; i < str.length() - 1; i++) {
                char c = str.charAt(i);
                if (c == '(') {
                    parenthesesCount++;
                } else if (c == ')') {
                    parenthesesCount--;
                }

                // 如果在中间某一点全部括号匹配，则直接返回false
                if (parenthesesCount == 0) {
                    return false;
                }
            }

            // 检查是否全部括号都已经匹配
            return parenthesesCount == 1;
        }
        return false;
    }


    public static String handleParentheses(String str) {
        // Used to build "if (cond) {" text. Example: "a>1" becomes "(a>1)", "(a>1)" stays, and
        // "(a)&&(b)" becomes "((a)&&(b))".
        if (checkParentheses(str)) {
            return str;
        } else {
            return "(" + str + ")";
        }
    }

    private static CodeItem toBoolItem(CodeItem item) {
        // A condition that is not already boolean is passed through Variant.isTrue, and the result
        // is typed boolean.
        if (item.getType().isType("boolean")) {
            return item;
        } else {
            return new LineItem("Variant.isTrue(" + item + ")", DataType.BooleanType);
        }
    }


    /**
     * 根据esproc Expression生成对应java代码
     * @param cellSet pcs解析后的数据
     * @param row 起始行
     * @param col 起始列
     * @param endRow 结束行
     * @param parser 节点解析器
     * @return FunCodeItem
     */
    public static FunCodeItem compilePgmCellSet(PgmCellSet cellSet, int row, int col, int endRow, NodeParser parser) {
        // For each row the column scan restarts at col; rows from row to endRow are read.
        int colCount = cellSet.getColCount();
        List<CodeItem> items = new ArrayList<>();
        List<PgmNormalCell> lineCells = new ArrayList<>();
        // returnType folds the types of return commands together, and lastType is the type of the
        // most recent compiled cell, which becomes the value of the final line.
        DataType returnType = null;
        DataType lastType = null;
        // Each stack holds the column of an open block; a later cell at or left of that column
        // closes it.
        Stack<Integer> ifStack = new Stack<>();  //记录if cell的列
        Stack<Integer> forStack = new Stack<>(); //记录for cell的列

        ConcurrentHashMap<String, DataType> types = parser.getTypes();//得到tips参数声明的类型
        try {
            // Every tip-declared type becomes a variable; when parser.isDFX is false they are
            // marked as parameters, which keeps them out of the local declarations emitted below.
            for (Map.Entry<String, DataType> entry : types.entrySet()) { //参数
                String name = entry.getKey();
                DataType type = entry.getValue();
                VarItem item = new VarItem(name, type);
                if (!parser.isDFX) {
                    item.setParamVar(true);
                }
                parser.addVar(item);
            }
        } catch (ParseNodeException e) {
            throw new RQException(e);
        }
        // The label lets a skipped block that ends past endRow stop both loops at once.
        loop1:
        for (int r = row; r <= endRow; r++) {
            for (int c = col; c <= colCount; ) {
                PgmNormalCell cell = (PgmNormalCell) cellSet.getCell(r, c);
                if (cell.isNoteBlock()) {
                    //跳过注释块
                    int endr = cellSet.getCodeBlockEndRow(r, c);
                    r = endr;
                    if (r > endRow) {
                        break loop1;
                    }
                    break;
                }
                if (cell.isBlankCell() || cell.isNoteCell()) {
                    c = c + 1;
                    continue;
                }
                Command cmd = null;
                // cmd is assigned inside the condition only for command cells, so it stays null
                // for plain cells. Function bodies are not compiled inline; compileSplx turns them
                // into class methods.
                if (cell.isCommandCell() && ((cmd = cell.getCommand()) != null)
                        && cmd.getType() == Command.FUNC) {
                    //函数体内不处理
                    int endr = cellSet.getFuncEndRow(cell.getRow(), cell.getCol());
                    r = endr;
                    if (r > endRow) {
                        break loop1;
                    }
                    break;
                }
                Expression exp = cell.getExpression();
                String expStr = cell.getExpString();
                // A cell with no expression whose text is only a newline produces no code.
                if (exp == null && expStr.equals("\n")) {
                    c = c + 1;
                    continue;
                }
                /*生成for时如果cell超出for范围，则在for块后面生成"}"*/
                if (!forStack.empty()) { //for Cell
                    // Example: a for opened in column 2 closes when a later cell appears in column
                    // 2 or 1. Each close emits "}" and pops the loop context, and null is added to
                    // lineCells to keep it index-aligned with items.
                    while (!forStack.empty() && c <= forStack.peek()) {
                        CodeItem item = new LineItem("}");//处理 for 缩进
                        items.add(item);
                        lineCells.add(null);
                        forStack.pop();
                        parser.popCurContext(); //出栈CurContext
                    }
                }
                if (!ifStack.empty()) { //if Cell
                    // Open if and else blocks close by the same column rule, after any loops were
                    // closed above.
                    while (!ifStack.empty() && c <= ifStack.peek()) {
                        CodeItem item = new LineItem("}");//处理 if 缩进
                        items.add(item);
                        lineCells.add(null);
                        ifStack.pop();
                    }
                }
                // A for with no expression opens an endless loop, and its column is pushed like
                // any other for.
                if (exp == null && expStr.equals("for") && cmd != null && cmd.getType() == Command.FOR) { //非循环块，需单独处理
                    CodeItem item = makeFor(parser);
                    items.add(item);
                    lineCells.add(null);
                    forStack.push(c);
                }

                if (cmd != null && cmd.getType() == Command.BREAK) {
                    CodeItem item = new LineItem("break");
                    items.add(item);
                    lineCells.add(null);
                } else if (cmd != null && cmd.getType() == Command.GOTO) {
                    // goto cannot be translated; the cell's name is printed before the exception
                    // when printError is set.
                    String info = cellSet.getName() + " " + NodeParser.col2varName(c, r);
                    if (printError) {
                        System.out.println(info);
                    }
                    throw new RQException("The goto syntax is not supported");
                } else if (cmd != null && cmd.getType() == Command.NEXT) {
                    String line = "continue";
                    String lct = cmd.getLocation();
                    if (lct != null) {
                        line = "continue L_" + lct;
                        //标签放在行最前
                        int len = items.size();
                        // Earlier lines are searched for the one produced by the target cell; it
                        // is replaced by a new item that puts " L_<cell>:" on its own line ahead
                        // of the old text, and the old item is kept as its pre-item.
                        for (int i = 0; i < len; i++) {
                            PgmNormalCell lineCell = lineCells.get(i);
                            if (lineCell == null) {
                                continue;
                            }
                            String cellName = NodeParser.col2varName(lineCell.getCol(), lineCell.getRow());
                            if (cellName.equals(lct)) {
                                CodeItem it = items.get(i);
                                LineItem newItem = new LineItem(" L_" + lct + ": " + "\n" + it.toString());//单独成行，否则后续表达式处理不了
                                it.setPreItem(newItem);
                                items.set(i, newItem);
                                break;
                            }
                        }
                    }
                    CodeItem item = new LineItem(line); //单独成行，否则后续表达式处理不了
                    items.add(item);
                    lineCells.add(null);
                } else if (cmd != null && cmd.getType() == Command.FUNC) {
                    int endr = cellSet.getFuncEndRow(cell.getRow(), cell.getCol());
                    r = endr + 1;
                    c = col;
                    if (r > endRow) {
                        break loop1;
                    }
                } else if (cmd != null && cmd.getType() == Command.ELSE) {
                    // Because the else cell sits at or left of its if column, the if block was
                    // already closed above, so this text follows the if's "}". Its column is
                    // pushed so the else block closes by the same rule.
                    CodeItem item = new LineItem(" else {");
                    items.add(item);
                    lineCells.add(null);
                    ifStack.push(c);
                } else {
                    // A cell holding a value is rewritten as an assignment to its cell variable,
                    // for example "A1=" plus the text, so it goes through the same compile path; a
                    // string value is first turned into a macro string by
                    // NodeParser.toMacroString.
                    if (cell.getValue() != null && expStr != null) { //赋值单元格处理为表达式，便于打点转换等操作
                        Object val = cell.getValue();
                        if (val instanceof String) { //字符串值转换为宏字符串
                            expStr = NodeParser.toMacroString(expStr);
                        }
                        exp = new Expression(NodeParser.col2varName(c, r) + "=" + expStr);
                    }
                    // The literal text null becomes an explicit assignment of null to the cell
                    // variable.
                    if (expStr.equals("null")) {
                        exp = new Expression(NodeParser.col2varName(c, r) + "= null");
                    }
                    try {
                        // Command cells such as if, for and return carry their expression in the
                        // command, not in the cell.
                        if (exp == null && cmd != null && expStr != null) {
                            exp = cmd.getExpression(cellSet, cellSet.getContext());
                            expStr = cmd.getExpression();
                        }
                        if (exp != null && expStr != null) {
                            CodeItem item = parser.compileNode(exp.getHome(), cell);
                            if (cmd != null) {
                                byte cmdType = cmd.getType();
                                if (cmdType == 4) {
                                    Expression exps[] = cmd.getExpressions(cellSet, cellSet.getContext());
                                    // With two expressions the second is the loop bound and the
                                    // first is attached as a pre-item, which makeFor uses as the
                                    // start value.
                                    if (exps != null && exps.length == 2) { //常规for循环的终止条件
                                        CodeItem item2 = parser.compileNode(exps[1].getHome(), cell);
                                        item2.setPreItem(item); // for(i=5;i<x;i++)
                                        item = item2;
                                    }
                                    // The branch for 4 turns the compiled expression into a loop
                                    // header and pushes the cell's column.
                                    item = makeFor(item, parser, NodeParser.col2varName(c, r)); //生成循环代码
                                    forStack.push(c);
                                } else if (cmdType == 1) {
                                    //if不能为表达式，因为可能递归生成变量定义
                                    String line = String.format("if %s {", handleParentheses(toBoolItem(item).toString()));
                                    item = new LineItem(line);//否则else处理不了
                                    ifStack.push(c);
                                } else if (cmdType == 3) {
                                    String line = String.format("else if %s {", handleParentheses(toBoolItem(item).toString()));
                                    item = new LineItem(line);//否则else处理不了
                                    ifStack.push(c);
                                } else if (cmdType == 9) {
                                    // The branch for 9 emits a return of the item's cast text and
                                    // folds its type into returnType.
                                    String line = String.format("return %s", item.cast());
                                    item = new LineItem(line, item.getType());
                                    returnType = calcReturnType(returnType, item.getType());
                                }
                            }
                            // Helper lines that the compiled item depends on are emitted first,
                            // each with a null cell.
                            if (item.getPreItems() != null && item.getPreItems().size() > 0) {
                                for (CodeItem citem : item.getPreItems()) {
                                    items.add(citem);
                                    lineCells.add(null);
                                }
                            }
                            items.add(item);
                            // The cell is recorded only against its own main line; assignment
                            // wrapping and label lookup rely on this alignment.
                            lineCells.add(cell);
                            lastType = item.getType();
                            // A calculable cell with a non-void result is registered as a variable
                            // named after the cell, for example "B3", so later cells can read it.
                            if (cell.isCalculableCell() && !item.getType().isType("void")) {
                                String varname = NodeParser.col2varName(c, r);
                                VarItem var = new VarItem(varname, item.getType(), null, true);
                                parser.addVar(var);
                                parser.setVarType(varname, var.getType()); //用来处理ExecuteFunc
                            }
                        }
                    } catch (Exception e) {
                        // The first failing cell aborts compilation; its name and expression are
                        // printed when printError is set, and the stack trace when
                        // SplxCompiler.debug is on.
                        String info = cellSet.getName() + " " + NodeParser.col2varName(c, r) + " error: " + exp;
                        if (printError) {
                            System.out.println(info);
                        }
                        if (SplxCompiler.debug) {
                            e.printStackTrace();
                        }
                        throw new RQException(e);
                    }
                }
                c = c + 1;
            }
        }
        // Blocks still open at the end are closed, one "}" per stack entry, if blocks first and
        // then loops.
        if (!ifStack.empty()) {
            int size = ifStack.size();
            for (int i = 0; i < size; i++) {
                CodeItem item = new LineItem("}");//处理 if 缩进
                items.add(item);
                lineCells.add(null);
            }
        }
        if (!forStack.empty()) {
            int size = forStack.size();
            for (int i = 0; i < size; i++) {
                CodeItem item = new LineItem("}");//处理 for 缩进
                items.add(item);
                lineCells.add(null);
            }
        }
        List<String> lines = new ArrayList<>(items.size());
        for (CodeItem item : items) {
            lines.add(item.toString());
        }
        HashMap<String, VarItem> localVars = parser.getVars();
        HashMap<String, CodeItem> funCodeMap = parser.getFunCodeMap();//声明funCodeMap,用来存放全局函数代码LineItem
        int size = lines.size();
        // The last line is left out, so it stays a bare expression that processPgmCellSet turns
        // into the return value. Lines with no cell, such as braces, labels and helper lines, and
        // void items are not touched.
        for (int i = 0; i < size - 1; i++) {
            PgmNormalCell cell = lineCells.get(i);
            if (cell == null) continue;
            CodeItem item = items.get(i);
            if (item.getType().isType("void")) {
                continue;
            }
            int c = cell.getCol();
            int r = cell.getRow();
            if (cell.isCalculableCell()) {
                String cellName = NodeParser.col2varName(c, r);
                VarItem var = parser.findVar(cellName);
                if (var == null) {
                    var = new VarItem(cellName, item.getType(), null, true);
                }

                boolean isIf = cell.getExpression().getHome() instanceof If;
                boolean isUsed = true;
                boolean isConst = item instanceof ConstItem;
                // With isUsed set to true this condition holds for every calculable non-void cell
                // reached here.
                if (isIf || isUsed || isConst) {
                    if (isIf && !isUsed) {
                        var.type = DataType.ObjectType;
                    }
                    // An item that already assigns keeps its text and then copies its left side
                    // into the cell variable, giving text such as "x=5;A1=x".
                    if (item instanceof AssignItem) {
                        items.set(i, item);// 保持cellset内表达式不变
                        String line = item.toString() + ";" + cellName + "=" + ((AssignItem) item).getLeft();
                        lines.set(i, line);
                    } else {
                        // Any other result is wrapped as an assignment to the cell's variable, so
                        // the cell name holds the value for later lines.
                        item = new AssignItem(var, item);
                        items.set(i, item);// 保持cellset内表达式不变
                        lines.set(i, item.toString());
                    }
                }
            }
        }
        if (localVars.size() != 0) {
            ArrayList<Map.Entry<String, VarItem>> entries = new ArrayList<>(localVars.entrySet());
            // Iterating in reverse while inserting at index 0 leaves the declarations in the map's
            // own iteration order at the top of the code.
            Collections.reverse(entries);
            for (Map.Entry<String, VarItem> entry : entries) {
                String name = entry.getKey();
                VarItem item = entry.getValue();
                if (item.isStatic()) {
                    // Static variables become class fields stored in funCodeMap; makeGlobalFunc
                    // emits them only when the code refers to their name.
                    LineItem lineitem = new LineItem(String.format("private static %s %s;", item.getType(), name));
                    funCodeMap.put(name, lineitem);
                } else if (!item.isParamVar() && !(item instanceof MacroVarItem)) {
                    if (item.getInitValue() == null) {
                        lines.add(0, String.format("%s %s", item.getType(), name));
                    } else {
                        lines.add(0, String.format("%s %s %s", item.getType(), name, item.getInitValue()));
                    }
                }
            }
        }

        // The last line's type counts as a return type because that line becomes the returned
        // value.
        returnType = calcReturnType(returnType, lastType);
        return new FunCodeItem(lines, returnType);
    }


    /**
     * 递归搜索网格中的用户函数和setenv定义的全局变量
     * @param cellSet    网格
     * @param result    函数名对应的函数信息
     * @param globalVars 存放搜索到的全局变量
     * @param add 是否把当前网格的函数加入结果
     */
    private static void searchPCSFunction(PgmCellSet cellSet, HashMap<String, PgmCellSet.FuncInfo> result,
                                          List<VarItem> globalVars, boolean add) {
        // add controls whether this cellset's own functions are merged; the cells are always
        // scanned for calls and setenv.
        if (add) {
            HashMap<String, PgmCellSet.FuncInfo> map = cellSet.getFunctionMap();
            result.putAll(map);
        }

        Context ctx = cellSet.getContext();
        int col = cellSet.getColCount();
        int row = cellSet.getRowCount();
        for (int r = 1; r <= row; r++) {
            for (int c = 1; c <= col; ) {
                PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
                // Blank and note cells are skipped one column at a time here.
                if (cell.isBlankCell() || cell.isNoteBlock() || cell.isNoteCell()) {
                    c = c + 1;
                    continue;
                }
                if (cell.getCommand() != null && cell.getCommand().getType() == Command.FUNC) {
                    //函数体内不处理
                    int endr = cellSet.getFuncEndRow(cell.getRow(), cell.getCol());
                    // Function bodies are skipped: the row jumps to the body's end, and the break
                    // moves the scan to the next row.
                    r = endr;
                    c = col;
                    break;
                }
                Expression exp = cell.getExpression();
                String expStr = cell.getExpString();
                if (exp != null && expStr != null) {
                    Node node = exp.getHome();
                    //使用call函数调用pgm文件
                    if (node instanceof Call) {
                        // The called script is loaded through the context and scanned recursively
                        // for globals; its functions are added only when the call has the f
                        // option.
                        PgmCellSet pcs = ((Call) node).getCallPgmCellSet(ctx);
                        String option = ((Call) node).getOption();
                        boolean fopt = option == null ? false : (option.indexOf('f') != -1); //有f选项时加入被调用脚本的函数
                        searchPCSFunction(pcs, result, globalVars, fopt);
                    }
                    //读取setenv初始赋值的变量值
                    if (node instanceof EnvSet) {
                        EnvSet envSet = (EnvSet) node;
                        // Only a setenv with exactly two parameters is handled: the first gives
                        // the variable name, and compiling the second with a fresh NodeParser
                        // gives its type. A compile failure prints the stack trace and the
                        // variable is skipped.
                        if (envSet.getParam() != null && envSet.getParam().getSubSize() == 2) {
                            String name = envSet.getParam().getSub(0).getLeafExpression().toString();
                            NodeParser parser = new NodeParser();
                            Node home = envSet.getParam().getSub(1).getLeafExpression().getHome();
                            try {
                                CodeItem item = parser.compileNode(home, cell);
                                globalVars.add(new VarItem(name, item.getType())); //把变量定义加入globalVars，最终处理为类的全局变量
                            } catch (ParseNodeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //register函数暂不处理
                    if (node instanceof Register) {

                    }

                }
                c = c + 1;
            }
        }
    }

    //预处理
    public static CodeItem processPgmCellSet(PgmCellSet cellSet, NodeParser parser, List<VarItem> paramVars) {
        // Compiles rows 1 to the last row starting at column 1 and joins the result into one code
        // item.
        int endrow = cellSet.getRowCount();
        PgmNormalCell cell = cellSet.getPgmNormalCell(1, 1);
        ConcurrentHashMap<String, DataType> types = new ConcurrentHashMap<>();


        // The tip must be in cell (1,1), and its types are set on the parser before compiling so
        // that compileNode can fill in declared types.
        parseTip(types, cell.getTip(), parser); //tips 放在1-1格

        parser.setTypes(types);//在各编译方法中，需要根据上下文补全类型，声明变量
        // Parameters passed in are marked as parameters, so no local declaration is emitted for
        // them; addVar errors such as duplicates are ignored.
        if (paramVars != null) {
            for (VarItem var : paramVars) {
                var.setParamVar(true);
                try {
                    parser.addVar(var);
                } catch (ParseNodeException e) {
                }
            }
        } else {
            ParamList paramList = cellSet.getParamList();
            if (paramList != null) { // 参数
                for (int i = 0; i < paramList.count(); i++) {
                    Param param = paramList.get(i);
                    VarItem var = new VarItem(param.getName(), NodeParser.getObjectType(param.getValue()));
                    try {
                        // When the tip declares a type for a parameter, that type replaces the
                        // inferred one and the parameter's value becomes an initializer such as
                        // "=<constant code>", so the variable gets a local declaration with that
                        // value.
                        if (types.get(var.toString()) != null) {
                            var.setType(types.get(var.toString())); //使用tip中声明的类型
                            String init = "=" + parser.parse(new Constant(param.getValue())).toString();
                            var.setInitValue(init);
                        }
                        parser.addVar(var);
                    } catch (ParseNodeException e) {
                    }
                }
            }
        }

        FunCodeItem fci = compilePgmCellSet(cellSet, 1, 1, endrow, parser);//从1 开始 根据esproc Expression生成对应java代码
        List<String> lines = fci.getLines();
        DataType returnType = fci.getType();

        StringBuilder result = new StringBuilder();
        int size = lines.size();
        // Lines are concatenated; a ';' is added unless a line starts with '}' or ends with '{',
        // so block openers and closers get none, and empty lines are dropped.
        for (int i = 0; i < size - 1; i++) {
            String line = lines.get(i);
            if (line.length() == 0) continue;
            result.append(line);
            if (!line.startsWith("}") && !line.endsWith("{")) result.append(";");
        }
        // The last line is kept when it is "}" or already a return; otherwise "return " is
        // prefixed. Example: "A1+1" becomes "return A1+1;".
        String lastLine = lines.get(size - 1).trim();
        if (!lastLine.equals("}")) {
            if (lastLine.startsWith("return")) {
                result.append(lastLine);
            } else {
                result.append("return ").append(lastLine);
            }
            result.append(";");
        } else {
            result.append(lastLine);
        }
        return new LineItem(result.toString(), returnType);
    }


    private static long hashCode(String str) {
        // Same 31-multiplier sum as String.hashCode but in long arithmetic; the mask clears the
        // sign bit so the number is never negative and can go into a class name. Example: "ab"
        // gives 31*97+98 = 3105.
        char val[] = str.toCharArray();
        long h = 0;
        for (int i = 0; i < str.length(); i++) {
            h = 31 * h + val[i];
        }
        return h & Long.MAX_VALUE;
    }

    private static String getFileNameWithoutExtension(String filePath) {
        // Only the last path element is used, and only its last extension is removed. Example:
        // "/x/demo.txt" gives "demo" and "a.b.c" gives "a.b"; null or empty input gives "".
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        // 创建Path对象
        Path path = Paths.get(filePath);
        // 获取文件的名称
        String fileName = path.getFileName().toString();
        // 查找最后一个点号的位置（扩展名的开始）
        int dotIndex = fileName.lastIndexOf('.');
        // 如果没有找到点号，表示文件没有扩展名，返回整个文件名
        if (dotIndex == -1) {
            return fileName;
        }
        // 否则，返回从开始到点号之前的所有字符
        return fileName.substring(0, dotIndex);
    }

    private static boolean hasMacroParam(PgmCellSet.FuncInfo func) {
        // True as soon as any argument is declared as a macro argument; no arguments means false.
        String[] args = func.getArgNames();
        if (args == null || args.length == 0) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (func.isMacroArg(i)) {
                return true;
            }
        }
        return false;
    }

    //打印函数代码
    private static String makeGlobalFunc(HashMap<String, CodeItem> funCodeMap, String code) {
        // Keeps only the entries whose names the code uses, repeating passes so that a function
        // used only by another included function is also pulled in. Included entries are removed
        // from the caller's map.
        int size = funCodeMap.size();
        if (size == 0) {
            return "";
        }
        String funcsLine = "";
        int count;
        do {
            count = 0;
            // Entries are removed while the map is traversed, which needs Iterator.remove;
            // removing inside a for-each loop would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, CodeItem>> iterator = funCodeMap.entrySet().iterator();//此处不可用for遍历
            while (iterator.hasNext()) {
                Map.Entry<String, CodeItem> entry = iterator.next();
                // Only LineItem entries are considered, and the match is a plain substring test on
                // the entry's name against the run code and the text collected so far.
                if (entry.getValue() instanceof LineItem && (code.indexOf(entry.getKey()) != -1 || funcsLine.indexOf(entry.getKey()) != -1)) {
                    funcsLine = funcsLine + entry.getValue().toString() + System.lineSeparator();
                    iterator.remove();
                    count++;
                }
            }
            //反复查找，直到没有新被引用的函数，处理函数间的调用
        } while (count != 0);
        return funcsLine;
    }

    private static String makeGlobalConst(List<LineItem> constVars, String code1, String code2) {
        // Also a repeated-pass inclusion: a constant is kept when its name appears in the run
        // code, the function code or an already kept constant, and kept items are removed from the
        // list.
        int size = constVars.size();
        if (size == 0) {
            return "";
        }
        String constLine = "";
        int count;
        do {
            count = 0;
            Iterator<LineItem> iterator = constVars.iterator();//此处不可用for遍历
            while (iterator.hasNext()) {
                LineItem item = iterator.next();
                // The name is taken as the fifth space-separated word of the item's text, so
                // constant lines must put the name in that position.
                String varName = item.toString().split(" ")[4];
                if (code1.indexOf(varName) != -1 || code2.indexOf(varName) != -1 || constLine.indexOf(varName) != -1) {
                    // Each newly kept constant is placed before those kept earlier, so a constant
                    // found only through another one's initializer is declared ahead of it.
                    constLine = item + ";" + System.lineSeparator() + constLine;
                    iterator.remove();
                    count++;
                }
            }
        } while (count != 0);
        return constLine;
    }


    public static ClassInfo compileSplx(PgmCellSet cellSet) {
        NodeParser parser = new NodeParser();
        HashMap<String, CodeItem> funCodeMap = parser.getFunCodeMap(); //存放全局函数代码
        HashMap<String, PgmCellSet.FuncInfo> funMap = new HashMap<>();
        List<VarItem> globalVars = new ArrayList<>();//存放可能的全局变量
        // Functions and setenv globals come from this script and, through call, from the scripts
        // it invokes.
        searchPCSFunction(cellSet, funMap, globalVars, true); //查找函数和全局变量
        for (VarItem var : globalVars) { //init before vars
            try {
                // setenv globals become static class fields; addVar errors such as duplicates are
                // ignored.
                var.setStatic(true);
                parser.addVar(var);
            } catch (ParseNodeException e) {//不处理
            }
        }

        // Every branch below stores the same new FunCodeItem(func), so each non-null function ends
        // up in funCodeMap under its name.
        for (Map.Entry<String, PgmCellSet.FuncInfo> entry : funMap.entrySet()) {
            PgmCellSet.FuncInfo func = entry.getValue();//pcs解析的函数
            if (func == null) {
                continue;
            }
            String opt = func.getOption();
            if (opt != null && opt.indexOf("m") != -1) {
                CodeItem lineitem = new FunCodeItem(func);  //根据函数信息生成函数代码
                funCodeMap.put(entry.getKey(), lineitem);//lineitem 是要生成到类体的函数表达式
                continue;
            }
            //存在宏参数的函数
            if (hasMacroParam(func)) {
                CodeItem lineitem = new FunCodeItem(func);  //根据函数信息生成函数代码
                funCodeMap.put(entry.getKey(), lineitem);//lineitem 是要生成到类体的函数表达式
                continue;
            }

            //函数单元格无tip
            if (func.getCell().getTip() == null) {
                CodeItem lineitem = new FunCodeItem(func);
                funCodeMap.put(entry.getKey(), lineitem);
                continue;
            }
            //tip中含skip
            if (func.getCell().getTip() != null && func.getCell().getTip().indexOf("skip") != -1) {
                CodeItem lineitem = new FunCodeItem(func);
                funCodeMap.put(entry.getKey(), lineitem);
                continue;
            }
            CodeItem lineitem = new FunCodeItem(func);  //根据函数信息生成函数代码
            funCodeMap.put(entry.getKey(), lineitem);//lineitem 是要生成到类体的函数表达式
        }
        // With isDFX set, tip-declared names are not marked as parameters and so receive local
        // declarations in run().
        parser.isDFX = true;
        CodeItem code = processPgmCellSet(cellSet, parser, null);
        //生成类名
        if (code != null) {
            // The class name joins the file name without extension with a hash of the full name,
            // so same-named files in different folders get different classes. Example: "demo.txt"
            // gives "SplxRunner_demo_" followed by the hash.
            String cls = "SplxRunner_" + getFileNameWithoutExtension(cellSet.getName()) + "_" + hashCode(cellSet.getName());
            // run() first copies FunctionExecutor.ctx into a local ctx and into the class's static
            // field.
            String initStr = "Context ctx = FunctionExecutor.ctx;" + cls + ".ctx" + " = ctx;";
            String codeStr = initStr + System.lineSeparator() + code;
            // Functions are chosen by scanning the run body, and constants by scanning both the
            // run body and the chosen function code.
            String funcsLine = makeGlobalFunc(funCodeMap, codeStr);
            String constLine = makeGlobalConst(parser.getConstPool().getConstVars(), codeStr, funcsLine);
            // Layout: class header, static ctx field, run() holding the translated code, then the
            // constants and the functions.
            codeStr = String.format(
                    "public class %s {" + //类名
                            "%s" + //context
                            "public static Object run() {" +
                            "%s" + //过程代码
                            "}" + System.lineSeparator() +
                            "%s" +//常量代码
                            "%s" +//函数代码
                            "}",
                    cls, INIT_CODE + System.lineSeparator(), // 静态ctx声明
                    codeStr,   //dfx代码
                    constLine, //常量代码
                    funcsLine);   //函数代码
            // The package line in IMPORT_STATEMENTS must match the package prefix of fullClassName
            // for the compiled class to be found under that name.
            codeStr = IMPORT_STATEMENTS + System.lineSeparator() + codeStr;
            if (SplxCompiler.debug) { //调试状态下打印代码
                System.out.println(codeStr);
            }
            String fullClassName = "com.quatafen.compile.runtime." + cls;
            // The source is compiled in memory to bytes; a null result from the compiler is passed
            // on as a null ClassInfo.
            byte[] buf = CodeCompiler.javaCodeToBytes(new String[]{fullClassName}, new String[]{codeStr});
            if (buf == null) return null;
            return new ClassInfo(buf, fullClassName);//编译好的对象
        } else {
            return null;
        }
    }
}
