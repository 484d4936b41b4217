/*
 * Defines menu command identifiers for the SPL IDE on top of those inherited from GCSpl. Most
 * commands come as a pair: a short numeric id in the 2000s, and a dotted string key grouped by
 * menu area such as "edit.", "file." or "tool.". MENU_SPLC has only a numeric id, and PWD2 has
 * only a string key.
 */
package com.quatafen.ide.spl;

/**
 * 定义常量
 *
 */
public class GCSplSE extends GCSpl {
	/**
	 * SPLC菜单
	 */
	public static final short MENU_SPLC = 2000;

	/**
	 * 复制到EXCEL
	 */
	public static final short iEXCEL_COPY = 2116;
	/**
	 * 从EXCEL复制
	 */
	public static final short iEXCEL_PASTE = 2129;

	/**
	 * 复制到EXCEL
	 */
	public static final String EXCEL_COPY = "edit.excelcopy";
	/**
	 * 从EXCEL复制
	 */
	public static final String EXCEL_PASTE = "edit.excelpaste";

	/**
	 * iPWD pairs with PWD; PWD2 is a second key with no numeric id of its own.
	 */
	public static final short iPWD = 2141;
	public static final String PWD = "file.password";
	public static final String PWD2 = "file.password1";

	/**
	 * EXCELPLUGIN
	 */
	public static final String EXCEL_PLUGIN = "tool.excelplugin";
	/**
	 * EXCELPLUGIN
	 */
	public static final short iEXCEL_PLUGIN = 2311;

	/**
	 * 执行命令
	 */
	public static final short iEXEC_CMD = 2313;

	/**
	 * SQLGENERATOR
	 */
	public static final short iSQLGENERATOR = 2321;

	/**
	 * SPL函数使用说明
	 */
	public static final short iFUNC_ASSIST = 2325;

	/**
	 * Excel服务进程
	 */
	public static final short iEXCEL_SERVER = 2331;
	/**
	 * Its string counterpart SPLX_ENCRYPT is declared below with the other string keys.
	 */
	public static final short iSPLX_ENCRYPT = 2341;

	/**
	 * 执行命令
	 */
	public static final String EXEC_CMD = "tool.execcmd";

	/**
	 * SQL生成工具
	 */
	public static final String SQLGENERATOR = "program.sqlgenerator";

	/**
	 * SPL函数使用说明
	 */
	public static final String FUNC_ASSIST = "edit.funcassist";

	/**
	 * Excel服务进程
	 */
	public static final String EXCEL_SERVER = "tool.excelserver";

	/**
	 * 加密splx脚本
	 */
	public static final String SPLX_ENCRYPT = "tool.splxencrypt";
}
