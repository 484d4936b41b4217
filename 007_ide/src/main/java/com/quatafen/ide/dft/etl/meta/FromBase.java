/*
 * Base for steps that load external data into the current server: it keeps the data field
 * definitions with their key flags and the list of fields to export, and turns them into SPL cell
 * expressions. createMemoryData drives the work. It first generates every referenced step, then
 * writes cells through es: the load expression from createSPLExp, a derived sequence from
 * createSerialNewExp, and an export to a btx or ctx file from createExportExp. The incremental
 * path instead merges the existing file with the new rows through getT1 to getT4. A set cell id
 * marks a step as already generated.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.spl.GMSplSE;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 引用表基础类：需要将外部数据导入到当前服务器
 */
public abstract class FromBase extends Step {
	/**
	 * 字段定义：数据类型/长度，是否是Dimension
	 */
	ArrayList<DataField> dataFields = null;
	/**
	 * 是否有序表
	 */
	boolean isSortTable = false;
	/**
	 * 导出时是否去掉Key字段
	 */
	boolean isRemoveKey = false;
	ArrayList<ExportField> exportFields;// 导出字段列表
	/**
	 * Only the value 3 selects a ctx composite table (see isExportCtx); any other value exports a
	 * btx file.
	 */
	int exportType = 3;
	String exportPath;
	/**
	 * A 'p' anywhere in this option adds p to the create@y call.
	 */
	String exportOption = "p";
	transient MessageManager dm = DftMessage.get();
	/**
	 * 游标中流水号的起始格
	 */
	transient String baseCellId = null;
	
	public void setBaseCellId(String baseCellId) {
		this.baseCellId = baseCellId;
	}

	public void setSortTable(boolean b) {
		isSortTable = b;
	}

	public boolean isSortTable() {
		return isSortTable;
	}

	public void setRemoveKey(boolean b) {
		isRemoveKey = b;
	}

	public boolean isRemoveKey() {
		return isRemoveKey;
	}

	public void setExportFields(ArrayList<ExportField> fields) {
		exportFields = fields;
	}

	public ArrayList<ExportField> getExportFields() {
		return exportFields;
	}

	public void setExportType(int type) {
		exportType = type;
	}

	public int getExportType() {
		return exportType;
	}

