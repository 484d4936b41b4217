/*
 * Builds Java source text that converts an expression from one type name to another, for use in
 * generated code; nothing is evaluated here. Static sets group the supported names into primitive
 * numerics, wrappers, booleans and a few others, and static maps pair primitives, wrappers and
 * unboxing methods. cast tries its cases in a fixed order: a same-type or Object target, an Object
 * source, boxing pairs, numeric pairs, a String target, a String source, Date, byte[] and
 * Sequence/Table. Any other pair throws IllegalArgumentException.
 */
package com.quatafen.compile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypeCaster {
    /**
     * char is counted as numeric here; boolean is kept apart in BOOLEAN_TYPES.
     */
    private static final Set<String> PRIMITIVE_NUMERIC_TYPES =
        new HashSet<>(Arrays.asList("int", "long", "double", "byte", "short", "float", "char"));

    private static final Set<String> WRAPPER_NUMERIC_TYPES =
        new HashSet<>(Arrays.asList("Integer", "Long", "Double", "Byte", "Short", "Float", "Character"));

    private static final Set<String> BOOLEAN_TYPES =
        new HashSet<>(Arrays.asList("boolean", "Boolean"));

    private static final Set<String> OTHER_TYPES =
        new HashSet<>(Arrays.asList("String", "Date", "Number", "Object", "byte[]", "Sequence", "Table", "ICursor"));

    /**
     * The union of all four groups; validateType rejects any name outside it.
     */
    private static final Set<String> ALL_SUPPORTED_TYPES = new HashSet<>();
    static {
        ALL_SUPPORTED_TYPES.addAll(PRIMITIVE_NUMERIC_TYPES);
        ALL_SUPPORTED_TYPES.addAll(WRAPPER_NUMERIC_TYPES);
        ALL_SUPPORTED_TYPES.addAll(BOOLEAN_TYPES);
        ALL_SUPPORTED_TYPES.addAll(OTHER_TYPES);
    }

    /**
     * Includes boolean, which PRIMITIVE_NUMERIC_TYPES does not, so isBoxingOrUnboxing handles
     * boolean through BOOLEAN_TYPES instead.
     */
    private static final Map<String, String> PRIMITIVE_TO_WRAPPER = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
		{
            put("int", "Integer");
            put("long", "Long");
            put("double", "Double");
            put("byte", "Byte");
            put("short", "Short");
            put("float", "Float");
            put("char", "Character");
            put("boolean", "Boolean");
        }
    };

    private static final Map<String, String> WRAPPER_TO_PRIMITIVE = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
		{
            put("Integer", "int");
            put("Long", "long");
            put("Double", "double");
            put("Byte", "byte");
            put("Short", "short");
            put("Float", "float");
            put("Character", "char");
            put("Boolean", "boolean");
        }
    };

    /**
     * Keyed by wrapper name; used for wrapper sources and, through PRIMITIVE_TO_WRAPPER, for
     * primitive targets of an Object source.
     */
    private static final Map<String, String> WRAPPER_UNBOX_METHODS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
		{
            put("Integer", "intValue");
            put("Long", "longValue");
            put("Double", "doubleValue");
            put("Byte", "byteValue");
            put("Short", "shortValue");
            put("Float", "floatValue");
            put("Character", "charValue");
            put("Boolean", "booleanValue");
        }
    };

    /**
     * 强制类型转换方法
     * @param line 要转换的表达式
     * @param type 表达式当前的类型
     * @param newType 期望的目标类型
     * @return 转换后的表达式
     */
    public static String cast(String line, String type, String newType) {
        // 如果类型相同或目标为Object，不需要转换
        if (newType.equals(type) || newType.equals("Object")) {
            return line;
        }

        // 验证类型是否支持
        validateType(type);
        // An Object source is handled before newType is validated, so a target outside the
        // supported names, such as "Map", still reaches handleObjectToTarget and gets a plain cast
        // "(Map)x".
        if("Object".equals(type)) {
        	return handleObjectToTarget(line, newType);
        }
        validateType(newType);

        // 处理基本类型与包装类型之间的转换
        if (isBoxingOrUnboxing(type, newType)) {
            // The expression is returned unchanged and Java boxing or unboxing does the work, e.g.
            // int to Integer or Boolean to boolean.
            return line;
        }

        // 处理数值类型之间的转换
        if (isNumericType(type) && isNumericType(newType)) {
            // Number also counts as numeric, so Number to int is handled here rather than by the
            // later cases.
            return handleNumericConversion(line, type, newType);
        }

        // 处理转String的情况
        if (newType.equals("String")) {
            return handleToStringConversion(line, type);
        }

        // 处理从String转换为其他类型
        if (type.equals("String") && !newType.equals("Date") && !newType.equals("byte[]")) {
            return handleFromStringConversion(line, newType);
        }

        // 处理日期类型转换
        if (type.equals("Date") && newType.equals("String")) {
            return new StringBuilder("new SimpleDateFormat().format(").append(line).append(")").toString();
        }
		if (newType.equals("Date") && type.equals("String")) {
		    return new StringBuilder("new SimpleDateFormat().parse(").append(line).append(")").toString();
		}
        
        // 处理byte[]类型转换
        if (type.equals("byte[]") && newType.equals("String")) {
            return new StringBuilder("new String(").append(line).append(")").toString();
        }
        if (newType.equals("byte[]") && type.equals("String")) {
            return new StringBuilder(String.valueOf(line)).append(".getBytes()").toString();
        }
        // Sequence to Table needs an explicit cast, while Table to Sequence is returned unchanged.
        if (newType.equals("Table") && type.equals("Sequence")) {
        	return String.format("(%s)%s", newType, line);
        }
        if (newType.equals("Sequence") && type.equals("Table")) {
        	return line;
        }

        // Every remaining pair throws, e.g. boolean to int.
        throw new IllegalArgumentException(String.format("不支持的类型转换: %s -> %s", type, newType));
    }

    /**
     * 处理Object类型到目标类型的转换
     */
    private static String handleObjectToTarget(String line, String newType) {
        // 对于基本数值类型，使用Number拆箱
        if (PRIMITIVE_NUMERIC_TYPES.contains(newType)) {
            // The value is unboxed through Number, so any numeric object is accepted. A char is
            // unboxed from Character instead, giving "((Character)x).charValue()".
            if (newType.equals("char")) {
                return String.format("((Character)%s).charValue()", line);
            }
            String wrapperType = PRIMITIVE_TO_WRAPPER.get(newType);
            String unboxMethod = WRAPPER_UNBOX_METHODS.get(wrapperType);
            return String.format("((Number)%s).%s()", line, unboxMethod);
        }

        // 对于包装类型和布尔类型
        if (WRAPPER_NUMERIC_TYPES.contains(newType) || BOOLEAN_TYPES.contains(newType)) {
        	if (newType.equals("Integer")) {
        		// Integer and Long targets go through the MathLib helpers on a Number; the other
        		// wrappers and Boolean get a plain cast such as "(Double)x".
        		return String.format("MathLib.toInteger((Number)%s)", line);
            } else if (newType.equals("Long")) {
            	return String.format("MathLib.toLong((Number)%s)", line);
            } else {
            	return String.format("(%s)%s", newType, line);
            }
        }

        // 其他类型直接转换
        if ("String".equals(newType)) {
            // A String target calls toString() on the object.
            return line + ".toString()";
        } else if ("Date".equals(newType)) {
            return String.format("(Date)%s", line);
        } else if ("byte[]".equals(newType)) {
            return String.format("(byte[])%s", line);
        }
        
        // The remaining names, such as Number, Sequence, Table, ICursor or an unsupported name,
        // get a plain cast.
        return String.format("(%s)%s", newType, line);
    }

    /**
     * 处理数值类型之间的转换
     */
    private static String handleNumericConversion(String line, String type, String newType) {
        // 基本类型之间的转换
        if (PRIMITIVE_NUMERIC_TYPES.contains(type) && PRIMITIVE_NUMERIC_TYPES.contains(newType)) {
            // double to int gives "(int)x".
            return String.format("(%s)%s", newType, line);
        }

        // 基本类型转换为包装类型
        if (PRIMITIVE_NUMERIC_TYPES.contains(type) && WRAPPER_NUMERIC_TYPES.contains(newType)) {
            // int to Long gives "(long)x", a primitive expression that Java boxes where a Long is
            // expected.
            return String.format("(%s)%s", getPrimitiveType(newType), line);
        }

        // 包装类型转换为基本类型
        if (WRAPPER_NUMERIC_TYPES.contains(type) && PRIMITIVE_NUMERIC_TYPES.contains(newType)) {
            // Integer to double gives "(double)((Integer)x).intValue()".
            return String.format("(%s)((%s)%s).%s()", newType, type, line, WRAPPER_UNBOX_METHODS.get(type));
        }
        
        // 包装类型转换为包装类型
        if (WRAPPER_NUMERIC_TYPES.contains(type) && WRAPPER_NUMERIC_TYPES.contains(newType)) {
            String targetPrimitive = getPrimitiveType(newType);
            String unboxMethod = WRAPPER_UNBOX_METHODS.get(type);
            // Integer to Long gives "(long)((Integer)x).intValue()"; a wrapper to its own
            // primitive never gets here because the boxing check returns first.
            return String.format("(%s)((%s)%s).%s()", targetPrimitive, type, line, unboxMethod);
        }

        // 对于Number类型的特殊处理
        if (type.equals("Number")) {
            if (PRIMITIVE_NUMERIC_TYPES.contains(newType)) {
                // Number converts through doubleValue, except long, which uses longValue. For
                // example, Number to long gives "(long)((Number)x).longValue()".
                String method = newType.equals("long") ? "longValue" : "doubleValue";
                return String.format("(%s)((Number)%s).%s()", newType, line, method);
            } else if (WRAPPER_NUMERIC_TYPES.contains(newType)) {
                // Number to Integer gives "Integer.valueOf((int)((Number)x).doubleValue())".
                String primitiveType = getPrimitiveType(newType);
                String method = newType.equals("Long") ? "longValue" : "doubleValue";
                return String.format("%s.valueOf((%s)((Number)%s).%s())", newType, primitiveType, line, method);
            }
        }

        // Reached for example by int to Number, since no case above has a Number target.
        throw new IllegalArgumentException(String.format("不支持的数值类型转换: %s -> %s", type, newType));
    }

    /**
     * 检查是否是装箱或拆箱操作
     */
    private static boolean isBoxingOrUnboxing(String type, String newType) {
        // The map lookup cannot return null because every wrapper in WRAPPER_NUMERIC_TYPES has an
        // entry.
        if (WRAPPER_NUMERIC_TYPES.contains(type) && WRAPPER_TO_PRIMITIVE.get(type).equals(newType)) {
            return true;
        }
        if (PRIMITIVE_NUMERIC_TYPES.contains(type) && PRIMITIVE_TO_WRAPPER.get(type).equals(newType)) {
            return true;
        }
        // Covers boolean with Boolean in either direction; equal names have already been returned
        // by cast.
        if (BOOLEAN_TYPES.contains(type) && BOOLEAN_TYPES.contains(newType) && !type.equals(newType)) {
            return true;
        }
        return false;
    }

    /**
     * 处理转换为String的情况
     */
    private static String handleToStringConversion(String line, String type) {
        // Numerics and booleans use String.valueOf, byte[] is decoded with new String, and every
        // other type, Date included, uses toString().
        if (PRIMITIVE_NUMERIC_TYPES.contains(type) || WRAPPER_NUMERIC_TYPES.contains(type)) {
            return new StringBuilder("String.valueOf(").append(line).append(")").toString();
        }
        if (BOOLEAN_TYPES.contains(type)) {
            return new StringBuilder("String.valueOf(").append(line).append(")").toString();
        }
        if (type.equals("Date")) {
            return line + ".toString()";
        }
        if (type.equals("byte[]")) {
            return new StringBuilder("new String(").append(line).append(")").toString();
        }
        return line + ".toString()";
    }

    /**
     * 处理从String转换为其他类型的情况
     */
    private static String handleFromStringConversion(String line, String newType) {
        // char and Character take the first character, so an empty input string makes the
        // generated code throw StringIndexOutOfBoundsException.
        switch (newType) {
            case "int": return new StringBuilder("Integer.parseInt(").append(line).append(")").toString();
            case "Integer": return new StringBuilder("Integer.valueOf(").append(line).append(")").toString();
            case "long": return new StringBuilder("Long.parseLong(").append(line).append(")").toString();
            case "Long": return new StringBuilder("Long.valueOf(").append(line).append(")").toString();
            case "double": return new StringBuilder("Double.parseDouble(").append(line).append(")").toString();
            case "Double": return new StringBuilder("Double.valueOf(").append(line).append(")").toString();
            case "byte": return new StringBuilder("Byte.parseByte(").append(line).append(")").toString();
            case "Byte": return new StringBuilder("Byte.valueOf(").append(line).append(")").toString();
            case "short": return new StringBuilder("Short.parseShort(").append(line).append(")").toString();
            case "Short": return new StringBuilder("Short.valueOf(").append(line).append(")").toString();
            case "float": return new StringBuilder("Float.parseFloat(").append(line).append(")").toString();
            case "Float": return new StringBuilder("Float.valueOf(").append(line).append(")").toString();
            case "char": return new StringBuilder("(").append(line).append(").charAt(0)").toString();
            case "Character": return new StringBuilder("Character.valueOf((").append(line).append(").charAt(0))").toString();
            case "boolean": return new StringBuilder("Boolean.parseBoolean(").append(line).append(")").toString();
            case "Boolean": return new StringBuilder("Boolean.valueOf(").append(line).append(")").toString();
            default: throw new IllegalArgumentException(String.format("不支持从String转换为: %s", newType));
        }
    }

    /**
     * 验证类型是否支持
     */
    private static void validateType(String type) {
        if (!ALL_SUPPORTED_TYPES.contains(type)) {
            throw new IllegalArgumentException("不支持的类型: " + type);
        }
    }

    /**
     * 判断是否是数值类型
     */
    private static boolean isNumericType(String type) {
        // Number counts as numeric so that conversions from Number go to handleNumericConversion.
        return PRIMITIVE_NUMERIC_TYPES.contains(type) ||
               WRAPPER_NUMERIC_TYPES.contains(type) ||
               "Number".equals(type);
    }

    /**
     * 获取包装类型对应的基本类型
     */
    private static String getPrimitiveType(String wrapperType) {
        // Returns null for any name that is not a wrapper.
        return WRAPPER_TO_PRIMITIVE.get(wrapperType);
    }
}
