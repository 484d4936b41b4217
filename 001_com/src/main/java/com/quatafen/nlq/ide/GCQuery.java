/*
 * Holds the query IDE's shared constants as static finals, beside those inherited from GC. It has
 * display texts read once from the IDE message bundle, menu command keys built from a group prefix
 * plus an action name, and short command codes offset from QUERY_BASE. Menu builders such as
 * MenuBase and MenuLexicon pass a key and a code together to newMenuItem, so the two families are
 * used in pairs. Every value is fixed when the class initializes, so later changes to the message
 * source do not reach these fields.
 */
package com.quatafen.nlq.ide;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GC;
import com.quatafen.nlq.resources.IdeMessage;

public class GCQuery extends GC {

	/**
	 * Declared above every field that reads it. Static fields initialize in source order, so a
	 * field placed above this one would call getMessage on a still-null reference and fail class
	 * initialization.
	 */
	private static final MessageManager messageManager = IdeMessage.get();

	/**
	 * IMAGES_PATH starts and ends with a slash. A file name such as DEFAULT_LOGO can be appended
	 * directly to it, giving "/com/quatafen/nlq/ide/images/nlogo.png".
	 */
	public static final String DEFAULT_LOGO = "nlogo.png";
	public static final String IMAGES_PATH = "/com/quatafen/nlq/ide/images/";

	public static final String FILE_LEXICON = "nlq";

	/**
	 * Each title is resolved once by key at class load, so the key string decides the text, not
	 * the field name. For example, NEW_LEXICON and TITLE_LEXICON both read gcdql.lexicon and hold
	 * equal text, as do TITLE_TABLE and TITLE_FIELD_VIEW_CONFIG with gcdql.table.
	 */
	public static final String NEW_LEXICON = messageManager
			.getMessage("gcdql.lexicon");
	public static final String TITLE_TABLE = messageManager
			.getMessage("gcdql.table");
	public static final String TITLE_TABLE_NAME = messageManager
			.getMessage("gcdql.tablename");
	public static final String TITLE_FIELD_NAME = messageManager
			.getMessage("gcdql.field");
	public static final String TITLE_TABLE_CONFIG = messageManager
			.getMessage("gcdql.tableconfig");
	public static final String TITLE_DIM_NAME = messageManager
			.getMessage("gcdql.dimname");
	public static final String TITLE_FIELD_VIEW = messageManager
			.getMessage("gcdql.fieldview");
	public static final String TITLE_FIELD_VIEW_ID = messageManager
			.getMessage("gcdql.fieldviewid");
	public static final String TITLE_MARK_FIELD = messageManager
			.getMessage("gcdql.markfield");
	public static final String TITLE_TABLE_ENTITY = messageManager
			.getMessage("gcdql.tableentity");
	public static final String TITLE_METRIC = messageManager
			.getMessage("gcdql.metric");
	public static final String TITLE_INHERENT_METRIC = messageManager
			.getMessage("gcdql.inherentmetric");
	public static final String TITLE_UNINHERENT_METRIC = messageManager
			.getMessage("gcdql.uninherentmetric");
	public static final String TITLE_FIELD_CLUSTER = messageManager
			.getMessage("gcdql.fieldcluster");
	public static final String TITLE_UNITS = messageManager
			.getMessage("gcdql.units");
	public static final String TITLE_FK = messageManager
			.getMessage("gcdql.fk");
	public static final String TITLE_FIELD_VIEW_CONFIG = messageManager
			.getMessage("gcdql.table");
	public static final String TITLE_LEXICON = messageManager
			.getMessage("gcdql.lexicon");
	public static final String TITLE_DIM_WORD = messageManager
			.getMessage("gcdql.dimword");
	public static final String TITLE_TABLE_WORD = messageManager
			.getMessage("gcdql.tableword");
	public static final String TITLE_TABLE_ENTITY_WORD = messageManager
			.getMessage("gcdql.tableentityword");
	public static final String TITLE_FIELD_WORD = messageManager
			.getMessage("gcdql.fieldword");
	public static final String TITLE_METRIC_WORD = messageManager
			.getMessage("gcdql.metricword");
	public static final String TITLE_AGGR_WORD = messageManager
			.getMessage("gcdql.aggrword");
	public static final String TITLE_CONJ_WORD = messageManager
			.getMessage("gcdql.conjword");
	public static final String TITLE_MACRO_WORD = messageManager
			.getMessage("gcdql.macroword");
	public static final String TITLE_RELATION_WORD = messageManager
			.getMessage("gcdql.relaword");
	public static final String TITLE_VERB_WORD = messageManager
			.getMessage("gcdql.verbword");
	public static final String TITLE_CLUSTER_WORD = messageManager
			.getMessage("gcdql.clusterword");
	public static final String TITLE_CONST_WORD = messageManager
			.getMessage("gcdql.constword");
	public static final String TITLE_ORDER_WORD = messageManager
			.getMessage("gcdql.orderword");
	public static final String TITLE_USELESS_WORD = messageManager
			.getMessage("gcdql.uselessword");
	public static final String TITLE_ILLEGAL_WORD = messageManager
			.getMessage("gcdql.illegalword");
	public static final String TITLE_SORT_WORD = messageManager
			.getMessage("gcdql.sortword");
	public static final String TITLE_MEASURE_SCHEMA_CONFIG = messageManager
			.getMessage("gcdql.measureschemaconfig");
	public static final String TITLE_MEASURE_SCHEMA_UNITS = messageManager
			.getMessage("gcdql.measureschemaunits");
	public static final String TITLE_DATA_STRUCT = messageManager
			.getMessage("gcdql.datastruct");
	public static final String TITLE_MEASURE_WORD = messageManager
			.getMessage("gcdql.measureword");
	/**
	 * Collects seven of the word titles in a fixed order: dim, relation, aggr, conj, macro,
	 * useless, illegal. This works because all seven fields are declared above it. A qualified
	 * reference such as GCQuery.TITLE_X to a field declared further down still compiles but reads
	 * null during initialization.
	 */
	public final static String[] ALL_WORD_TITLES = new String[] {
			GCQuery.TITLE_DIM_WORD, GCQuery.TITLE_RELATION_WORD,
			GCQuery.TITLE_AGGR_WORD, GCQuery.TITLE_CONJ_WORD,
			GCQuery.TITLE_MACRO_WORD, GCQuery.TITLE_USELESS_WORD,
			GCQuery.TITLE_ILLEGAL_WORD };

