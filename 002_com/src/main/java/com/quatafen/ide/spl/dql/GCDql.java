/*
 * Holds the DQL editor's constants: file extensions and type codes, localized titles, menu command
 * keys with their numeric IDs, operator labels and size limits. Most display strings are fetched
 * from the IdeDqlMessage resource once, during class initialization, so they follow the language
 * loaded at that moment and never change afterwards. Most command keys are paired with short IDs
 * built by offsetting DQL_BASE, while the three help IDs are plain absolute values. Because it
 * extends GC, the inherited constants can also be reached through GCDql.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

/**
 * DQL常量类
 */
public class GCDql extends GC {

	/**
	 * Declared before every field that calls it, because static initializers run in textual order;
	 * moving it lower would leave it null when those getMessage calls run.
	 */
	private static final MessageManager messages = IdeDqlMessage.get();

	public static final String DEFAULT_LOGO = "dlogo.png";
	/**
	 * The path begins at the classpath root and ends with a slash, so appending DEFAULT_LOGO gives
	 * /com/quatafen/ide/spl/dql/images/dlogo.png.
	 */
	public static final String IMAGES_PATH = "/com/quatafen/ide/spl/dql/images/";

	// 文件类型
	/** Dql元数据*/
	public static final String FILE_DQL_MD = "glmd";
	/** dql字典文件*/
	public static final String FILE_DICTIONARY = "gdct";
	/** 视图文件*/
	public static final String FILE_VISIBILITY = "gvsb";
	/** 词库文件*/
	public static final String FILE_LEXICON = "glxc";
	/** 数据模型文件*/
	public static final String FILE_DATA_M = "json";

	// 文件类型
	public static final byte TYPE_DQL_MD = 0;
	/**
	 * With TYPE_DQL_MD as 0, the codes run 0 to 4 in the same order as the FILE_ extensions above,
	 * so the json data model file is code 4.
	 */
	public static final byte TYPE_DICTIONARY = 1;
	public static final byte TYPE_VISIBILITY = 2;
	public static final byte TYPE_LEXICON = 3;
	public static final byte TYPE_DATA_M = 4;

	/** 新建Dql元数据*/
	public static final String NEW_DQL_MD = messages
			.getMessage("gcdql.metadata");
	/** 新建dql字典*/
	public static final String NEW_DICTIONARY = messages
			.getMessage("gcdql.dct");
	/** 新建视图文件*/
	public static final String NEW_VISIBILITY = messages
			.getMessage("gcdql.vsb");
	/** 新建词典文件*/
	public static final String NEW_LEXICON = messages
			.getMessage("gcdql.lexicon");
	/** 新建数据模型文件*/
	public static final String NEW_DATA_M = messages
			.getMessage("gcdql.dmtable");

	// 表名前缀
	/** 伪表前缀*/
	public static final String PRE_PSEUDO_TABLE = "pseudo";

	// 所在节点名
	/** 表名称*/
	public static final String TITLE_TABLE = messages.getMessage("gcdql.table");
	/**  伪表名*/
	public static final String TITLE_PSEUDO_TABLE = messages
			.getMessage("gcdql.pseudotable");
	/** 内存表名*/
	public static final String TITLE_MEMORY_TABLE = messages
			.getMessage("gcdql.memorytable");
	/** 表名称*/
	public static final String TITLE_TABLE_NAME = messages
			.getMessage("gcdql.tablename");
	/** 字段名称*/
	public static final String TITLE_FIELD_NAME = messages
			.getMessage("gcdql.field");
	/** 字段*/
	public static final String TITLE_FIELD_TITLE = messages
			.getMessage("gcdql.fieldname");
	/** 表项*/
	public static final String TITLE_TABLE_ITEM = messages
			.getMessage("gcdql.tableitem");
	/** 维度*/
	public static final String TITLE_DIM = messages.getMessage("gcdql.dim");
	/** 维度项*/
	public static final String TITLE_DIM_ITEM = messages
			.getMessage("gcdql.dimitem");
	/** 分类项*/
	public static final String TITLE_CLASS_ITEM = messages
			.getMessage("gcdql.classitem");
	/** 数据项*/
	public static final String TITLE_FIELD_ITEM = messages
			.getMessage("gcdql.dataitem");

