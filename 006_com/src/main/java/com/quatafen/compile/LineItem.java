/*
 * Code item holding a fragment of generated source text. Its result type is kept in the base
 * class, and an optional lineType gives the type the text currently has. Assignment fills the
 * inherited assignStr template with a value. The cast methods rewrite the text through TypeCaster
 * and return a new item.
 */
package com.quatafen.compile;

public class LineItem extends CodeItem {

	public static final CodeItem NULL = new LineItem("null", DataType.ObjectType, null);
	public final static CodeItem NOP = new LineItem("",DataType.VoidType,null);

	private String content;
	private DataType lineType;

	public LineItem(String content) {
		this(content, null, null);
	}

	public LineItem(String content, DataType returnType) {
		this(content, returnType, null);
	}
	public LineItem(String content, DataType returnType, DataType lineType) {
		super(returnType);
		this.content = content;
		this.lineType = lineType;
	}

	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public DataType getLineType() {
		return lineType;
	}
	
	public CodeItem makeAssign(CodeItem value) {
		if (assignStr == null) {
			throw new RuntimeException();
		}
		
		// assignStr is a format template whose %s receives the value's text; the new item takes
		// the value's type.
		String line = String.format(assignStr, value.toString());
		return new LineItem(line, value.getType());
	}
	
	@Override
	public String makeAssignString(String value) {
		return String.format(assignStr, value);
	}

	public String toString() {
		return content;
	}
	
	@Override
	public  boolean isAssigned() {
		throw new RuntimeException();
	};
	
	public CodeItem cast() {
		if(lineType==null)return this;
		String type = lineType.getTypeName();
		String newType = this.type.getTypeName();
		String line = TypeCaster.cast(content, type, newType);
		// This is a reference comparison: if TypeCaster returns the same string object, nothing
		// changed and this item is reused.
		if (line == content){
			return this;
		}
		
		return new LineItem(line, new DataType(newType));
	}
	
	@Override
	public CodeItem cast(String newType) {
		String type;
		if(lineType ==null) {
			type = this.type.getTypeName();
		}else {
			type = lineType.getTypeName();
		}
		String content = this.content;
		// Text containing a dot, question mark or colon is wrapped in parentheses first, e.g. a.b
		// becomes (a.b), so the whole expression is what gets converted.
		if(content.indexOf(".")!=-1||
				content.indexOf("?")!=-1||
				content.indexOf(":")!=-1) {
			content="("+content+")";
		}
		String line = TypeCaster.cast(content, type, newType);
		
		return new LineItem(line, new DataType(newType));
	}
}
