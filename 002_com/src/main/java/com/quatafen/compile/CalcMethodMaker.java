/*
 * Builds, as Java source text, a method that walks a sequence by position, fills a typed array
 * from it and returns that array wrapped in a new Sequence. finish() writes the header, declares
 * one local per entry in vars (globals read from a cell or a context param), then calls
 * startCycle, appends the collected body code, and calls endCycle, so the body sits inside a loop
 * over 1..len. After the loop, non-array globals are written back to their cell or param. seqType
 * must be null, int, long, double or boolean by then, or startCycle and endCycle throw.
 */
package com.quatafen.compile;

import java.util.Map;

/**
 * 直接调用的方法构造器，基于run方法构造器。
 *
 */
public class CalcMethodMaker extends RunMethodMaker {

	/**
	 * Constructor
	 * @param name 方法名
	 * @param option 方法修饰符
	 * @param retType 返回类型
	 */
	public CalcMethodMaker(String name, String option, String retType) {
		super(name, option, retType);
	}
	
	/**
	 * Emits an array of len + 1 slots so that positions 1..len index it directly and slot 0 stays
	 * unused; for len 3 that is four slots. The loop brace opened here is closed by endCycle.
	 */
	protected void startCycle(StringBuffer code) {
        String type = null;
        if (seqType == null) {
            type = "null";
        } else if (seqType.equals("int")) {
            type = "int";
        } else if (seqType.equals("long")) {
            type = "long";
        } else if (seqType.equals("double")) {
            type = "double";
        } else if (seqType.equals("boolean")) {
            type = "boolean";
        } else {
            // Any other sequence type has no array form here, so generation stops with an
            // exception.
            throw new RuntimeException();
        }
        // 构造一个和序列长度一样大的数组
        code.append(type + "[] datas = new " + type + "[len + 1];");
        code.append(System.lineSeparator());
        // 在该数组中按位置存入数据
        code.append("for (int i = 1; i <= len; i++) {");
        code.append(System.lineSeparator());
	}
	
	/**
	 * Must follow startCycle with the body code in between, since it supplies the loop's closing
	 * brace; the wrapper class it picks matches the element type startCycle chose.
	 */
	protected void endCycle(StringBuffer code) {
        String type = null;
        if (seqType == null) {
            type = "null";
        } else if (seqType.equals("int")) {
            type = "com.quatafen.array.IntArray";
        } else if (seqType.equals("long")) {
            type = "com.quatafen.array.LongArray";
        } else if (seqType.equals("double")) {
            type = "com.quatafen.array.DoubleArray";
        } else if (seqType.equals("boolean")) {
        	type = "com.quatafen.array.BooleanArray";
        } else {
            throw new RuntimeException();
        }
		code.append("}");
		code.append(System.lineSeparator());
		// arr is the name the return statement written by finish refers to.
		code.append(type + " arr = new " + type + "(datas, null, len);");
		code.append(System.lineSeparator());
	}
	
	
	/**
	 * The defaults carry a trailing space because option, retType and name are concatenated with
	 * no separator, and name is followed directly by the opening brace, so any parameter list must
	 * be part of name.
	 */
	public String finish() {
		StringBuffer def = new StringBuffer();
		if( option == null ) option = "public ";
		if( retType == null ) retType = "void ";
		def.append( option );
		def.append( retType );
		def.append( name );
        def.append("{");
		def.append(System.lineSeparator());
		def.append("Random random = ctx.getRandom();");
        def.append(System.lineSeparator());
		def.append("int len = ((Sequence)getSrcObj()).length();");
		def.append(System.lineSeparator());

		// 注册所有变量列表
		for (Map.Entry<String, VarItem> varEntry : vars.entrySet()) {
			VarItem item = varEntry.getValue();
			DataType type=item.getType();
			// Placeholder types are replaced by seqType on a copy, so the DataType held by the
			// VarItem itself keeps its placeholder name.
			if(type!=null && type.isType("SeqDefaultType")){
				type=new DataType(type);
				type.setTypeName(this.seqType);
			}
			if(type!=null && type.isType("UnknownType")){
				type=new DataType(type);
				type.setTypeName(this.seqType);
			}
			def.append( type );
			def.append( " " );
			def.append( item.getName() );
			
			// 处理全局变量
			if (item.isGlobal()) {
				// A cell global is read with getObject(r, c), wrapped in getDatas when it is an
				// array; other globals are read from the context param of the same name.
				if (item.isCell()) {
					if( !item.getType().isArray() ){
						def.append(" = (").append( type ).append(")getObject(")
								.append(item.getR()).append(",").append(item.getC())
								.append(")");
					}else{
						String str=new StringBuilder().append("getObject(")
								.append(item.getR()).append(",").append(item.getC())
								.append(")").toString();
						def.append(" = (").append( type ).append(")getDatas(")
						.append(str).append(")");
					}
				} else {
					if( !item.getType().isArray() ){
						def.append(" = (").append( type ).append(")ctx.getParam(\"")
							.append(item.getName()).append("\").getValue()");
					}else{
						def.append(" = (").append( type ).append(")getDatas(\"")
						.append(item.getName()).append("\", ctx)");
					}
				}
			}
			// Non-global variables end here, declared with no initializer.
			def.append(";");
			def.append(System.lineSeparator());
		}

		// 启动循环
		startCycle(def);
		def.append(code);
		// 结束循环
		endCycle(def);
		
		// 回写变量
		for (Map.Entry<String, VarItem> varEntry : vars.entrySet()) {
			VarItem item = varEntry.getValue();
			if (item.isGlobal()) {
				if (item.isCell()) {
					if( !item.getType().isArray() ){
						def.append("setObject(").append( item.getR() ).append(",").append( item.getC() )
							.append(",").append( item.getName() ).append(")");
						def.append(";");
						def.append(System.lineSeparator());
					}
				} else {
					if( !item.getType().isArray() ){
						def.append("ctx.getParam(\"").append( item.getName() ).append("\").setValue(")
							.append(item.getName()).append(")");
						def.append(";");
						def.append(System.lineSeparator());
					}
				}
			}
		}
		
		// arr was declared by endCycle, so this return is valid only after endCycle has run.
		def.append("return new Sequence(arr);");
		def.append(System.lineSeparator());
		
		def.append("}");
		return def.toString();
	}

	
}