	/**
	 * Unlike its neighbours, this value is read through IdeDqlMessage.get() directly and uses a
	 * gmdql key rather than a gcdql one.
	 */
	public static final String PRE_FIELD = IdeDqlMessage.get()
			.getMessage("gmdql.prefield");

	// 所在节点名
	/** 表可见性 */
	public static final String TITLE_TABLE_VISIBLE = messages
			.getMessage("gcdql.tablevis");
	/** 不可见字段 */
	public static final String TITLE_INVISIBLE_FIELD = messages
			.getMessage("gcdql.invisfield");

	/** 表配置 */
	public static final String TITLE_TABLE_CONFIG = messages
			.getMessage("gcdql.tableconfig");
	/** 字段视图 */
	public static final String TITLE_FIELD_VIEW = messages
			.getMessage("gcdql.fieldview");
	/**  字段聚合 */
	public static final String TITLE_FIELD_CLUSTER = messages
			.getMessage("gcdql.fieldcluster");
	/**  字段视图配置 */
	public static final String TITLE_FIELD_VIEW_CONFIG = messages
			.getMessage("gcdql.table");

	/** 词典 */
	public static final String TITLE_LEXICON = messages
			.getMessage("gcdql.lexicon");

	/** 维度名词 */
	public static final String TITLE_DIM_WORD = messages
			.getMessage("gcdql.dimword");
	/** 表名词 */
	public static final String TITLE_TABLE_WORD = messages
			.getMessage("gcdql.tableword");
	/** 字段名词 */
	public static final String TITLE_FIELD_WORD = messages
			.getMessage("gcdql.fieldword");
	/** 聚合词 */
	public static final String TITLE_AGGR_WORD = messages
			.getMessage("gcdql.aggrword");
	/** 连接词 */
	public static final String TITLE_CONJ_WORD = messages
			.getMessage("gcdql.conjword");
	/** 宏定义词 */
	public static final String TITLE_MACRO_WORD = messages
			.getMessage("gcdql.macroword");
	/** 关系词 */
	public static final String TITLE_RELATION_WORD = messages
			.getMessage("gcdql.relaword");
	/** 聚合词 */
	public static final String TITLE_CLUSTER_WORD = messages
			.getMessage("gcdql.clusterword");
	/** 常数词 */
	public static final String TITLE_CONST_WORD = messages
			.getMessage("gcdql.constword");
	/** 次序词 */
	public static final String TITLE_ORDER_WORD = messages
			.getMessage("gcdql.orderword");
	/** 无用词 */
	public static final String TITLE_USELESS_WORD = messages
			.getMessage("gcdql.uselessword");
	/** 排序词 */
	public static final String TITLE_SORT_WORD = messages
			.getMessage("gcdql.sortword");

	public static final String TITLE_MEASURE_SCHEMA_CONFIG = messages
			.getMessage("gcdql.measureschemaconfig");
	/**表字段结构 */
	public static final String TITLE_DATA_STRUCT = messages
			.getMessage("gcdql.datastruct");
	/**
	 * ALL_WORD_TITLES holds only six of the word titles, from TITLE_DIM_WORD through
	 * TITLE_USELESS_WORD; this one, the table, field, cluster, constant, order and sort titles are
	 * not in it.
	 */
	public static final String TITLE_MEASURE_WORD = messages
			.getMessage("gcdql.measureword");

	/** 名词类别标题 */
	public static final String[] ALL_WORD_TITLES = {TITLE_DIM_WORD,
		TITLE_RELATION_WORD, 
		TITLE_AGGR_WORD,
		TITLE_CONJ_WORD, 
		TITLE_MACRO_WORD,
		TITLE_USELESS_WORD};
	
	/**
	 * Every short ID below except iABOUT, iSERIAL_NUMBER and iMEMORYTIDY is DQL_BASE plus an
	 * offset, for example iNEW = 4001 and iQUIT = 4051.
	 */
	public static final short DQL_BASE = 4000;
	
