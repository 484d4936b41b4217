/*
 * Implements a JDBC Connection that serves queries and metadata lookups either over the network or
 * in this JVM, depending on which constructor built it. The first constructor sets isRemote, and
 * then getData, listMetaData, executeDql and metaData send Request objects through a DQLClient to
 * the configured hosts and ports. The second constructor keeps logical metadata, a visibility
 * filter, macros and a Context locally, and runs queries through DQL and DQLUtil instead.
 * Statements created here are kept in a shared set so that close() can close them all, while a
 * background thread removes ones already closed. The transaction, savepoint and createBlob-style
 * factory methods only log and return a default or nothing.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.ralbetix.dql.server.RemoteCursor;
import com.ralbetix.dql.server.ServiceImpl;
import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.app.common.Section;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.common.UUID;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Table;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.dql.User;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.MacroList;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.control.SplEditorSE;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DQLConnection implements Connection{
	
	/**
	 * Parallel arrays of server addresses, passed unchanged to DQLClient; only the network
	 * constructor fills them.
	 */
	private String[] hosts;
	private int[] ports;
	
	/**
	 * Credentials copied into every Request by createRequest and into the client by setLoginInfo;
	 * only the network constructor sets serviceName and password.
	 */
	private String serviceName;
	private String userName;
	private String password;
	/**
	 * When false, the in-process path first converts the query text with DQLUtil.translateToDQL;
	 * on the network path the flag is passed to the client's prepare.
	 */
	private boolean isDqlMode = true;

	private DQLDatabaseMetaData databaseMetaData;
	
	/**
	 * Created lazily by getClient and reused by every later request on this connection.
	 */
	private DQLClient client = null;
	private Properties clientInfo = null;
	/**
	 * Set only by close(); read by isClosed, isValid, prepareCall and removeStatement.
	 */
	private boolean closed = false;
	
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	private Map<String, Class<?>> typeMap;
	protected boolean clearWarnings = false;
	
	// Hold all Statements created under this connections.
	private Set<Statement> statements = null;
	/**
	 * Chooses the network branch (true) or the in-process branch (false) in getData, listMetaData,
	 * executeDql and metaData; each constructor sets it explicitly.
	 */
	protected boolean isRemote = true;
	/**
	 * In-process state holding table and field definitions, per-table visibility records, the
	 * dictionary and macros; the network constructor leaves these null.
	 */
	private LogicMetaData lmd = null;
	private Dictionary dictionary = null;
	private Visibility visibility = null;
	private MacroList macroList = null;
	protected String url;
	protected String driverName;
	protected int driverMajorVersion;
	protected int driverMinorVersion;
	private BrirotecConfig config = null;
	/**
	 * Created with the connection; the in-process constructor fills it with a job space and any
	 * auto-connected database sessions, and getParentContext hands out this same instance.
	 */
	private Context context = new Context();
	private JobSpace jobSpace = null;
	/**
	 * Birth time of the connection, compared in check() against a two-day window.
	 */
	private long createTime = System.currentTimeMillis();

	/**
	 * Connects over the network by storing addresses and credentials, building the client and
	 * asking it to check the login; if the client's check returns false, the constructor throws
	 * SQLException, so a usable object never exists after a failed check.
	 */
	public DQLConnection(DQLDriver driver, String[] host, int[] port, String serviceName, 
			String userName, String password, boolean isDqlMode, String url) throws Exception{
		JDBCUtil.log("DQLConnection-1");
		this.hosts = host;
		this.ports = port;
		this.serviceName = serviceName;
		this.password = password;
		this.isDqlMode = isDqlMode;
		this.url = url;
		this.isRemote = true;
		// initDriverInfo stores url and userName as well as the driver identity, which is why
		// userName is not assigned directly here.
		initDriverInfo(driver, url,userName);
		DQLClient c = getClient(host, port);
		// Login info must be on the client before check() is called, since the check runs against
		// these credentials.
		c.setLoginInfo(userName, password, serviceName);
		if(!c.check()){
			throw new SQLException(JDBCMessage.get().getMessage("dqlconnection.connectfaild"));
		}
	}

    /**
     * Builds an in-process connection that runs queries against the given metadata, visibility and
     * macro list instead of a remote service.
     */
    public DQLConnection(DQLDriver driver, String url, String user,boolean isDqlMode,
    		LogicMetaData lmd, Dictionary dct,
    		Visibility vsb, MacroList macroList, BrirotecConfig config) throws Exception{
    	JDBCUtil.log("DQLConnection-1");
    	this.isDqlMode = isDqlMode;
    	this.lmd = lmd;
    	this.dictionary = dct;
    	this.visibility = vsb;
    	this.config = config;
    	this.macroList = macroList;
    	this.isRemote = false;
    	initDriverInfo(driver, url,user);
    	// initContext runs before lmd.prepare, so the context already holds the job space and any
    	// auto-connected sessions when the metadata is prepared against it.
    	initContext(context);
    	lmd.prepare(context);
    }
    
    public Context getParentContext() {
		return this.context;
	}
    
    /**
     * The job space is always attached; database sessions are opened only when a config object is
     * supplied.
     */
    private void initContext(Context ctx) {
   		ctx.setJobSpace(getJobSpace());
   		if (config != null) {
   			autoConnect(config.getAutoConnectList(), ctx);
   		}
	}
    
    /**
     * Opens a session for each listed database name and stores it in the context under that name;
     * a null list does nothing.
     */
    private void autoConnect(List<String> autoList, Context ctx) {
		if (autoList == null) {
			return;
		}
		for (int i = 0; i < autoList.size(); i++) {
			String name = autoList.get(i);
			try {
				Logger.debug("Auto connect database [" + name + "]");
				// The global Env factory is tried first, and the context's own factory is used
				// only when Env has none for that name.
				ISessionFactory isf = Env.getDBSessionFactory(name);
				if(isf == null) {
					isf = ctx.getDBSessionFactory(name);
				}
				// A name that neither source knows is skipped silently.
				if (isf != null) {
					ctx.setDBSession(name, isf.getSession());
				}
			} catch (Exception e) {
				Logger.error("Auto connect database [" + name + "] failed: " + e.getMessage());
				Logger.error(e);
			}
		}
	}
    
    /**
     * Enforces a usage limit measured from DQLDriver.START_TIME, throwing once the elapsed
     * milliseconds exceed DQLDriver.overTime; the in-process branches of listMetaData and
     * executeDql call this before each run.
     */
    public void check() throws SQLException {
    	if(DQLDriver.overTime <= 0) {//小于等于为无限制
    		return;
    	}
    	long usedTime = System.currentTimeMillis() - DQLDriver.START_TIME;
    	if(usedTime > DQLDriver.overTime) {
    		throw new SQLException(IdeCommonMessage.get().getMessage("sn.runtimeover", "QJDBC"));
    	}
    	
    	// 2*24*60*60*1000 is 172,800,000 ms, so once this connection is more than two days old,
    	// every call runs the serial-number check again and turns its failure into an SQLException
    	// carrying the same message.
    	if(System.currentTimeMillis() - createTime > 2 * 24 * 60 * 60 * 1000L) {
			try {
				SplEditorSE.checkSerialNo();
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		}
	}
    
    /**
     * Lazily creates the job space under the connection's lock; a fresh random UUID key gives each
     * connection its own space from JobSpaceManager.
     */
    private synchronized JobSpace getJobSpace() {
		if (jobSpace == null) {
			String uuid = UUID.randomUUID().toString();
			jobSpace = JobSpaceManager.getSpace(uuid);
		}
		return jobSpace;
	}
    
    /**
     * Captures the url, the user and the driver's class name and versions, which getMetaData later
     * passes to DQLDatabaseMetaData.
     */
    private void initDriverInfo(DQLDriver driver, String url, String userName) {
    	this.url = url;
		this.userName = userName;
		driverName = driver.getClass().getName();
		driverMajorVersion = driver.getMajorVersion();
		driverMinorVersion = driver.getMinorVersion();
	}
	//***********************DQL*************************//
	private DQLClient getClient(String[] hosts, int[] ports) {
		if(client == null){
			client = new DQLClient(hosts, ports);
		}
		return client;
	}
	
	/**
	 * Every request carries this connection's user, password and service name, so callers add only
	 * their parameters.
	 */
	private Request createRequest(){
		Request req = new Request();
		req.setUser(userName);
        req.setPassword(password);
        req.setServiceName(serviceName);
        return req;
	}
	
	/**
	 * 与服务端交互
	 */
	private Response sendRequest(String[] reqTypes, Object[] values) throws Exception {
		return sendRequest(reqTypes, values, hosts, ports);
	}
	
	/**
	 * Pairs reqTypes[i] with values[i] as request parameters; a null values array sends every
	 * parameter as null, and a null reqTypes sends nothing and returns null. An exception carried
	 * back in the response is rethrown here, so callers only ever see successful responses.
	 */
	private Response sendRequest(String[] reqTypes, Object[] values, String[] hosts, int[] ports) throws Exception {
		if(reqTypes == null) {
			return null;
		}
		
		Request req = createRequest();
		for (int i=0; i<reqTypes.length; i++) {
			req.setParam(reqTypes[i], values == null ? null : values[i]);
		}
		
		DQLClient c = getClient(hosts, ports);
		Response res = c.ask(req);
		
		//如果抛出异常
		if (res.getException()!= null) {
			throw res.getException();
		}
		
		return res;
	}
	
	//***********************end********************************//
	//*********************** table 的判断********************************//
	/**
	 * 获取表信息
	 */
	public Table getData(String reqType, Object reqParams) throws SQLException {
		// On the network path, sends one parameter and reads the result attribute stored under the
		// same request type; on the in-process path, dispatches by request type to the matching
		// DQLUtil lookup.
		try {
			if(isRemote){
				Response res = sendRequest(new String[]{reqType}, new Object[]{reqParams});
				return (Table) res.getAttr(reqType);
			}else{

				// params is read by position: slot 0 is the catalog, 1 the schema pattern, 2 the
				// table name pattern and 3 the type array, except for GET_COLUMNS, where slot 3
				// holds the column name pattern.
				if(reqType.equals(Request.GET_TABLES)){
					Object[] params = (Object[]) reqParams;
					String catalog = params[0] == null ? null : (String)params[0];
					String schemaPattern = params[1] == null ? null : (String)params[1];
					String tableNamePattern = params[2] == null ? null : (String)params[2];
					String[] types = (String[]) params[3];
					return DQLUtil.getTables(schemaPattern, tableNamePattern, lmd, visibility);
				}else if(reqType.equals(Request.GET_COLUMNS)){
					Object[] params = (Object[]) reqParams;
					String schemaPattern = params[1] == null ? null : (String)params[1];
					String tableNamePattern = params[2] == null ? null : (String)params[2];
					String columnNamePattern = params[3] == null ? null : (String)params[3];
					return DQLUtil.getColumns(schemaPattern, tableNamePattern, columnNamePattern, lmd, visibility);
				}else if(reqType.equals(Request.GET_PRIMARY_KEYS)){
					Object[] params = (Object[]) reqParams;
					String tableNamePattern = params[2] == null ? null : (String)params[2];
					return DQLUtil.getPrimaryKeys(tableNamePattern, lmd, visibility);
				}else if(reqType.equals(Request.GET_EXPORTED_KEYS)){
					Object[] params = (Object[]) reqParams;
					String tableNamePattern = params[2] == null ? null : (String)params[2];
					return DQLUtil.getExportedKeys(tableNamePattern, lmd, visibility);
				}else if(reqType.equals(Request.GET_IMPORTED_KEYS)){
					Object[] params = (Object[]) reqParams;
					String tableNamePattern = params[2] == null ? null : (String)params[2];
					return DQLUtil.getImportedKeys(tableNamePattern, lmd, visibility);
				}else{
					return null;
				}
			
			}

		} catch(SQLException e) {
			throw e;
		} catch (Exception e2) {
			throw new SQLException(e2.getMessage(), e2);
		}
	}
	
	/**
	 * Swaps rows and columns, sizing the result from the first row: {{a,b,c},{d,e,f}} becomes
	 * {{a,d},{b,e},{c,f}}. A null row leaves its column of the result null, and null or empty
	 * input is returned as it came.
	 */
	private Object[][] transpose(Object[][] datas) {
		if (datas != null && datas.length > 0) {
			Object[][] convertDatas = new Object[datas[0].length][datas.length];
			for (int i=0; i<datas.length; i++) {
				if(datas[i] != null){
					for (int j=0; j<datas[i].length; j++) {
						convertDatas[j][i] = datas[i][j];
					}
				}
			}
			return convertDatas;
		}
		return datas;
	}
	
	/**
	 * Builds a column-major result with 10 columns, filling only slots 0 to 2: null catalogs and
	 * schemas, plus the matching table names in slot 2. Every slot stays null when no table
	 * qualifies.
	 */
	private Object[][] getTablesData(Object requestParam){
		Object[] params = (Object[]) requestParam;
		String catalog = params[0] == null ? null : (String)params[0];
		String schemaPattern = params[1] == null ? null : (String)params[1];
		String tableNamePattern = params[2] == null ? null : (String)params[2];
		String[] types = (String[]) params[3];
		int columnCount = 10;
		Object[][] datas = new Object[columnCount][];
		
		//查找表
		String[] tableNames = findTableNames(schemaPattern, tableNamePattern, types);

		if(tableNames != null){
			// 设置表
			datas[2] = tableNames;
			// 设置catalog,schema
			int dataSize = tableNames.length;
			String[] catalogs = new String[dataSize];
			String[] schemas = new String[dataSize];
			for(int i = 0; i < dataSize; i++){
				catalogs[i] = null;
				schemas[i] = null;
			}
			datas[0] = catalogs;
			datas[1] = schemas;
		}
		
		return datas;
	}
	
	/**
	 * Turns a LIKE-style filter into a regex by trimming it, then replacing % with .* and _ with a
	 * dot, so 'ORD_%' becomes 'ORD..*', which matches 'ORDERS' but not 'ORD'. It returns null when
	 * StringUtils.isValidString rejects the filter, and callers treat null as matching every name.
	 */
	private Pattern toPattern(String filter){
		if(!StringUtils.isValidString(filter))return null;
		//去除空白
		filter = filter.trim();
		//转换 % -> .*
		filter = filter.replaceAll("%", ".*");
		//转换 _ -> .
		filter = filter.replaceAll("_", ".");
		return Pattern.compile(filter);
	}
	
	/**
	 * Keeps each table whose whole name matches tableNamePattern and which has no visibility
	 * record marking it hidden. It returns null, not an empty array, when lmd is null or no table
	 * qualifies.
	 */
	private String[] findTableNames(String schemaPattern, String tableNamePattern, String[] types){
		//判断元数据
		if(lmd == null) return null;
		TableList tl = lmd.getTableList();
		List<TableVisibility> tvl = null;
		if(visibility != null){
			tvl = visibility.getTableVisibilityList();
		}
		
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < tl.size(); i++){
			com.quatafen.dm.query.metadata.Table table = tl.getTable(i);
			String tableName = table.getName();
			//判断表名是否匹配
			if(StringUtils.isValidString(tableNamePattern)){
				Pattern p = toPattern(tableNamePattern);//对tableNamePattern做转换
				if(p != null){
					Matcher m = p.matcher(tableName);
					if(!m.matches())continue;
				}
			}
			//判断权限
			TableVisibility tv = null;
			if(visibility != null){
				tv = visibility.getTableVisibility(tableName);
				//表记录不存在默认为可见, isVisible 为 0 表示不可见
				if(tv != null && tv.isVisible() == 0) continue;
			}

			list.add(tableName);
		}
		
		// Callers check for null, so an empty result is reported as null.
		if(list.isEmpty())return null;
		int size = list.size();
		String[] tableNames = new String[size];
		for(int i = 0; i < size; i++){
			tableNames[i] = list.get(i);
		}
		
		return tableNames;
	}
	
	/**
	 * 返回值{表, 字段}
	 */
	private Object[][] getColumnsData(Object requestParam){
		Object[] params = (Object[]) requestParam;
		String schemaPattern = params[1] == null ? null : (String)params[1];
		String tableNamePattern = params[2] == null ? null : (String)params[2];
		String columnNamePattern = params[3] == null ? null : (String)params[3];
		int columnCount = 23;
		Object[][] datas = new Object[columnCount][];
		
		Object[] tableColumns = findTableColumns(schemaPattern, tableNamePattern, columnNamePattern);
		if(tableColumns != null){
			//表
			datas[2] = (Object[])tableColumns[0];
			//字段
			datas[3] = (Object[])tableColumns[1];
			// 设置catalog,schema
			int size = datas[2].length;
			String[] catalogs = new String[size];
			String[] schemas = new String[size];
			for(int i = 0; i < size; i++){
				catalogs[i] = null;
				schemas[i] = null;
			}
			datas[0] = catalogs;
			datas[1] = schemas;
		}
		
		return datas;
	}
	
	/**
	 * 返回值{表, 字段}
	 */
	private Object[] findTableColumns(String schemaPattern, String tableNamePattern, String columnNamePattern){
		//判断元数据
		if(lmd == null) return null;
		TableList tl = lmd.getTableList();
		if(tl == null) return null;
		
		List tables = new ArrayList();
		List columns = new ArrayList();
		int size = tl.size();
		
		//查找表
		for(int i = 0; i < size; i++){
			com.quatafen.dm.query.metadata.Table t = tl.getTable(i);
			String tableName = t.getName();
			
			if(StringUtils.isValidString(tableNamePattern)){
				Pattern p = toPattern(tableNamePattern);//对tableNamePattern做转换
				if(p != null){
					Matcher m = p.matcher(tableName);
					if(!m.matches())continue;
				}
			}
			
			//判断权限
			TableVisibility tv = null;
			if(visibility != null){
				tv = visibility.getTableVisibility(tableName);
				if(tv != null){
					if(tv.isVisible() == 0) continue;//表记录存在 、不可见
				}
			}
			
			//查找字段
			FieldList fl = t.getFieldList();
			// A table with no visibility record has a null list here, so all its fields are kept.
			List ifList = (tv == null ? null : tv.getInvisibleFieldList());//获取不可见列
			for(int j = 0; j < fl.size(); j++){
				Field f = fl.getField(j);
				String fieldName = f.getName();
				//判断字段是否满足要求
				if(StringUtils.isValidString(columnNamePattern)){
					Pattern p1 = toPattern(columnNamePattern);
					if(p1 != null){
						Matcher m1 = p1.matcher(fieldName);
						if(!m1.matches())continue;
					}
				}
				
				//判断字段权限
				if(ifList != null && ifList.contains(fieldName)) continue;
				tables.add(tableName);
				columns.add(fieldName);
			}
		}
		
		if(tables.isEmpty())return null;
		size = tables.size();
		String[] tableNames = new String[size];
		String[] colNames = new String[size];
		for(int i = 0; i < size; i++){
			tableNames[i] = (String)tables.get(i);
			colNames[i] = (String)columns.get(i);
		}
		
		return new Object[]{tableNames, colNames};
	}
	
	/**
	 * Produces six column slots and fills 0 to 4 with catalog, schema, table, column and key
	 * sequence for every visible primary-key field of the matching tables. When metadata is
	 * missing or no key is found, it returns the array with every slot null.
	 */
	private Object[][] getPrimaryKeysData(Object requestParam){
		Object[] params = (Object[]) requestParam;
		String tableNamePattern = params[2] == null ? null : (String)params[2];
		int columnCount = 6;
		Object[][] datas = new Object[columnCount][];
		
		//判断元数据
		if(lmd == null) return datas;
		TableList tl = lmd.getTableList();
		if(tl == null) return datas;
		
		List<String> tables = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();
		List keySequences = new ArrayList(); 
		
		//查找表
		for(int i = 0; i < tl.size(); i++){
			com.quatafen.dm.query.metadata.Table t = tl.getTable(i);
			String tableName = t.getName();
			
			if(StringUtils.isValidString(tableNamePattern)){
				Pattern p = toPattern(tableNamePattern);//对tableNamePattern做转换
				if(p != null){
					Matcher m = p.matcher(tableName);
					if(!m.matches())continue;
				}
			}
			
			//判断权限
			TableVisibility tv = null;
			if(visibility != null){
				tv = visibility.getTableVisibility(tableName);
				if(tv != null){
					if(tv.isVisible() == 0) continue;//表记录存在 、不可见
				}
			}
			
			//查找字段
			FieldList fl = t.getFieldList();
			// A table without a field list contributes no rows.
			if(fl == null) continue;
			List ifList = (tv == null ? null : tv.getInvisibleFieldList());
			int sequence;
			for(int j = 0; j < fl.size(); j++){
				Field f = fl.getField(j);
				//判断字段权限
				if(ifList != null && ifList.contains(f.getName())) continue;
				//只找主键
				if(!f.isPrimary())continue;
				
				tables.add(tableName);
				columns.add(f.getName());
				// The sequence is the field's position in the table plus one, so fields id (key),
				// name and code (key) give sequences 1 and 3.
				sequence = j + 1;
				keySequences.add(new Integer(sequence));
			}
		}
		
		if(tables.isEmpty())return datas;
		int size = tables.size();
		String[] catalogs = new String[size];
		String[] schemas = new String[size];
		Object[] tableNames = new Object[size];
		Object[] columnNames = new Object[size];
		Object[] keySequence = new Object[size];

		for(int i = 0; i < size; i++){
			catalogs[i] = null;
			schemas[i] = null;
			tableNames[i] = tables.get(i);
			columnNames[i] = columns.get(i);
			keySequence[i] = keySequences.get(i);
		}
		
		datas[0] = catalogs;
		datas[1] = schemas;
		datas[2] = tableNames;
		datas[3] = columnNames;
		datas[4] = keySequence;

		
		return datas;
	}
	
	/**
	 * Produces 14 column slots and fills 0 to 7 and 11, with one row per field pair of each
	 * visible foreign key whose referenced table name matches the pattern. Slots 2 and 3 take the
	 * declaring table and the referenced field, slots 6 and 7 take the referenced table and the
	 * local field, and slot 11 takes the key name.
	 */
	private Object[][] getExportedKeysData(Object requestParam){
		Object[] params = (Object[]) requestParam;
		String tableNamePattern = params[2] == null ? null : (String)params[2];
		int columnCount = 14;
		Object[][] datas = new Object[columnCount][];
		
		//判断元数据
		if(lmd == null) return datas;
		TableList tl = lmd.getTableList();
		if(tl == null) return datas;
		
		//查找表
		com.quatafen.app.common.Section pkTables = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section pkCols = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkTables = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkCols = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkNames = new com.quatafen.app.common.Section(true);
		
		for(int i = 0; i < tl.size(); i++){
			com.quatafen.dm.query.metadata.Table t = tl.getTable(i);
			String tableName = t.getName();
			//判断权限
			TableVisibility tv = null;
			if(visibility != null){
				tv = visibility.getTableVisibility(tableName);
				if(tv != null){
					if(tv.isVisible() == 0) continue;//表记录存在 、不可见
				}
			}
			
			ForeignKeyList fkl = t.getForeignKeyList();
			// A table without a foreign key list contributes nothing.
			if(fkl == null) continue;
			List ifList = (tv == null ? null : tv.getInvisibleFieldList());
			for(int f = 0; f < fkl.size(); f++){
				ForeignKey fk = fkl.getForeignKey(f);
				//判断字段权限
				if(ifList != null && ifList.contains(fk.getName())) continue;
				//判断外键对应表名是否满足要求
				String refTable = fk.getRefTableName();
				// Unlike the other lookups, the pattern is tested against the referenced table
				// here, and a null pattern keeps every key.
				Pattern p = toPattern(tableNamePattern);//对tableNamePattern做转换
				if(p != null){
					Matcher m = p.matcher(refTable);
					if(!m.matches())continue;
				}
					
				//获取外键对应的字段信息，一个外键可能对应多个字段
				List fList = fk.getFieldNameList();
				List refList = fk.getRefFieldNameList();
				// Reads refList at the same index as fList, so each key needs at least as many
				// referenced field names as local ones.
				for(int k = 0; k < fList.size(); k++){
					pkTables.addSection(t.getName());
					pkCols.addSection((String)refList.get(k));
					
					fkTables.addSection(fk.getRefTableName());
					fkCols.addSection((String)fList.get(k));
					
					//外键名
					fkNames.addSection(fk.getName());
				}
			}
			
		}
		
		
		//转换成Object[][]
		int size = pkTables.size();
		if(size > 0){
			// The same catalogs and schemas arrays fill both the primary-side and the foreign-side
			// slots.
			String[] catalogs = new String[size];
			String[] schemas = new String[size];
			for(int i = 0; i < size; i++){
				catalogs[i] = null;
				schemas[i] = null;
			}
			datas[0] = catalogs;
			datas[1] = schemas;
			datas[2] = pkTables.toStringArray();
			datas[3] = pkCols.toStringArray();
			datas[4] = catalogs;
			datas[5] = schemas;
			datas[6] = fkTables.toStringArray();
			datas[7] = fkCols.toStringArray();
			datas[11] = fkNames.toStringArray();	
		}

		
		return datas;
	}
	
	/**
	 * Mirrors getExportedKeysData, but filters on the declaring table's name and puts the
	 * referenced table and field in slots 2 and 3, and the declaring table and local field in
	 * slots 6 and 7.
	 */
	private Object[][] getImportedKeysData(Object requestParam){
		Object[] params = (Object[]) requestParam;
		String tableNamePattern = params[2] == null ? null : (String)params[2];
		int columnCount = 14;
		Object[][] datas = new Object[columnCount][];
		
		//判断元数据
		if(lmd == null) return datas;
		TableList tl = lmd.getTableList();
		if(tl == null) return datas;
		
		//查找表
		com.quatafen.app.common.Section pkTables = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section pkCols = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkTables = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkCols = new com.quatafen.app.common.Section(true);
		com.quatafen.app.common.Section fkNames = new com.quatafen.app.common.Section(true);
		com.quatafen.dm.query.metadata.Table t;
		for(int l = 0; l < tl.size(); l++){
			t = tl.get(l);
			
			//判断tableNamePattern是否满足要求
			Pattern p = toPattern(tableNamePattern);	
			if(p != null){
				Matcher m = p.matcher(t.getName());
				if(!m.matches())continue;
			}
			
			//判断权限
			TableVisibility tv = null;
			if(visibility != null){
				tv = visibility.getTableVisibility(t.getName());
				if(tv != null){
					if(tv.isVisible() == 0) continue;//表记录存在 、不可见
				}
			}
			
			ForeignKeyList fkl = t.getForeignKeyList();
			if(fkl == null) continue;
			List ifList = (tv == null ? null : tv.getInvisibleFieldList());
			
			for(int f = 0; f < fkl.size(); f++){
				ForeignKey fk = fkl.getForeignKey(f);
				//判断字段权限
				if(ifList != null && ifList.contains(fk.getName())) continue;
				
				String refTable = fk.getRefTableName();
					
				//获取外键对应的字段信息，一个外键可能对应多个字段
				List fList = fk.getFieldNameList();
				List refList = fk.getRefFieldNameList();
				for(int k = 0; k < fList.size(); k++){
					pkTables.addSection(refTable);
					pkCols.addSection((String)refList.get(k));
					
					fkTables.addSection(t.getName());
					fkCols.addSection((String)fList.get(k));
					
					//外键名
					fkNames.addSection(fk.getName());
					

				}
			}
		}
		
		
		//转换成Object[][]
		int size = pkTables.size();
		// Slots are filled only when at least one row exists, so a result with no keys keeps every
		// slot null.
		if(size > 0){
			String[] catalogs = new String[size];
			String[] schemas = new String[size];
			for(int i = 0; i < size; i++){
				catalogs[i] = null;
				schemas[i] = null;
			}
			
			datas[0] = catalogs;
			datas[1] = schemas;
			datas[2] = pkTables.toStringArray();
			datas[3] = pkCols.toStringArray();

			datas[4] = catalogs;
			datas[5] = schemas;
			datas[6] = fkTables.toStringArray();
			datas[7] = fkCols.toStringArray();
			
			datas[11] = fkNames.toStringArray();
		}

		
		return datas;
	}

	/**
	 * Sends the query under LIST_META_DATA when remote; locally, it runs the usage-limit check and
	 * then asks DQLUtil for the result.
	 */
	public Table listMetaData(String dql) throws SQLException {
		try {
			if(isRemote){
				Response res = sendRequest(new String[]{Request.LIST_META_DATA}, new Object[]{dql});
				return (Table) res.getAttr(Request.LIST_META_DATA);
			}else{
				check();//试用时间限制
				return DQLUtil.listMetaData(lmd, dql);
			}
		} catch(SQLException se) {
			throw se;
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Runs a query and returns either a RemoteCursor from the server or whatever DQL.execute
	 * produces locally; a null query is rejected before either path.
	 */
	public Object executeDql(String dql, List<Object> parameters, Context ctx) throws SQLException{
		if (dql == null){
			throw new SQLException("DQL cannot be empty.");
		}
		try {
			if(isRemote){
				
				com.ralbetix.dql.jdbc.DQLClient c = getClient(hosts, ports);
				// The three client calls must run in this order: prepare returns a task id,
				// execute turns that into a cursor id, and getCursor fetches the cursor.
				int taskId = c.prepare(dql, parameters, isDqlMode);
				int remoteCursorId = c.execute(taskId);
				com.ralbetix.dql.server.RemoteCursor rc = c.getCursor(remoteCursorId);
				// The result set closes the cursor itself, so the client keeps neither it nor its task.
				c.remoteCursors.remove(rc);
				c.taskHosts.remove(taskId);
				
				return rc;
			}else{
				check();//试用时间限制
				// Locally, when the connection is not in DQL mode, the query text is converted to
				// DQL before it is parsed.
				if(!isDqlMode){
					dql = DQLUtil.translateToDQL(lmd, dql);
				}
				
				Logger.debug("DQL:["+dql+"]");
				// The User object carries metadata, visibility, the caller's context and macros
				// into the DQL engine, so ctx decides which database sessions the query can use.
				User user = new User();
				user.setLmd(lmd);
				user.setVisibility(visibility);
				user.setContext(ctx);
				user.setMacroList(macroList);
				DQL dqlQuery = new DQL(user, dql, parameters);
				Object result = dqlQuery.execute();
				
				return result; 
				
			}
		} catch(SQLException e) {
			throw e;
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the metadata description as a string, taken from the server's METADATA attribute or
	 * built locally from lmd, visibility and the dictionary.
	 */
	public String metaData() throws SQLException {
		try {
			if(isRemote){
				Response res = sendRequest(new String[]{Request.METADATA}, (Object[])null);
				return (String) res.getAttr(Request.METADATA);
			}else{
				return ServiceImpl.getMetaDataJSON(lmd, visibility, dictionary);
			}
		} catch(SQLException se) {
			throw se;
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	/**
	 * 上传文件
	 */
	public Boolean uploadFile(String requestType, String filePath) throws SQLException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			
			Response res = sendRequest(new String[]{requestType}, new Object[]{readStream(fis)});
			res.getAttr(requestType);
			
			return Boolean.TRUE;
		} catch(SQLException e) {
			throw e;
		} catch (Exception e2) {
			throw new SQLException(e2.getMessage(), e2);
		}  finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	/**
	 * Copies the stream into memory in 64 KiB chunks; a null stream yields an empty array.
	 */
	private byte[] readStream(InputStream is) throws Exception {
		if(is == null) return new byte[0];
		byte[] bytes = new byte[65536];
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int len;
			while ((len = is.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if(baos != null) {
				try {
					baos.close();
				} catch (Exception e1) {
				}
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
		// collected bytes after the finally block.
		return baos.toByteArray();
	}

	/**
	 * 获取维表所有维值
	 * @return 维值字符串
	 * @throws SQLException if error
	 */
	public String getDimValues(String sql) throws SQLException {
		return FieldAttr.queryDispTableStr(this, sql);
	}
	
	/**
	 * 取消任务
	 */
	public void cancelTask(int taskId) throws SQLException {
		try {
			DQLClient c = getClient(hosts, ports);
			c.setLoginInfo(userName, password, serviceName);
			c.cancel(taskId);
		} catch (Exception e) {
			if(e instanceof SQLException)
			{
				throw (SQLException)e;
			}
			else
			{
				throw new SQLException(e);
			}
		}
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		JDBCUtil.log("DQLConnection-70");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "abort(Executor executor)"));
	}

	@Override
	public void close() throws SQLException {
		JDBCUtil.log("DQLConnection-14");
		closed = true;
		// try to close all the statements.
		closeStatements();
	}

	@Override
	public void clearWarnings() throws SQLException {
		JDBCUtil.log("DQLConnection-28");
	}

	@Override
	public void commit() throws SQLException {
		JDBCUtil.log("DQLConnection-12");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "commit()"));
	}

	/**
	 * register a statement and check out the statements before
	 * @param lst a new created statement.
	 */
	synchronized private void registerStatement(Statement lst) {
		if (statements == null) {
			statements = new HashSet<Statement>();
		}
		
		synchronized (statements) {
			statements.add(lst);
		}
		
		releaseClosedStatements();
	}
	
	/**
	 * clear up the closed statement reference.
	 */
	private void releaseClosedStatements() {
		if (statements != null && statements.size() >= 2) {
			Thread t = new Thread() {
				public void run() {
					synchronized (statements) {
						try {
							Iterator<Statement> it = statements.iterator();
							List<Statement> releaseList = new ArrayList<Statement>();
							while (it.hasNext()) {
								Statement lst = it.next();
								if (lst != null && lst.isClosed()) {
									releaseList.add(lst);
								}
							}
							if (!releaseList.isEmpty()) {
								statements.removeAll(releaseList);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
				    }
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);  // thread is lower than main thread.
			t.start();
		}
	}
	
	/**
	 * close all the recorded statements.
	 * @throws SQLException
	 */
	private void closeStatements() throws SQLException {
		if(statements != null){
			synchronized(statements){
				if(statements != null){
					Iterator<Statement> it = statements.iterator();
					while (it.hasNext()) {
						Statement lst = it.next();
						if (lst != null) {
							lst.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing after close(), which protects the set while closeStatements is iterating it.
	 */
	void removeStatement(Statement lst) {
		if (closed) {
			return;
		} else if (statements != null && lst != null) {
			synchronized (statements) {
				statements.remove(lst);
			}
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		JDBCUtil.log("DQLConnection-4");
		Statement lst = new DQLStatement(this);
		registerStatement(lst);
		return lst;
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		// The result-set type and concurrency arguments are ignored.
		JDBCUtil.log("DQLConnection-5");
		return createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// The result-set type, concurrency and holdability arguments are ignored.
		JDBCUtil.log("DQLConnection-6");
		return createStatement();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		JDBCUtil.log("DQLConnection-11");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getAutoCommit()"));
		// Always reports auto-commit as off; setAutoCommit only logs.
		return false;
	}

	@Override
	public String getCatalog() throws SQLException {
		JDBCUtil.log("DQLConnection-24");
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		JDBCUtil.log("DQLConnection-60");
		return clientInfo;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		JDBCUtil.log("DQLConnection-61");
		if(clientInfo == null) return null;
		return clientInfo.getProperty(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		JDBCUtil.log("DQLConnection-34");
		// 1 equals ResultSet.HOLD_CURSORS_OVER_COMMIT.
		return 1;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Created on first request and cached, so every caller shares one metadata object per
		// connection.
		if(databaseMetaData == null){
			databaseMetaData = new DQLDatabaseMetaData(this, url, userName, 
					driverName, driverMajorVersion, driverMinorVersion);
		}
		return databaseMetaData;
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		JDBCUtil.log("DQLConnection-26");
		// Reports that transactions are not supported, matching the commit and rollback methods
		// that only log.
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		JDBCUtil.log("DQLConnection-32");
		return typeMap;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		JDBCUtil.log("DQLConnection-27");
		return null;
	}

	@Override
	public boolean isClosed() throws SQLException {
		JDBCUtil.log("DQLConnection-15");
		return closed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		JDBCUtil.log("DQLConnection-22");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isReadOnly()"));
		// Reports read-only even though setReadOnly only logs and changes nothing.
		return true;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		JDBCUtil.log("DQLConnection-62");
		// The timeout is not consulted; a connection counts as valid until close() has been
		// called.
		return !isClosed();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-9");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "nativeSQL(String sql)"));
		return null;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-7");
		// Refuses new callable statements after close().
		if (closed) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		} else {
			DQLCallableStatement lst = new DQLCallableStatement(this, sql);
			registerStatement(lst);
			return lst;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		JDBCUtil.log("DQLConnection-8");
		return prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		JDBCUtil.log("DQLConnection-9");
		return prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-40");
		// Registered like any other statement; the overloads below ignore their extra arguments
		// and delegate here.
		PreparedStatement lst = new DQLPreparedStatement(this, sql);
		registerStatement(lst);
		return lst;
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		JDBCUtil.log("DQLConnection-41");
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			int[] columnIndexes) throws SQLException {
		JDBCUtil.log("DQLConnection-42");
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			String[] columnNames) throws SQLException {
		JDBCUtil.log("DQLConnection-43");
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		JDBCUtil.log("DQLConnection-44");
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		JDBCUtil.log("DQLConnection-45");
		return prepareStatement(sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		JDBCUtil.log("DQLConnection-38");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "releaseSavepoint(Savepoint savepoint)"));
	}

	@Override
	public void rollback() throws SQLException {
		JDBCUtil.log("DQLConnection-13");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "rollback()"));
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		JDBCUtil.log("DQLConnection-37");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "rollback(Savepoint savepoint)"));
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		JDBCUtil.log("DQLConnection-10");
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		JDBCUtil.log("DQLConnection-23");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setCatalog(String catalog)"));
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		JDBCUtil.log("DQLConnection-63");
		// Replaces the stored Properties reference; passing null clears it, after which
		// getClientInfo(name) returns null.
		clientInfo = properties;
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		JDBCUtil.log("DQLConnection-64");
		// Created on the first single-property set; Properties.put throws NullPointerException for
		// a null name or value.
		if(clientInfo == null){
			clientInfo = new Properties();
		}
		clientInfo.put(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		JDBCUtil.log("DQLConnection-33");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setHoldability(int holdability)"));
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		JDBCUtil.log("DQLConnection-21");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setReadOnly(boolean readOnly)"));
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		JDBCUtil.log("DQLConnection-35");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSavepoint()"));
		return null;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		JDBCUtil.log("DQLConnection-36");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSavepoint(String name)"));
		return null;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		JDBCUtil.log("DQLConnection-25");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setTransactionIsolation(int level)"));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		JDBCUtil.log("DQLConnection-66");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isWrapperFor(Class<?> iface)"));
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		JDBCUtil.log("DQLConnection-67");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "unwrap(Class<T> iface)"));
		return null;
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		// Stores the caller's map reference, which getTypeMap returns as it is.
		typeMap = map;
	}

	@Override
	public Blob createBlob() throws SQLException {
		JDBCUtil.log("DQLConnection-55");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createBlob()"));
		return null;
	}

	@Override
	public Clob createClob() throws SQLException {
		JDBCUtil.log("DQLConnection-56");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createClob()"));
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		JDBCUtil.log("DQLConnection-57");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createNClob()"));
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		JDBCUtil.log("DQLConnection-58");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createSQLXML()"));
		return null;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		JDBCUtil.log("DQLConnection-54");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createArrayOf(String typeName, Object[] elements)"));
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		JDBCUtil.log("DQLConnection-59");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createStruct(String typeName, Object[] attributes)"));
		return null;
	}

	public void setSchema(String schema) throws SQLException {
		JDBCUtil.log("DQLConnection-68");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSchema(String schema)"));
	}

	/**
	 * No schema concept is exposed, so this always returns null.
	 */
	public String getSchema() throws SQLException {
		JDBCUtil.log("DQLConnection-69");
		return null;
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		JDBCUtil.log("DQLConnection-71");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNetworkTimeout(Executor executor, int milliseconds)"));
	}

	public int getNetworkTimeout() throws SQLException {
		JDBCUtil.log("DQLConnection-72");
		// Reports no network timeout; setNetworkTimeout only logs.
		return 0;
	}

	//***********************end********************************//
    
}
