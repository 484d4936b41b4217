/*
 * Models a type used when generating Java source text. Each type has a name string, an array flag,
 * an optional member type for containers such as Sequence, Table and ICursor, and an optional
 * StructType describing record fields. Shared constants cover the common scalar and boxed types.
 * The static factories build container types by pairing a BaseRecord member type with the same
 * StructType. Helper methods turn a type into source fragments: a cast prefix, a field
 * initializer, a default value expression, and boxed or unboxed names.
 */
package com.quatafen.compile;

import java.util.Objects;

public class DataType {

	/**
	 * Name given by the no-argument constructor; it is a plain string, not one of the shared
	 * DataType instances below.
	 */
	public final static String UnknownType = "UnknownType";
	
	/**
	 * These instances are shared by every caller, so a setter called on one changes it everywhere.
	 * ObjectType and ObjectTypeFixed are distinct objects with the same name, so equalTo reports
	 * them equal.
	 */
	public final static DataType VoidType = new DataType("void");
	public final static DataType DateType = new DataType("Date");
	public final static DataType ObjectType = new DataType("Object");
	public final static DataType ObjectTypeFixed = new DataType("Object");
	public final static DataType BooleanType = new DataType("boolean");
	public final static DataType IntType = new DataType("int");
	public final static DataType LongType = new DataType("long");
	public final static DataType DoubleType = new DataType("double");
	public final static DataType BooleanTypeNullable =new DataType("Boolean");
	public final static DataType IntTypeNullable = new DataType("Integer");
	public final static DataType LongTypeNullable= new DataType("Long");
	public final static DataType DoubleTypeNullable = new DataType("Double");
	public final static DataType StringType = new DataType("String");

	public final static DataType NumberType = new DataType("Number");

	public final static DataType ByteArray = new DataType("byte[]");
	public final static DataType FileObjectType = new DataType("FileObject");
	public final static DataType ICURSOR= new DataType("ICursor");

	private String type; 
	private boolean isArray;
	
	/**
	 * Element type of a container; the Table and cursor factories fill it with a BaseRecord type.
	 */
	private DataType memberType;
	private StructType structType;

	public String getTypeName() {
		return type;
	}
	public void setTypeName(String type) {
		this.type = type;
	}
	
	/**
	 * Copies the name, member type and struct type from another instance, but leaves this
	 * instance's array flag unchanged.
	 */
	public void setType(DataType type) {
		this.type = type.type;
		this.memberType = type.memberType;
		this.structType = type.structType;
	}

