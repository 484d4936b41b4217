/*
 * Describes the element that generated code is currently iterating. It is either a record variable
 * (recName) or a sequence variable indexed by an expression (iStr), together with the member type
 * and record structure. The format methods turn this into Java text that reads or writes the
 * current element, an element at an offset, a range of elements, or a record field, through
 * SequenceLib and FunLib calls. Contexts can be nested through parentCur and tagged with a stack
 * level.
 */
package com.quatafen.compile;

public class CurContext {
	protected String cellName;
	protected String seqName;
	protected String recName;
	protected String iStr;
	protected DataType memberType;
	protected int stackLevel;

	protected StructType structType;

	protected CurContext parentCur;

	public CurContext() {
	}

	public CurContext(String cellName, String seqName, String iStr, DataType memberType) {
		this.cellName = cellName;
		this.seqName = seqName;
		this.iStr = iStr;
		this.memberType = memberType;
	}

	public static CurContext newRecordCurItem(String cellName, String recName,
			DataType recordType) {
		CurContext cur = new CurContext();
		cur.cellName = cellName;
		cur.recName = recName;
		cur.structType = recordType.getStructType();
		return cur;
	}

	/**
	 * The sequence factory derives the structure from the member type, while the table factory
	 * derives the member type from the structure.
	 */
	public static CurContext newSequenceCurItem(String cellName, String seqName,
			String recName, String iStr, DataType memberType) {
		CurContext cur = new CurContext();
		cur.cellName = cellName;
		cur.seqName = seqName;
		cur.recName = recName;
		cur.iStr = iStr;
		cur.memberType = memberType;
		cur.structType = memberType.getStructType();
		return cur;
	}

	public static CurContext newTableCurItem(String cellName, String seqName,
			String recName, String iStr, StructType structType) {
		CurContext cur = new CurContext();
		cur.cellName = cellName;
		cur.seqName = seqName;
		cur.recName = recName;
		cur.iStr = iStr;
		cur.structType = structType;
		cur.memberType = DataType.newRecordType(structType);
		return cur;
	}

	public String getSeq() {
		return iStr;
	}

	public void setSeq(String seq) {
		this.iStr = seq;
	}

	public StructType getStructType() {
		return structType;
	}

	public void setStructType(StructType structType) {
		this.structType = structType;
	}

	public DataType getMemberType() {
		return memberType;
	}

	public void setMemberType(DataType memberType) {
		this.memberType = memberType;
	}

	public CurContext getParentCur() {
		return parentCur;
	}

	public void setParentCur(CurContext parentCur) {
		this.parentCur = parentCur;
	}

	public int getStackLevel() {
		return stackLevel;
	}

	public void setStackLevel(int stackLevel) {
		this.stackLevel = stackLevel;
	}

	public String getCellName() {
		return cellName;
	}

	/**
	 * A record name takes precedence; otherwise the element is read by index, so sequence s with
	 * iStr i gives s.get(i).
	 */
	public String formatCur() {
		if (recName != null) {
			return recName;
		} else {
			return seqName + ".get(" + iStr + ")";
		}
	}

	/**
	 * Besides building the set call, this records the value's type as the new member type; the
	 * value is inserted through its toString.
	 */
	public String formatCurAssign(CodeItem value) {
		String line = seqName + ".set(" + iStr + ", %s)";
		memberType = value.getType();
		return String.format(line, value);
	}

	public String formatCurAssignString(String value) {
		String line = seqName + ".set(" + iStr + ", %s)";
		return String.format(line, value);
	}

	/**
	 * The offset is appended to the index as text, so iStr i with posStr -1 gives
	 * SequenceLib.getNullable(s, i+-1).
	 */
	public String formatCurMove(String posStr) {
		String recIdx = getSeq() + "+" + posStr;
		String line = String.format("SequenceLib.getNullable(%s, %s)", seqName,
				recIdx);
		return line;
	}