	/**
	 * Base of the numeric command codes below. Each i-prefixed code is QUERY_BASE plus an offset
	 * grouped by menu, e.g. iNEW = 5000 + 1 = 5001 and iQUIT = 5051. The sums are int constant
	 * expressions narrowed to short, which compiles only while each result stays at most 32767.
	 */
	public static final short QUERY_BASE = 5000;

	/**
	 * Command keys are a group prefix, a dot and an action name, all compile-time constants: NEW
	 * is "file.new" and RECENT_FILES is "file.recentfiles".
	 */
	public static final String FILE = "file";
	public static final String NEW = FILE + ".new";
	public static final String OPEN = FILE + ".open";
	public static final String SAVE = FILE + ".save";
	public static final String SAVEAS = FILE + ".saveas";
	public static final String EXPORT_SPL = FILE + ".exportspl";
	public static final String CLOSE = FILE + ".close";
	public static final String CLOSE_ALL = FILE + ".closeall";
	public static final String QUIT = FILE + ".quit";
	public static final String RECENT_FILES = FILE + ".recentfiles";
	public static final String RECENT_CONNS = FILE + ".recentconns";

	/**
	 * File codes run from 5001 to 5051 with gaps between neighbours, such as 5001, 5003 and 5011,
	 * which leaves room to add codes without renumbering.
	 */
	public static final short iNEW = QUERY_BASE + 1;
	public static final short iOPEN = QUERY_BASE + 3;
	public static final short iSAVE = QUERY_BASE + 11;
	public static final short iSAVEAS = QUERY_BASE + 13;
	public static final short iEXPORT_SPL = QUERY_BASE + 15;
	public static final short iCLOSE = QUERY_BASE + 21;
	public static final short iCLOSE_ALL = QUERY_BASE + 23;
	public static final short iRECENT_FILE = QUERY_BASE + 41;
	public static final short iRECENT_CONN = QUERY_BASE + 43;
	public static final short iQUIT = QUERY_BASE + 51;