	public boolean isArray() {
		return isArray;
	}

	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}

	@Override
	public String toString() {
		// A missing name prints as null, and the array flag adds brackets, e.g. int with the flag
		// set prints int[].
		String ret = type == null ? "null" : type;
		if ( isArray ) {
			ret += "[]";
		}
		return ret;
	}

	/**
	 * Compares only the type names, so the array flag, member type and struct type are ignored;
	 * two types with null names compare equal.
	 */
	public boolean equalTo(DataType other) {
		if (other == null) return false;
		if (this == other) return true;
		return Objects.equals(type, other.type);
	}

	public boolean isType(String typeName) {
		return type == null ? false : type.equals(typeName);
	}

	public DataType() {
		this.type = UnknownType;
		this.isArray = false;
	}
	public DataType(String type) {
		this.type = type;
		this.isArray = false;
	}

	/**
	 * Copies the name and array flag only; the member type and struct type stay null.
	 */
	public DataType(DataType dataType) {
		this.type = dataType.type;
		this.isArray = dataType.isArray;
	}

	public DataType(String type, boolean isArray) {
		this.type = type;
		this.isArray = isArray;
	}

	public DataType(String type, String memberType) {
		this.type = type;
		this.memberType = new DataType(memberType);
	}
	
	public DataType(String type, DataType memberType) {
		this.type = type;
		this.memberType = memberType;
	}
	
	public DataType(String type, StructType structType) {
		this.type = type;
		this.structType = structType;
	}
	
	// new DataType factory methods 

	public static DataType newSequenceType() {
		return new DataType("Sequence");
	}
	
	public static DataType newTableType() {
		DataType type= new DataType("Table");
		type.setMemberType(DataType.newRecordType(null));
		return type;
	}
	
	public static DataType newSequenceType(String subType) {
		return new DataType("Sequence", subType);
	}	

	/**
	 * subType must be non-null because isType is called on it. When it is a BaseRecord, its
	 * StructType is carried onto the sequence so the sequence also knows the record layout.
	 */
	public static DataType newSequenceType(DataType subType) {
		DataType type = new DataType("Sequence", subType);
		if(subType.isType("BaseRecord")) {
			type.setStructType(subType.getStructType());
		}
		return type;
	}
	
	public static DataType newTableType( StructType structType) {
		DataType type= new DataType("Table", structType);
		type.setMemberType(DataType.newRecordType(structType));
		return type;
	}

	public static DataType newRecordType(StructType structType) {
		DataType type = new DataType("BaseRecord", structType);
		type.setStructType(structType);
		return type;
	}
	
	public static DataType newCursorType( StructType structType) {
		DataType type= new DataType("ICursor", structType);
		type.setMemberType(DataType.newRecordType(structType));
		return type;
	}
	

	//something like Auto Capitalization
	public static DataType toNullable(DataType type) {
		if(type.isType("int")) {
			return IntTypeNullable;
		}
		else if(type.isType("long")) {
			return LongTypeNullable;
		}
		else if(type.isType("boolean")) {
			return BooleanTypeNullable;
		}
		else if(type.isType("double")) {
			return DoubleTypeNullable;
		}
		
		return type;
	}	
	
	/**
	 * Widens int to long and Integer to Long, keeping nullability; other types come back
	 * unchanged.
	 */
	public static DataType ifIntToLong(DataType type) {
		if(type.isType("int")) {
			return LongType;
		}
		else if(type.isType("Integer")) {
			return LongTypeNullable;
		}
		
		return type;
	}	
	
	/**
	 * 用于类型转换，例如 DataType.IntType 转为 (int)values[1]
	 * 如果内容值已以本类型的转换开头，则不再重复转换
	 * @param line	类型转换前内容值
	 * @return	返回转换后的内容值
	 */
	public String prefixWithTypeName(String line) {
		String typeName = this.type;
		if ("Object".equals(typeName)) {
			return line;
		}
		
		//内容值已以本类型的转换开头时原样返回
		if (line != null && line.startsWith("(" + typeName + ")")) {
			return line;
		}
		return "(" + typeName + ")" + line;
	}

	public DataType getMemberType() {
		return memberType;
	}
	
	public void setMemberType(DataType memberType) {
		this.memberType=memberType;
	}
	
	public StructType getStructType() {
		return structType;
	}
	
	public void setStructType( StructType structType) {
		this.structType = structType;
	}

	//一些有用的辅助函数
	public String getInitStr() {
		String typeName = this.type;
		if (typeName == null || typeName.isEmpty()) {
			return "";
		}
		// Boxed numeric names (Integer, Long, Double, Number) pass both tests and get =null.
		// Primitives fail isNullable and fall to their own branches, e.g. long gives =0L. Boolean
		// is not a number, so it falls through to the empty string.
		if (isNullable() && isNumber()) {
			return "=null";
		} else if ("int".equals(typeName)) {
			return "=0";
		} else if ("long".equals(typeName)) {
			return "=0L";
		} else if ("double".equals(typeName)) {
			return "=0.0";
		} else if ("float".equals(typeName)) {
			return "=0.0f";
		} else if ("boolean".equals(typeName)) {
			return "=false";
		} else if ("String".equals(typeName)) {
			return "=null";
		} else if ("Date".equals(typeName)) {
			return "=new java.util.Date()";
		} else if ("Sequence".equals(typeName)) {
			return "=null";
		} else if ("Table".equals(typeName)) {
			return "=new Table()";
		} else {
			return "";
		}
	}

	/**
	 * Returns an expression rather than an initializer: unlike getInitStr there is no leading
	 * equals sign, and Sequence gets a new instance instead of null. A null or empty name gives
	 * null.
	 */
	public String getDefaultValueStr() {
		String typeName = this.type;
		if (typeName == null || typeName.isEmpty()) {
			return "null";
		}
		if ("int".equals(typeName) || "Integer".equals(typeName)) {
			return "0";
		} else if ("long".equals(typeName)) {
			return "0L";
		} else if ("double".equals(typeName)) {
			return "0.0";
		} else if ("float".equals(typeName)) {
			return "0.0f";
		} else if ("boolean".equals(typeName)) {
			return "false";
		} else if ("String".equals(typeName)) {
			return "\"\"";
		} else if ("Date".equals(typeName)) {
			return "new java.util.Date()";
		} else if ("Sequence".equals(typeName)) {
			return "new Sequence()";
		} else if ("Table".equals(typeName)) {
			return "new Table()";
		} else {
			return "null";
		}
	}

	/**
	 * Only the four primitive names int, long, boolean and double count as non-nullable; a null or
	 * empty name is treated as nullable.
	 */
	public boolean isNullable() {
		String typeName = this.type;
		if (typeName == null || typeName.isEmpty()) {
			return true;
		}
		if("int".equals(typeName) ||
			"long".equals(typeName) ||
			"boolean".equals(typeName) ||
			"double".equals(typeName)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Both primitive and boxed numeric names count, plus the general Number type; boolean and
	 * Boolean do not.
	 */
	public boolean isNumber() {
		String typeName = this.type;
		if (typeName == null || typeName.isEmpty()) {
			return false;
		}
		if("int".equals(typeName) ||
			"long".equals(typeName) ||
			"double".equals(typeName) ||
			"Integer".equals(typeName) ||
			"Long".equals(typeName) ||
			"Double".equals(typeName) ||
			"Number".equals(typeName)) {
			return true;
		} else {
			return false;
		}
	}
	//something else like Auto Capitalization
	public String getBaseTypeName() {
		String typeName = this.type;
		if ("Integer".equals(typeName)) {
			return "int";
		} else if ("Long".equals(typeName)) {
			return "long";
		} else if ("Boolean".equals(typeName)) {
			return "boolean";
		} else if ("Double".equals(typeName)) {
			return "double";
		} else {
			return typeName;
		}

	}	
}