	// 各命令号
	public static final String FILE = "file";
	/**
	 * Command keys are dotted strings whose first segment is the menu key declared just before
	 * them, here FILE; most of them also get a short ID further down.
	 */
	public static final String NEW = "file.new";
	public static final String OPEN = "file.open";
	public static final String SAVE = "file.save";
	public static final String SAVEAS = "file.saveas";
	public static final String EXPORT_SPL = "file.exportspl";
	public static final String CLOSE = "file.close";
	public static final String CLOSE_ALL = "file.closeall";
	public static final String QUIT = "file.quit";
	public static final String RECENT_FILES = "file.recentfiles";
	public static final String RECENT_CONNS = "file.recentconns";

	/**
	 * The offsets leave gaps: iNEW 4001, iOPEN 4003, iSAVE 4011, iSAVEAS 4013, iEXPORT_SPL 4015,
	 * iCLOSE 4021, iCLOSE_ALL 4023, iRECENT_FILE 4041, iRECENT_CONN 4043.
	 */
	public static final short iNEW = DQL_BASE + 1;
	public static final short iOPEN = DQL_BASE + 3;
	public static final short iSAVE = DQL_BASE + 11;
	public static final short iSAVEAS = DQL_BASE + 13;
	public static final short iEXPORT_SPL = DQL_BASE + 15;
	public static final short iCLOSE = DQL_BASE + 21;
	public static final short iCLOSE_ALL = DQL_BASE + 23;
	public static final short iRECENT_FILE = DQL_BASE + 41;
	public static final short iRECENT_CONN = DQL_BASE + 43;
	public static final short iQUIT = DQL_BASE + 51;

	/**
	 * ADD, TABLE_SORT, the table-word keys, the LMD-table keys and the table-item keys declared
	 * after this block have no numeric ID here.
	 */
	public static final String EDITOR = "edit";
	public static final String ADD = "edit.add";
	public static final String ADD_PSEUDO_TABLE = "edit.addpseudotable";
	public static final String ADD_TABLE = "edit.addtable";
	public static final String ADD_PTABLE = "edit.addptable";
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
	public static final String ADD_LMD_TABLE = "edit.addlmdtable";
	public static final String REMOVE_LMD_TABLE = "edit.removelmdtable";

	/**
	 * Edit IDs run from 4111 to 4127; iADD_PTABLE is 4114, between iADD_TABLE 4113 and
	 * iREMOVE_TABLE 4115.
	 */
	public static final short iADD_PSEUDO_TABLE = DQL_BASE + 111;
	public static final short iADD_TABLE = DQL_BASE + 113;
	public static final short iADD_PTABLE = DQL_BASE + 114;
	public static final short iREMOVE_TABLE = DQL_BASE + 115;
	public static final short iDUPLICATE = DQL_BASE + 116;
	public static final short iTABLE_ASC = DQL_BASE + 117;
	public static final short iTABLE_DESC = DQL_BASE + 118;
	public static final short iMOVE_NODE_UP = DQL_BASE + 119;
	public static final short iMOVE_NODE_DOWN = DQL_BASE + 120;
	public static final short iADD_ROW = DQL_BASE + 121;
	public static final short iREMOVE_ROW = DQL_BASE + 123;
	public static final short iMOVE_ROW_UP = DQL_BASE + 125;
	public static final short iMOVE_ROW_DOWN = DQL_BASE + 127;

	public static final String ADD_TABLE_ITEM = "edit.addtableitem";
	public static final String REMOVE_TABLE_ITEM = "edit.removetableitem";

	/**
	 * The tool menu key is the string system, so every key in this group starts with system.
	 */
	public static final String TOOL = "system";
	public static final String LOAD_DB = "system.loaddb";
	public static final String EDIT_DICT = "system.editdict";
	public static final String EDIT_VISIBLE = "system.editvisible";
	public static final String EDIT_LEXICON = "system.editlexicon";
	public static final String LOAD_METADATA = "system.loaddata";
	public static final String LOAD_TABLE = "system.loadtable";
	public static final String MERGE_LMD = "system.mergelmd";
	public static final String MERGE_DCT = "system.mergedct";
	public static final String MERGE_VSB = "system.mergevsb";
	public static final String DQL_QUERY = "system.dqlquery";
	public static final String OPTIONS = "system.options";
	public static final String DATA_SOURCE = "system.datasource";