	public static final String EDITOR = "edit";
	public static final String ADD = EDITOR + ".add";
	public static final String ADD_TABLE = EDITOR + ".addtable";
	public static final String REMOVE_TABLE = EDITOR + ".removetable";
	public static final String DUPLICATE = EDITOR + ".duplicate";
	public static final String TABLE_SORT = EDITOR + ".tablesort";
	public static final String TABLE_ASC = EDITOR + ".tableasc";
	public static final String TABLE_DESC = EDITOR + ".tabledesc";
	public static final String MOVE_NODE_UP = EDITOR + ".nodeup";
	public static final String MOVE_NODE_DOWN = EDITOR + ".nodedown";
	public static final String ADD_ROW = EDITOR + ".addrow";
	public static final String REMOVE_ROW = EDITOR + ".removerow";
	public static final String MOVE_ROW_UP = EDITOR + ".rowup";
	public static final String MOVE_ROW_DOWN = EDITOR + ".rowdown";
	public static final String ADD_TABLE_WORD = EDITOR + ".addtableword";
	public static final String REMOVE_TABLE_WORD = EDITOR
			+ ".removetableword";
	public static final String ADD_LMD_TABLE = EDITOR + ".addlmdtable";
	public static final String REMOVE_LMD_TABLE = EDITOR + ".removelmdtable";
	/**
	 * Edit codes run from 5113 to 5127. Keys and codes do not match one to one by name:
	 * MenuLexicon pairs iADD_TABLE with ADD_LMD_TABLE and iREMOVE_TABLE with REMOVE_LMD_TABLE.
	 */
	public static final short iADD_TABLE = QUERY_BASE + 113;
	public static final short iREMOVE_TABLE = QUERY_BASE + 115;
	public static final short iDUPLICATE = QUERY_BASE + 116;
	public static final short iTABLE_ASC = QUERY_BASE + 117;
	public static final short iTABLE_DESC = QUERY_BASE + 118;
	public static final short iMOVE_NODE_UP = QUERY_BASE + 119;
	public static final short iMOVE_NODE_DOWN = QUERY_BASE + 120;
	public static final short iADD_ROW = QUERY_BASE + 121;
	public static final short iREMOVE_ROW = QUERY_BASE + 123;
	public static final short iMOVE_ROW_UP = QUERY_BASE + 125;
	public static final short iMOVE_ROW_DOWN = QUERY_BASE + 127;

	public static final String TOOL = "system";
	public static final String LOAD_DB = TOOL + ".loaddb";
	public static final String CREATE_LEXICON = TOOL + ".editlexicon";
	public static final String LOAD_METADATA = TOOL + ".loaddata";
	public static final String LOAD_LOCAL_METADATA = TOOL + ".loadlocaldata";
	public static final String OPTIONS = TOOL + ".options";
	public static final String DATA_SOURCE = TOOL + ".datasource";

	/**
	 * System-menu codes sit at 5410 to 5435, and iLOAD_CONST and iSEARCH_TEST below continue the
	 * range at 5451 and 5465.
	 */
	public static final short iLOAD_DB = QUERY_BASE + 410;
	public static final short iLOAD_METADATA = QUERY_BASE + 415;
	public static final short iCREATE_LEXICON = QUERY_BASE + 421;
	public static final short iLOAD_LOCAL_METADATA = QUERY_BASE + 423;
	public static final short iOPTIONS = QUERY_BASE + 433;
	public static final short iDATA_SOURCE = QUERY_BASE + 435;

	public static final String LOAD_CONST = TOOL + ".loadconst";
	public static final String NEW_WORD = TOOL + ".newword";
	public static final String SEARCH_TEST = TOOL + ".searchtest";

	public static final short iLOAD_CONST = QUERY_BASE + 451;
	public static final short iSEARCH_TEST = QUERY_BASE + 465;

	public static final String APP = "app";
	public static final String START_DB = APP + ".startdb";
	public static final String STOP_DB = APP + ".stopdb";

	/**
	 * App codes are 5501 and 5503.
	 */
	public static final short iSTART_DB = QUERY_BASE + 501;
	public static final short iSTOP_DB = QUERY_BASE + 503;

	public static final String WINDOW = "window";
	public static final String CASCADE = WINDOW + ".cascade";
	public static final String TILEHORIZONTAL = WINDOW + ".tilehorizontal";
	public static final String TILEVERTICAL = WINDOW + ".tilevertical";
	public static final String LAYER = WINDOW + ".layer";
	/**
	 * Window codes are 5701 and 5703. CASCADE, TILEHORIZONTAL, TILEVERTICAL and LAYER are keys
	 * with no code in this class.
	 */
	public static final short iSHOW_ERROR = QUERY_BASE + 701;
	public static final short iSHOW_WINLIST = QUERY_BASE + 703;
	public static final String SHOW_ERROR = WINDOW + ".showerror";
	public static final String SHOW_WINLIST = WINDOW + ".showwinlist";

	public static final String HELP = "help";
	public static final String ABOUT = HELP + ".about";
	public static final String SERIAL_NUMBER = HELP + ".serialnumber";
	public static final String MEMORYTIDY = HELP + ".clearmemory";
	/**
	 * These two codes are absolute values, not offsets from QUERY_BASE. They therefore fall below
	 * the 5000-based range that every other code in this class uses.
	 */
	public static final short iABOUT = 1005;
	public static final short iMEMORYTIDY = 1010;

