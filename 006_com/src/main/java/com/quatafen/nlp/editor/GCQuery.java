/*
 * Defines the editor's shared constants: localized titles read once from the IdeMessage bundle,
 * file and image names, and menu command keys paired with short command ids. Menu code pairs a
 * string key with its numeric id; MenuBase, for example, passes both GCQuery.NEW and GCQuery.iNEW
 * when it builds the "New" item. Most query-side ids are QUERY_BASE plus a fixed offset, while a
 * few are plain literals. Every value is fixed during class initialization, so localized text
 * reflects whatever the message bundle returns at that moment.
 */
package com.quatafen.nlp.editor;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GC;
import com.quatafen.nlp.editor.resources.IdeMessage;

/**
 * 全局常量
 *
 */
public class GCQuery extends GC {
	/**
	 * mm must stay declared above every field that calls it, because static initializers run in
	 * textual order; a getMessage call placed above this line would see mm still null and class
	 * initialization would fail.
	 */
	private static final MessageManager mm = IdeMessage.get();
	
	public static final String DEFAULT_LOGO ="nlogo.png";
	/**
	 * The path starts and ends with '/', so appending a bare file name such as DEFAULT_LOGO
	 * directly yields a complete resource path ending in "/images/nlogo.png".
	 */
	public static final String IMAGES_PATH = "/com/quatafen/nlp/editor/images/";
	public static final String FILE_LEXICON = "nlp";
	/** 报表文件扩展名 */
	public static final String FILE_REPORT = "rpx";

	// ***************词库配置的链接列表说明标签****************
	public static final String NEW_LEXICON = mm.getMessage("gcdql.lexicon");
	// ***************词库配置说明标签**************
	public static final String TITLE_FIELD_NAME = mm.getMessage("gcdql.field");
	/**
	 * Reads the same "gcdql.lexicon" key as NEW_LEXICON, so both hold identical text; changing the
	 * key on one of them leaves the other untouched.
	 */
	public static final String TITLE_LEXICON = mm.getMessage("gcdql.lexicon");
	public static final String TITLE_ID = mm.getMessage("gcdql.id");
	// ***************词库配置的功能主节点*************
	public static final String TITLE_TYPE = mm.getMessage("gcdql.type");
	public static final String TITLE_TABLE_WORD = mm.getMessage("gcdql.tableword");
	public static final String TITLE_TABLE_ENTITY_WORD = mm.getMessage("gcdql.tableentityword");
	public static final String TITLE_FIELD_WORD = mm.getMessage("gcdql.fieldword");
	public static final String TITLE_METRIC_WORD = mm.getMessage("gcdql.metricword");
	public static final String TITLE_AGGR_WORD = mm.getMessage("gcdql.aggrword");
	public static final String TITLE_CONJ_WORD = mm.getMessage("gcdql.conjword");
	/**
	 * These titles, like TITLE_TABLE_TYPE, TITLE_SEQUENCE_TYPE, TITLE_FUNCTION_METHOD,
	 * TITLE_METHOD and TITLE_METHOD_WORD below, are fixed Chinese literals rather than bundle
	 * lookups, so they do not change with the message resources.
	 */
	public static final String TITLE_TABLE_FIELD_WORD = "字段词";
	public static final String TITLE_VALUE_WORD = "数据值词";
	public static final String TITLE_DEFAULT_VALUE_WORD = "缺省词";
	public static final String TITLE_NOT_WORD = "布尔非词";
	public static final String TITLE_OPERATOR_WORD = "操作符";
	public static final String TITLE_MACRO_WORD = mm.getMessage("gcdql.macroword");
	public static final String TITLE_RELATION_WORD = mm.getMessage("gcdql.relaword");
	public static final String TITLE_CONST_WORD = mm.getMessage("gcdql.constword");
	public static final String TITLE_ORDER_WORD = mm.getMessage("gcdql.orderword");
	public static final String TITLE_USELESS_WORD = mm.getMessage("gcdql.uselessword");
	
