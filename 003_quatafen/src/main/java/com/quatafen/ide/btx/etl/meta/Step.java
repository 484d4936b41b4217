/*
 * Base for ETL processing steps: each step keeps its own name, the names of the steps it reads
 * from, a result type and the field names of its result. calculate binds every step's demo data
 * into a fresh Context under a legal name, adds this step's params, then evaluates the SPL text
 * from the subclass's getSPLExp. A cursor result is fetched into data and closed, and
 * refreshFields then rebuilds fields, renaming illegal names. Fields data, demoData, fields and es
 * are shared by these methods. getDemoData relies on es, which setEtlSteps or calculate must set
 * first.
 */
package com.quatafen.ide.btx.etl.meta;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.Sentence;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.ide.btx.MenuBase;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.IJSONObject;
import com.quatafen.ide.btx.etl.dialog.IStepEditor;
import com.quatafen.ide.btx.resources.BtxMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * 加工步基类
 *
 */
public abstract class Step extends IJSONObject {
	/**
	 * Type keys are compared by reference (==) in getMenuIdOfType and getTypeDesc, so callers must
	 * pass these objects or equal literals, which Java interns; they are not final, so reassigning
	 * one changes the matching.
	 */
	public static String TEXT = "TEXT";
	public static String BTX = "BTX";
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
	 * With TYPE_EMPTY, calculate evaluates nothing and only copies the fields of the step named by
	 * lastName.
	 */
	public static final byte TYPE_EMPTY = 0;
	public static final byte TYPE_TABLE = 2;
	public static final byte TYPE_CURSOR = 4;
	
	//步骤名称
	String name;
	//上级步骤名称
	String lastName;
	//无顺序的步骤的另一个父键，比如：集合运算的第二个父键
	String lastName2;
	//返回类型：游标，序表，空
	byte resultType = TYPE_TABLE;
	//是否在配置树上展开
	boolean isExpand = true;
	//当前结果的字段名清单
	String[] fields = null;
	
	/**
	 * These fields are transient, so standard Java serialization skips this runtime state;
	 * demoData is either the same Sequence as data or another value such as a cursor.
	 */
	transient Object demoData = null;
	transient Sequence data = null;
	public transient DataStruct dataStruct = null;
	/**
	 * Set by refreshFields to comma-separated 'old':new pairs, one for each illegal field name; it
	 * is left unchanged when no field needs renaming.
	 */
	transient String fieldRenames = null;
	transient EtlSteps es;
	transient ParamList params = new ParamList();
	static transient MessageManager mm = BtxMessage.get();
	private transient int[] selectedRows = null;
	private transient int[] selectedCols = null;
	