	public static final int DIVIDER_SIZE = 9;

	/**
	 * Display names for the aggregation choices, with their text taken from the bundle. The OPT_*
	 * values further down are fixed uppercase literals instead.
	 */
	public final static String AGGR_NONE = messageManager
			.getMessage("gcdql.aggrnone");
	public final static String AGGR_SUM = messageManager
			.getMessage("gcdql.sum");
	public final static String AGGR_COUNT = messageManager
			.getMessage("gcdql.count");
	public final static String AGGR_MAX = messageManager
			.getMessage("gcdql.max");
	public final static String AGGR_MIN = messageManager
			.getMessage("gcdql.min");
	public final static String AGGR_AVG = messageManager
			.getMessage("gcdql.avg");

	public static final int RECENT_MENU_COUNT = 20;

	public static final String TITLE_NAME = messageManager
			.getMessage("gcdql.name");
	public static final String TITLE_VALUE = messageManager
			.getMessage("gcdql.value");
	public static final String TITLE_FIELD = messageManager
			.getMessage("gcdql.fieldexp");
	public static final String TITLE_PS = messageManager
			.getMessage("gcdql.wordps");
	public static final String TITLE_DATA_TYPE = messageManager
			.getMessage("gcdql.datatype");
	/**
	 * These do not go through the message bundle, so their text is the same whatever the bundle
	 * returns for the AGGR_* labels; OPT_SUM is always "SUM".
	 */
	public final static String OPT_SUM = "SUM";
	public final static String OPT_COUNT = "COUNT";
	public final static String OPT_MAX = "MAX";
	public final static String OPT_MIN = "MIN";
	public final static String OPT_AVG = "AVG";

	/**
	 * Texts for the four PS choices, each read once under its gcdql key.
	 */
	public final static String PS_NONE = messageManager
			.getMessage("gcdql.indepword");
	public final static String PS_LEFT = messageManager
			.getMessage("gcdql.psleft");
	public final static String PS_RIGHT = messageManager
			.getMessage("gcdql.psright");
	public final static String PS_MIDDLE = messageManager
			.getMessage("gcdql.psmiddle");

	/**
	 * EQ through AND each hold the bundle text for the gcdql key of the same lower-case name, e.g.
	 * EQ holds getMessage("gcdql.eq").
	 */
	public final static String EQ = messageManager
			.getMessage("gcdql.eq");
	public final static String NE = messageManager
			.getMessage("gcdql.ne");
	public final static String GE = messageManager
			.getMessage("gcdql.ge");
	public final static String GT = messageManager
			.getMessage("gcdql.gt");
	public final static String LE = messageManager
			.getMessage("gcdql.le");
	public final static String LT = messageManager
			.getMessage("gcdql.lt");
	public final static String HS = messageManager
			.getMessage("gcdql.hs");
	public final static String NH = messageManager
			.getMessage("gcdql.nh");
	public final static String LK = messageManager
			.getMessage("gcdql.lk");
	public final static String NL = messageManager
			.getMessage("gcdql.nl");
	public final static String IN = messageManager
			.getMessage("gcdql.in");
	public final static String NI = messageManager
			.getMessage("gcdql.ni");
	public final static String OR = messageManager
			.getMessage("gcdql.or");
	public final static String AND = messageManager
			.getMessage("gcdql.and");

	/**
	 * A relative path, unlike IMAGES_PATH, which begins with a slash.
	 */
	public static final String FILE_VIEW = "config/viewconfig.xml";
	public static final int MAX_VIEW_COUNT = 5;
	public static final int MAX_TABLE_SIZE = 2000;
	public final static String SCHEMA_TABLE_SEP = "_";
	/**
	 * Several extensions packed into one comma-separated string without dots; splitting on the
	 * comma yields "btx" and "ctx".
	 */
	public final static String DATA_FILE_EXTS = "btx,ctx";

	public final static String TOOL_TIP_WORD = messageManager
			.getMessage("gcdql.splitwordname");

	public static final int OPT_IGNORE = 0;
	public static final int OPT_REPLACE = 1;

	/**
	 * These three labels call IdeMessage.get() directly instead of using the messageManager field.
	 * They read keys under dialogtablefield rather than gcdql and, as static finals, are also
	 * fixed at class load.
	 */
	public static final String LABEL_BAK = IdeMessage.get().getMessage(
			"dialogtablefield.labelbak");
	public static final String LABEL_IGNORE = IdeMessage.get().getMessage(
			"dialogtablefield.labelignore");
	public static final String LABEL_REPLACE = IdeMessage.get().getMessage(
			"dialogtablefield.labelreplace");

	public static final String TABLE_FIELD_SEP = ".";
}
