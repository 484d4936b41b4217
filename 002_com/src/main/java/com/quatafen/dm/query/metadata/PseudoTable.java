/*
 * Holds a pseudo table definition (name, file, zone, date and column definitions) together with
 * options for turning it into an in-memory table, and builds the live objects from it. prepare
 * turns the definition into a record, creates the pseudo table from that record and, when the
 * memory flag is set, converts it by a memory conversion or an import, then sets primary keys and
 * an index on the result. The transient sourceObject and pseudoTable fields are filled only by
 * prepare. getExportSpl writes the same settings as four cell expressions. The definition is
 * stored through JSON (toJsonString, setParamsFromJson) and through Java externalization, whose
 * write and read orders must stay identical.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.CellLocation;
import com.quatafen.common.Escape;
import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.expression.Expression;
import com.quatafen.expression.mfn.pseudo.Memory;
import com.quatafen.pseudo.PseudoColumn;
import com.quatafen.pseudo.PseudoDefination;
import com.quatafen.util.Variant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 伪表定义对象
 *
 */
public class PseudoTable extends PseudoDefination implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	
	// Json字段名
	private static final String KEY_PSEUDO_OPT = "pseudoOpt";
	/**
	 * These key names are shared by toJsonString and setParamsFromJson, so renaming one changes
	 * the JSON both methods expect.
	 */
	private static final String KEY_IS_MEMORY = "isMemory";
	private static final String KEY_MEMORY_TYPE = "memoryType";
	private static final String KEY_MEMORY_OPT = "memoryOpt";
	private static final String KEY_MEMORY_COLUMNS = "memoryColumns";
	private static final String KEY_MEMORY_EXPS = "memoryExps";
	private static final String KEY_MEMORY_FILTER = "memoryFilter";
	private static final String KEY_PRIMARY_KEYS = "primaryKeys";
	private static final String KEY_CREATE_INDEX = "createIndex";
	private static final String KEY_INDEX_NUMBER = "indexNumber";
	private static final String KEY_INDEX_OPT = "indexOpt";
	
	//创建伪表的选项
	private String pseudoOption = "v";
	
	private boolean memory = false; //伪表转内存表的标志
	public static final byte TYPE_MEMORY = 0; //转换成集组表的标志
	public static final byte TYPE_TABLE = 1; //转换成普通表的标志
	/**
	 * prepare treats any value other than TYPE_MEMORY as an import, while getExportSpl writes a
	 * call only for the two constants.
	 */
	private byte memoryType = TYPE_MEMORY; //转换内存表的类型
	private String memoryOpt = null; //转换内存表的选项
	private String[] memoryColumns = null; //需要转存内存表的字段
	private String[] memoryExps = null; //对应的表达式字符串数组（如果为null或者表达式为空，则用字段名作为表达式）
	private String memoryFilter = null; //转存内存表的过滤条件
	private String[] primaryKeys = null; //设置为内存字段的主键
	private boolean createIndex = false; //是否需要创建索引表
	private String indexNumber; //要创建的索引号，空或者-1为创建所有的索引号
	private String indexOpt; //索引表的选项
	
	private transient Object sourceObject = null; //对外暴露的表对象，如果是普通伪表，则为PseudoTable，如果是集组表或者集文件，则转换为相应的集组表或者集文件
	private transient com.quatafen.pseudo.PseudoTable pseudoTable = null; //伪表对象
	
	/**
	 * Externalizable needs a public no-argument constructor, and setParamsFromJson callers can
	 * also start from it.
	 */
	public PseudoTable() {
	}

	/**
	 * Copies name, file, zone and date from the wrapped table's definition and wraps each column
	 * in a PseudoField; a null column list stays null. pseudoTable and sourceObject stay unset
	 * until prepare runs.
	 */
	public PseudoTable(com.quatafen.pseudo.PseudoTable pt) {
		PseudoDefination pd = pt.getPd();
		this.setName(pd.getName());
		this.setFile(pd.getFile());
		this.setZone(pd.getZone());
		this.setDate(pd.getDate());
		
		List<PseudoColumn> columns = pd.getColumns();
		if (columns == null) {
			this.setColumns(null);
		} else {
			List<PseudoColumn> pcs = new ArrayList<>();
			for (PseudoColumn col : columns) {
				PseudoField pf = new PseudoField(col);
				pcs.add(pf);
			}
			this.setColumns(pcs);
		}
	}

	/**
	 * 预处理对象
	 * @param result 错误信息列表
	 * @param ctx 计算上下文
	 * @return 成功返回true，出错返回false
	 */
	public boolean prepare(List<ErrorData> result, Context ctx) {
		// With isPrepare true, buildRecord also prepares each PseudoField and returns null as soon
		// as one fails, which ends prepare here before any table is created.
		Record rec = buildRecord(true, ctx, result);
		if (rec == null) {
			return false;
		}
		
		//生成伪表
		int parallelNum = Env.getCursorParallelNum();
		// The parallel number comes from the global environment setting, not from this definition.
		pseudoTable = com.quatafen.pseudo.PseudoTable.create(rec, parallelNum, pseudoOption, ctx);
		// sourceObject stays the plain pseudo table unless the memory branch below replaces it.
		sourceObject = pseudoTable;
		
		if (memory) {
			String name = this.getName();			
			// A conversion needs at least one column. Failing here records an error but leaves
			// pseudoTable and sourceObject holding the unconverted pseudo table.
			if (memoryColumns == null || memoryColumns.length == 0) {
				MessageManager mm = ParseMessage.get();
				String msg = mm.getMessage("pseudotable.nofields", name);
				ErrorData error = new ErrorData((byte) 4, this, msg);
				result.add(error);
				return false;
			}
			
			// When memoryExps is set it must be as long as memoryColumns, because the loop below
			// pairs them by index. A null memoryExps means every column uses its own name.
			if (memoryExps != null && memoryExps.length != memoryColumns.length) {
				MessageManager mm = ParseMessage.get();
				String msg = mm.getMessage("pseudotable.expsnotmatch", name);
				ErrorData error = new ErrorData((byte) 4, this, msg);
				result.add(error);
				return false;
			}
			
			//表达式
			Expression[] exps = new Expression[memoryColumns.length];
			// Example: columns {"a","b"} with memoryExps {"x*2",""} give the expressions x*2 and
			// b, because a blank entry falls back to the column name.
			for (int i = 0; i < memoryColumns.length; ++i) {
				if (memoryExps != null && StringUtils.isValidString(memoryExps[i])) {
					exps[i] = new Expression(memoryExps[i]);
				} else {
					exps[i] = new Expression(memoryColumns[i]);
				}
			}
			
			//转成内存表
			if (memoryType == TYPE_MEMORY) {
				// A blank filter is passed as null, so the memory conversion sees no condition.
				sourceObject = Memory.createMemory(pseudoTable, exps, memoryColumns,
						StringUtils.isValidString(memoryFilter) ? new Expression(memoryFilter) : null,
						memoryOpt, ctx);
			} else { //转成普通表
				// On the import path the filter is applied first, and pseudoTable is replaced by
				// the filtered table, so the primary key check below reads keys from the filtered
				// table.
				if (StringUtils.isValidString(memoryFilter)) {
					pseudoTable = (com.quatafen.pseudo.PseudoTable) pseudoTable.select(null,
							new Expression(memoryFilter), null , ctx);
				}
				sourceObject = (Object) pseudoTable.Import(exps, memoryColumns);
			}
			
			if (sourceObject != null && (sourceObject instanceof Sequence) && !(sourceObject instanceof com.quatafen.dm.Table)) {
				//生成普通序表
				sourceObject = ((Sequence)sourceObject).derive(null);
			}
			
			// Keys and an index are applied only when the result is a Table; any other result,
			// including null, is kept as sourceObject without them.
			if (sourceObject != null && (sourceObject instanceof com.quatafen.dm.Table)) {
				com.quatafen.dm.Table t = (com.quatafen.dm.Table)sourceObject;
				String[] primaryKeys = this.getPrimaryKeys();
				// Example: the pseudo table has keys {"id"} and the settings ask for {"id"} on a
				// non-btx file, so pks becomes null and setPrimary is skipped. Asking for
				// {"id","dt"} calls setPrimary. For a btx file the keys are always set.
				if (primaryKeys != null && primaryKeys.length > 0) {
					String[] pks = primaryKeys;
					if (!isBtx()) { //非btx文件，判断伪表的主键和设置的主键是否一样，如果一样则不设置
						String[] srcPks = pseudoTable.getPrimaryKey();
						if (samePrimaryKeys(srcPks, primaryKeys)) {
							pks = null;
						}
					}
					
					if (pks != null) {
						t.setPrimary(pks);
					}
				}
				
				if (this.isCreateIndex()) {
					// -1 selects the variant without an index number. Examples: "3" calls
					// createIndexTable(3, indexOpt); blank or "-1" calls
					// createIndexTable(indexOpt); "abc" records an error and prepare returns
					// false.
					int n = -1;
					if (StringUtils.isValidString(indexNumber)) {
						try {
							n = Integer.parseInt(indexNumber);
						} catch (Exception ex) {
							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("pseudotable.invalidindexnumber", name, indexNumber);
							ErrorData error = new ErrorData((byte) 4, this, msg);
							result.add(error);
							return false;
						}
					}
					
					if (n < 0) {
						t.createIndexTable(indexOpt);
					} else {
						t.createIndexTable(n, indexOpt);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 拼装要导出的单元格
	 * @param row
	 * @return
	 */
	public String[] getExportSpl(int row) {
		// Entry 0 is the definition constant, 1 is the pseudo call, 2 is the conversion (left null
		// when memory is false) and 3 is "/" followed by the name.
		String []exps = new String[4];
		// No context is given, so fields are not prepared, and getDefineRecord receives true
		// because isPrepare is false.
		Record rec = buildRecord(false, null, null);
		Sequence seq = new Sequence();
		seq.add(rec);
		String pseudoJson = seqToString(seq);
		exps[0] = "=" + pseudoJson;
		exps[1] = "=pseudo";
		if (StringUtils.isValidString(pseudoOption)) {
			exps[1] += "@" + pseudoOption;
		}
		// The pseudo call refers to the cell id built from this row and column 1. The conversion
		// expression below refers to column 2.
		exps[1] += ("(" + CellLocation.getCellId(row, 1) + ")");
		
		// Example: filter "x>0", TYPE_MEMORY, option "b", columns {"a","b"} and expressions
		// {"x*2",null} produce "=<cell>.select(x>0).memory@b(x*2:a,b)".
		if (memory) {
			StringBuffer buf = new StringBuffer();
			buf.append("=" + CellLocation.getCellId(row, 2));
			if (StringUtils.isValidString(memoryFilter)) {
				buf.append(".select(" + memoryFilter + ")");
			}

			if (memoryType == TYPE_MEMORY) {
				buf.append(".memory");
				if (StringUtils.isValidString(memoryOpt)) {
					buf.append("@" + memoryOpt);
				}
				buf.append("(");
			} else if (memoryType == TYPE_TABLE) {
				buf.append(".import(");
			}
			
			if (memoryColumns != null) {
				for (int i = 0; i < memoryColumns.length; ++i) {
					if (i > 0) {
						buf.append(",");
					}
					// Writes "exp:col" when an expression is given and only "col" when it is not,
					// matching the fallback used in prepare. A null or shorter memoryExps leaves
					// the remaining columns without an expression.
					if (memoryExps != null && i < memoryExps.length && StringUtils.isValidString(memoryExps[i])) {
						buf.append(memoryExps[i] + ":");
					}
					buf.append(memoryColumns[i]);
				}
			}
			buf.append(")");
			
			String[] primaryKeys = this.getPrimaryKeys();
			if (primaryKeys != null && primaryKeys.length > 0) {
				if (StringUtils.isValidString(memoryFilter)) { //针对select函数，如果有过滤条件，并且设置的主键和伪表的主键一样，派生出来的表可以不用重置设置
					buf.append(".derive()");
				}
				// pseudoTable is null unless prepare ran. In that case the comparison is skipped
				// and the keys are always written.
				String[] pks = primaryKeys;					
				if (!isBtx() && pseudoTable != null) { //非btx文件，判断伪表的主键和设置的主键是否一样，如果一样则不设置
					String[] srcPks = pseudoTable.getPrimaryKey();
					if (samePrimaryKeys(srcPks, primaryKeys)) {
						pks = null;
					}
				}
				
				if (pks != null) {
					// Example: keys {"id","dt"} are written as .keys('id','dt').
					buf.append(".keys(");
					for (int i = 0; i < pks.length; ++i) {
						if (i > 0) {
							buf.append(",");
						}
						buf.append("'" + pks[i] + "'");
					}
					buf.append(")");
				}
				
				if (this.isCreateIndex()) {
					buf.append(".index");
					if (StringUtils.isValidString(indexOpt)) {
						buf.append("@" + indexOpt);
					}
					buf.append("(" + indexNumber + ")");
				}
			}
			exps[2] = buf.toString();
		}
		
		String name = this.getName();
		// The fourth entry is the table name prefixed with a slash.
		exps[3] = "/" + name;
		return exps;
	}

	public String getPseudoOption() {
		return pseudoOption;
	}

	public void setPseudoOption(String pseudoOption) {
		this.pseudoOption = pseudoOption;
	}
	
	public boolean isMemory() {
		return memory;
	}

	public void setMemory(boolean isMemory) {
		this.memory = isMemory;
	}
	
	public byte getMemoryType() {
		return memoryType;
	}

	public void setMemoryType(byte memoryType) {
		this.memoryType = memoryType;
	}

	public String getMemoryOpt() {
		return memoryOpt;
	}

	public void setMemoryOpt(String memoryOpt) {
		this.memoryOpt = memoryOpt;
	}

	public String[] getMemoryColumns() {
		return memoryColumns;
	}

	public void setMemoryColumns(String[] memoryColumns) {
		this.memoryColumns = memoryColumns;
	}
	
	public String[] getMemoryExps() {
		return memoryExps;
	}

	public void setMemoryExps(String[] memoryExps) {
		this.memoryExps = memoryExps;
	}

	public String getMemoryFilter() {
		return memoryFilter;
	}

	public void setMemoryFilter(String memoryFilter) {
		this.memoryFilter = memoryFilter;
	}

	public String[] getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(String[] primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public boolean isCreateIndex() {
		return createIndex;
	}

	public void setCreateIndex(boolean createIndex) {
		this.createIndex = createIndex;
	}

	public String getIndexNumber() {
		return indexNumber;
	}

	public void setIndexNumber(String indexNumber) {
		this.indexNumber = indexNumber;
	}

	public String getIndexOpt() {
		return indexOpt;
	}

	public void setIndexOpt(String indexOpt) {
		this.indexOpt = indexOpt;
	}
	
	public Object getSourceObject() {
		return sourceObject;
	}
	
	public com.quatafen.pseudo.PseudoTable getPseudoTable() {
    	return pseudoTable;
    }

	
	@Override
	public Object deepClone() {
		PseudoTable pt = new PseudoTable();
		pt.setPseudoOption(pseudoOption);
		pt.setMemory(memory);
		pt.setMemoryType(memoryType);
		pt.setMemoryOpt(memoryOpt);
		pt.setMemoryColumns(memoryColumns);
		pt.setMemoryExps(memoryExps);
		pt.setMemoryFilter(memoryFilter);
		pt.setPrimaryKeys(primaryKeys);
		pt.setCreateIndex(createIndex);
		pt.setIndexNumber(indexNumber);
		pt.setIndexOpt(indexOpt);
		pt.setName(this.getName());
		pt.setFile(this.getFile());
		pt.setZone(this.getZone());
		pt.setDate(this.getDate());
		// The arrays and the column list are shared with this object, not copied. sourceObject
		// and pseudoTable are not carried over, so the clone starts again with nothing prepared.
		pt.setColumns(this.getColumns());
		return pt;
	}
	
	//拼接伪表信息
	private String seqToString(Sequence seq) {
		// Members are separated by commas inside square brackets, and each one is rendered by
		// appendValue with quoting turned on.
		StringBuffer sb = new StringBuffer(1024);
		sb.append('[');
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			if (i > 1)
				sb.append(',');
			Object obj = seq.getMem(i);
			appendValue(obj, sb, true);
		}
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Recurses through nested records and sequences. Strings and dates are escaped and quoted when
	 * addQuote is set (every call in this class sets it), and all other values, including numbers,
	 * go through Variant.toString unquoted.
	 */
	private void appendValue(Object obj, StringBuffer sb, boolean addQuote) {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof Record) {
			Record r = (Record) obj;
			String[] names = r.getFieldNames();
			Object[] vals = r.getFieldValues();
			sb.append('{');
			int fcount = vals.length;
			for (int f = 0; f < fcount; f++) {
				if (f > 0) {
					sb.append(',');
				}
				// Field names are written bare, without quotes; only values are escaped.
				sb.append(names[f]);
				sb.append(':');
				appendValue(vals[f], sb, true);
			}
			sb.append('}');
		} else if (obj instanceof Sequence) {
			Sequence seq = (Sequence) obj;
			sb.append('[');
			int len = seq.length();
			for (int i = 1; i <= len; i++) {
				if (i > 1)
					sb.append(',');
				Object mem = seq.getMem(i);
				appendValue(mem, sb, true);
			}
			sb.append(']');
		} else if (obj instanceof String) {
			String str = (String) obj;
			if (addQuote) {
				str = Escape.addEscAndQuote(str);
			}
			sb.append(str);
		} else if (obj instanceof Date) {
			String str = Variant.toString(obj);
			if (addQuote) {
				str = Escape.addEscAndQuote(str);
			}
			sb.append(str);
		} else {
			sb.append(Variant.toString(obj));
		}
	}
	
	private Record buildRecord(boolean isPrepare, Context ctx, List<ErrorData> result) {
		// Only PseudoField columns reach the record, and other PseudoColumn types are skipped.
		// Each field first gets a back-reference to this table.
		List<PseudoColumn> columns = this.getColumns();
		Sequence colSeq = new Sequence();
		if (columns != null) {
			for (PseudoColumn pc : columns) {
				if (pc instanceof PseudoField) {
					PseudoField pf = (PseudoField) pc;
					pf.setPseudoTable(this);
					if (isPrepare && !pf.prepare(result, ctx)) {
						return null;
					}
					colSeq.add(pf.getDefineRecord(!isPrepare));
				}
			}
		}
		
		String name = this.getName();
		Object file = this.getFile();
		if (file instanceof String) { //替换字符串文件名中的反斜杠为斜杠
			String fileName = (String)file;
			// The doubled-backslash pattern must run first. Example: a, two backslashes, b becomes
			// a/b. With the single-backslash pass first it would become a//b.
			fileName = fileName.replaceAll("\\\\\\\\", "/");
			fileName = fileName.replaceAll("\\\\", "/");
			file = fileName;
		}
		
		Record rec;
		// btx files leave out the zone field, so their record has four fields instead of five.
		if (isBtx()) {
			rec = new Record(new DataStruct(new String[]{"name", "file", "date", "column"}),
					new Object[]{name, file, this.getDate(), colSeq});
		} else {
			rec = new Record(new DataStruct(new String[]{"name", "file", "zone", "date", "column"}),
					new Object[]{name, file, this.getZone(), this.getDate(), colSeq});
		}
		return rec;
	}
	
	private boolean isBtx() {
		// A file that is not a String is never treated as btx. The match is a case-insensitive
		// "btx" suffix with no dot required.
		Object file = this.getFile();
		if (!(file instanceof String)) {
			return false;
		}
		String fileName = (String)file;
		return fileName != null && fileName.toLowerCase().endsWith("btx");
	}
	
	//判断主键是否一样
	private boolean samePrimaryKeys(String[] pk1, String[] pk2) {
		// Returns true only when both arrays are non-null, have the same length and match element
		// by element in order. Two null arrays give false, and {"a","b"} against {"b","a"} gives
		// false.
		if (pk1 == null && pk2 != null) {
			return false;
		}
		if (pk2 == null) {
			return false;
		}
		if (pk1.length != pk2.length) {
			return false;
		}
		for (int i = 0; i < pk1.length; ++i) {
			if (!pk1[i].equals(pk2[i])) {
				return false;
			}
		}
		return true;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored. Every read below must follow the exact order of
		// writeExternal.
		in.readByte(); //版本标志
		memory = in.readBoolean();
		memoryType = in.readByte();
		memoryOpt = (String)in.readObject();
		memoryColumns = (String[]) in.readObject();
		memoryExps = (String[]) in.readObject();
		memoryFilter = (String) in.readObject();
		primaryKeys = (String[])in.readObject();
		
		createIndex = in.readBoolean();
		indexNumber = (String)in.readObject();
		indexOpt = (String)in.readObject();
		
		this.setName((String)in.readObject());
		this.setFile(in.readObject());
		this.setZone((Sequence)in.readObject());
		this.setDate((String)in.readObject());
		this.setColumns((List<PseudoColumn>) in.readObject());
		
		Object tmp;
		tmp = in.readObject();
		// A null written for the option stays null rather than going back to the "v" default.
		pseudoOption = tmp == null ? null : (String) tmp;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// pseudoOption is written last, after the column list, and readExternal reads it last too.
		out.writeByte(1); //1个字节，表示一个版本标志
		out.writeBoolean(memory);
		out.writeByte(memoryType);
		out.writeObject(memoryOpt);
		out.writeObject(memoryColumns);
		out.writeObject(memoryExps);
		out.writeObject(memoryFilter);
		out.writeObject(primaryKeys);
		out.writeBoolean(createIndex);
		out.writeObject(indexNumber);
		out.writeObject(indexOpt);
		
		out.writeObject(this.getName());
		out.writeObject(this.getFile());
		out.writeObject(this.getZone());
		out.writeObject(this.getDate());
		out.writeObject(this.getColumns());
		out.writeObject(pseudoOption);
	}
	
    public String toJsonString() throws JSONException {
    	// org.json leaves out a key whose value is null, so unset string options are missing from
    	// the output rather than stored as null.
    	JSONObject jo = new JSONObject();
    	
    	jo.put(KEY_PSEUDO_OPT, pseudoOption);
    	jo.put(KEY_IS_MEMORY, memory);
    	jo.put(KEY_MEMORY_TYPE, memoryType);
    	jo.put(KEY_MEMORY_OPT, memoryOpt);
    	if (memoryColumns != null) {
    		// If an array fails to convert, its key is left out of the output and no error is
    		// reported.
    		try {
				jo.put(KEY_MEMORY_COLUMNS, JsonUtils.toJSONArray(memoryColumns));
			} catch (JSONException e) {
			}
    	}
    	if (memoryExps != null) {
    		try {
				jo.put(KEY_MEMORY_EXPS, JsonUtils.toJSONArray(memoryExps));
			} catch (JSONException e) {
			}
    	}
    	jo.put(KEY_MEMORY_FILTER, memoryFilter);
    	if (primaryKeys != null) {
    		try {
				jo.put(KEY_PRIMARY_KEYS, JsonUtils.toJSONArray(primaryKeys));
			} catch (JSONException e) {
			}
    	}
    	jo.put(KEY_CREATE_INDEX, createIndex);
    	jo.put(KEY_INDEX_NUMBER, indexNumber);
    	jo.put(KEY_INDEX_OPT, indexOpt);
    	
    	jo.put("name", this.getName());
		jo.put("file", this.getFile());
		Sequence zone = this.getZone();
		if (zone != null) {
			try {
				jo.put("zone", JsonUtils.toJSONArray(zone));
			} catch (JSONException e) {
			}
		}
		jo.put("date", this.getDate());
		// The column list is written under "column", the key that setParamsFromJson reads back
		// into PseudoField objects.
		JsonUtils.setList(jo, "column", this.getColumns());
		
        return jo.toString();
    }

    public void setParamsFromJson(String json) {
		// Blank or unparsable text raises an RQException whose message ends with the raw JSON.
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}
		
		JSONObject jo = null;
	    try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
		}
	    setParamsFromJson(jo);
    }

    public void setParamsFromJson(JSONObject jo) {
		// A null object changes nothing, so every field keeps its current value.
		if (jo == null) {
			return;
		}
		
		try {
			// A missing key resets the option to "v", the same value as the field default. Any
			// failure in reading it leaves the previous value.
			if (!jo.has(KEY_PSEUDO_OPT)) {
				pseudoOption = "v";
			} else {
				pseudoOption = JsonUtils.getString(jo, KEY_PSEUDO_OPT);
			}
		} catch(Exception ex) {
		}
		
		memory = JsonUtils.getBoolean(jo, KEY_IS_MEMORY);
		memoryType = JsonUtils.getByte(jo, KEY_MEMORY_TYPE);
		memoryOpt = JsonUtils.getString(jo, KEY_MEMORY_OPT);
		
		try {
			// getJSONArray throws JSONException when the key is missing or is not an array. That
			// case is caught silently, so the field keeps its earlier value. Any other exception
			// is rethrown as an RQException.
			JSONArray ja = jo.getJSONArray(KEY_MEMORY_COLUMNS);
			if (ja != null) {
				memoryColumns = new String[ja.length()];
				for (int i = 0; i < ja.length(); ++i) {
					memoryColumns[i] = ja.getString(i);
				}
			}
		} catch(JSONException je) {
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		try {
			JSONArray ja = jo.getJSONArray(KEY_MEMORY_EXPS);
			if (ja != null) {
				memoryExps = new String[ja.length()];
				for (int i = 0; i < ja.length(); ++i) {
					memoryExps[i] = ja.getString(i);
				}
			}
		} catch(JSONException je) {
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		memoryFilter = JsonUtils.getString(jo, KEY_MEMORY_FILTER);
		
		try {
			JSONArray ja = jo.getJSONArray(KEY_PRIMARY_KEYS);
			if (ja != null) {
				// This local array shadows the field and is stored through the setter only after
				// every element is read.
				String[] primaryKeys = new String[ja.length()];
				for (int i = 0; i < ja.length(); ++i) {
					primaryKeys[i] = ja.getString(i);
				}
				this.setPrimaryKeys(primaryKeys);
			}
		} catch(JSONException je) {
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		createIndex = JsonUtils.getBoolean(jo, KEY_CREATE_INDEX);
		indexNumber = JsonUtils.getString(jo, KEY_INDEX_NUMBER);
		indexOpt = JsonUtils.getString(jo, KEY_INDEX_OPT);
		
		this.setName(JsonUtils.getString(jo, "name"));
		this.setFile(JsonUtils.getObject(jo, "file"));
		
		try {
			JSONArray ja = jo.getJSONArray("zone");
			if (ja != null) {
				Sequence seq = new Sequence();
				for (int i = 0; i < ja.length(); ++i) {
					// Zone values are read as ints, so non-integer entries fail and the zone is
					// left unchanged.
					seq.add(ja.getInt(i));
				}
				this.setZone(seq);
			}
		} catch(JSONException je) {
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		this.setDate(JsonUtils.getString(jo, "date"));
		
		try {
			JSONArray ja = jo.getJSONArray("column");
			if (ja != null) {
				List<PseudoColumn> fieldList = new ArrayList<>();
				for (int i = 0; i < ja.length(); ++i) {
					// Each column element becomes a new PseudoField filled from its own JSON
					// object.
					PseudoField fd = new PseudoField();
					fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					fieldList.add(fd);
				}
				
				this.setColumns(fieldList);
			}
		} catch(JSONException je) {
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		//转内存表时去掉v选项
		if (memory && pseudoOption != null) {
			// Every "v" character is removed, not only a leading one. Example: "vx" becomes "x".
			// This runs last, so it applies both to the default option and to one read from JSON,
			// and prepare then passes the result to the pseudo table's create call.
			pseudoOption = pseudoOption.replaceAll("v", "");
		}
    }
}