	/**
	 * Tool IDs span 4410 to 4445 but are not sorted: iLOAD_TABLE is 4430, declared after
	 * iMERGE_LMD at 4421.
	 */
	public static final short iLOAD_DB = DQL_BASE + 410;
	public static final short iEDIT_DICT = DQL_BASE + 411;
	public static final short iEDIT_VISIBLE = DQL_BASE + 412;
	public static final short iEDIT_LEXICON = DQL_BASE + 413;
	public static final short iLOAD_METADATA = DQL_BASE + 415;
	public static final short iMERGE_LMD = DQL_BASE + 421;
	public static final short iLOAD_TABLE = DQL_BASE + 430;
	public static final short iOPTIONS = DQL_BASE + 433;
	public static final short iDATA_SOURCE = DQL_BASE + 435;
	public static final short iMERGE_DCT = DQL_BASE + 441;
	public static final short iMERGE_VSB = DQL_BASE + 443;
	public static final short iDQL_QUERY = DQL_BASE + 445;
	/**
	 * LOAD_CONST, MERGE_LXC and SEARCH_TEST take IDs 4451, 4455 and 4465; NEW_WORD has no ID.
	 */
	public static final String LOAD_CONST = "system.loadconst";
	public static final String MERGE_LXC = "system.mergelxc";
	public static final String NEW_WORD = "system.newword";
	public static final String SEARCH_TEST = "system.searchtest";
	public static final short iLOAD_CONST = DQL_BASE + 451;
	public static final short iMERGE_LXC = DQL_BASE + 455;
	public static final short iSEARCH_TEST = DQL_BASE + 465;

	// 与aio相关的
	public static final short iAIO_DQL_QUERY = DQL_BASE + 481;
	/**
	 * The IDs 4481, 4483 and 4485 have no matching string keys, and CLOUD_SET_CONFIG is a key with
	 * no ID.
	 */
	public static final short iAIO_SET_CONFIG = DQL_BASE + 483;
	public static final short iAIO_SEARCH_TEST = DQL_BASE + 485;

	public static final String CLOUD_SET_CONFIG = "cloud.setconfig";

	/**
	 * The layout keys CASCADE, TILEHORIZONTAL, TILEVERTICAL and LAYER have no numeric IDs; only
	 * SHOW_ERROR (4501) and SHOW_WINLIST (4503) do.
	 */
	public static final String WINDOW = "window";
	public static final String CASCADE = "window.cascade";
	public static final String TILEHORIZONTAL = "window.tilehorizontal";
	public static final String TILEVERTICAL = "window.tilevertical";
	public static final String LAYER = "window.layer";

	public static final short iSHOW_ERROR = DQL_BASE + 501;
	public static final short iSHOW_WINLIST = DQL_BASE + 503;

	public static final String SHOW_ERROR = "window.showerror";
	public static final String SHOW_WINLIST = "window.showwinlist";

	public static final String HELP = "help";
	public static final String ABOUT = "help.about";
	/** 序列号更新*/
	public static final String SERIAL_NUMBER = "help.serialnumber";
	public static final String MEMORYTIDY = "help.clearmemory";

	/**
	 * These are absolute values rather than DQL_BASE offsets, so they sit at 1005, 1007 and 1010,
	 * well below the 4000-based IDs.
	 */
	public static final short iABOUT = 1005;
	public static final short iSERIAL_NUMBER = 1007;
	public static final short iMEMORYTIDY = 1010;

	public static final int DIVIDER_SIZE = 9;

	// 聚合
	public static final String AGGR_NONE = messages
			.getMessage("gcdql.aggrnone");
	/**
	 * The AGGR_ texts are localized for display, while the OPT_ operator names further down are
	 * fixed upper-case strings that do not vary with language.
	 */
	public static final String AGGR_SUM = messages.getMessage("gcdql.sum");
	public static final String AGGR_COUNT = messages.getMessage("gcdql.count");
	public static final String AGGR_MAX = messages.getMessage("gcdql.max");
	public static final String AGGR_MIN = messages.getMessage("gcdql.min");
	public static final String AGGR_AVG = messages.getMessage("gcdql.avg");

