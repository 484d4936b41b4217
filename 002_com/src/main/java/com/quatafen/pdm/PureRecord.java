/*
 * A record that holds no values of its own: it is a table plus a row index, and every read and
 * write goes through that table's column arrays at that row. Comparisons against another
 * PureRecord in the same table use the table's compareRecords. Against a PureRecord in a different
 * table they compare column arrays row against row. Against any other record they compare each
 * column element with that record's field values. Setters write straight into the table. Java
 * externalization stores the table object and the row index, while the byte-array serialize and
 * fillRecord both throw.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PureRecord extends BaseRecord {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The table this record is a cursor on; it stays null after the no-argument constructor until
	 * setTable or readExternal sets it.
	 */
	private PureTable table;
	private int rowIndex;
	
	public PureRecord() {
	}
	
	public PureRecord(PureTable table, int row) {
		this.table = table;
		this.rowIndex = row;
	}
	
	public PureTable getTable() {
		return table;
	}
	
	public void setTable(PureTable table) {
		this.table = table;
	}
	
	public int getRow() {
		return rowIndex;
	}
	
	public void setRow(int row) {
		this.rowIndex = row;
	}
	
	
	/**
	 * Writes the whole table object, not just this row; readExternal must read in the same order,
	 * object first and then the int.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(table);
		out.writeInt(rowIndex);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.table = (PureTable)in.readObject();
		this.rowIndex = in.readInt();
	}
	
	public byte[] serialize() throws IOException {
		throw new IOException();
	}
	
	public void fillRecord(byte[] bytes) throws IOException, ClassNotFoundException {
		throw new IOException();
	}
	
	/**
	 * Same table uses compareRecords; different tables need an equal column count and then every
	 * column equal at the two rows; other record types compare each column element at rowIndex
	 * with r's field at the same position.
	 */
	public boolean isEquals(BaseRecord r) {
		if (r == this) return true;
		if (r == null) return false;
		
		if (r instanceof PureRecord) {
			PureRecord pr = (PureRecord)r;
			// This is an identity test on the table object, so two equal but separate tables take
			// the column-by-column branch.
			if (table == pr.table) {
				return table.compareRecords(rowIndex, pr.rowIndex) == 0;				
			} else {
				IArray[] colDatas1 = table.getColDatas();
				IArray[] colDatas2 = pr.table.getColDatas();

				int fcount = colDatas1.length;
				if (fcount != colDatas2.length) return false;

				for (int i = 0; i < fcount; ++i) {
					int result = colDatas1[i].compareTo(rowIndex, colDatas2[i], pr.rowIndex);
					if (result != 0) return false;
				}

				return true;
			}
		} else {
			IArray[] colDatas = table.getColDatas();
			int fcount = colDatas.length;
			if (fcount != r.getFieldCount()) return false;

			for (int i = 0; i < fcount; ++i) {
				int result = colDatas[i].compareTo(rowIndex, r.getNormalFieldValue(i));
				if(result != 0) return false;
			}
			return true;
		}
	}
	
	/**
	 * Only the listed field positions are compared, with no count check; a position outside this
	 * table's columns throws ArrayIndexOutOfBoundsException, and an empty array returns true.
	 */
	@Override
	public boolean isEquals(BaseRecord r, int []fields) {
		if (r == this) return true;
		if (r == null) return false;

		if (r instanceof PureRecord) {
			PureRecord pr = (PureRecord)r;
			IArray[] colDatas1 = table.getColDatas();
			IArray[] colDatas2 = pr.table.getColDatas();

			for (int f : fields) {
				int result = colDatas1[f].compareTo(rowIndex, colDatas2[f], pr.rowIndex);
				if (result != 0) return false;
			}

			return true;
		} else {
			IArray[] colDatas = table.getColDatas();

			for (int f : fields) {
				int result = colDatas[f].compareTo(rowIndex, r.getNormalFieldValue(f));
				if(result != 0) return false;
			}

			return true;
		}
	}
	
	/**
	 * Lexicographic order: a null r sorts first, so the result is 1. The first unequal column
	 * decides; if the shared columns all match, more columns wins. For example, 3 columns against
	 * 2 equal ones gives 1.
	 */
	public int compare(BaseRecord r) {
		if (r == this) return 0;
		if (r == null) return 1;

		if (r instanceof PureRecord) {
			PureRecord pr = (PureRecord)r;
			if (table == pr.table) {
				return table.compareRecords(rowIndex, pr.rowIndex);
			} else {
				IArray[] colDatas1 = table.getColDatas();
				IArray[] colDatas2 = pr.table.getColDatas();

				int len1 = colDatas1.length;
				int len2 = colDatas2.length;
				int minLen = len1 > len2 ? len2 : len1;

				for (int i = 0; i < minLen; ++i) {
					int result = colDatas1[i].compareTo(rowIndex, colDatas2[i], pr.rowIndex);
					if (result != 0) return result;
				}

				return len1 == len2 ? 0 : (len1 > len2 ? 1 : -1);
			}
		} else {
			IArray[] colDatas = table.getColDatas();
			int len1 = colDatas.length;
			int len2 = r.getFieldCount();
			int minLen = len1 > len2 ? len2 : len1;

			for (int i = 0; i < minLen; ++i) {
				int result = colDatas[i].compareTo(rowIndex, r.getNormalFieldValue(i));
				if (result != 0) return result;
			}

			return len1 == len2 ? 0 : (len1 > len2 ? 1 : -1);
		}
	}
	
	/**
	 * The listed fields are compared in the given order, and the first nonzero result is returned;
	 * an empty array gives 0.
	 */
	public int compare(BaseRecord r, int []fields) {
		if (r == this) return 0;
		if (r == null) return 1;
		
		if (r instanceof PureRecord) {
			PureRecord pr = (PureRecord)r;
			IArray[] colDatas1 = table.getColDatas();
			IArray[] colDatas2 = pr.table.getColDatas();
			for (int f : fields) {
				int result = colDatas1[f].compareTo(rowIndex, colDatas2[f], pr.rowIndex);
				if(result != 0) return result;
			}

			return 0;
		} else {
			IArray[] colDatas = table.getColDatas();
			for (int f : fields) {
				int result = colDatas[f].compareTo(rowIndex, r.getNormalFieldValue(f));
				if (result != 0) return result;
			}
			return 0;
		}
	}
	
	/**
	 * Unlike the other overloads there is no identity or null shortcut, so r must be non-null.
	 */
	public int compare(BaseRecord r, int field) {
		if (r instanceof PureRecord) {
			PureRecord pr = (PureRecord)r;
			IArray[] colDatas1 = table.getColDatas();
			IArray[] colDatas2 = pr.table.getColDatas();
			return colDatas1[field].compareTo(rowIndex, colDatas2[field], pr.rowIndex);
		} else {
			IArray[] colDatas = table.getColDatas();
			return colDatas[field].compareTo(rowIndex, r.getNormalFieldValue(field));
		}
	}
	
	/**
	 * fields[i] is paired with fvalues[i], so fvalues needs at least fields.length entries.
	 */
	public int compare(int []fields, Object []fvalues) {
		IArray[] colDatas = table.getColDatas();
		int len = fields.length;
		for (int i = 0; i < len; ++i) {
			int cmp = colDatas[fields[i]].compareTo(rowIndex, fvalues[i]);
			if (cmp != 0) return cmp;
		}
		return 0;
	}
	
	/**
	 * Compares this row's value in column field with element index of values.
	 */
	public int compare(int field, IArray values, int index)
	{
		return table.getFieldValueArray(field).compareTo(rowIndex, values, index);
	}

	@Override
	public DataStruct dataStruct() {
		return table.dataStruct();
	}
	
	@Override
	public int getFieldCount() {
		return table.getFieldCount();
	}
	
	@Override
	public Object getFieldValue(int index) {
		return table.getFieldValue(rowIndex, index);
	}
	
	@Override
	public Object getFieldValue(String name) {
		return table.getFieldValue(rowIndex, name);
	}
	
	/**
	 * A negative index counts from the end. With 4 fields, -1 maps to 3, -5 maps to -1 and returns
	 * null, and 4 also returns null; out-of-range positions never throw here.
	 */
	public Object getFieldValue2(int index) {
		if (index < 0) {
			int i = index + table.getFieldCount();
			if (i >= 0) {
				return table.getFieldValue(rowIndex, i);
			} else {
				return null;
			}
		} else if (index < table.getFieldCount()) {
			return table.getFieldValue(rowIndex, index);
		} else {
			return null;
		}
	}
	
	@Override
	public Object []getFieldValues() {
		return table.getFieldValues(rowIndex);
	}

	@Override
	public Object getNormalFieldValue(int f) {
		return table.getFieldValue(rowIndex, f);
	}
	
	/**
	 * Appends this row's element of the column to out, taking it from the column array rather than
	 * as a boxed value.
	 */
	@Override
	public void getNormalFieldValue(int index, IArray out)
	{
		out.push(table.getFieldValueArray(index), rowIndex);
	}
	
	@Override
	public IArray createFieldValueArray(int f, int len)
	{
		return table.getFieldValueArray(f).newInstance(len);
	}

	/**
	 * The record is pushed so the expressions are evaluated against it. The pop sits in finally so
	 * the stack is restored even when a field name is missing or an expression throws. exps and
	 * fields are paired by position.
	 */
	public void modify(Expression []exps, String []fields, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();
		stack.push(this);
		try {
			int fcount = fields.length;
			for (int f = 0; f < fcount; ++f) {
				int findex = getFieldIndex(fields[f]);
				if (findex < 0) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(fields[f] + mm.getMessage("ds.fieldNotExist"));
				}

				setNormalFieldValue(findex, exps[f].calculate(ctx));
			}
		} finally {
			stack.pop();
		}
	}
	
	/**
	 * With isName, source fields are matched by name and those absent here are skipped; otherwise
	 * fields are copied by position up to the smaller field count. A null source does nothing.
	 */
	public void paste(BaseRecord sr, boolean isName) {
		if (sr == null) return;
		
		if (isName) {
			DataStruct ds = dataStruct();
			String[] srcNames = sr.dataStruct().getFieldNames();
			int count = srcNames.length;
			for (int i = 0; i < count; ++i) {
				int index = ds.getFieldIndex(srcNames[i]);
	            if (index >= 0) {
	            	setNormalFieldValue(index, sr.getNormalFieldValue(i));
	            }
		    }
		} else {
			int minCount = table.getFieldCount();
			if (sr.getFieldCount() < minCount) minCount = sr.getFieldCount(); 
			
			for (int f = 0; f < minCount; ++f) {
				setNormalFieldValue(f, sr.getNormalFieldValue(f));
			}
		}
	}
	
	/**
	 * Sequence members are 1-based, so field f takes member f+1; min(length, field count) values
	 * are copied.
	 */
	public void paste(Sequence sequence) {
		if (sequence == null) return;

		int fcount = table.getFieldCount();
		if (sequence.length() < fcount) {
			fcount = sequence.length();
		}

		for (int f = 0; f < fcount; ++f) {
			setNormalFieldValue(f, sequence.getMem(f + 1));
		}
	}

	/**
	 * Copies members from start on into fields from 0. With length 5 and start 3, fcount is 3 and
	 * members 3..5 go to fields 0..2; a start past the end gives fcount <= 0 and copies nothing.
	 */
	public void paste(Sequence sequence, int start) {
		int fcount = sequence.length() - start + 1;
		if (fcount > table.getFieldCount()) {
			fcount = table.getFieldCount();
		}

		for (int f = 0; f < fcount; ++f) {
			setNormalFieldValue(f, sequence.getMem(f + start));
		}
	}
	
	/**
	 * Negative indexes count from the end. An index that is too high reports index+1 in the
	 * message, while a negative one reports the index as given. With 3 fields, set(3, v) reports
	 * 4.
	 */
	@Override
	public void set(int index, Object val) {
		if (index < 0) {
			int i = index + table.getFieldCount();
			if (i < 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(index + mm.getMessage("ds.fieldNotExist"));
			}

			table.setFieldValue(rowIndex, i, val);
		} else if (index >= table.getFieldCount()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException((index + 1) + mm.getMessage("ds.fieldNotExist"));
		} else {
			table.setFieldValue(rowIndex, index, val);
		}
	}
	
	public void set(String name, Object val) {
		table.setFieldValue(rowIndex, name, val);
	}
	
	/**
	 * r is read at each of this table's field positions, so it needs at least that many fields.
	 */
	@Override
	public void set(BaseRecord r) {
		int fcount = table.getFieldCount();
		for (int f = 0; f < fcount; ++f) {
			setNormalFieldValue(f, r.getNormalFieldValue(f));
		}
	}
	
	/**
	 * No range check is done here; the index goes straight to the table.
	 */
	@Override
	public void setNormalFieldValue(int index, Object val) {
		table.setFieldValue(rowIndex, index, val);
	}
	
	/**
	 * Same mapping as set, but out-of-range indexes are silently ignored instead of throwing.
	 */
	public void set2(int index, Object val) {
		if (index < 0) {
			index += table.getFieldCount();
			if (index >= 0) {
				table.setFieldValue(rowIndex, index, val);
			}
		} else if (index < table.getFieldCount()) {
			table.setFieldValue(rowIndex, index, val);
		}
	}
	
	/**
	 * Writes objs into consecutive fields from index; this method does no bound check.
	 */
	public void setStart(int index, Object []objs) {
		int count = objs.length;
		for (int i = 0; i < count; ++i) {
			setNormalFieldValue(index + i, objs[i]);
		}
	}
	
	public void setStart(int index, Object []objs, int len) {
		for (int i = 0; i < len; ++i) {
			setNormalFieldValue(index + i, objs[i]);
		}
	}
	
	public void setStart(int index, BaseRecord r) {
		int count = r.getFieldCount();
		for (int i = 0; i < count; ++i) {
			setNormalFieldValue(index + i, r.getNormalFieldValue(i));
		}
	}
	
	/**
	 * Option letters: t switches the separator to tab, q quotes strings, and f outputs the field
	 * names instead of the values. Values that Variant cannot turn into a string are skipped
	 * together with their separator, so for values 1 and "a" with "q" the output is 1,"a".
	 */
	public String toString(String opt) {
		char sep = ',';
		boolean addQuotation = false;
		boolean bTitle = false;

		if (opt != null) {
			if (opt.indexOf('t') != -1) {
				sep = '\t';
			}

			if (opt.indexOf('q') != -1) {
				addQuotation = true;
			}

			if (opt.indexOf('f') != -1) {
				bTitle = true;
			}
		}

		int fcount = getFieldCount();
		// About 20 characters per field as a starting capacity; the buffer grows if needed.
		StringBuffer sb = new StringBuffer(20 * fcount);
		if (bTitle) {
			DataStruct ds = dataStruct();

			for (int f = 0; f < fcount; ++f) {
				if (f > 0) {
					sb.append(sep);
				}

				if (addQuotation) {
					sb.append('"');
					sb.append(ds.getFieldName(f));
					sb.append('"');
				} else {
					sb.append(ds.getFieldName(f));
				}
			}
		} else {
			boolean bFirst = true;
			for (int f = 0; f < fcount; ++f) {
				Object obj = table.getFieldValue(rowIndex, f);
				if (Variant.canConvertToString(obj)) {
					if (bFirst) {
						bFirst = false;
					} else {
						sb.append(sep);
					}

					if (addQuotation && obj instanceof String) {
						sb.append('"');
						sb.append((String) obj);
						sb.append('"');
					} else {
						sb.append(Variant.toString(obj));
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds a standalone Record with the same DataStruct, holding this row's current values, so
	 * later writes to the table do not change it.
	 */
	public Record toRecord() {
		PureTable table = this.table;
		DataStruct ds = table.dataStruct();
		Record r = new Record(ds);

		int fcount = ds.getFieldCount();
		for (int f = 0; f < fcount; ++f) {
			r.setNormalFieldValue(f, table.getFieldValue(rowIndex, f));
		}

		return r;
	}
}