	public static final String TITLE_TABLE_TYPE = "序表类型";
	public static final String TITLE_SEQUENCE_TYPE = "序列类型";
	public static final String TITLE_ENUM_TYPE = mm.getMessage("gcdql.enumtype");
	public static final String TITLE_ENUM_ITEM = mm.getMessage("gcdql.enumitem");
	public static final String TITLE_FUNCTION_METHOD = "功能和函数";
	public static final String TITLE_FUNCTION = mm.getMessage("gcdql.function");
	public static final String TITLE_FUNCTION_WORD = mm.getMessage("gcdql.functionword");
	public static final String TITLE_METHOD = "函数";
	public static final String TITLE_METHOD_WORD = "函数词";
	
	public static final String TITLE_PARAM_WORD = mm.getMessage("gcdql.paramword");
	/**
	 * Holds six titles in the listed order, copied when the class initializes. Each entry is
	 * declared above this array, as Java requires for a simple-name read of a static field inside
	 * a static initializer.
	 */
	public static final String[] ALL_WORD_TITLES = {
		TITLE_CONJ_WORD, 		// 结构词
		TITLE_RELATION_WORD, 	// 关系词
		TITLE_DEFAULT_VALUE_WORD,// 缺省词
		TITLE_NOT_WORD,			// 布尔非词
		TITLE_OPERATOR_WORD, 	// 操作符
		TITLE_MACRO_WORD, 		// 宏词
	};

	// ****************文件****************
	public static final short QUERY_BASE = 5000;
	/**
	 * These string keys pair with the short ids below; a menu item is built from both, e.g.
	 * newMenuItem(iNEW, NEW, ...).
	 */
	public static final String FILE = "file";
	public static final String NEW = "file.new";
	public static final String OPEN = "file.open";
	public static final String SAVE = "file.save";
	public static final String SAVEAS = "file.saveas";
	public static final String EXPORT_SPL = "file.exportspl";
	public static final String CLOSE = "file.close";
	public static final String CLOSE_ALL = "file.closeall";
	public static final String QUIT = "file.quit";
	
	public static final String RECENT_FILES = "file.recentfiles";
	
	/**
	 * Each id is QUERY_BASE plus an offset, e.g. iNEW = 5000 + 1 = 5001 and iQUIT = 5000 + 51 =
	 * 5051. The sum is an int constant narrowed to short, so it must stay at or below 32767 or the
	 * line no longer compiles.
	 */
	public static final short iNEW = QUERY_BASE + 1;
	public static final short iOPEN = QUERY_BASE + 3;
	public static final short iSAVE = QUERY_BASE + 11;
	public static final short iSAVEAS = QUERY_BASE + 13;
	public static final short iEXPORT_SPL = QUERY_BASE + 15;
	public static final short iCLOSE = QUERY_BASE + 21;
	public static final short iCLOSE_ALL = QUERY_BASE + 23;
	/**
	 * 5041; MenuBase uses this id as the key under which it registers the recent-files submenu in
	 * menuItems.
	 */
	public static final short iRECENT_FILE = QUERY_BASE + 41;
	/**
	 * 5043, declared without a matching string key in this file.
	 */
	public static final short iRECENT_CONN = QUERY_BASE + 43;
	public static final short iQUIT = QUERY_BASE + 51;