	/**
	 * ConfigFile.loadRecentFiles needs item arrays at least this long and reads attributes f0
	 * through f19.
	 */
	public static final int RECENT_MENU_COUNT = 20;

	public static final String TITLE_NAME = messages.getMessage("gcdql.name");
	public static final String TITLE_VALUE = messages.getMessage("gcdql.value");

	public static final String TITLE_FIELD = messages
			.getMessage("gcdql.fieldexp");
	/** 词性*/
	public static final String TITLE_PS = messages.getMessage("gcdql.wordps");
	/** 数据类型*/
	public static final String TITLE_DATA_TYPE = messages
			.getMessage("gcdql.datatype");

	// 聚合运算符
	/** 求和 */
	public static final String OPT_SUM = "SUM";
	/** 计数 */
	public static final String OPT_COUNT = "COUNT";
	/** 最大值 */
	public static final String OPT_MAX = "MAX";
	/** 最小值 */
	public static final String OPT_MIN = "MIN";
	/** 平均值 */
	public static final String OPT_AVG = "AVG";

	// 词性
	public static final String PS_NONE = messages.getMessage("gcdql.indepword");
	public static final String PS_LEFT = messages.getMessage("gcdql.psleft");
	public static final String PS_RIGHT = messages.getMessage("gcdql.psright");
	public static final String PS_MIDDLE = messages
			.getMessage("gcdql.psmiddle");

	// 比较运算符 判断是否等于
	public static final String EQ = messages.getMessage("gcdql.eq");
	// 不等于
	public static final String NE = messages.getMessage("gcdql.ne");
	// 大于等于
	public static final String GE = messages.getMessage("gcdql.ge");
	// 大于
	public static final String GT = messages.getMessage("gcdql.gt");
	// 小于等于
	public static final String LE = messages.getMessage("gcdql.le");
	// 小于
	public static final String LT = messages.getMessage("gcdql.lt");
	public static final String HS = messages.getMessage("gcdql.hs");
	public static final String NH = messages.getMessage("gcdql.nh");
	// like
	public static final String LK = messages.getMessage("gcdql.lk");
	// not like
	public static final String NL = messages.getMessage("gcdql.nl");
	// in
	public static final String IN = messages.getMessage("gcdql.in");
	// not in
	public static final String NI = messages.getMessage("gcdql.ni");
	// 或
	public static final String OR = messages.getMessage("gcdql.or");
	// 与
	public static final String AND = messages.getMessage("gcdql.and");

	public static final String FILE_VIEW = "config/viewconfig.xml";
	public static final int MAX_VIEW_COUNT = 5;
	public static final int MAX_TABLE_SIZE = 2000;

	public static final String SCHEMA_TABLE_SEP = "_";

	/**
	 * 数据文件扩展名
	 */
	public static final String DATA_FILE_EXTS = "btx,ctx";

	public static final String TOOL_TIP_WORD = messages
			.getMessage("gcdql.splitwordname");

	/**
	 * Codes 0, 1 and 2 pair by name with LABEL_BAK, LABEL_IGNORE and LABEL_REPLACE below, whose
	 * texts come from dialogtablefield keys.
	 */
	public static final int OPT_BAK = 0;
	public static final int OPT_IGNORE = 1;
	public static final int OPT_REPLACE = 2;

	public static final String LABEL_BAK = IdeDqlMessage.get().getMessage(
			"dialogtablefield.labelbak");
	public static final String LABEL_IGNORE = IdeDqlMessage.get().getMessage(
			"dialogtablefield.labelignore");
	public static final String LABEL_REPLACE = IdeDqlMessage.get().getMessage(
			"dialogtablefield.labelreplace");

	/**
	 * Joining a table orders and a field id with this separator gives orders.id.
	 */
	public static final String TABLE_FIELD_SEP = ".";
}