	public String formatCurMoves(String start, String end) {
		String line = String.format("SequenceLib.getNullable(%s, %s, %s, %s)",
				seqName, iStr, start, end);
		return line;
	}

	public String formatCurMoveAssign(String posStr, String value) {
		String recIdx = getSeq() + "+" + posStr;
		String line = String.format("SequenceLib.setNullable(%s, %s, %s)", seqName,
				recIdx, value);
		return line;
	}

	/**
	 * Throws when there is no structure or the field is unknown. A field typed Object gets no cast
	 * prefix, and any other type is cast. Without a record name, the current sequence element is
	 * cast to BaseRecord first.
	 */
	public String formatFieldRef(String fieldName) {
		if (structType == null) {
			throw new RuntimeException();
		}
		int idx = structType.dataStruct().getFieldIndex(fieldName);
		if (idx == -1) {
			throw new RuntimeException();
		}
		String idxStr = structType.getFieldIndexStr(fieldName);
		String type = structType.getFieldType(fieldName).getTypeName();
		if (type.equals("Object")) {
			type = "";
		} else {
			type = "(" + type + ")";
		}
		String line;
		if (recName == null) {
			String rec = "(BaseRecord)" + formatCur();
			line = String.format("%sFunLib.getField(%s, %s)", type, rec, idxStr);
		} else {
			line = String.format("%sFunLib.getField(%s, %s)", type, recName, idxStr);
		}
		return line;
	}

	/**
	 * A missing structure returns null here, but an unknown field still throws. The field's
	 * recorded type is updated to the value's type, so later reads cast to it.
	 */
	public String formatFieldRefAssign(String fieldName, CodeItem value) {
		if (structType == null) {
			return null;
		}
		int idx = structType.dataStruct().getFieldIndex(fieldName);
		if (idx == -1) {
			throw new RuntimeException();
		}
		String idxStr = structType.getFieldIndexStr(fieldName);
		String line;
		if (recName == null) {
			String rec = "(BaseRecord)" + formatCur();
			line = String.format("FunLib.setField(%s, %s, %s)", rec, idxStr, value);
		} else {
			line = String.format("FunLib.setField(%s, %s, %s)", recName, idxStr, value);
		}
		structType.setFieldType(idx, value.getType());
		return line;
	}

	/**
	 * Returns null for a missing structure or field, so callers must handle null. The field type
	 * is always used as a cast prefix, including Object.
	 */
	public String formatFieldMove(String fieldName, String posStr) {
		if (structType == null) {
			return null;
		}
		int idx = structType.dataStruct().getFieldIndex(fieldName);
		if (idx == -1) {
			return null;
		}
		String idxStr = structType.getFieldIndexStr(fieldName);
		String type = structType.getFieldType(fieldName).getTypeName();
		String recIdx = getSeq() + "+" + posStr;
		String line = String.format("(%s)SequenceLib.getNullable(%s, %s, %s)", type,
				seqName, recIdx, idxStr);
		return line;
	}

	public String formatFieldMoves(String fieldName, String start, String end) {
		if (structType == null) {
			return null;
		}
		int idx = structType.dataStruct().getFieldIndex(fieldName);
		if (idx == -1) {
			return null;
		}
		String idxStr = structType.getFieldIndexStr(fieldName);
		String line = String.format("SequenceLib.getNullable(%s, %s, %s, %s, %s)",
				seqName, iStr, idxStr, start, end);
		return line;
	}

	/**
	 * Writes by the numeric index from getFieldIndex, whereas the read methods use the structure's
	 * index string.
	 */
	public String formatFieldMoveAssign(String fieldName, String posStr, String value) {
		if (structType == null) {
			return null;
		}
		int idx = structType.dataStruct().getFieldIndex(fieldName);
		if (idx == -1) {
			return null;
		}
		String recIdx = getSeq() + "+" + posStr;
		String line = String.format("SequenceLib.setNullable(%s, %s, %d, %s)",
				seqName, recIdx, idx, value);
		return line;
	}
}
