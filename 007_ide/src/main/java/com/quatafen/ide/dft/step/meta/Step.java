/*
 * Step is the base of the data-flow steps edited in the IDE: each step names up to two upstream
 * steps (lastName, lastName2) and supplies SPL text through getSPLExp. calculate binds every
 * step's current data into a fresh Context under a legal variable name, evaluates this step's SPL,
 * and keeps either an in-memory Sequence or an ICursor whose first page is fetched into data.
 * refreshFields then derives the field names and a rename string for illegal names. Cursor steps
 * rebuild their SPL from the chain of cursor ancestors, and later pages come through fetch until
 * the cursor runs dry. Static helpers map command codes, type strings, menu ids and class names.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.Sentence;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.ide.IdeJsonObject;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * 各步骤内部数据结构
 *
 */
public abstract class Step extends IdeJsonObject {
	/**
	 * Type strings are compared with == in getMenuIdOfType and getTypeDesc, so callers must pass
	 * these same constant objects rather than equal strings built elsewhere.
	 */
	public static String TEXT = "TEXT";
	public static String BTX = "BTX";
	public static String CTX = "CTX";
	public static String EXCEL = "EXCEL";
	public static String TABLE = "TABLE";
	public static String SQL = "SQL";
	public static String SETOPERATOR = "SETOPERATOR";
	public static String COMPUTE = "COMPUTE";
	public static String FILTER = "FILTER";
	public static String SORT = "SORT";
	public static String GROUP = "GROUP";
	public static String JOIN = "JOIN";
	public static String NEW = "ANEW";
	public static String CONJ = "CONJ";
	public static String PIVOT = "PIVOT";
	public static String EXPORT = "EXPORT";
	public static String ALTER = "ALTER";
	public static String RENAME = "RENAME";
	public static String RUN = "RUN";
	/**
	 * Command codes; cmd2Type maps each of them to one type string above.
	 */
	public static final short iTEXT = -20001;
	public static final short iBTX = -20002;
	public static final short iCTX = -20003;
	public static final short iEXCEL = -20004;
	public static final short iTABLE = -20005;
	public static final short iSQL = -20006;
	public static final short iSETOPERATOR = -20007;
	public static final short iCOMPUTE = -20008;
	public static final short iFILTER = -20009;
	public static final short iSORT = -20010;
	public static final short iGROUP = -20011;
	public static final short iJOIN = -20012;
	public static final short iNEW = -20013;
	public static final short iCONJ = -20014;
	public static final short iPIVOT = -20015;
	public static final short iEXPORT = -20016;
	public static final short iALTER = -20017;
	public static final short iRENAME = -20018;
	public static final short iRUN = -20019;

	/**
	 * 步骤结果类型-无效
	 */
	public static final byte TYPE_EMPTY = 0;
	/**
	 * 步骤结果类型-内存表
	 */
	public static final byte TYPE_TABLE = 2;
	/**
	 * 步骤结果类型-游标
	 */
	public static final byte TYPE_CURSOR = 4;

	/**
	 * A detail step's name has the form parent.field(...), which getDetailParent and
	 * getDetailField depend on.
	 */
	String name; // 当前步骤名称
	/**
	 * Read by calculate for TYPE_EMPTY steps and by appendCursorPath when walking up a cursor
	 * chain.
	 */
	String lastName; // 上阶引用的步骤名
	String lastName2; // 引用的第二个步骤名
	protected byte resultType = TYPE_TABLE; // 本阶结果集类型
	boolean isExpand = true; // 折叠操作是否展开编辑
	/**
	 * Filled by refreshFields, or copied from the upstream step when resultType is TYPE_EMPTY.
	 */
	String[] fields = null; // 本阶结果集的字段名
	
	transient Sequence data = null; // 本阶计算的内存表
	transient ICursor iCursor = null; // 本阶计算的游标
	/**
	 * Page size for cursor results; setResultType(Step) copies it from the upstream step.
	 */
	int fetchCount = 1024; // 取数行数
	/**
	 * Set when the last fetch returned null or fewer rows than requested.
	 */
	transient boolean isFetchEnd = false; // 游标是否已取结束
	
	transient public DataStruct dataStruct = null; // 结果集的结构
	//字段重命名的表达式
	transient String fieldRenames = null;
	protected transient EtlSteps es; // 所有步骤
	/**
	 * calculate adds these to the Context after the step-data bindings.
	 */
	transient ParamList params = new ParamList(); // 参数列表
	static transient MessageManager mm = DftMessage.get();

	private transient int[] selectedRows = null; // 提交时选中的行
	private transient int[] selectedCols = null; // 提交时选中的列