	// ****************编辑****************
	public static final String EDITOR = "edit";
	public static final String ADD = "edit.add";
	public static final String ADD_TABLE = "edit.addtable";
	public static final String REMOVE_TABLE = "edit.removetable";
	public static final String DUPLICATE = "edit.duplicate";
	public static final String TABLE_SORT = "edit.tablesort";
	public static final String TABLE_ASC = "edit.tableasc";
	public static final String TABLE_DESC = "edit.tabledesc";
	public static final String MOVE_NODE_UP = "edit.nodeup";
	public static final String MOVE_NODE_DOWN = "edit.nodedown";
	public static final String ADD_ROW = "edit.addrow";
	public static final String REMOVE_ROW = "edit.removerow";
	public static final String MOVE_ROW_UP = "edit.rowup";
	public static final String MOVE_ROW_DOWN = "edit.rowdown";
	public static final String ADD_TABLE_WORD = "edit.addtableword";
	public static final String REMOVE_TABLE_WORD = "edit.removetableword";
	
	/**
	 * Edit ids span 5113 to 5127. ADD, TABLE_SORT, ADD_TABLE_WORD and REMOVE_TABLE_WORD have no
	 * numeric id declared here.
	 */
	public static final short iADD_TABLE = QUERY_BASE + 113;
	public static final short iREMOVE_TABLE = QUERY_BASE + 115;
	public static final short iDUPLICATE = QUERY_BASE + 116;
	public static final short iTABLE_ASC = QUERY_BASE + 117;
	public static final short iTABLE_DESC = QUERY_BASE + 118;

	public static final short iMOVE_NODE_UP = QUERY_BASE + 119;
	public static final short iMOVE_NODE_DOWN = QUERY_BASE + 120;
	
	/**
	 * Row commands use odd offsets: 5121, 5123, 5125, 5127.
	 */
	public static final short iADD_ROW = QUERY_BASE + 121;
	public static final short iREMOVE_ROW = QUERY_BASE + 123; 
	public static final short iMOVE_ROW_UP = QUERY_BASE + 125;
	public static final short iMOVE_ROW_DOWN = QUERY_BASE + 127; 
	
	// ****************系统****************
	public static final String TOOL = "system";
	public static final String OPTIONS = "system.options";
	public static final String SEARCH_TEST = "system.searchtest";
	/**
	 * Written as the literal 5433 instead of a QUERY_BASE offset, so changing QUERY_BASE does not
	 * move it; the same holds for iSEARCH_TEST (5465).
	 */
	public static final short iOPTIONS = 5433;

	// ****************模拟测试**************
	public static final short iSEARCH_TEST = 5465;

	// ****************窗口****************
	public static final String WINDOW = "window";
	public static final String CASCADE = "window.cascade";
	public static final String TILEHORIZONTAL = "window.tilehorizontal";
	public static final String TILEVERTICAL = "window.tilevertical";
	public static final String LAYER = "window.layer";

	/**
	 * Also plain literals (5701 and 5703), independent of QUERY_BASE.
	 */
	public static final short iSHOW_ERROR = 5701;
	public static final short iSHOW_WINLIST = 5703;
	public static final String SHOW_ERROR = "window.showerror";
	public static final String SHOW_WINLIST = "window.showwinlist";

	// ****************帮助****************
	public static final String HELP = "help";
	public static final String ABOUT = "help.about";
	public static final String SERIAL_NUMBER = "help.serialnumber";
	public static final String MEMORYTIDY = "help.clearmemory";

	/**
	 * At 1005 and 1010, these ids lie below QUERY_BASE and are not derived from it.
	 */
	public static final short iABOUT = 1005;
	public static final short iMEMORYTIDY = 1010;
	
	public static final int DIVIDER_SIZE = 9;
	
	// ****************聚合方法********************************
	/** 没有聚合方法 */
	public static final String AGGR_NONE = mm.getMessage("gcdql.aggrnone");
	/** 聚合方法 求 和 */
	public static final String AGGR_SUM = mm.getMessage("gcdql.sum");
	/** 聚合方法 求 记录个数 */
	public static final String AGGR_COUNT = mm.getMessage("gcdql.count");
	/** 聚合方法 求 最大值 */
	public static final String AGGR_MAX = mm.getMessage("gcdql.max");
	/** 聚合方法 求 最小值 */
	public static final String AGGR_MIN = mm.getMessage("gcdql.min");
	/** 聚合方法 求 平均值 */
	public static final String AGGR_AVG = mm.getMessage("gcdql.avg");
	
