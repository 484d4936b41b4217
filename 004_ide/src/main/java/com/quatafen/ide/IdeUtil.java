/*
 * Static helpers for the IDE's ETL dialogs: they build the table/cursor result selector, clean and
 * check step and variable names, and compose set-operation expressions between two steps. They
 * also evaluate expression strings, check data files before opening, sample distinct column
 * values, cache data-source field lists, load logo images and set up look and feel and fonts. The
 * methods share only static state: the disableCursor flag, the message manager dm and the
 * tableFields cache keyed by data source plus table name. checkDupName and verifyFile tell the
 * user about problems through dialogs and return a failure result instead of throwing.
 */
package com.quatafen.ide;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.BFileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.ComTable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.LookAndFeelManager;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.dialog.DialogPassword;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.esprocw.resources.EwMessage;
import com.quatafen.ide.spl.GMSplSE;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * 公用函数。
 */

public class IdeUtil {
	/**
	 * 是否禁用游标数据类型
	 */
	public static boolean disableCursor = false;
	/**
	 * Each entry is a single character, which getLegalName relies on when it replaces only
	 * charAt(0). Space and tab are included, so names with whitespace are rejected.
	 */
	static String[] invalidChars = { "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "+", "=", "{", "[", "]", "}", ":", ";", "'", "\"", ",",
			".", "<", ">", "?", "\\", "/", "\t", " " };
	/**
	 * Source of every dialog text and combo label in this class.
	 */
	static MessageManager dm = DftMessage.get();
	static MessageManager mm = EwMessage.get();

	/**
	 * 取表/游标的输出类型选择清单
	 * @return 输出类型下拉框，代码2为表，4为游标
	 */
	public static JComboBoxEx getResultComboBox() {
		// codes and disps are parallel: the byte at index i is the value stored for display text
		// i, so both must be appended in the same order and under the same disableCursor
		// condition.
		Vector<Byte> codes = new Vector<Byte>();
		Vector<String> disps = new Vector<String>();

		codes.add(Byte.valueOf(Step.TYPE_TABLE));
		if (!disableCursor) {
			codes.add(Byte.valueOf(Step.TYPE_CURSOR));
		}
		disps.add(dm.getMessage("result.table"));
		if (!disableCursor) {
			disps.add(dm.getMessage("result.cursor"));
		}
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		// With cursors disabled the combo holds only the table entry and is locked, so the user
		// cannot change it.
		if (disableCursor)
			combo.setEnabled(false);
		return combo;
	}

	/**
	 * 判断是否是合法的变量名称
	 * @param name 名称
	 * @return true，合法
	 */
	public static boolean isLegalVariableName(String name) {
		// name must be non-null; the match is by substring, so "a b" fails because of the space
		// entry.
		for (String invalidChar : invalidChars) {
			if (name.indexOf(invalidChar) >= 0)
				return false;
		}
		return true;
	}

	/**
	 * 取合法名称
	 * @param name
	 * @return
	 */
	public static String getLegalName(String name) {
		// Only the part before the first dot is kept when the dot index is above 0, so "sales.txt"
		// becomes "sales"; a leading dot is not cut but later replaced like any invalid char, so
		// ".tmp" becomes "_tmp".
		int dot = name.indexOf(".");
		if (dot>0) {
			name = name.substring(0,dot);
		}
		for (String invalidChar : invalidChars) {
			if (name.indexOf(invalidChar) >= 0) {
				// replace swaps every occurrence, so "a-b c" becomes "a_b_c".
				name = name.replace(invalidChar.charAt(0), '_');
			}
		}
		// A name that parses as an int gets an underscore prefix, e.g. "123" becomes "_123"; other
		// names throw here and are left unchanged.
		try {
			Integer.parseInt(name);
			name = "_" + name;
		} catch (Exception x) {
		}
		// Each prefix check sees the result of the previous one, so a name matching several rules
		// gains an underscore for each.
		if (FunctionLib.isFnName(name)) {
			name = "_" + name;
		}
		if (GMSplSE.isExcelName(name)) {
			name = "_" + name;
		}
		return name;
	}

	/**
	 * 作两个数据集合并的时候，取得交并差的串
	 * @param type 交并差的类型
	 * @return 交并差的串
	 */
	public static String getOperator(String type) {
		// type must be non-null; "i", "u" and "d" pick their operator and any other code falls
		// back to " | ".
		if (type.equals("i")) {
			return " ^ ";
		} else if (type.equals("u")) {
			return " & ";
		} else if (type.equals("d")) {
			return " \\ ";
		} else {
			return " | ";
		}
	}

