package com.quatafen.ide.dft.step.meta;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.CellLocation;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeJsonObject;
import com.quatafen.ide.IdeJsonUtil;
import com.quatafen.ide.dft.etl.meta.EnumField;
import com.quatafen.ide.dft.etl.meta.EnumTable;
import com.quatafen.ide.dft.etl.meta.EtlExport;
import com.quatafen.ide.dft.etl.meta.ExportField;
import com.quatafen.ide.dft.etl.meta.FromBase;
import com.quatafen.ide.dft.resources.DftMessage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 所有步骤及外部参数，保存为.etl文件(JSON)，可生成SPLX网格
 *
 */
public class EtlSteps extends IdeJsonObject {
	/**
	 * 按顺序排列的步骤
	 */
	ArrayList<Step> steps = new ArrayList<Step>();

	/**
	 * 外部参数名称
	 */
	List<String> paramNames = null;

	/**
	 * 外部参数的值，以常数串表示
	 */
	List<String> paramValues = null;

	/**
	 * 计算的上级上下文
	 */
	transient Context parentContext = null;

	/**
	 * 生成网格时的各行，每行为格子的表达式
	 */
	transient ArrayList<ArrayList<String>> cellRows = null;

	/**
	 * 生成网格时第一行的路径、数据源格子
	 */
	transient ArrayList<String> headerCells = null;

	/**
	 * 路径名对应的格子
	 */
	transient HashMap<String, String> pathCells = null;

	/**
	 * 数据源名对应的格子
	 */
	transient HashMap<String, String> dbCells = null;

	static transient MessageManager mm = DftMessage.get();

	/**
	 * 生成网格时格子位置的标记，步骤格子的行号在生成网格时才确定
	 */
	private static final String MARK = "\u0001";
	private static final Pattern CELL_POS = Pattern.compile(MARK + "(\\d+),(\\d+)" + MARK);

	public EtlSteps() {
	}

	/**
	 * 读取.etl文件
	 * 
	 * @param filePath
	 *            文件名
	 */
	public static EtlSteps readEtlSteps(String filePath) throws Exception {
		EtlSteps es;
		try (InputStream is = new FileInputStream(filePath)) {
			es = (EtlSteps) IdeJsonUtil.readObject(is);
		}
		if (es.steps == null) {
			es.steps = new ArrayList<Step>();
		}
		for (Step step : es.steps) {
			step.setEtlSteps(es);
		}
		return es;
	}

	public void setParentContext(Context ctx) {
		parentContext = ctx;
	}