	public void setSelections(int[] selectedRows, int[] selectedCols) {
		this.selectedRows = selectedRows;
		this.selectedCols = selectedCols;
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
		this.resultType = type;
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

	public abstract String getSPLExp();
	
	public String getDetailRunExp() {
		return null;
	}
	
	/**
	 * 返回当前结果的字段清单 
	 * @return String[]
	 */
	public String[] getFields() {
		return fields;
	}
	
	/**
	 * Only the first record is checked: true when its value in colName is a Sequence or a
	 * BaseRecord; false for empty data or data that is not a Table; data must not be null.
	 */
	public boolean isDetailColumn(String colName) {
		int rows = data.length();
		if (rows < 1) return false;
		
		if (data instanceof Table) {
			Table t = (Table) data;
			int fieldIndex = t.getFirstRecordDataStruct().getFieldIndex(colName);
			Object obj = t.getFieldValue2(1, fieldIndex);
			if (!(obj instanceof Sequence) && !(obj instanceof BaseRecord)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	public void setData(Sequence data) {
		this.data = data;
		// Making demoData the same object lets getDemoData return it directly, without building a
		// cursor.
		demoData = data;		
		refreshFields();
	}
	
	/**
	 * When the data has no DataStruct, fields keep their earlier value. Otherwise illegal names
	 * are replaced in place in fields by Util.getLegalName, and each pair is recorded in
	 * fieldRenames.
	 */
	private void refreshFields() {
		dataStruct = data.dataStruct();
		if (dataStruct==null) return;
		fields = dataStruct.getFieldNames();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			String old = fieldName;
			if (!Util.isLegalVariableName(old)) {
				String newName = Util.getLegalName(old);
				fields[i] = newName;
				if (sb.length() > 0)
					sb.append(",");
				sb.append("'" + old + "':" + newName);
			}
		}
		if (sb.length() > 0) {
			fieldRenames = sb.toString();
		}
	}

	public Sequence getData() {
		return data;
	}
	
	public Object getDemoData() {
		// Once calculate has produced a cursor, demoData differs from data. A new cursor over data
		// is then built by evaluating demoData.cursor() in a child context. After that, demoData
		// still differs from data, so each call builds another cursor.
		if (demoData == data) {
			return demoData;
		}
		Context ctx = new Context(es.getParentContext());
		ctx.setParamValue("demoData", data);
		String spl = "demoData.cursor()";
		demoData = calculate(spl, ctx);
		return demoData;
	}
	
	public void calcData(EtlSteps es) throws Exception {
		calculate(es, null);
	}
	
	public void calcDemo(EtlSteps es) throws Exception {
		// The demo run fetches at most 512 records when the result is a cursor; calcData fetches
		// all of them.
		calculate(es, 512);
	}
	
	/**
	 * Only names with a dot after the first character are changed, by stripping ".", "(" and ")"
	 * through Sentence.replace; any other name is returned unchanged.
	 */
	public static String toLegalName(String name) {
		if (name.indexOf(".") > 0) {
			name = Sentence.replace(name, ".", "", 0);
			name = Sentence.replace(name, "(", "", 2);
			name = Sentence.replace(name, ")", "", 2);
		}
		return name;
	}

	/**
	 * Expects a detail name such as "orders.items(1)": parent "orders", field "items", full name
	 * "orders.items". With no dot, substring gets end -1 and throws; getDetailField also needs a
	 * "(" after the dot.
	 */
	public String getDetailParent() {
		int dot = name.indexOf(".");
		String parent = name.substring(0, dot);
		return parent;
	}

	public String getDetailField() {
		int dot = name.indexOf(".");
		int parenthesis = name.indexOf("(");
		String detail = name.substring(dot + 1, parenthesis);
		return detail;
	}

	public static boolean isDetailName(String name) {
		if (name.indexOf(".") > 0)
			return true;
		else
			return false;
	}

	public boolean isDetailStep() {
		return isDetailName(name);
	}
	
	public String getDetailFullName() {
		return getDetailParent() + "." + getDetailField();
	}
	
	/**
	 * Two detail steps with different names and the same parent.field, e.g. "orders.items(1)" and
	 * "orders.items(2)", give true; identical names or any step that is not a detail step give
	 * false.
	 */
	public boolean isSimilarTo(Step target){
		if (this.isDetailStep() && target.isDetailStep()){
			if (this.getName().equals(target.getName())){
				return false;
			}else{
				return this.getDetailFullName().equals(target.getDetailFullName());
			}
		}
		return false;
	}
	
	/**
	  * 计算结果
	  * @param es 步骤集合
	  * @param fetchSize int 取的记录数量
	  * @throws Exception 
	  */
	public void calculate(EtlSteps es, Integer fetchSize)
			throws Exception {
		try {
			this.es = es;
			if (resultType == TYPE_EMPTY) {
				//把lastName指向的上一个步骤的字段名返回即可
				Step lastStep = es.get(lastName);
				fields = lastStep.fields;
				return;
			}
			Context ctx = new Context(es.getParentContext());
			List<Step> allSteps = es.getSteps();
			if (allSteps != null) {
				// Every step, this one included, is bound by its legal name to getDemoData, so the
				// expression can refer to any step; each call may build a cursor.
				for (Step step : allSteps) {
					String stepName = step.getName();
					ctx.setParamValue(toLegalName(stepName),
							step.getDemoData());
				}
			}
			// Params are added after the step bindings.
			ctx.getParamList().addAll(params);
			String spl = getSPLExp();
			demoData = calculate(spl, ctx);
			if (demoData instanceof Sequence) {
				data = (Sequence) demoData;
			} else if (demoData != null) {
				// Any result that is neither null nor a Sequence is cast to ICursor; the finally
				// block closes the cursor even when fetch fails.
				ICursor cs = (ICursor) demoData;
				try {
					if(fetchSize!=null) {
						data = cs.fetch(fetchSize.intValue());
					}else {
						data = cs.fetch();
					}
				} finally {
					cs.close();
				}
			}
			// A null result leaves data and fields from the previous run.
			if (data != null && data.dataStruct()!=null) {
				refreshFields();
			}
			if (fields == null) {
				throw new RuntimeException(mm.getMessage("Step.nofields"));
			}
		} catch (Exception x) {
			throw x;
		}
	}
	
	/**
	 * Copies only the configuration; the ParamList is shared, and data and fields are not copied.
	 */
	public void clone(Step st){
		st.setName(name);		
		st.setLastName(lastName);
		st.setLastName2(lastName2);
		st.setResultType(resultType);
		st.setExpand(isExpand);
		st.setParamList(params);
	}
	
	/**
	 * Text with ';' is split by ArgumentTokenizer, and each part is evaluated in order in the same
	 * context. Only the last part's value is returned: "x1;x2" evaluates x1, then returns x2's
	 * result.
	 */
	public static Object calculate(String expStr, Context ctx) {
		int index = expStr.indexOf((int) ';');
		if (index < 0) {
			Logger.debug(expStr);
			Expression exp = new Expression(ctx, expStr);
			return exp.calculate(ctx);
		} else {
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
		if (!f.exists())
			throw new Exception(mm.getMessage("srcconfig.notexistfile", file));
	}
	
	public ImageIcon getImageIcon(){
		String menuId = getMenuIdOfType(getType());
		return MenuBase.getMenuImageIcon(menuId);
	}
	
	/**
	 * Types with no mapping are returned as they are, so TEXT gives "TEXT".
	 */
	public String getMenuIdOfType(String stepDesc) {
		if (stepDesc == SETOPERATOR)
			return "calculate.setoperator";
		if (stepDesc == COMPUTE)
			return "calculate.compute";
		if (stepDesc == FILTER)
			return "calculate.filter";
		if (stepDesc == SORT)
			return "calculate.sort";
		if (stepDesc == CONJ)
			return "calculate.conj";
		if (stepDesc == GROUP)
			return "calculate.group";
		if (stepDesc == JOIN)
			return "calculate.join";
		if (stepDesc == NEW)
			return "calculate.newstruct";
		if (stepDesc == PIVOT)
			return "calculate.pivot";
		return stepDesc;
	}
	
	public abstract String getType();
	
	public abstract IStepEditor getEditor();
	
	public Object deepClone(){
		return null;
	}
	
	/**
	 * 返回步骤对象名称
	 * @param type String
	 * @return String
	 */
	public static String instanceName(String type){
		return getTypeDesc(type, true);
	}
	
	/**
	 * 返回步骤描述
	 * @return String
	 */
	public String getDescription() {
		// Looks up message key "Step."+type, e.g. "Step.FILTER".
		return getTypeDesc(getType(), false);
	}
	
	/**
	 * 当前序表是否含有游标，含有游标则返回true
	 * @param tableNames ArrayList
	 * @param es EtlSteps
	 * @return boolean
	 */
	public static boolean hasCursor(ArrayList<String> tableNames, EtlSteps es) {
		// Each name must resolve in es; the first step found with TYPE_CURSOR returns true.
		for (String table : tableNames) {
			Step tmp = es.get(table);
			if(tmp.getResultType() == TYPE_CURSOR){
				return true;
			}
		}
		return false;
	}
	
	static String getTypeDesc(String type, boolean isGetClassName){
		if(!isGetClassName){
			return mm.getMessage("Step."+type);
		}
		// Types that are not listed give "com.quatafen.ide.btx.etl.meta." with no class name.
		String desc = "";
		if (type == TEXT) {
			desc = "DataText";
		} else if (type == BTX) {
			desc = "DataBtx";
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
		return "com.quatafen.ide.btx.etl.meta."+desc;
	}
}