	/**
	 * 取集合交并差的运算表达式
	 * @param step1 集合1
	 * @param step2 集合2
	 * @param operateType 交并差运算符号
	 * @return 运算表达式
	 */
	public static String getOperatorExp(Step step1, Step step2, String operateType) {
		StringBuffer str = new StringBuffer();
		// Reference comparison: only steps sharing the very same DataStruct object get the plain
		// infix form, e.g. "A ^ B" for type "i".
		if (step1.dataStruct == step2.dataStruct) {
			str.append(step1.getName());
			str.append(IdeUtil.getOperator(operateType));
			str.append(step2.getName());
		} else {
			// 结果类型：2为表，4为游标
			boolean hasCursor = step1.getResultType() == Step.TYPE_CURSOR || step2.getResultType() == Step.TYPE_CURSOR;

			// Otherwise a merge over the pair is built; if either side is a cursor, each table
			// side gets .cursor() and mergex is used. Table A with cursor B and type "u" gives
			// "[A.cursor(),B].mergex@ou()", two tables give "[A,B].merge@ou()".
			str.append("[");
			str.append(step1.getName());
			if (hasCursor && step1.getResultType() == Step.TYPE_TABLE)
				str.append(".cursor()");
			str.append(",");
			str.append(step2.getName());
			if (hasCursor && step2.getResultType() == Step.TYPE_TABLE)
				str.append(".cursor()");

			if (hasCursor) {
				str.append("].mergex@o" + operateType);
			} else {
				str.append("].merge@o" + operateType);
			}
			str.append("()");
		}
		return str.toString();
	}

	/**
	 * 运算表达式
	 * @param ctx 上下文
	 * @param expStr 表达式字符串
	 * @return 运算后的结果
	 * @throws Exception 运算发生的异常
	 */
	public static Object calculate(Context ctx, String expStr) throws Exception {
		// The text is logged at debug level before parsing; parse and evaluation errors propagate
		// to the caller.
		Logger.debug(expStr);
		Expression exp = new Expression(ctx, expStr);
		return exp.calculate(ctx);
	}

	/**
	 * 判断两个字符串是否相等，如果都不是有效字符串，认为也是相等的。
	 * @param str1
	 * @param str2
	 * @return true 两字符串相等
	 */
	public static boolean equals(String str1, String str2) {
		// Two invalid strings (as judged by isValidString) count as equal; if only str2 is valid
		// the result is false, and if str1 is valid plain equals decides.
		if (!StringUtils.isValidString(str1) && !StringUtils.isValidString(str2)) {
			return true;
		} else if (StringUtils.isValidString(str1)) {
			return str1.equals(str2);
		} else {
			return false;
		}
	}

	/**
	 * 校验步骤名，不能为空，不能重名，不能含有非法字符。如果校验不通过弹窗警告
	 * @param es 步骤所在的Steps
	 * @param stepName 原步骤名，如果是新增步骤传递null
	 * @param name 校验的名称
	 * @return true，校验通过
	 */
	public static boolean checkDupName(EtlSteps es, String stepName, String name) {
		ArrayList<String> existNames = es.listStepNames();
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, dm.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}