	/** 最近文件菜单最大个数 */
	public static final int RECENT_MENU_COUNT = 20;

	// ****************标题********************************
	/**命名的名称标题。*/
	public static final String TITLE_NAME = mm.getMessage("gcdql.name");
	/**数据值标题。*/
	public static final String TITLE_VALUE = mm.getMessage("gcdql.value");
	/**字段标题。*/
	public static final String TITLE_FIELD = mm.getMessage("gcdql.fieldexp");
	/**词性标题。*/
	public static final String TITLE_PS = mm.getMessage("gcdql.wordps");
	/**数据类型。*/
	public static final String TITLE_DATA_TYPE = mm.getMessage("gcdql.datatype");
	
	// ****************聚合方法昵称********************************
	/**求和*/
	public static final String OPT_SUM = "SUM";
	/**计数*/
	public static final String OPT_COUNT = "COUNT";
	/**最大*/
	public static final String OPT_MAX = "MAX";
	/**最小*/
	public static final String OPT_MIN = "MIN";
	/**平均*/
	public static final String OPT_AVG = "AVG";
	
	// ****************词性********************************
	/**独立词。 */
	public static final String PS_NONE = mm.getMessage("gcdql.indepword");
	/**左缀词。 */
	public static final String PS_LEFT = mm.getMessage("gcdql.psleft");
	/**右缀词。 */
	public static final String PS_RIGHT = mm.getMessage("gcdql.psright");
	/**中缀词。 */
	public static final String PS_MIDDLE = mm.getMessage("gcdql.psmiddle");
	
	// ****************操作符的显示信息************************
	/** 等于号 */
	public static final String EQ = mm.getMessage("gcdql.eq");
	/** 不等于号 */
	public static final String NE = mm.getMessage("gcdql.ne");
	/** 大于等于号 */
	public static final String GE = mm.getMessage("gcdql.ge");
	/** 大于号 */
	public static final String GT = mm.getMessage("gcdql.gt");
	/** 小于等于号 */
	public static final String LE = mm.getMessage("gcdql.le");
	/** 小于号 */
	public static final String LT = mm.getMessage("gcdql.lt");
	/** 是 */
	public static final String HS = mm.getMessage("gcdql.hs");
	/** 不是 */
	public static final String NH = mm.getMessage("gcdql.nh");
	/** 包含 */
	public static final String LK = mm.getMessage("gcdql.lk");
	/** 不包含 */
	public static final String NL = mm.getMessage("gcdql.nl");
	/** 在. . .之中 */
	public static final String IN = mm.getMessage("gcdql.in");
	/** 不在. . .之中 */
	public static final String NI = mm.getMessage("gcdql.ni");
	/** 或 */
	public static final String OR = mm.getMessage("gcdql.or");
	/** 和 */
	public static final String AND = mm.getMessage("gcdql.and");	
	/** 自动提示操作符双引号夹的应该断词 */
	public static final String TOOL_TIP_WORD = mm.getMessage("gcdql.splitwordname");
	
	//词库配置中的标识：忽略该单词
	public static final int OPT_IGNORE = 0;

	//词库配置中的标识：替换单词
	public static final int OPT_REPLACE = 1;	
	
	/**
	 * These three labels fetch the bundle through a separate IdeMessage.get() call instead of mm,
	 * and use the "dialogtablefield." key prefix rather than "gcdql.".
	 */
	public static final String LABEL_BAK = IdeMessage.get().getMessage("dialogtablefield.labelbak");
	public static final String LABEL_IGNORE = IdeMessage.get().getMessage("dialogtablefield.labelignore");
	public static final String LABEL_REPLACE = IdeMessage.get().getMessage("dialogtablefield.labelreplace");
}