	public void setExportPath(String path) {
		exportPath = path;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportOption(String option) {
		this.exportOption = option;
	}

	public String getExportOption() {
		return exportOption;
	}

	public void setDataFields(ArrayList<DataField> datas) {
		dataFields = datas;
	}

	public ArrayList<DataField> getDataFields() {
		return dataFields;
	}

	/**
	 * 克隆方法
	 * @param fb 目标对象
	 */
	public void clone(FromBase fb) {
		super.clone(fb);
		fb.setSortTable(isSortTable);
		fb.setRemoveKey(isRemoveKey);
		// The lists are copied for the target; the field objects in them are still shared.
		fb.setDataFields(dataFields == null ? null : new ArrayList<DataField>(dataFields));
		fb.setExportFields(exportFields == null ? null : new ArrayList<ExportField>(exportFields));
		fb.setExportOption(exportOption);
		fb.setExportPath(exportPath);
		fb.setExportType(exportType);
	}

	@Override
	public String getType() {
		return Step.TABLE;
	}

	/**
	 * 统计Key字段个数
	 * @return
	 */
	public int countKeys() {
		if (dataFields == null) {
			return 0;
		}
		int c = 0;
		for (DataField tf : dataFields) {
			if (tf.isKey()) {
				c++;
			}
		}
		return c;
	}

	/**
	 * 返回key字段
	 * @return
	 */
	public String getSingleKey() {
		if (dataFields == null) {
			return null;
		}
		// Returns the first key only, so with several keys the incremental cells built by getT1,
		// getT3 and getT4 join on that one key.
		for (DataField tf : dataFields) {
			if (tf.isKey()) {
				return tf.getName();
			}
		}
		return null;
	}

	/**
	 * 返回Key字段名称
	 * @return
	 */
	public ArrayList<String> listKeyNames() {
		ArrayList<String> keys = new ArrayList<String>();
		if (dataFields == null) {
			return keys;
		}
		for (DataField tf : dataFields) {
			if (tf.isKey()) {
				keys.add(tf.getName());
			}
		}
		return keys;
	}

	/**
	 * 返回字段名
	 * @return
	 */
	public String[] listFieldNames() {
		// Expects dataFields to be set; the names come back in its order.
		String[] fields = new String[dataFields.size()];
		for (int i = 0; i < fields.length; i++) {
			DataField df = dataFields.get(i);
			fields[i] = df.getName();
		}
		return fields;
	}

	/**
	 * 是否是导出到ctx
	 * @return
	 */
	public boolean isExportCtx() {
		if (exportType == 3)
			return true;
		return false;
	}

	/**
	 * 判断字段是否需要导出
	 * @param fieldName
	 * @return
	 */
	public boolean isFieldExport(String fieldName) {
		if (exportFields == null)
			return false;
		for (ExportField ef : exportFields) {
			if (ef.getName().equals(fieldName))
				return true;
		}
		return false;
	}

	public abstract String getEnumFieldExp(String enumField);

	/**
	 * 导出选项中是否含有p
	 * @return
	 */
	private boolean isPOption() {
		if (exportOption != null && exportOption.indexOf('p') >= 0)
			return true;
		return false;
	}

	/**
	 * 获取字段名称的SPL表达式
	 * @param field
	 * @return
	 */
	private String getFieldSPL(String field) {
		// "123" becomes "~.123", an Excel cell-style name like A1 becomes "'A1'", and any other
		// name is used as is. A number too large for int also throws, so it falls through to the
		// other cases.
		try {
			// 纯数字字段名用~.引用，Excel格名形式的字段名加引号
			Integer.parseInt(field);
			return "~." + field;
		} catch (Exception e) {
			if (GMSplSE.isExcelCellName(field)) {
				return "'" + field + "'";
			}
			return field;
		}
	}

	/**
	 * 获取导出表达式字段部分；第一个字段为#时，只有第一个字段加#维标记
	 * @return
	 */
	private String getCreateExp() {
		// Requires at least one export field, since the first one is read to decide whether a "#"
		// sequence column leads.
		ArrayList<String> keyNames = listKeyNames();
		StringBuffer sb = new StringBuffer();
		int size = exportFields.size();
		ExportField ef = exportFields.get(0);
		boolean existID = "#".equals(ef.getExp());
		for (int i = 0; i < size; i++) {
			ef = exportFields.get(i);
			String efName = ef.getName();
			// The index i still counts skipped key fields, so a removed first field means no "#"
			// mark is written for it.
			if (isRemoveKey() && keyNames.contains(efName)) {
				continue;// 去掉Key字段
			}
			if (sb.length() > 0)
				sb.append(",");
			// With a leading "#" only the first field gets the dimension mark: id("#", dim),
			// region(dim), amt gives "#id,region,amt". Without it every dimension is marked, so
			// region(dim), amt gives "#region,amt".
			if (ef.isDimension()) {
				if (existID) {
					if (i == 0)
						sb.append("#");
				} else {
					sb.append("#");
				}
			}
			sb.append(getFieldSPL(efName));
		}
		return sb.toString();
	}

	/**
	 * 产生导出表达式
	 * @param isCursor
	 * @return
	 */
	public String createExportExp(boolean isCursor) {
		return createExportExp(isCursor, getCellId(), false);
	}

	/**
	 * 导出文件扩展名
	 * @return
	 */
	private String getExt() {
		String ext = ".btx";
		if (isExportCtx()) {
			ext = ".ctx";
		}
		return ext;
	}

	/**
	 * The cell that holds the export path is joined to the escaped, quoted file name. Incremental
	 * runs write to "<name>_New" with the same extension.
	 */
	public String exportFileName(boolean needInc) {
		String ext = getExt();
		String pathCellId = es.getPathCellId(exportPath);
		String name = getName();
		if (needInc) {
			name += "_New";
		}
		return pathCellId + "+" + Escape.addEscAndQuote(name + ext);
	}

	/**
	 * 产生导出表达式
	 * @param isCursor
	 * @param serialId
	 * @param needInc
	 * @return
	 */
	public String createExportExp(boolean isCursor, String serialId,
			boolean needInc) {
		StringBuffer str = new StringBuffer();
		str.append("file(" + exportFileName(needInc) + ")");
		if (isExportCtx()) {
			str.append(".create@y");
			if (isPOption()) {
				str.append("p");
			}
			str.append("(");
			str.append(getCreateExp());
			str.append(").append(");
			str.append(serialId);
			if (isCursor) {
				str.append(").close()");
			} else {
				str.append(".cursor()).close()");
			}
		} else {
			str.append(".export@b");
			str.append("(");
			str.append(serialId);
			str.append(")");
		}
		return str.toString();
	}

	/**
	 * 判断导出字段列表与导入字段定义列表是否完全相同
	 * @return
	 */
	private boolean isExportCompletelyEqualData() {
		// Null data fields count as equal. Otherwise both lists must have the same length and
		// pairwise equal names in order, and no export field may carry an expression; one
		// differing name or expression returns false.
		if (dataFields == null)
			return true;
		if (exportFields.size() != dataFields.size()) {
			return false;
		}
		for (int i = 0; i < exportFields.size(); i++) {
			ExportField ef = exportFields.get(i);
			if (StringUtils.isValidString(ef.getExp())) {
				return false;
			}
			String exportName = ef.getName();
			DataField df = dataFields.get(i);
			String selectName = df.getName();
			if (!exportName.equals(selectName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断是否存在枚举字段参照。 选择导出的字段，有枚举的情况是 字段名:{表名}
	 * @return boolean;
	 */
	public boolean isExistEnumFields() {
		// Only expressions opening with "{" whose named step is an EnumTable count; references to
		// other step types are skipped.
		for (ExportField ef : exportFields) {
			String exp = ef.getExp();
			if (StringUtils.isValidString(exp) && exp.startsWith("{")) {
				String ref = ef.getReferName();
				Step step = es.get(ref);
				if (!(step instanceof EnumTable)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 将选择导出的字段中，引用枚举表的字段搜集到一个集合中返回
	 * @return ArrayList<ExportField>; 选择导出的字段 字段名:{表名}
	 */
	public ArrayList<ExportField> listEnumFields() {
		ArrayList<ExportField> enumFields = new ArrayList<ExportField>();
		for (ExportField ef : exportFields) {
			String exp = ef.getExp();
			if (StringUtils.isValidString(exp) && exp.startsWith("{")) {
				String ref = ef.getReferName();
				Step step = es.get(ref);
				if (!(step instanceof EnumTable)) {
					continue;
				}
				enumFields.add(ef);
			}
		}
		return enumFields;
	}

	/**
	 * 获取new中字段参数部分 如果导出字段和选择字段相同且顺序也相同，就不需要转换
	 * @param isCursor
	 * @param removeKey 是否去掉Key字段
	 * @param forceGenerateNew
	 * @return
	 */
	private String fieldExp(boolean isCursor, boolean removeKey,
			boolean forceGenerateNew) {
		// Returning null tells createSerialNewExp to omit .new(), unless the caller forces it.
		if (!forceGenerateNew) {
			if (isExportCompletelyEqualData()) {
				return null;
			}
		}
		ArrayList<String> keyNames = listKeyNames();
		StringBuffer str = new StringBuffer();
		for (ExportField ef : exportFields) {
			String efName = ef.getName();
			if (removeKey && keyNames.contains(efName)) {
				continue;// 导出字段，如果是key也要去掉
			}
			if (str.length() > 0) {
				str.append(",");
			}
			String exp = ef.getExp();
			if (StringUtils.isValidString(exp)) {
				// The referenced step must already hold a cell id; createMemoryData generates
				// referenced steps first for this reason. A field "region" with "{Regions}" in
				// cell B1 becomes "B1.pfind(region):region".
				if (ef.isReferExp()) {// 是枚举表
					int len = exp.length();
					String enumTable = exp.substring(1, len - 1);// 枚举表
					Step enumStep = es.get(enumTable);
					String enumCellId = enumStep.getCellId();
					exp = enumCellId + ".pfind(" + efName + ")";
				} else if (exp.equals("#")) {
					// In cursor mode "#" becomes "#@", or "#@+B2" with a base cell, giving
					// "#@+B2:id". Otherwise it stays "#:id".
					if (isCursor) {
						exp = "#@";
						if (baseCellId != null) {
							exp += "+" + baseCellId;
						}
					}
				}
				str.append(exp);
				str.append(":");
			}
			str.append(efName);
		}
		return str.toString();
	}
	
	/**
	 * 获取导出维字段
	 * @return
	 */
	private String getExportDimension() {
		// Sorted tables get no sort expression at all. Otherwise dimension fields are listed
		// except the "#" sequence field, e.g. "region,date".
		if (isSortTable()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int size = exportFields.size();
		for (int i = 0; i < size; i++) {
			ExportField ef = exportFields.get(i);
			if (ef.isDimension() && !"#".equals(ef.getExp())) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(ef.getName());
			}
		}
		return sb.toString();
	}

	/**
	 * 获取导入表的所有Key字段，多个用","分隔
	 * @return
	 */
	private String getKeysExp() {
		// Null when no data fields exist; otherwise the key names joined by commas in definition
		// order.
		if (dataFields == null || dataFields.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (DataField df : dataFields) {
			if (df.isKey()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(df.getName());
			}
		}
		return sb.toString();
	}

	/**
	 * 获取创建游标或新序列的表达式
	 * @param isCursor
	 * @param removeKey
	 * @return
	 */
	public String createSerialNewExp(boolean isCursor, boolean removeKey) {
		// With cell A2, dimension region and key id, an in-memory call keeping keys gives
		// "A2.sort(region).new(...).keys@i(id)". A cursor call gives "A2.sortx(region).new(...)"
		// without keys.
		StringBuffer str = new StringBuffer();
		str.append(getCellId());
		String sortExp = getExportDimension();
		boolean isExistSort = false, isExistKeys = false;
		if (!isCursor && !removeKey) {// 游标不使用keys函数
			String keys = getKeysExp();
			if (StringUtils.isValidString(keys)) {
				isExistKeys = true;
			}
		}
		if (StringUtils.isValidString(sortExp)) {
			// Only the in-memory sort counts toward forcing .new(), because cursors never get
			// keys.
			if (isCursor) {
				str.append(".sortx(");
			} else {
				str.append(".sort(");
				isExistSort = true;
			}
			str.append(sortExp);
			str.append(")");
		}

		boolean forceGenerateNew = false;
		if (isExistSort && isExistKeys) { // 排序后又要设置keys时，强制生成new
			forceGenerateNew = true;
		}
		String newExp = fieldExp(isCursor, removeKey, forceGenerateNew);
		if (newExp != null) {
			str.append(".new(");
			str.append(newExp);
			str.append(")");
		}
		
		if (!isCursor && !removeKey) {
			String keys = getKeysExp();
			if (StringUtils.isValidString(keys)) {
				str.append(".keys@i(" + keys + ")");
			}
		}
		return str.toString();
	}

	/**
	 * 判断导出字段是否引用了指定步骤
	 * @param stepName
	 * @return
	 */
	public boolean isReferdTo(String stepName) {
		// Matches the whole expression "{stepName}" exactly, so a field expression that only
		// contains the name does not count.
		if (exportFields == null) {
			return false;
		}
		String refName = "{" + stepName + "}";
		for (ExportField ef : exportFields) {
			if (refName.equals(ef.getExp())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取引用表步骤
	 * @return
	 */
	public ArrayList<Step> getReferedSteps() {
		ArrayList<Step> referedSteps = new ArrayList<Step>();
		if (exportFields != null) {
			for (ExportField ef : exportFields) {
				if (!ef.isReferExp()) {
					continue;
				}
				String refName = ef.getReferName();
				// Collects every braced reference, not just enum tables, so createMemoryData
				// generates all of them first.
				referedSteps.add(es.get(refName));
			}
		} else {
			return referedSteps;
		}
		return referedSteps;
	}

	/**
	 * 当枚举表被删除时，需要从选择导出的字段中，去掉已经删除的枚举表名称
	 * @param refName
	 */
	public void removeExportExp(String refName) {
		if (exportFields == null) {
			return;
		}
		for (ExportField ef : exportFields) {
			if (ef.isReferExp()) {
				if (ef.getReferName().equals(refName)) {
					// The field stays in the export list; only its expression is cleared.
					ef.setExp("");
				}
			}
		}
	}

	/**
	 * 清除指定导出字段的表达式
	 * @param field
	 */
	public void removeExportField(String field) {
		if (exportFields == null) {
			return;
		}
		for (ExportField ef : exportFields) {
			if (ef.getName().equals(field)) {
				ef.setExp("");
			}
		}
	}

	/**
	 * 增加导出字段
	 * @param field    字段名称
	 * @param refName  引用枚举表名称
	 */
	public void addExportField(String field, String refName) {
		if (exportFields == null) {
			exportFields = new ArrayList<ExportField>();
		}
		//当字段不存在，或者字段存在但是没有设定枚举表时都要重新设定
		ExportField tmp = null;
		// The first field with the same name is updated; otherwise a new field is appended. An
		// invalid refName leaves an existing expression as it was and gives a new field no
		// expression.
		for (ExportField ef : exportFields) {
			if (ef.getName().equals(field)) {
				ef.setReferName(refName);
				tmp = ef;
				break;
			}
		}
		if(tmp == null){
			tmp = new ExportField();
			tmp.setName(field);
			tmp.setReferName(refName);
			exportFields.add(tmp);
		}
	}

	/**
	 * 判断导出文件是否存在
	 * @return
	 */
	public boolean isExportFileExists() {
		String parent = DFT.getPathNameDirectory(exportPath);
		// Checks the plain "<name><ext>" in the export directory, not the "_New" file written by
		// incremental runs.
		File f = new File(parent, getName() + getExt());
		return f.exists();
	}

	public String getT1() {
		StringBuffer str = new StringBuffer();
		// T1 reads back the previous export (ctx via open, btx via import@b) keyed on the single
		// key.
		str.append("T1=file(" + exportFileName(false) + ")");
		if (isExportCtx()) {
			str.append(".open()");
		} else {
			str.append(".import@b()");
		}
		String key = getSingleKey();
		str.append(".keys@i(" + key + ")");
		return str.toString();
	}

	public String getT2() {
		String splExp = createSPLExp(false);
		// Sets this step's cell id to the load cell so createSerialNewExp can build on it;
		// createMemoryData later overwrites it.
		String cellId = es.addCellExp(splExp);
		setCellId(cellId);
		String serialExp = createSerialNewExp(false, false);
		cellId = es.addCellExp(serialExp);
		return "T2=" + cellId;
	}
	
	private boolean isExistIdColumn(){
		if(exportFields == null || exportFields.isEmpty()){
			return false;
		}
		ExportField ef0 = exportFields.get(0);
		return "#".equals(ef0.getExp());
	}

	public String getT3() {
		StringBuffer str = new StringBuffer();
		// T3 keeps the new rows whose key is absent from T1.
		str.append("T3=T2.select(!T1.pfind(" + getSingleKey() + "))");
		if(isExistIdColumn()){
			str.append(".new(");
			for (int i=0;i<exportFields.size();i++) {
				ExportField ef = exportFields.get(i);
				String efName = ef.getName();
				if(i>0)str.append(",");
				// A leading "#" column is renumbered after the old rows: if T1 has 100 rows, the
				// first new row gets 101.
				if(i==0)str.append("#+T1.len():");
				str.append(efName);
			}
			str.append(")");
		}
		return str.toString();
	}

	public String getT4() {
		StringBuffer str = new StringBuffer();
		// T4 appends the new rows to the old ones and keys the result on the single key.
		str.append("(T1 | T3).derive()");
		str.append(".keys@i(" + getSingleKey() + ")");
		return str.toString();
	}

	/**
	 * 产生导出表达式
	 * 
	 * @param needInc
	 *            是否增量
	 */
	public void createMemoryData(boolean needInc) {
		// 先生成所有引用表的数据
		ArrayList<Step> refers = getReferedSteps();
		for (Step refer : refers) {
			refer.createMemoryData(needInc);
		}
		// Steps already holding a cell id are skipped, so a table referenced by several steps is
		// generated once.
		if (getCellId() != null) {
			return;
		}
		String cellId, serialExp, refCellId;
		if (needInc) {
			// 增量需要根据key关联，所以不能去掉Key
			if (isRemoveKey()) {
				// The incremental merge joins on the key, so removing keys is rejected here with
				// an RQException.
				throw new RQException(dm.getMessage("FromBase.IncreaseError", getName()));
			}
			String t1 = getT1();
			es.addCellExp(t1);
			String t2 = getT2();
			es.addCellExp(t2);
			String t3 = getT3();
			es.addCellExp(t3);
			String t4 = getT4();
			cellId = es.addCellExp(t4);
			// The merged T4 cell is exported to the "_New" file and stays this step's cell id.
			String exportExp = createExportExp(false, cellId, true);
			es.addCellExp(exportExp);
		} else {
			String splExp = createSPLExp(false);
			cellId = es.addCellExp(splExp);
			setCellId(cellId);
			serialExp = createSerialNewExp(false, false);
			refCellId = es.addCellExp(serialExp);

			if (isRemoveKey()) {
				// The keyless copy goes on a new row and is used only for the export.
				es.nextRow();
				// 导出时使用去掉Key字段的序列
				serialExp = createSerialNewExp(false, true);
				cellId = es.addCellExp(serialExp);
			} else {
				cellId = refCellId;
			}
			String exportExp = createExportExp(false, cellId, false);
			es.addCellExp(exportExp);
			// Later steps get the keyed sequence, not the keyless export copy.
			cellId = refCellId;
		}
		setCellId(cellId);
		if (DFT.isDebug()) {
			// In debug mode a cell reading back the export file and a note naming the table are
			// added.
			es.addCellExp("T("+exportFileName(needInc)+")");
			es.addCellNotes("/引用表[" + getName() + "]");
		}
	}

}