		// Names accepted by Step.isDetailName skip the invalid-character check, but the
		// function-name and duplicate checks still apply; the checks stop at the first failure, so
		// only one message is shown.
		if (!Step.isDetailName(name)) {
			if (!isLegalVariableName(name)) {
				JOptionPane.showMessageDialog(GV.appFrame, name + dm.getMessage("public.ContainsInvalidChar"));
				return false;
			}
		}
		if (FunctionLib.isFnName(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, dm.getMessage("Util.iskey", name));
			return false;
		}
		// When renaming, the step's current name is dropped from the list so keeping the same name
		// is not reported as a duplicate; a new step passes null and skips this.
		if (stepName != null) {
			existNames.remove(stepName);
		}
		if (existNames.contains(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, dm.getMessage("dialogtxtconfig.dupname"));
			return false;
		}
		return true;
	}

	/**
	 * 弹窗显示执行完毕
	 * @param msg 信息
	 */
	public static void showFinishDialog(String msg) {
		// msg fills the argument of the "Util.finish" message template.
		JOptionPane.showMessageDialog(GV.appFrame, dm.getMessage("Util.finish", msg));
	}

	/**
	 * 校验文件是否可读，文件不存在、文件损坏可能会导致此方法报异常
	 * @param file 文件路径
	 * @return Object[]，Object[0] boolean 是否有效，Object[1]
	 *         String：如果文件有权限控制，该属性为密码<br>
	 */
	public static Object[] verifyFile(String file) {
		File f = new File(file);
		// Default result means invalid with an empty password; it is returned as is for a missing
		// file or after an exception is shown.
		Object[] res = new Object[] { false, "" };
		if (!f.exists()) {
			GM.showException(dm.getMessage("sheetbrowser.filenotexist", file));
			return res;
		}
		try {
			FileObject fo = new FileObject(file);
			boolean b = true;
			// Validity is tested by opening the file according to its extension: a BTX file gets a
			// cursor opened and closed at once, an ETL file is accepted without reading, a CTX
			// table is opened, and any other extension throws and is shown as unsupported.
			if (file.endsWith(Consts.TYPE_BTX)) {
				ICursor cursor = new BFileCursor(fo, null, "b", null);
				cursor.close();
			} else if (file.endsWith(Consts.TYPE_ETL)) {
			} else if (file.endsWith(Consts.TYPE_CTX)) {
				ComTable gt = ComTable.open(f, new Context());
				// For a protected table the user is asked for the password; OK stores it in
				// res[1], cancel marks the file invalid, and the table is closed either way.
				if (gt.hasPassword()) {
					DialogPassword dp = new DialogPassword(gt);
					dp.setVisible(true);
					int o = dp.getOption();
					if (o == JOptionPane.OK_OPTION) {
						String pwd = dp.getPassword();
						res[1] = pwd;
					} else {
						b = false;
					}
				}
				gt.close();
			} else {
				throw new Exception(dm.getMessage("sheetbrowser.notsupportext"));
			}
			// Reached only when no exception occurred above.
			res[0] = b;
		} catch (Exception x) {
			GM.showException(x);
		}

		return res;
	}

	/**
	 * 该列数据是否有子表（首行数据为序列或记录）
	 * @param tableData 表格
	 * @param col 列
	 * @return true，该列数据有子表
	 */
	static boolean isDetailColumn(JTableEx tableData, int col) {
		// Only the first row is examined, and an empty table never counts as having detail
		// columns.
		int rows = tableData.getRowCount();
		if (rows < 1)
			return false;
		Object obj = tableData.getValueAt(0, col);
		if (!(obj instanceof Sequence) && !(obj instanceof BaseRecord))
			return false;
		return true;
	}

	/**
	 * 取数据名,数据值的Map
	 * @param table 数据集
	 * @return 数据名,数据值的Map 比如<br>
	 *         a 1,2,3<br>
	 *         b 3,4,5<br>
	 */
	public static HashMap<String, List<Object>> getTableDataMap(Object table) {
		// A cursor is advanced by fetching at most 512 records, and the fetched result is then
		// handled in the Sequence branch.
		if (table instanceof ICursor) {
			ICursor cs = (ICursor) table;
			table = cs.fetch(512);
		}
		HashMap<String, List<Object>> map = new HashMap<String, List<Object>>();
		if (table instanceof JTableEx) {
			JTableEx tableData = (JTableEx) table;
			int cols = tableData.getColumnModel().getColumnCount();
			for (int c = 0; c < cols; c++) {
				String colName = tableData.getColumnName(c);
				ArrayList<Object> idVals = new ArrayList<Object>();
				// Detail columns get an empty list. Others collect distinct values in row order;
				// the size check runs before adding, so up to 1025 values are kept.
				if (!IdeUtil.isDetailColumn(tableData, c)) {
					Vector<Object> values = tableData.getColumnData(c);
					for (Object value : values) {
						if (idVals.size() > 1024)
							break;
						if (!idVals.contains(value)) {
							idVals.add(value);
						}
					}
				}
				map.put(colName, idVals);
			}
		} else if (table instanceof Sequence) {
			Sequence stepData = (Sequence) table;
			DataStruct ds = stepData.dataStruct();
			// Every field gets an entry first, so a field whose sampled values are all null or
			// sequences still maps to an empty list.
			String[] colNames = ds.getFieldNames();
			for (String colName : colNames) {
				map.put(colName, new ArrayList<Object>());
			}
			int rows = stepData.length();
			// Only records 1 to 1024 are sampled (Sequence positions start at 1), each cast to
			// BaseRecord; null and Sequence values are skipped and duplicates kept once. Any other
			// table type returns an empty map.
			if (rows > 1024) {
				rows = 1024;
			}
			for (int r = 1; r <= rows; r++) {
				BaseRecord record = (BaseRecord) stepData.get(r);
				for (int c = 0; c < colNames.length; c++) {
					Object val = record.getFieldValue(c);
					if (val == null || val instanceof Sequence) {
						continue;
					}
					String colName = colNames[c];
					List<Object> colVals = map.get(colName);
					if (!colVals.contains(val)) {
						colVals.add(val);
					}
				}
			}
		}

		return map;
	}

	/**
	 * 字段名是否存在
	 * @param name 名称
	 * @param table 表格
	 * @param COL_NAME 列号
	 * @return true 存在
	 */
	public static boolean isExist(String name, JTableEx table, int COL_NAME) {
		// Case-insensitive match against column COL_NAME; cells must be String or null, and
		// invalid strings are skipped.
		int rows = table.getRowCount();
		if (rows > 0) {
			for (int r = 0; r < rows; r++) {
				String field = (String) table.getValueAt(r, COL_NAME);
				if (StringUtils.isValidString(field) && field.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		} else
			return false;
	}

	/**
	 * 取窗口Logo对象
	 * @param isGetIcon  true,获取标题图标；false，获取欢迎窗口图片
	 * @param defLogoName 默认 logo名称
	 * @return  Logo对象
	 */
	public static ImageIcon getLogoImage(boolean isGetIcon, String defLogoName) {
		// The path is "logo" plus a slash and the lowercased name, e.g. "Xx_Logo.png" with
		// isGetIcon true becomes "logo/xx_logo_ico.png". With isGetIcon true the name must contain
		// a dot, or substring throws.
		String relativeFile = "logo";
		String pLogo = defLogoName;
		if (isGetIcon) {
			// xx_logo.png--> xx_logo_ico.png
			int lastDot = pLogo.lastIndexOf(".");
			pLogo = pLogo.substring(0, lastDot) + "_ico." + pLogo.substring(lastDot + 1);
		}

		if (pLogo.startsWith("/")) {
			relativeFile += pLogo.toLowerCase();
		} else {
			relativeFile += "/" + pLogo.toLowerCase();
		}

		// A file at the absolute path is used if it exists; otherwise the image is loaded through
		// GM.getImageIcon.
		String logoPath = GM.getAbsolutePath(relativeFile);
		File f = new File(logoPath);
		ImageIcon ii;
		if (f.exists())
			ii = new ImageIcon(logoPath);
		else {
			// 标题栏图标如果不存在，使用欢迎窗口图标
			if (isGetIcon) {
				// The stream only probes whether the icon resource exists and is closed at once;
				// if it is absent the method recurses with isGetIcon false to use the splash logo
				// path.
				InputStream is = GM.class.getResourceAsStream(relativeFile);
				if (is == null) { // 标题栏logo不存在，但启动窗口存在
					return getLogoImage(false, defLogoName);
				}
				try {
					is.close();
				} catch (Exception x) {
				}
			}
			ii = GM.getImageIcon(relativeFile, false);
		}
		return ii;
	}

	/**
	 * 取当前数据源关联的表名
	 * @param dbName 数据源名称
	 * @return 表名称
	 */
	public static String[] listDBTables(String dbName) {
		// An unknown or closed data source yields an empty array, not null.
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed())
			return new String[0];

		Vector tableNames = GM.listSchemaTables(ds, null, false);
		String[] tables = new String[tableNames.size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = (String) tableNames.get(i);
		}
		// Sorted in natural String order, which is case-sensitive.
		Arrays.sort(tables);
		return tables;
	}

	/**
	 * Field names keyed by data source name joined directly to table name; no method in this class
	 * removes entries.
	 */
	private static HashMap<String, String[]> tableFields = new HashMap<String, String[]>();

	/**
	 * 取数据源中特定表的字段名称
	 * @param dbName 数据源
	 * @param table 表名
	 * @return 表字段名称
	 */
	public static String[] listTableFields(String dbName, String table) {
		return listTableFields(dbName, table, false);
	}

	/**
	 * 取数据源中特定表的字段名称
	 * @param dbName 数据源
	 * @param table 表名
	 * @param sortFields 对字段名称是否排序
	 * @return 表字段名称
	 */
	public static String[] listTableFields(String dbName, String table, boolean sortFields) {
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed())
			return new String[0];
		// A cached array is returned whatever sortFields says, so the first call for a key decides
		// whether the cached list is sorted. Failures return an empty array without caching, so
		// later calls try again.
		String key = dbName + table;
		String[] cols = tableFields.get(key);
		if (cols != null)
			return cols;
		try {
			cols = GM.listColumnNames(ds, null, table);
			if (sortFields) {
				Arrays.sort(cols);
			}
		} catch (Throwable x) {
			x.printStackTrace();
			return new String[0];
		}
		tableFields.put(key, cols);
		return cols;
	}

	/**
	 * 取窗口中的子表名称
	 * @param af 窗口 AppFrame
	 * @return Title的字符串列表
	 */
	public static String[] listSheetTitles(AppFrame af) {
		// Every internal frame is cast to IEditSheet; with no frames the result is null, not an
		// empty array.
		JInternalFrame[] sheets = af.getDesk().getAllFrames();
		if (sheets == null || sheets.length == 0)
			return null;
		int len = sheets.length;
		String[] titles = new String[len];
		for (int i = 0; i < len; i++) {
			titles[i] = ((IEditSheet) sheets[i]).getSheetTitle();
		}
		return titles;
	}

	/**
	 * 当前关联的数据源名称
	 * @return 数据源名称
	 */
	public static String getActiveConnection() {
		// Returns the first open data source in listNames order, or null if none is open; each
		// listed name must resolve to a non-null source.
		Vector dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			String dbName = (String) dbNames.get(i);
			DataSource ds = GV.dsModel.getDataSource(dbName);
			if (!ds.isClosed()) {
				return dbName;
			}
		}
		return null;
	}

	/**
	 * 创建按钮
	 * @param icon 按钮上的图标
	 * @param text 按钮上的文字
	 * @return
	 */
	public static JButton createButton(String icon, String text) {
		return createButton(icon, text, null);
	}
	
	/**
	 * 创建按钮
	 * @param icon 按钮上的图标
	 * @param text 按钮上的文字
	 * @param listener 动作监听器
	 * @return
	 */
	public static JButton createButton(String icon, String text, ActionListener listener) {
		JButton b = new JButton();
		// The icon path is IMAGE_SRC, the lowercased name and ".gif", while the unchanged icon
		// string becomes the component name, e.g. "Add" loads add.gif and names the button "Add".
		b.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + icon.toLowerCase() + ".gif"));
		b.setName(icon);
		b.setToolTipText(text);
		if (listener!=null) b.addActionListener(listener);
		return b;
	}

	/**
	 * 首次初始化Swing中的字体设置
	 */
	public static void initLNF() {
		// Zero selects the default size taken from GC.font.
		initLNF(0);
	}
	
	/**
	 * 首次初始化Swing中的字体设置
	 * @param size 字体大小，不大于0时使用默认字体大小；结果限定在11到14之间
	 */
	public static void initLNF(int size) {
		try {
			boolean isHighVersionJDK = false;
			String javaVersion = System.getProperty("java.version");
			// The comparison is by string, not number: "1.8.0_x" sorts below "1.9" and uses the
			// configured look and feel, while "11" or "17" sort above and use the system look and
			// feel.
			if (javaVersion.compareTo("1.9") > 0) {
				isHighVersionJDK = true;
			}
			if (!isHighVersionJDK) {
				UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
				if (GM.isMacOS()) {
					// Mac平台下使用基本的颜色选择框
					UIManager.put("ColorChooserUI", "javax.swing.plaf.basic.BasicColorChooserUI");
				}
			} else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			int fontSize = 0;
			if (size>0) {
				fontSize = size;
			} else {
				fontSize = GC.font.getSize();
			}
			// The size is clamped to 11 through 14, e.g. a requested 20 becomes 14 and a default
			// of 9 becomes 11.
			if (fontSize > 14)
				fontSize = 14;
			if (fontSize < 11)
				fontSize = 11;
			AppFrame.initGlobalFontSetting(new Font("Dialog", Font.PLAIN, fontSize));
		} catch (Throwable x) {
			GM.outputMessage(x);
		}
	}
}