	transient String cellId = null;

	public void setCellId(String id) {
		cellId = id;
	}

	public String getCellId() {
		return cellId;
	}

	public String getIdName() {
		return getName();
	}

	/**
	 * Holds zero, one or two names; blank or invalid names are skipped.
	 */
	public ArrayList<String> getReferenceNames() {
		ArrayList<String> rNames = new ArrayList<String>();
		if (StringUtils.isValidString(lastName)) {
			rNames.add(lastName);
		}
		if (StringUtils.isValidString(lastName2)) {
			rNames.add(lastName2);
		}
		return rNames;
	}

	public void setSelections(int[] rows, int[] cols) {
		selectedRows = rows;
		selectedCols = cols;
	}

	public int[] getSelectedRows() {
		return selectedRows;
	}

	public int[] getSelectedCols() {
		return selectedCols;
	}

	public void addParam(Param p) {
		params.add(p);
	}

	public void setParamList(ParamList pl) {
		params = pl;
	}

	public ParamList getParamList() {
		return params;
	}

	public void setFetchCount(int c) {
		fetchCount = c;
	}

	public int getFetchCount() {
		return fetchCount;
	}

	public void setEtlSteps(EtlSteps es) {
		this.es = es;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName2() {
		return lastName2;
	}

	public void setLastName2(String lastName2) {
		this.lastName2 = lastName2;
	}

	public void setResultType(byte type) {
		resultType = type;
	}

	/**
	 * Copying fetchCount as well keeps a downstream cursor step paging with the same size as its
	 * source.
	 */
	public void setResultType(Step lastStep) {
		resultType = lastStep.getResultType();
		fetchCount = lastStep.getFetchCount();
	}

	public boolean isCursor() {
		if (resultType == TYPE_CURSOR)
			return true;
		return false;
	}

	public byte getResultType() {
		return resultType;
	}

	public boolean isExpand() {
		return isExpand;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	/**
	 * 创建本阶的SPL，含游标和返回表
	 * 
	 * @param isCursor
	 *            结果集是否游标
	 */
	public String createSPLExp(boolean isCursor) {
		// The default produces no SPL.
		return null;
	}
	
	public void createMemoryData(boolean needInc) {
		
	}

	/**
	 * 用于保存操作时检查导出文件存在性，不是导出步骤返回false
	 */
	public boolean isExportFileExists() {
		return false;
	}

	public abstract String getSPLExp();

	public String getDetailRunExp() {
		return null;
	}

	public String[] getFields() {
		return fields;
	}

	/**
	 * 字段值是Sequence或Record的字段称为系列字段，计算时产生多条记录的
	 * 
	 * @param colName
	 *            字段名
	 */
	public boolean isDetailColumn(String colName) {
		// data must already be set. The first non-null value down the column decides the result:
		// with rows [null, Sequence], row 2 gives true, and an all-null column gives false.
		int rows = data.length();
		if (rows < 1) {
			return false;
		}
		if (data instanceof Table) {
			Table t = (Table) data;
			// A Table branch looks up the column index from the first record's DataStruct.
			int field = t.getFirstRecordDataStruct().getFieldIndex(colName);
			Object obj = null;
			for (int r = 1; r <= rows; r++) {
				obj = t.getFieldValue2(r, field);
				if (obj != null) {
					break;
				}
			}
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				return true;
			} else {
				return false;
			}
		} else if (data instanceof Sequence) {
			// For a plain Sequence, the first non-null member must be a Record for the column to
			// be read at all.
			Sequence s = data;
			Object obj = null;
			for (int r = 1; r <= rows; r++) {
				obj = s.get(r);
				if (obj != null) {
					break;
				}
			}
			if (obj instanceof Record) {
				Record rc = (Record) obj;
				obj = rc.getFieldValue(colName);
				if (obj instanceof Sequence || obj instanceof BaseRecord) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 不可随意设置Data，建议使用calcData(EtlSteps)
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(Sequence data) {
		// data must be non-null, because refreshFields calls dataStruct() on it.
		this.data = data;
		refreshFields();
	}

	private void refreshFields() {
		// With no structure the method returns here, and fields and fieldRenames keep their
		// previous values.
		dataStruct = data.dataStruct();
		if (dataStruct == null) {
			return;
		} else {
			fields = dataStruct.getFieldNames();
		}
		StringBuffer sb = new StringBuffer();
		// 如果字段名不符合规范，重命名
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			String old = fieldName;
			// Illegal names are replaced in place in fields, and the old-to-new pair is recorded
			// for fieldRenames.
			if (!IdeUtil.isLegalVariableName(old)) {
				String newName = IdeUtil.getLegalName(old);
				fields[i] = newName;
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("'").append(old).append("':").append(newName);
			}
		}
		if (sb.length() > 0) {
			fieldRenames = sb.toString();
		}
	}

	public Sequence getData() {
		return data;
	}
	
	public void calcData(EtlSteps es) throws Exception{
		calculate(es);
	}

	/**
	 * 有些步骤需要产生简单变量放入下阶的ctx中，变量名需要符合规范
	 * 
	 * @param name
	 *            步骤名
	 */
	public static String toLegalName(String name) {
		// Only a dot after the first character triggers the removal of '.', '(' and ')'; other
		// names are returned unchanged.
		if (name.indexOf(".") > 0) {
			name = Sentence.replace(name, ".", "", 0);
			name = Sentence.replace(name, "(", "", 2);
			name = Sentence.replace(name, ")", "", 2);
		}
		return name;
	}

	public String getDetailParent(){
		// Assumes name contains a dot; for "T.items(x)" this returns "T".
		int dot = name.indexOf(".");
		return name.substring(0, dot);
	}

	public String getDetailField(){
		// Needs a "(" after the dot; "T.items(x)" gives "items".
		int dot = name.indexOf(".");
		int parenthesis = name.indexOf("(");
		return name.substring(dot + 1, parenthesis);
	}

	/**
	 * 此方法仅判断名称，还需在数据结构中对应字段值是Record或Sequence才表示对应详细步骤，此步骤会产生多条记录
	 * 
	 * @param name
	 *            步骤名
	 */
	public static boolean isDetailName(String name) {
		// A dot at index 0 does not count, which matches the check in toLegalName.
		if (name.indexOf(".") > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 只判断名称，是否是系列计算步骤
	 */
	public boolean isDetailStep() {
		return isDetailName(name);
	}

	public String getDetailFullName() {
		return getDetailParent() + "." + getDetailField();
	}

	/**
	 * 判断两个不同名的步骤是否同一系列字段的计算步骤
	 */
	public boolean isSimilarTo(Step target) {
		// Two steps with the same name are never reported as similar, so a step is not similar to
		// itself.
		if (isDetailStep() && target.isDetailStep()) {
			if (getName().equals(target.getName())) {
				return false;
			} else {
				return getDetailFullName().equals(target.getDetailFullName());
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Adds tmp's "name=SPL", then moves to its parent only while the current step is a cursor. The
	 * first non-cursor step is still added, and a null lookup ends the walk. For C(cursor) ←
	 * B(cursor) ← A(table) the list becomes C, B, A.
	 */
	private void appendCursorPath(Step tmp, ArrayList<String> pathSpl) {
		while (tmp != null) {
			pathSpl.add(tmp.getName() + "=" + tmp.getSPLExp());
			if (tmp.isCursor()) { //父步骤也是游标，需要看再上一阶
				tmp = es.get(tmp.getLastName());
			}else{
				break;
			}
		}
	}

	/**
	 * 获取游标同路径的SPL
	 */
	public String getCursorSpl() {
		StringBuffer spl = new StringBuffer();
		ArrayList<String> pathSpl = new ArrayList<String>();
		ArrayList<String> tables = null;
		// Set operations and joins also pull in SPL from their other input branches.
		if (this instanceof SetOperator) {
			tables = ((SetOperator) this).getTables();
		} else if (this instanceof Join) {
			// The join's list is cloned so that removing lastName, already covered by the main
			// path, does not change the join itself.
			tables = (ArrayList<String>) ((Join) this).getTableNames().clone();
			tables.remove(getLastName());
		}
		appendCursorPath(this, pathSpl); //记录本步骤和上面阶的spl
		if (tables != null) {
			Step tmp;
			for (String table : tables) {
				tmp = es.get(table);
				appendCursorPath(tmp, pathSpl); //记录分支路径上的spl
			}
		}
		// Iterating in reverse puts ancestors first, so [C, B, A] becomes "A=...;B=...;C=...", and
		// branch entries end up before the main path.
		int size = pathSpl.size();
		for (int i = size - 1; i >= 0; i--) {
			if (i < size - 1) {
				spl.append(";");
			}
			spl.append(pathSpl.get(i));
		}
		return spl.toString();
	}

	public ICursor getICursor() {
		return iCursor;
	}

	/**
	 * When set, calculate keeps the cursor but fetches no rows, so data is left as it was.
	 */
	boolean preventFetch = false;

	public void preventFetch() {
		preventFetch = true;
	}

	/**
	 * 生成本阶内存表
	 */
	public void calculate(EtlSteps es) throws Exception {
		try {
			this.es = es;
			// An empty result skips evaluation and only inherits the upstream fields, so lastName
			// must resolve to a step.
			if (resultType == TYPE_EMPTY) {
				Step lastStep = es.get(lastName);
				fields = lastStep.fields;
				return;
			}
			// Each step's data, null if not yet calculated, is bound under its legal name, which
			// lets the SPL refer to earlier results.
			Context ctx = new Context(es.getParentContext());
			List<Step> allSteps = es.getSteps(); // 本文件中所有步骤
			if (allSteps != null) {
				for (Step step : allSteps) {
					String stepName = step.getName();
					ctx.setParamValue(toLegalName(stepName), step.getData());
				}
			}
			ctx.getParamList().addAll(params);
			String spl = null;
			// A cursor is not kept between steps, so a cursor step re-evaluates its whole ancestor
			// chain in one script.
			if (isCursor()) {
				spl = getCursorSpl();
			} else {
				spl = getSPLExp();
			}
			// A result that is neither a Sequence nor a cursor leaves data and iCursor unchanged.
			Object result = calculate(spl, ctx);
			if (result instanceof Sequence) {
				data = (Sequence) result;
			} else if (result instanceof ICursor) {
				iCursor = (ICursor) result;
				if (!preventFetch) {
					data = iCursor.fetch(fetchCount);
					// With fetchCount 1024 and 300 rows returned, the cursor is marked finished
					// after this first page.
					isFetchEnd = (data == null || data.length() < fetchCount);
				}
			}
			if (data != null && data.dataStruct() != null) {
				refreshFields();
			}
		} catch (Exception x) {
			// Exceptions are rethrown unchanged.
			throw x;
		}
	}
	
	/**
	 * Copies the settings into st but not data or the cursor; st receives the same ParamList
	 * object, not a copy.
	 */
	public void clone(Step st){
		st.setName(name);
		st.setLastName(lastName);
		st.setLastName2(lastName2);
		st.setResultType(resultType);
		st.setExpand(isExpand);
		st.setParamList(params);
		st.setFetchCount(fetchCount);
	}

	/**
	 * 计算表达式，最后一句计算的结果返回
	 * 
	 * @param expStr
	 *            以分号分隔的表达式
	 * @param ctx
	 *            计算上下文
	 */
	public static Object calculate(String expStr, Context ctx) {
		// Without a semicolon the text runs as one expression. Otherwise each statement runs in
		// order against the same ctx, and only the last result is returned.
		int index = expStr.indexOf(';');
		if (index < 0) { // 计算单句
			Logger.debug(expStr);
			Expression exp = new Expression(ctx, expStr);
			return exp.calculate(ctx);
		} else { // 计算多句
			ArgumentTokenizer at = new ArgumentTokenizer(expStr, ';');
			Object obj = null;
			while (at.hasNext()) {
				expStr = at.next();
				Logger.debug(expStr);
				Expression exp = new Expression(ctx, expStr);
				obj = exp.calculate(ctx);
			}
			return obj;
		}
	}

	public static void checkFile(String file) throws Exception {
		File f = new File(file);
		if (!f.exists()) {
			// The message names the missing path.
			throw new Exception(mm.getMessage("srcconfig.notexistfile", file));
		}
	}

	public ImageIcon getImageIcon() {
		return Step.getStepImageIcon(getType());
	}

	public static ImageIcon getStepImageIcon(String type) {
		String menuId = Step.getMenuIdOfType(type);
		return MenuBase.getMenuImageIcon(menuId);
	}

	public static String getMenuIdOfType(String stepDesc) {
		// Types with no match are returned as their own menu id, for example TEXT gives "TEXT".
		if (stepDesc == SETOPERATOR) {
			return "calculate.setoperator";
		} else if (stepDesc == COMPUTE) {
			return "calculate.compute";
		} else if (stepDesc == FILTER) {
			return "calculate.filter";
		} else if (stepDesc == SORT) {
			return "calculate.sort";
		} else if (stepDesc == CONJ) {
			return "calculate.conj";
		} else if (stepDesc == GROUP) {
			return "calculate.group";
		} else if (stepDesc == JOIN) {
			return "calculate.join";
		} else if (stepDesc == NEW) {
			return "calculate.newstruct";
		} else if (stepDesc == PIVOT) {
			return "calculate.pivot";
		}
		return stepDesc;
	}

	public abstract String getType();

	public abstract IStepEditor getEditor();

	public Object deepClone() {
		// The default returns no clone.
		return null;
	}

	public static String instanceName(String type) {
		// Returns a fully qualified class name; types with no match, such as ALTER, give the
		// package prefix with an empty class part.
		return getTypeDesc(type, true);
	}

	public String getDescription() {
		return getTypeDesc(getType(), false);
	}

	/**
	 * 获取分支中是否有游标存在
	 * 
	 * @param tableNames
	 *            分支的步骤名
	 * @param es
	 *            所有步骤
	 */
	public static boolean hasCursor(ArrayList<String> tableNames, EtlSteps es) {
		Step tmp;
		// Every name must resolve to a step; the loop stops at the first cursor it finds.
		for (String table : tableNames) {
			tmp = es.get(table);
			if (tmp.getResultType() == Step.TYPE_CURSOR) {
				return true;
			}
		}
		return false;
	}

	static String getTypeDesc(String type, boolean isGetClassName) {
		if (!isGetClassName) {
			// The localized description is looked up under the key "Step." plus the type.
			return mm.getMessage("Step." + type);
		}
		String desc = "";
		if (type == TEXT) {
			desc = "DataText";
		} else if (type == BTX) {
			desc = "DataBtx";
		} else if (type == CTX) {
			desc = "DataCtx";
		} else if (type == EXCEL) {
			desc = "DataExcel";
		} else if (type == TABLE) {
			desc = "DataTable";
		} else if (type == SQL) {
			desc = "DataSQL";
		} else if (type == SETOPERATOR) {
			desc = "SetOperator";
		} else if (type == COMPUTE) {
			desc = "Compute";
		} else if (type == FILTER) {
			desc = "Select";
		} else if (type == CONJ) {
			desc = "Conj";
		} else if (type == SORT) {
			desc = "Sort";
		} else if (type == GROUP) {
			desc = "Group";
		} else if (type == JOIN) {
			desc = "Join";
		} else if (type == PIVOT) {
			desc = "Pivot";
		} else if (type == EXPORT) {
			desc = "Export";
		} else if (type == NEW) {
			desc = "New";
		}
		return "com.quatafen.ide.dft.step.meta." + desc;
	}

	public Sequence fetch(int fetchCount) {
		// Once the cursor is finished, the rows gathered so far come back without another fetch.
		// Otherwise the next page is appended to data, so the returned Sequence keeps growing.
		if (isFetchEnd) {
			return data;
		}
		Sequence tmp = iCursor.fetch(fetchCount);
		isFetchEnd = (tmp == null || tmp.length() < fetchCount);
		data.addAll(tmp);
		return data;
	}

	public boolean isFetchEnd() {
		return isFetchEnd;
	}

	public void close() {
		// Steps that never produced a cursor have nothing to close.
		if (iCursor != null) {
			iCursor.close();
		}
	}

	public static String cmd2Type(short iCmd) {
		// Codes that match no case return null.
		String cmdDesc = null;
		switch (iCmd) {
		case Step.iTEXT:
			cmdDesc = TEXT;
			break;
		case Step.iBTX:
			cmdDesc = BTX;
			break;
		case Step.iEXCEL:
			cmdDesc = EXCEL;
			break;
		case Step.iTABLE:
			cmdDesc = TABLE;
			break;
		case Step.iFILTER:
			cmdDesc = FILTER;
			break;
		case Step.iGROUP:
			cmdDesc = GROUP;
			break;
		case Step.iJOIN:
			cmdDesc = JOIN;
			break;
		case Step.iNEW:
			cmdDesc = NEW;
			break;
		case Step.iCOMPUTE:
			cmdDesc = COMPUTE;
			break;
		case Step.iSORT:
			cmdDesc = SORT;
			break;
		case Step.iCONJ:
			cmdDesc = CONJ;
			break;
		case Step.iPIVOT:
			cmdDesc = PIVOT;
			break;
		case Step.iEXPORT:
			cmdDesc = EXPORT;
			break;
		case Step.iSETOPERATOR:
			cmdDesc = SETOPERATOR;
			break;
		case Step.iCTX:
			cmdDesc = CTX;
			break;
		case Step.iSQL:
			cmdDesc = SQL;
			break;
		case Step.iALTER:
			cmdDesc = ALTER;
			break;
		case Step.iRENAME:
			cmdDesc = RENAME;
			break;
		case Step.iRUN:
			cmdDesc = RUN;
			break;
		}
		return cmdDesc;
	}

	public boolean isSameInstance(Step step) {
		// The default never reports two steps as the same instance.
		return false;
	}
}