	public Context getParentContext() {
		return parentContext;
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	public void setParamNames(List<String> names) {
		paramNames = names;
	}

	public List<String> getParamValues() {
		return paramValues;
	}

	public void setParamValues(List<String> values) {
		paramValues = values;
	}

	public List<Step> getSteps() {
		return steps;
	}

	public int size() {
		return steps.size();
	}

	public Step get(int index) {
		return steps.get(index);
	}

	/**
	 * 按名称取步骤，没有时返回null
	 */
	public Step get(String name) {
		if (name == null) {
			return null;
		}
		for (Step step : steps) {
			if (name.equals(step.getName())) {
				return step;
			}
		}
		return null;
	}

	public int indexOf(Step step) {
		return steps.indexOf(step);
	}

	public void add(Step step) {
		step.setEtlSteps(this);
		steps.add(step);
	}

	public void set(int index, Step step) {
		step.setEtlSteps(this);
		steps.set(index, step);
	}

	/**
	 * 删除步骤，并去掉其它步骤中对它的枚举引用
	 */
	public void delete(Step step) {
		steps.remove(step);
		String name = step.getName();
		for (Step s : steps) {
			if (s instanceof FromBase) {
				((FromBase) s).removeExportExp(name);
			} else if (s instanceof EnumTable) {
				((EnumTable) s).removeEnumTable(name);
			}
		}
	}

	public ArrayList<String> listStepNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Step step : steps) {
			names.add(step.getName());
		}
		return names;
	}

	/**
	 * 列出引用了指定步骤的步骤名称，含枚举表的引用
	 */
	public ArrayList<String> listSubReferences(Step step) {
		ArrayList<String> subs = new ArrayList<String>();
		String name = step.getName();
		for (Step s : steps) {
			if (s == step) {
				continue;
			}
			boolean refer = s.getReferenceNames().contains(name);
			if (!refer && s instanceof FromBase) {
				refer = ((FromBase) s).isReferdTo(name);
			}
			if (!refer && s instanceof EnumTable) {
				refer = ((EnumTable) s).isReferedTo(name);
			}
			if (refer) {
				subs.add(s.getName());
			}
		}
		return subs;
	}

	/**
	 * 没有步骤以它为上级时才能删除，枚举引用在删除时去掉
	 */
	public boolean canDelete(Step step) {
		if (step == null) {
			return false;
		}
		String name = step.getName();
		for (Step s : steps) {
			if (s != step && s.getReferenceNames().contains(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 步骤改名后，修改其它步骤中对它的引用
	 */
	public void rename(String oldName, String newName) {
		for (Step s : steps) {
			if (oldName.equals(s.getLastName())) {
				s.setLastName(newName);
			}
			if (oldName.equals(s.getLastName2())) {
				s.setLastName2(newName);
			}
			if (s instanceof SetOperator) {
				replaceName(((SetOperator) s).getTables(), oldName, newName);
			} else if (s instanceof Join) {
				replaceName(((Join) s).getTableNames(), oldName, newName);
			} else if (s instanceof EnumTable) {
				ArrayList<EnumField> efs = ((EnumTable) s).getEnumFields();
				if (efs != null) {
					for (EnumField ef : efs) {
						if (oldName.equals(ef.getTable())) {
							ef.setTable(newName);
						}
					}
				}
			} else if (s instanceof FromBase) {
				ArrayList<ExportField> efs = ((FromBase) s).getExportFields();
				if (efs != null) {
					for (ExportField ef : efs) {
						if (ef.isReferExp() && oldName.equals(ef.getReferName())) {
							ef.setReferName(newName);
						}
					}
				}
			}
		}
	}

	private static void replaceName(ArrayList<String> names, String oldName, String newName) {
		if (names == null) {
			return;
		}
		for (int i = 0; i < names.size(); i++) {
			if (oldName.equals(names.get(i))) {
				names.set(i, newName);
			}
		}
	}

	/**
	 * 步骤名不能重复，后面的重名步骤自动改名
	 */
	public void checkNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Step step : steps) {
			String name = step.getName();
			if (names.contains(name)) {
				name = StringUtils.getNewName(name, names.toArray(new String[names.size()]));
				step.setName(name);
			}
			names.add(name);
		}
	}

	/**
	 * 步骤是否引用了指定位置之间的步骤
	 */
	private boolean refersTo(Step step, int from, int to) {
		ArrayList<String> refs = step.getReferenceNames();
		for (int i = from; i <= to; i++) {
			if (refs.contains(steps.get(i).getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定位置之间的步骤是否引用了步骤
	 */
	private boolean referedBy(Step step, int from, int to) {
		String name = step.getName();
		for (int i = from; i <= to; i++) {
			if (steps.get(i).getReferenceNames().contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 上移时不能移到所引用的步骤之前
	 */
	public boolean canShiftUp(Step step) {
		int i = steps.indexOf(step);
		return i > 0 && !refersTo(step, i - 1, i - 1);
	}

	public boolean canShiftTop(Step step) {
		int i = steps.indexOf(step);
		return i > 0 && !refersTo(step, 0, i - 1);
	}

	/**
	 * 下移时不能移到引用它的步骤之后
	 */
	public boolean canShiftDown(Step step) {
		int i = steps.indexOf(step);
		return i >= 0 && i < steps.size() - 1 && !referedBy(step, i + 1, i + 1);
	}

	public boolean canShiftBottom(Step step) {
		int i = steps.indexOf(step);
		return i >= 0 && i < steps.size() - 1 && !referedBy(step, i + 1, steps.size() - 1);
	}

	public void shiftUp(Step step) {
		if (canShiftUp(step)) {
			int i = steps.indexOf(step);
			steps.remove(i);
			steps.add(i - 1, step);
		}
	}

	public void shiftTop(Step step) {
		if (canShiftTop(step)) {
			steps.remove(step);
			steps.add(0, step);
		}
	}

	public void shiftDown(Step step) {
		if (canShiftDown(step)) {
			int i = steps.indexOf(step);
			steps.remove(i);
			steps.add(i + 1, step);
		}
	}

	public void shiftBottom(Step step) {
		if (canShiftBottom(step)) {
			steps.remove(step);
			steps.add(step);
		}
	}

	/**
	 * 按顺序计算所有步骤
	 */
	public void calcData() throws Exception {
		for (Step step : steps) {
			step.calcData(this);
		}
	}

	/**
	 * 开始生成网格
	 */
	private void beginCells() {
		cellRows = new ArrayList<ArrayList<String>>();
		cellRows.add(new ArrayList<String>());
		headerCells = new ArrayList<String>();
		pathCells = new HashMap<String, String>();
		dbCells = new HashMap<String, String>();
	}

	/**
	 * 在当前行添加计算格，返回格子名
	 * 
	 * @param exp
	 *            表达式
	 */
	public String addCellExp(String exp) {
		return addCell("=" + exp);
	}

	/**
	 * 在当前行添加注释格
	 * 
	 * @param notes
	 *            以/开头的注释
	 */
	public void addCellNotes(String notes) {
		addCell(notes);
	}

	private String addCell(String text) {
		if (cellRows == null) {
			beginCells();
		}
		ArrayList<String> row = cellRows.get(cellRows.size() - 1);
		row.add(text);
		// 路径、数据源格子在步骤之前，这里只记下位置，生成网格时换成格子名
		return MARK + (cellRows.size() - 1) + "," + row.size() + MARK;
	}

	/**
	 * 换到下一行，当前行为空时不换
	 */
	public void nextRow() {
		if (cellRows == null) {
			beginCells();
		}
		if (!cellRows.get(cellRows.size() - 1).isEmpty()) {
			cellRows.add(new ArrayList<String>());
		}
	}

	/**
	 * 路径名对应的目录格，其值以分隔符结尾
	 * 
	 * @param pathName
	 *            路径别名
	 */
	public String getPathCellId(String pathName) {
		if (cellRows == null) {
			beginCells();
		}
		String cellId = pathCells.get(pathName);
		if (cellId == null) {
			String dir = com.quatafen.ide.dft.DFT.getPathNameDirectory(pathName);
			if (dir == null) {
				dir = "";
			}
			dir = dir.replace('\\', '/');
			if (dir.length() > 0 && !dir.endsWith("/")) {
				dir += "/";
			}
			headerCells.add("=" + com.quatafen.common.Escape.addEscAndQuote(dir));
			cellId = CellLocation.getCellId(1, headerCells.size());
			pathCells.put(pathName, cellId);
		}
		return cellId;
	}

	/**
	 * 数据源对应的连接格
	 * 
	 * @param db
	 *            数据源名
	 */
	public String getDBCellId(String db) {
		if (cellRows == null) {
			beginCells();
		}
		String cellId = dbCells.get(db);
		if (cellId == null) {
			headerCells.add("=connect(" + com.quatafen.common.Escape.addEscAndQuote(db) + ")");
			cellId = CellLocation.getCellId(1, headerCells.size());
			dbCells.put(db, cellId);
		}
		return cellId;
	}

	/**
	 * 把记下的格子位置换成格子名，生成网格
	 */
	private PgmCellSet endCells() {
		int offset = headerCells.isEmpty() ? 1 : 2;
		int rowCount = offset - 1;
		int colCount = headerCells.size();
		for (ArrayList<String> row : cellRows) {
			if (row.isEmpty()) {
				continue;
			}
			rowCount++;
			colCount = Math.max(colCount, row.size());
		}
		if (rowCount < 1) {
			rowCount = 1;
		}
		if (colCount < 1) {
			colCount = 1;
		}
		// 空行被跳过，记下的行号要换成实际行号
		int[] rowNos = new int[cellRows.size()];
		int r = offset;
		for (int i = 0; i < cellRows.size(); i++) {
			rowNos[i] = r;
			if (!cellRows.get(i).isEmpty()) {
				r++;
			}
		}
		PgmCellSet pcs = new PgmCellSet(rowCount, colCount);
		for (int c = 0; c < headerCells.size(); c++) {
			pcs.getCell(1, c + 1).setExpString(headerCells.get(c));
		}
		for (int i = 0; i < cellRows.size(); i++) {
			ArrayList<String> row = cellRows.get(i);
			for (int c = 0; c < row.size(); c++) {
				INormalCell nc = pcs.getCell(rowNos[i], c + 1);
				nc.setExpString(resolveCellIds(row.get(c), rowNos));
			}
		}
		cellRows = null;
		headerCells = null;
		pathCells = null;
		dbCells = null;
		return pcs;
	}

	/**
	 * 把记下的格子位置换成格子名
	 */
	private static String resolveCellIds(String text, int[] rowNos) {
		Matcher m = CELL_POS.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int row = Integer.parseInt(m.group(1));
			int col = Integer.parseInt(m.group(2));
			m.appendReplacement(sb, CellLocation.getCellId(rowNos[row], col));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 外部参数作为网格参数
	 */
	private ParamList getParamList() {
		ParamList pl = new ParamList();
		if (paramNames == null) {
			return pl;
		}
		for (int i = 0; i < paramNames.size(); i++) {
			Param p = new Param();
			p.setName(paramNames.get(i));
			String value = null;
			if (paramValues != null && i < paramValues.size()) {
				value = paramValues.get(i);
			}
			p.setValue(value == null ? null : PgmNormalCell.parseConstValue(value));
			p.setEditValue(value);
			pl.add(p);
		}
		return pl;
	}

	/**
	 * 每个步骤一行，计算结果赋给步骤名，用于在上下文中计算各步骤
	 */
	public PgmCellSet toSPLX() {
		beginCells();
		for (Step step : steps) {
			addCellExp(Step.toLegalName(step.getName()) + "=" + step.getSPLExp());
			nextRow();
		}
		return endCells();
	}

	/**
	 * 生成ETL流程的SPLX，各数据源读出后导出为集文件或组表
	 * 
	 * @param isIncrease
	 *            是否增量导出，增量时读入已有的导出文件再追加新数据
	 */
	public PgmCellSet toEtlSPLX(boolean isIncrease) {
		beginCells();
		for (Step step : steps) {
			step.setCellId(null);
		}
		// 枚举表的值取自源表读出的数据，源表要先于枚举表读出
		HashMap<String, String> sourceCells = new HashMap<String, String>();
		for (Step step : steps) {
			if (!(step instanceof EnumTable) || ((EnumTable) step).getEnumFields() == null) {
				continue;
			}
			for (EnumField ef : ((EnumTable) step).getEnumFields()) {
				Step source = get(ef.getTable());
				if (source == null) {
					continue;
				}
				String cellId = sourceCells.get(source.getName());
				if (cellId == null) {
					cellId = addCellExp(source.createSPLExp(false));
					sourceCells.put(source.getName(), cellId);
				}
				ef.setCellId(cellId);
			}
		}
		nextRow();
		HashSet<String> exported = new HashSet<String>();
		HashSet<String> bound = new HashSet<String>();
		for (Step step : steps) {
			if (step instanceof EnumTable) {
				EnumTable et = (EnumTable) step;
				et.createMemoryData(isIncrease);
				if (exported.add(et.getName())) {
					addCellExp(et.getExportExp(isIncrease));
				}
			} else if (step instanceof FromBase) {
				step.createMemoryData(isIncrease);
				// 引用的枚举表在这里生成了数据并已导出
				for (Step refer : ((FromBase) step).getReferedSteps()) {
					if (refer instanceof EnumTable && exported.add(refer.getName())) {
						addCellExp(((EnumTable) refer).getExportExp(isIncrease));
					}
				}
			} else {
				// 上级步骤及导出字段引用的枚举表的数据在格子中，赋给步骤名供本步骤引用
				ArrayList<String> refs = step.getReferenceNames();
				if (step instanceof EtlExport && ((EtlExport) step).getExportFields() != null) {
					for (ExportField ef : ((EtlExport) step).getExportFields()) {
						if (ef.isReferExp()) {
							refs.add(ef.getReferName());
						}
					}
				}
				for (String ref : refs) {
					Step refer = get(ref);
					if (refer != null && refer.getCellId() != null && bound.add(ref)) {
						addCellExp(Step.toLegalName(ref) + "=" + refer.getCellId());
					}
				}
				String cellId = addCellExp(Step.toLegalName(step.getName()) + "=" + step.getSPLExp());
				step.setCellId(cellId);
				bound.add(step.getName());
				if (step instanceof EtlExport) {
					addCellExp(((EtlExport) step).getExportExp());
				}
			}
			nextRow();
		}
		PgmCellSet pcs = endCells();
		pcs.setParamList(getParamList());
		for (Step step : steps) {
			step.setCellId(null);
		}
		return pcs;
	}
}
