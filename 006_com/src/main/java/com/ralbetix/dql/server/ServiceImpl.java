package com.ralbetix.dql.server;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.dm.query.metadata.AggrItem;
import com.quatafen.dm.query.metadata.ClassItem;
import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.DimItem;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.MacroList;
import com.quatafen.dm.query.metadata.MacroManager;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 应用接口的实现类
 *
 * Application interface implementation class
 */
public class ServiceImpl extends Service {

	public static final int FILE_TYPE_LMD = 1;
	public static final int FILE_TYPE_DCT = 2;
	public static final int FILE_TYPE_VSB = 3;
	public static final int FILE_TYPE_LEX = 4;

	String serviceName;
	String lmdPath;

	private LogicMetaData logicMetaData;
	HashMap<String, Visibility> userVisibility = new HashMap<String, Visibility>();
	HashMap<String, String> userPasswords = new HashMap<String, String>();
	HashMap<String, Boolean> userAdmins = new HashMap<String, Boolean>();
	HashMap userStrict = new HashMap();
	Dictionary dictionary;

	// 支持权限文件重用
	private HashMap<File, Visibility> visibilityCache = new HashMap<File, Visibility>();
	transient Context context = new Context();

	MacroManager macroManager = null;
	String macroPath = null;

	/**
	 * 是否从JSON配置文件读取用户配置
	 *
	 * <br>
	 * Whether to read user configuration from JSON configuration file
	 */
	boolean userInJson = false;

	public void setUserInJson(boolean uij) {
		userInJson = uij;
	}

	/**
	 * 设置应用名称
	 * 
	 * @param name 应用名
	 * 
	 *             <br>
	 *             Set the application name
	 * @param name Application name
	 */
	public void setServiceName(String name) {
		this.serviceName = name;
	}

	/**
	 * 获取应用名称
	 * 
	 * @return 应用名
	 * 
	 *         <br>
	 *         Get the application name
	 * @return Application name
	 * 
	 */
	@Override
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * 根据逻辑元数据文件路径读取逻辑元数据
	 * 
	 * @param lmdFile 逻辑元数据文件路径
	 * @return
	 * @throws Exception
	 * 
	 *                   <br>
	 *                   Read logic metadata according to the path of logic
	 *                   metadata file
	 * @param lmdFile Logic metadata file path
	 * @return
	 * @throws Exception
	 */
	public LogicMetaData loadLogicMetaData(File lmdFile, Context ctx) throws Exception {
		// Both a file that cannot be read and metadata that does not become ready after prepare
		// are reported as exceptions. Prepare errors are joined into the message.
		LogicMetaData lmd = IOUtil.readLogicMetaData(lmdFile.getAbsolutePath());
		if (lmd == null) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.invalidlmd", lmdFile.getAbsolutePath()));
		}

		List<ErrorData> errors = lmd.prepare(ctx);
		if (!lmd.getReady()) {
			throw new Exception(DQLUtil.getErrorString(errors));
		}
		return lmd;
	}

	/**
	 * 获取应用的主逻辑元数据【第一次获取时，执行加载】
	 * 
	 * @return 逻辑元数据
	 * 
	 *         <br>
	 *         Get the main logic metadata of the application 【When fetching for
	 *         the first time, perform the load】
	 * @return Logic metadata
	 */
	public LogicMetaData getLogicMetaData() {
		// A failed load is only logged and leaves the field null. The next call tries again, and
		// callers must handle a null result.
		if (logicMetaData == null) {
			try {
				logicMetaData = loadLogicMetaData(new File(lmdPath), context);
			} catch (Exception x) {
				Logger.severe(x);
			}
		}

		return logicMetaData;
	}

	/**
	 * 获取默认计算上下文
	 * 
	 * @return
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * 获取指定用户的计算上下文，默认使用系统级计算上下文
	 * 
	 * @param user : server user
	 * @return
	 */
	public Context getContext(String user) {
		// Every user shares the single service-wide context.
		return context;
	}

	/**
	 * 记录指定用户的数据权限，权限文件按文件对象缓存
	 * 
	 * @param user    用户
	 * @param tmpFile 权限文件
	 * 
	 *                <br>
	 *                Record the data permissions of the specified user, the
	 *                permission files are cached per file
	 * @param user    User
	 * @param tmpFile Permission file
	 */
	public void putVisibility(String user, File tmpFile) throws Exception {
		// The cache is keyed by File, which compares by pathname. Users that point at the same
		// permission file therefore share one Visibility instance, and a later call for that path
		// does not reread the file.
		Visibility v = visibilityCache.get(tmpFile);

		if (v == null) {
			v = IOUtil.readVisibility(tmpFile.getAbsolutePath());
			visibilityCache.put(tmpFile, v);
		}
		userVisibility.put(user, v);
	}

	/**
	 * 获取指定用户的数据权限。
	 * 
	 * 如果获取的用户存在数据权限，则返回用户的数据权限；否则返回null。
	 * 
	 * @param user 用户
	 * @return 数据权限
	 * 
	 *         <br>
	 *         Get the data permissions of the specified user.
	 * 
	 *         If the obtained user has data rights, the data rights of the user
	 *         will be returned; otherwise, null is returned.
	 * @param user User
	 * @return Data permissions
	 */
	@Override
	public Visibility getVisibility(String user) {
		return userVisibility.get(user);
	}

	/**
	 * 设置指定用户是否是严格权限模式【如果是严格模式，权限列表有的表/字段才能被查到，否则，权限列表没有的表/字段也能被查到（不是ID项】
	 * 
	 * @param user   : 指定用户
	 * @param strict 是否是严格模式
	 * 
	 *               <br>
	 *               Set whether the specified user is in strict permission mode
	 *               【if it is in strict mode, the tables / fields that have the
	 *               permission list can be queried, otherwise, the tables /
	 *               columns that do not have the permission list can also be
	 *               found (not the ID items)】
	 * @param user   : Specified user
	 * @param strict Is strict mode
	 */
	public void putStrict(String user, Boolean strict) {
		userStrict.put(user, strict);
	}

	public boolean isStrict(String user) {
		return (Boolean) userStrict.get(user);
	}

	/**
	 * 记录用户密码
	 * 
	 * @param user
	 * @param pwd
	 * 
	 *            <br>
	 *            Record user password
	 * @param user
	 * @param pwd
	 */
	public void putPassword(String user, String pwd) {
		userPasswords.put(user, pwd);
	}

	public void putAdmin(String user, String admin) {
		// Nothing is stored for an empty value. new Boolean gives true only for "true" in any
		// letter case, so any other text stores false.
		if (StringUtils.isValidString(admin))
			userAdmins.put(user, new Boolean(admin));
	}

	/**
	 * 系统是否存在该账户
	 * 
	 * @param user - 账户
	 * @return true - 存在 false - 不存在
	 * 
	 *         <br>
	 *         Does the system have the account
	 * @param user - Account
	 * @return true - exists false - does not exist
	 */
	@Override
	public boolean isUserExist(String user) {
		String userpwd = (String) userPasswords.get(user);
		return userpwd != null;
	}

	/**
	 * 判断是否是管理员用户
	 * 
	 * @param user 用户名
	 * @return
	 * 
	 *         <br>
	 *         Judging whether the user is an administrator user
	 * @param user user name
	 * @return
	 */
	public boolean isAdminUser(String user) {
		Boolean flag = userAdmins.get(user);
		if (null == flag) {
			return false;
		}
		return flag.booleanValue();
	}

	/**
	 * 检查指定的用户密码
	 * 
	 * @param user 指定账户
	 * @param pwd  指定密码
	 * @return true - 通过 false - 没有通过
	 * 
	 *         <br>
	 *         Check the specified user and password
	 * @param user Specified account
	 * @param pwd  Specify password
	 * @return true - by false - not by
	 */
	@Override
	public boolean check(String user, String pwd) {

		// 没有用户规则直接通过
		if (userPasswords.isEmpty()) {
			return true;
		}

		// Once any user is registered, an unknown name is rejected. The password must match
		// exactly and case-sensitively, so a null pwd never passes for a stored password.
		String userpwd = userPasswords.get(user);
		if (userpwd == null) {
			return false;
		}

		return userpwd.equals(pwd);

	}

	/**
	 * 根据数据字典文件路径读取数据字典
	 * 
	 * @param dictFile 数据字典文件路径
	 * @throws Exception
	 * 
	 *                   <br>
	 *                   Read the data dictionary according to the data dictionary
	 *                   file path
	 * @param dictFile Data dictionary file path
	 * @throws Exception
	 */
	public void setDictionary(File dictFile) throws Exception {
		dictionary = IOUtil.readDictionary(dictFile.getAbsolutePath());
	}

	/**
	 * 获取应用配置的数据字典
	 * 
	 * @return 数据字典
	 * 
	 *         <br>
	 *         Get the data dictionary of the application configuration
	 * @return Data dictionary
	 */
	public Dictionary getDictionary() {
		return this.dictionary;
	}

	private Timer timer = null;

	@Override
	public void stopFrequenceWriter() {
		// Nothing happens when no timer was started.
		if (timer != null) {
			timer.cancel();
		}
	}

	int dbType;

	/**
	 * 设置数据库类型 <br>
	 * Set the DB type
	 * 
	 * @param dbType
	 */
	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public int getDBType() {
		return dbType;
	}

	public Response executeDQL(Request req) {
		return TaskManager.execute(req, this);
	}

	public boolean modifyDefaultFile(String user, int type, byte[] fileContents)
			throws Exception {

		// The file is written first and then reloaded into memory. Lexicon files are written but
		// not reloaded here.
		if (!writeDefaultFileContents(user, type, fileContents)) {
			return false;
		}

		String path = getDefaultFilePath(user, type);

		File tmpFile = new File(path);
		// A failure while reloading is thrown after the new file has already replaced the old one
		// on disk.
		switch (type) {
		case FILE_TYPE_LMD:
			logicMetaData = loadLogicMetaData(tmpFile, context);
			break;
		case FILE_TYPE_DCT:
			setDictionary(tmpFile);
			break;
		case FILE_TYPE_VSB:
			visibilityCache.remove(tmpFile);
			putVisibility(user, tmpFile);
			break;
		}
		return true;
	}

	public boolean writeDefaultFileContents(String user, int type,
			byte[] fileContents) throws Exception {

		String filePath = this.getDefaultFilePath(user, type);
		File file = new File(filePath);
		// The old file is removed before writing. A FileNotFoundException is reported as false,
		// while other I/O errors propagate to the caller.
		if (file.exists()) {
			file.delete();
		}
		try {
			try (FileOutputStream fos = new FileOutputStream(filePath)) {
				fos.write(fileContents);
				Logger.debug(ServerMsg.get().getMessage("ServiceImpl.update", filePath));
			}
			return true;
		} catch (FileNotFoundException x) {
			x.printStackTrace();
			return false;
		}
	}

	public MacroList getMacroList(String user) {
		if (macroManager == null) {
			return null;
		}
		MacroList macroList = macroManager.get(user);
		return macroList;
	}

	/**
	 * 获取配置文件的默认路径
	 * 
	 * @param user 用户
	 * @param type 文件类型
	 * @return 默认路径
	 * 
	 *         <br>
	 *         Get the default path of the configuration file
	 * @param user User
	 * @param type File type
	 * @return Default path
	 */
	public String getDefaultFilePath(String user, int type) {
		String defaultName = null;
		switch (type) {
		case FILE_TYPE_LMD:
			defaultName = "logicmetadata.glmd";
			break;
		case FILE_TYPE_DCT:
			defaultName = "dictionary.gdct";
			break;
		case FILE_TYPE_VSB:
			// Only the permission file name depends on the user. For service "demo" and user "u1",
			// the path is RALBETIX_SERVICES + "demo/conf/u1.visibility.gvsb". An unknown type gives
			// null.
			defaultName = user + ".visibility.gvsb";
			break;
		case FILE_TYPE_LEX:
			defaultName = "le.gvsb";
			break;
		}
		if (defaultName == null) {
			return null;
		}
		String tmpPath = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/conf/" + defaultName);
		return tmpPath;
	}

	/**
	 * 加载用户配置文件： 【文件名：service/servicename/users.json】
	 * 
	 * @throws Exception
	 */
	private void loadUsersJson() throws Exception {
		String path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/users.json");
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", path));
		}

		InputStream in = new FileInputStream(file);
		String json = JSONUtils.readJson(in);
		JSONArray userArray = new JSONArray(json);
		for (int u = 0; u < userArray.length(); u++) {
			JSONObject user = (JSONObject) (userArray.get(u));
			String userName = JSONUtils.getString(user, "name");

			putPassword(userName, JSONUtils.getString(user, "password"));
			putAdmin(userName, JSONUtils.getString(user, "admin"));

			// A per-user file in conf takes precedence over the file named in the configuration. A
			// named file that is missing aborts loading, while a user with neither file gets no
			// permission object and sees everything.
			String buff = getDefaultFilePath(userName, FILE_TYPE_VSB);
			File tmpFile = new File(buff);
			if (!tmpFile.exists()) {
				buff = JSONUtils.getString(user, "visibility");
				if (StringUtils.isValidString(buff)) {
					String tmpPath = Server
							.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
									+ serviceName + "/conf/" + buff);
					tmpFile = new File(tmpPath);
					if (!tmpFile.exists()) {
						throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", tmpPath));
					}
				}
			}
			if (tmpFile.exists()) {
				putVisibility(userName, tmpFile);
			}

			buff = JSONUtils.getString(user, "strict");
			if (StringUtils.isValidString(buff)) {
				// A missing strict value stores FALSE, so every user read here has an entry.
				putStrict(userName, new Boolean(buff));
			} else {
				putStrict(userName, Boolean.FALSE);
			}
		}
	}

	/**
	 * 加载应用： 【文件名：service/servicename/service.xml】
	 * 
	 * @throws Exception
	 */
	public void load() throws Exception {
		String path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/service.xml");
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", path));
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// 禁止解析外部实体
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory
				.newDocumentBuilder();
		Document xmlDocument;
		try (InputStream is = new FileInputStream(file)) {
			xmlDocument = docBuilder.parse(is);
		}

		// 取根
		NodeList nl = xmlDocument.getChildNodes();
		Node root = null;
		// The root is matched by name regardless of case. If several nodes match, the last one
		// wins.
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = (Node) nl.item(i);
			if (n.getNodeName().equalsIgnoreCase("SERVICE")) {
				root = n;
			}
		}
		if (root == null) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.errxml"));
		}

		// lmdPath always records the default path under conf, even when the file named by the
		// logicmetadata attribute is loaded instead. A later lazy reload reads the default path.
		String buff = getDefaultFilePath(null, FILE_TYPE_LMD);
		lmdPath = buff;
		File tmpFile = new File(buff);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "logicmetadata");
			if (!StringUtils.isValidString(buff)) {
				throw new Exception(ServerMsg.get().getMessage(
						"ServiceImpl.invalidattr", "logicmetadata"));
			}
			String tmpPath = Server
					.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
							+ serviceName + "/conf/" + buff);
			tmpFile = new File(tmpPath);
			if (!tmpFile.exists()) {
				throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", tmpPath));
			}
		}
		// Logical metadata is mandatory: a missing attribute or file aborts loading.
		logicMetaData = loadLogicMetaData(tmpFile, context);

		buff = getDefaultFilePath(null, FILE_TYPE_DCT);
		tmpFile = new File(buff);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "dictionary");
			if (StringUtils.isValidString(buff)) {
				String tmpPath = Server
						.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
								+ serviceName + "/conf/" + buff);
				tmpFile = new File(tmpPath);
				if (!tmpFile.exists()) {
					throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", tmpPath));
				}
			}
		}
		// A dictionary that fails to load is only logged. The service then runs with whatever
		// dictionary was set before, or with none.
		try {
			if (tmpFile.exists()) {
				setDictionary(tmpFile);
			}
		} catch (Exception ex) {
			Logger.error(ServerMsg.get().getMessage(
					"ServiceImpl.loadfileerror", tmpFile));
		}

		buff = getDefaultFilePath(null, FILE_TYPE_LEX);
		tmpFile = new File(buff);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "lexicon");
			if (StringUtils.isValidString(buff)) {
				String tmpPath = Server
						.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
								+ serviceName + "/conf/" + buff);
				tmpFile = new File(tmpPath);
				if (!tmpFile.exists()) {
					throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", tmpPath));
				}
			}
		}

		// 宏定义：
		macroManager = new MacroManager();
		String macroPath = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/conf/" + "AutoGeneratedMacro.json");

		// The field keeps the default macro path even when the attribute names another file. A
		// missing named macro file is only logged, not fatal.
		this.macroPath = macroPath;
		tmpFile = new File(macroPath);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "macro");
			if (StringUtils.isValidString(buff)) {
				macroPath = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
						+ serviceName + "/conf/" + buff);
				tmpFile = new File(macroPath);
				if (!tmpFile.exists()) {
					Logger.error(ServerMsg.get().getMessage("ServiceImpl.nofile", macroPath));
				}
			}
		}
		if (tmpFile.exists()) {
			macroManager.readFrom(macroPath);
		}

		if (userInJson) {
			path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
					+ serviceName + "/users.json");
			loadUsersJson();
		} else {
			// 用户: name, password, admin, visibility, strict
			Node users = findChildNode(root, "USERS");
			// Without a USERS element the service has no users, and check lets every user in.
			if (users == null) {
				return;
			}
			NodeList userList = users.getChildNodes();
			Node user;
			String userName;
			for (int u = 0; u < userList.getLength(); u++) {
				user = (Node) userList.item(u);
				// Text and comment nodes between user elements are skipped.
				if (user.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				userName = ServiceManager.getAttribute(user, "name");
				putPassword(userName,
						ServiceManager.getAttribute(user, "password"));
				putAdmin(userName, ServiceManager.getAttribute(user, "admin"));

				buff = getDefaultFilePath(userName, FILE_TYPE_VSB);
				tmpFile = new File(buff);
				if (!tmpFile.exists()) {
					buff = ServiceManager.getAttribute(user, "visibility");
					if (StringUtils.isValidString(buff)) {
						String tmpPath = Server
								.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
										+ serviceName + "/conf/" + buff);
						tmpFile = new File(tmpPath);
						if (!tmpFile.exists()) {
							throw new Exception(ServerMsg.get().getMessage(
									"ServiceImpl.nofile", tmpPath));
						}
					}
				}
				if (tmpFile.exists()) {
					putVisibility(userName, tmpFile);
				}

				buff = ServiceManager.getAttribute(user, "strict");
				if (StringUtils.isValidString(buff)) {
					putStrict(userName, new Boolean(buff));
				} else {
					putStrict(userName, Boolean.FALSE);
				}

			}
		}
	}

	/**
	 * Returns the first child whose name matches regardless of case, or null when none matches.
	 */
	private static Node findChildNode(Node pNode, String sonName) {
		NodeList list = pNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node subNode = list.item(i);
			if (subNode.getNodeName().equalsIgnoreCase(sonName)) {
				return subNode;
			}
		}
		return null;
	}

	/**
	 * 输入dql语句返回对应的前端元数据对象
	 * 
	 * @param dql  查询指令
	 * @param user 用户
	 * @return
	 * 
	 *         <br>
	 *         Enter the dql statement to return the corresponding front-end
	 *         metadata object
	 * @param dql Query instruction
	 * @param user User
	 * @return
	 */
	@Override
	public Table listMetaData(String dql, String user) {
		// This uses the field directly, so unlike getLogicMetaData it never triggers a load.
		return DQLUtil.listMetaData(logicMetaData, dql);
	}

	/**
	 * 用于返回数据库的表信息<br>
	 * @param 
	 * params[1]: "schemaPattern 表模式" <br>
	 * params[2]: "tableNamePattern 表名模式" <br>
	 * @param params
	 * @return
	 */
	@Override
	public Table getTables(Object requestParam, String user) {
		// Only slots 1 and 2 are read, so the array must have at least three entries.
		Object[] params = (Object[]) requestParam;
		
		String schemaPattern = params[1] == null ? null : (String) params[1] ;
		String tableNamePattern = params[2] == null ? null : (String) params[2];
		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);
		Table t = DQLUtil.getTables(schemaPattern, tableNamePattern, lmd, vis);
		return t;
	}

	/**
	 * 用于返回数据库的字段信息<br>
	 * @param 
	 * params[1]: "schemaPattern 表模式" <br>
	 * params[2]: "tableNamePattern 表名模式" <br>
	 * params[3]: "columnNamePattern 字段名模式" <br>
	 * @param params
	 * @return
	 */
	@Override
	public Table getColumns(Object requestParam,  String user) {
		// Slots 1 to 3 are read, so the array must have at least four entries.
		Object[] params = (Object[]) requestParam;
		
		String schemaPattern = params[1] == null ? null : (String) params[1] ;
		String tableNamePattern = params[2] == null ? null : (String) params[2];
		String columnNamePattern = params[3] == null ? null : (String) params[3];
		
		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);
		
		Table t = DQLUtil.getColumns(schemaPattern, tableNamePattern, columnNamePattern, lmd, vis);
		return t;
	}

	/**
	 * 用于返回数据库的主键信息<br>
	 * @param 
	 * params[2]: "tableNamePattern 表名模式" <br>
	 * @param params
	 * @return
	 */
	@Override
	public Table getPrimaryKeys(Object requestParam ,String user) {
		Object[] params = (Object[]) requestParam;
		String tableNamePattern = params[2] == null ? null : (String) params[2];
		
		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);

		Table table = DQLUtil.getPrimaryKeys(tableNamePattern, lmd, vis);

		return table;
	}

	/**
	 * 用于返回数据库的外键信息<br>
	 * @param 
	 * params[2]: "tableNamePattern 表名模式" <br>
	 * @param params
	 * @return
	 */
	@Override
	public Table getExportedKeys(Object requestParam ,String user) {
		Object[] params = (Object[]) requestParam;

		String tableNamePattern = params[2] == null ? null : (String) params[2];
		
		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);
		
		Table table = DQLUtil.getExportedKeys(tableNamePattern, lmd, vis);
		return table;
	}

	/**
	 * 用于返回数据库的外键信息<br>
	 * @param 
	 * params[2]: "tableNamePattern 表名模式" <br>
	 * @param params
	 * @return
	 */
	@Override
	public Table getImportedKeys(Object requestParam,String user) {
		Object[] params = (Object[])requestParam;

		String tableNamePattern = params[2] == null ? null : (String) params[2] ;
		
		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);
		Table table = DQLUtil.getImportedKeys(tableNamePattern, lmd, vis);

		return table;
	}

	/**
	 * DQL语句执行，目前只加载逻辑元数据、权限和数据字典
	 * 
	 * @param dql DQL语句
	 * @param user 用户
	 * @return 始终为null
	 * 
	 *         <br>
	 *         Execute DQL statement, currently only loads the logic metadata,
	 *         permissions and data dictionary
	 * @param dql DQL statement
	 * @param user User
	 * @return Always null
	 */
	public Object result(String dql, String user) {
		// These calls only force the lazy loads. The method always returns null.
		this.getLogicMetaData();
		this.getVisibility(user);
		this.getDictionary();
		return null;
	}

	public String metaData() {
		return null;
	}

	/**
	 * 判断表对象是否可见
	 * 
	 * @param vis 权限对象
	 * @param t   表名
	 * @param lmd 逻辑元数据
	 * @return 2 - 可见 0 - 不可见
	 * 
	 *         <br>
	 *         Determine whether the table object is visible
	 * @param vis Permission object
	 * @param t Table name
	 * @param lmd Logical metadata
	 * @return 2 - Visible 0 - Invisible
	 */
	private static int tableVisibility(Visibility vis, String t,
			LogicMetaData lmd) {
		// Without a permission object, every table is visible. A table unknown to the logical
		// metadata is also shown, with a warning. Otherwise, only an explicit entry with
		// isVisible() == 0 hides it.
		if (vis == null) {
			return 2;
		}
		com.quatafen.dm.query.metadata.Table to = lmd.getTableByName(t);
		if (to == null) {
			// 逻辑元数据中没有定义的表默认可见
			Logger.warn( ServerMsg.get().getMessage("ServiceImpl.notable", t));
			return 2;
		}
		List<TableVisibility> tvl = vis.getTableVisibilityList();
		for (int i = 0; i < tvl.size(); i++) {
			TableVisibility tv = tvl.get(i);
			if (t.equals(tv.getName())) {
				if (tv.isVisible() == 0) {
					return 0;
				} else {
					return 2;
				}
			}
		}
		return 2;
	}

	/**
	 * 查找对应数据字典前端【数据字典TableItem】
	 * 
	 * @param dict 数据字典
	 * @param t    表名
	 * @return 表数据字典项
	 * 
	 *         <br>
	 *         Find the corresponding data dictionary front end 【data dictionary
	 *         TableItem】
	 * @param dict Data dictionary
	 * @param t Table name
	 * @return Table data dictionary item
	 */
	private static TableItem findTableItem(Dictionary dict, String t) {
		if (dict == null) {
			return null;
		}
		List<TableItem> til = dict.getTableItemList();
		for (int i = 0; i < til.size(); i++) {
			TableItem tv = til.get(i);
			if (t.equals(tv.getObjectName())) {
				return tv;
			}
		}
		return null;
	}

	/**
	 * 查找对应数据字典前端【数据字典DataItem】
	 * 
	 * @param ti Table item
	 * @param f  字段名
	 * @return 字段项
	 * 
	 *         <br>
	 *         Find the corresponding data dictionary front end 【data dictionary
	 *         Data Item】
	 * @param ti Table item
	 * @param f Field name
	 * @return Field item
	 */
	private static DataItem findDataItem(TableItem ti, String f) {
		if (ti == null) {
			return null;
		}
		List<DataItem> fil = ti.getDataItemList();
		if (fil != null) {
			for (int j = 0; j < fil.size(); j++) {
				DataItem fi = fil.get(j);
				if (f.equals(fi.getObjectName())) {
					return fi;
				}
			}
		}
		return null;
	}

	/**
	 * 在数据字典DimItem对象列表中查找对应的维表/枚举
	 * 
	 * @param dict 数据字典
	 * @param dim  维表名
	 * @param src  不存在维表名时的源表名
	 * @return
	 * 
	 *         <br>
	 *         Find the corresponding dimension table / enumeration in the
	 *         data dictionary DimItem object list
	 * @param dict Data dictionary
	 * @param dim Dimension表名
	 * @param src The source table name when there is no dimension table name
	 * @return
	 */
	private static DimItem findDimItem(Dictionary dict, String dim, String src) {
		if (dict == null) {
			return null;
		}
		List<DimItem> fil = dict.getDimItemList();
		if (fil == null) {
			return null;
		}
		for (int j = 0; j < fil.size(); j++) {
			DimItem fi = fil.get(j);
			if (fi.getDimName().equals(dim) || fi.getDimName().equals(src)) {
				return fi;
			}
		}
		return null;

	}

	/**
	 * 逻辑元数据类型转前端元数据类型
	 * 
	 * @param t 逻辑元数据类型
	 * @return 前端元数据类型
	 * 
	 *         <br>
	 *         Logic metadata type to front-end metadata type
	 * @param t Logic metadata type
	 * @return Front-end metadata type
	 */
	private static byte toFieldType(int t) {
		// Codes 1 to 7 collapse to 1, 8 becomes 3, 9 becomes 4 and 10 becomes 5. Every other code
		// becomes 2.
		switch (t) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		case 8:
			return 3;
		case 9:
			return 4;
		case 10:
			return 5;
		default:
			return 2;
		}
	}

	/**
	 * DQL指令含有关联表情况的处理
	 * 
	 * @param vis 权限对象
	 * @param f   字段对象
	 * @param lmd 逻辑元数据
	 * @return 参引表名
	 * 
	 *         <br>
	 *         DQL instructions include the handling of associated tables
	 * @param vis Permission object
	 * @param f Field object
	 * @param lmd Logical metadata
	 * @return Reference table name
	 */
	private static String getRefTableName(Visibility vis, IField f,
			LogicMetaData lmd) {
		// A reference table counts only when it differs from the field's own table. Otherwise the
		// first visible annex table is used, unless that table has type 1, in which case there is
		// no target. Any failure while reading the annex list also yields null.
		com.quatafen.dm.query.metadata.Table t1 = f.getRefTable();
		if (t1 != null && !t1.getName().equals(f.getTable().getName())) {
			return t1.getName();
		} else {
			List<com.quatafen.dm.query.metadata.Table> tl = null;
			try {
				tl = f.getTable().getAnnexTableList();
			} catch (Exception e) {
				return null;
			}
			if (tl == null || tl.size() == 0) {
				return null;
			}
			for (int i = 0; i < tl.size(); i++) {
				com.quatafen.dm.query.metadata.Table t = tl.get(i);
				if (tableVisibility(vis, t.getName(), lmd) == 0) {
					continue;
				}
				if (t.getType() == 1) {
					return null;
				}
				return t.getName();
			}
		}
		return null;
	}

	/**
	 * 获取附表名称
	 * 
	 * @param vis 权限对象
	 * @param f   字段对象
	 * @return 附表名称
	 * 
	 *         <br>
	 *         Get the annex table name
	 * @param vis Permission object
	 * @param f Field object
	 * @return Annex table name
	 */
	private static String getAnnexTableName(Visibility vis, IField f) {
		// This takes the first annex table of type 1 and does not consult vis.
		List<com.quatafen.dm.query.metadata.Table> tl = f.getTable()
				.getAnnexTableList();
		if (tl == null) {
			return null;
		}
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			if (t.getType() == 1) {
				return t.getName();
			}
		}
		return null;
	}

	private static Object findItemByName(List<?> objs, String name) {
		for (Object obj : objs) {
			if (obj instanceof DataItem) {
				DataItem di = (DataItem) obj;
				if (di.getName().equals(name)) {
					return di;
				}
			}
			if (obj instanceof TableItem) {
				TableItem ti = (TableItem) obj;
				if (ti.getName().equals(name)) {
					return ti;
				}
			}
		}
		return null;
	}

	private static String[] resolveFieldRef(LogicMetaData lmd,
			Dictionary dict, String exp) {
		if (dict == null || exp == null) {
			return null;
		}
		// The expression must be exactly "table.field", given as display names from the
		// dictionary. The result holds the logical-metadata object names. For example, "Emp.Code",
		// where TableItem "Emp" maps to EMPLOYEE and DataItem "Code" maps to EID, gives
		// {"EMPLOYEE", "EID"}.
		String[] alias = exp.split("\\.");
		if (alias.length != 2) {
			return null;
		}
		Object o = findItemByName(dict.getTableItemList(), alias[0]);
		if (o == null) {
			return null;
		}
		TableItem ti = (TableItem) o;
		o = findItemByName(ti.getDataItemList(), alias[1]);
		if (o == null) {
			return null;
		}
		DataItem fi = (DataItem) o;
		com.quatafen.dm.query.metadata.Table t = lmd.getTableByName(ti
				.getObjectName());
		Field f = t.getFieldByName(fi.getObjectName());
		return new String[] { t.getName(), f.getName() };
	}

	/**
	 * 获取指定表指定字段的RDO属性<br>
	 * @param dql
	 * @param user
	 * @return
	 */
	@Override
	public String getDQLFieldsAttr(String dql, String user) {
		return null;
	}

	/**
	 * 分层维度对应的目标维表名取值【表名.维度名】
	 * 
	 * @param l - 分层维度对象
	 * @return 目标维表名，没有目标维度时为null
	 * 
	 *         <br>
	 *         Hierarchy dimension corresponds to the target dimension table name
	 *         value 【table.dimension】
	 * @param l - Layered dimension object
	 * @return Destination dimension table name, null when there is no
	 *         destination dimension
	 */
	private static String levelDestName(LevelFunction l) {
		if (l.getDestDim() == null) {
			return null;
		}

		// Joined with a dot. A level targeting dimension Month of table Time gives "Time.Month".
		return l.getDestDim().getTable().getName() + "."
				+ l.getDestDim().getName();

	}

	/**
	 * 获取用户前端元数据
	 * 
	 * @param user 用户名
	 * @return 前端元数据（json格式）
	 * @throws Exception
	 * 
	 *                   <br>
	 *                   Get the user front-end metadata
	 * @param user User name
	 * @return Front-end metadata (json format)
	 * @throws Exception
	 */
	@Override
	public String getMetaDataJSON(String user) throws Exception {

		LogicMetaData lmd = this.getLogicMetaData();
		Visibility vis = this.getVisibility(user);
		Logger.debug("user : " + user);
		Logger.debug("Visibility : " + vis);

		Dictionary dict = this.getDictionary();
		return getMetaDataJSON(lmd, vis, dict);
	}

	public static String getMetaDataJSON(LogicMetaData lmd, Visibility vis,
			Dictionary dict) throws Exception {
		// 是否是DQL用
		boolean isDQL = true;

		List<com.quatafen.dm.query.metadata.Table> dims = lmd.getDimList();
		List<com.quatafen.dm.query.metadata.Table> levels = new ArrayList<com.quatafen.dm.query.metadata.Table>();
		if (isDQL && dims != null) {
			for (int i = 0; i < dims.size(); i++) {
				com.quatafen.dm.query.metadata.Table l = dims.get(i);
			}
		}

		StringBuffer sb = new StringBuffer();
		// The text uses the marker <d_q> wherever a double quote belongs. Names and values are
		// inserted as they stand.
		sb.append("{<d_q>tables<d_q>:["); // tables

		// tl holds exactly the tables of tl1, or none when tl1 is null. That is why reading
		// tl1.size() below is only reached when tl1 exists, and why every table passes the
		// visibility check.
		List<com.quatafen.dm.query.metadata.Table> tl = new ArrayList<com.quatafen.dm.query.metadata.Table>(); // 复制逻辑元数据的表list
		List<com.quatafen.dm.query.metadata.Table> tl1 = lmd.getTableList();
		if (tl1 != null) {
			for (int i = 0; i < tl1.size(); i++) {
				tl.add(tl1.get(i));
			}
		}

		int tCount = 0;
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			int tvis = tableVisibility(vis, t.getName(), lmd);
			if (tvis == 0 && i < tl1.size()) {
				continue;
			}
			if (tCount > 0)
				sb.append(",");
			tCount++;
			TableItem ti = findTableItem(dict, t.getName());
			sb.append("{<d_q>name<d_q>:<d_q>").append(t.getName() + "<d_q>");
			sb.append(",<d_q>dispName<d_q>:<d_q>"
					+ (ti == null ? t.getName() : ti.getName()) + "<d_q>");
			sb.append(",<d_q>type<d_q>:<d_q>" + t.getType());
			sb.append("<d_q>,<d_q>desc<d_q>:<d_q><d_q>"); // 表注释
			sb.append(tvis == 1 ? ",<d_q>hide<d_q>:1" : "");// 隐藏表

			// fls begin
			sb.append(",<d_q>fields<d_q>:[");
			List<Field> fl = t.getFieldList();
			int fCount = 0;
			if (fl != null) {
				for (int j = 0; j < fl.size(); j++) {
					Field f = (Field) fl.get(j);
					int fvis = fieldVisibility(vis, t.getName(), f.getName(),
							lmd);
					if (i >= tl1.size() || fvis != 0) {
					if (fCount > 0)
						sb.append(",");
					fCount++;

					// 得到字段字典信息的Item
					DataItem fi = findDataItem(ti, f.getName());
					String dim = "";
					if (f.getDim() != null && isDQL) {
						dim = f.getDim().getTable().getName();
						if (dim == null || dim.length() == 0) {
							dim = f.getDim().getTable().getName() + "."
									+ f.getDim().getName();
						}
					}
					sb.append("{<d_q>name<d_q>:<d_q>" + f.getName() + "<d_q>");
					sb.append(",<d_q>type<d_q>:" + toFieldType(f.getDataType()));
					if (fi != null) {
						sb.append(",<d_q>dispName<d_q>:<d_q>" + fi.getName()
								+ "<d_q>" + ",<d_q>aliases<d_q>:<d_q>"
								+ (fi.alias == null ? "" : fi.alias) + "<d_q>");

						// aggrs array
						sb.append(",<d_q>aggrs<d_q>:[");
						List<AggrItem> aggrs = fi.getAggrItemList();
						if (aggrs != null) {
							for (int p = 0; p < aggrs.size(); p++) {
								if (p > 0)
									sb.append(",");
								String mm = "";
								// Aggregate modes map as follows: 0 is sum, 1 is avg, 2 is max, 3
								// is min, 4 is count and 5 is countd. Any other mode is written as
								// an empty aggr.
								int m = aggrs.get(p).getMode();
								if (m == 1) {
									mm = "avg";
								} else if (m == 4) {
									mm = "count";
								} else if (m == 5) {
									mm = "countd";
								} else if (m == 0) {
									mm = "sum";
								} else if (m == 2) {
									mm = "max";
								} else if (m == 3) {
									mm = "min";
								}

								String aa = aggrs.get(p).getAlias();
								if (aa == null)
									aa = "";
								sb.append("{<d_q>aggr<d_q>:<d_q>" + mm
										+ "<d_q>,<d_q>name<d_q>:<d_q>"
										+ aggrs.get(p).getName()
										+ "<d_q>,<d_q>aliases<d_q>:<d_q>" + aa
										+ "<d_q>}");
							}
						}
						sb.append("]");

						sb.append(",<d_q>edit<d_q>:<d_q><d_q>");
						sb.append(",<d_q>format<d_q>:<d_q>"
								+ (fi.getFormat() == null ? "" : fi
										.getFormat()) + "<d_q>");
					}
					sb.append(",<d_q>pk<d_q>:" + (f.isPrimary() ? 1 : 0)
							+ ",<d_q>dim<d_q>:<d_q>" + dim + "<d_q>"); // prikey
																		// dim
					// 维度目标表
					String dt = getRefTableName(vis, f, lmd);
					if (dt != null) {
						sb.append(",<d_q>destTable<d_q>:<d_q>" + dim + "<d_q>");
					}

					// 分层维度定义
					List<LevelFunction> ll = null;
					ll = f.getLevelFunctionList();
					if (isDQL
							&& (ll == null || ll.size() == 0)
							&& f.getDim() != null) {
						ll = f.getDim().getLevelFunctionList();
					}
					if (ll != null && ll.size() > 0) {
						Field d1 = f.getDim(); // 本维度对象
						sb.append(",<d_q>destLevels<d_q>:[");
						boolean first = true;
						for (int k = 0; k < ll.size(); k++) {
							LevelFunction l = ll.get(k);
							if (l.getDestDim() == null) {
								continue;
							}
							String d2 = l.getDestDim().getName();
							String destSrc = levelDestName(l);
							if (destSrc != null) {
								// A destination that does not split into exactly
								// "table.dimension", for example because a name contains a dot, is
								// skipped.
								String[] dest = destSrc.split("\\.");
								if (dest.length != 2) {
									continue;
								}
								if (!first)
									sb.append(",");
								sb.append("{<d_q>name<d_q>:<d_q>"
										+ l.getName() + "<d_q>");
								if (d1 != null && d1.getName().equals(d2)) {
									sb.append(",<d_q>type<d_q>:1"); // 本维度分层维度
								}
								sb.append(",<d_q>dest<d_q>:<d_q>" + destSrc
										+ "<d_q>}");
								first = false;
							}
						}
						sb.append("]"); // levels end;
					}
					// level end

					sb.append("}");

					}
				}
			}
			// fls end

			// fks begin
			List<ForeignKey> fkl = t.getForeignKeyList();
			sb.append("],<d_q>fks<d_q>:[");
			if (isDQL && fkl != null) { // 仅在DQL中使用的属性
				fCount = 0;
				for (int j = 0; j < fkl.size(); j++) {
					ForeignKey fk = fkl.get(j);
					// 没有参引表时取附表，并标记为隐藏
					boolean pseud = false;
					// If the key has no visible reference table, the first annex table of type 1
					// stands in and the key is marked hide:1. Keys with neither are left out of
					// fks.
					String dt = getRefTableName(vis, fk, lmd);
					if (dt == null) {
						dt = getAnnexTableName(vis, fk);
						if (dt == null) {
							continue;
						} else {
							pseud = true;
						}
					}
					if (fCount > 0)
						sb.append(",");
					fCount++;
					sb.append("{<d_q>name<d_q>:<d_q>").append(
							fk.getName() + "<d_q>,<d_q>hide<d_q>:"
									+ (pseud ? 1 : 0));
					if (dt != null) {
						sb.append(",<d_q>destTable<d_q>:<d_q>" + dt + "<d_q>");
					}
					sb.append(",<d_q>desc<d_q>:<d_q><d_q>"); // 字段注释

					// fks field item begin
					DataItem fi = findDataItem(ti, fk.getName());
					if (fi != null) {
						sb.append(",<d_q>dispName<d_q>:<d_q>" + fi.getName()
								+ "<d_q>" + ",<d_q>aliases<d_q>:<d_q>"
								+ (fi.alias == null ? "" : fi.alias) + "<d_q>");

						// aggrs array
						sb.append(",<d_q>aggrs<d_q>:[");
						List<AggrItem> aggrs = fi.getAggrItemList();
						if (aggrs != null) {
							for (int p = 0; p < aggrs.size(); p++) {
								if (p > 0)
									sb.append(",");
								String mm = "";
								// The same mode-to-name mapping is used as for plain fields.
								int m = aggrs.get(p).getMode();
								if (m == 1) {
									mm = "avg";
								} else if (m == 4) {
									mm = "count";
								} else if (m == 5) {
									mm = "countd";
								} else if (m == 0) {
									mm = "sum";
								} else if (m == 2) {
									mm = "max";
								} else if (m == 3) {
									mm = "min";
								}

								String aa = aggrs.get(p).getAlias();
								if (aa == null)
									aa = "";
								sb.append("{<d_q>aggr<d_q>:<d_q>" + mm
										+ "<d_q>,<d_q>name<d_q>:<d_q>"
										+ aggrs.get(p).getName()
										+ "<d_q>,<d_q>aliases<d_q>:<d_q>" + aa
										+ "<d_q>}");
							}
						}
						sb.append("]");
						sb.append(",<d_q>format<d_q>:<d_q>"
								+ (fi.getFormat() == null ? "" : fi
										.getFormat()) + "<d_q>");
					}
					// fks field item end

					sb.append(",<d_q>fields<d_q>:["); // 关联关系引用表字段信息
					List fkfl = fk.getFieldNameList();
					for (int k = 0; k < fkfl.size(); k++) {
						if (k > 0)
							sb.append(",");
						sb.append("<d_q>" + fkfl.get(k).toString() + "<d_q>");
					}
					sb.append("]}"); // each fk end
				}
			}
			// fks end

			// subTables
			sb.append("],<d_q>subTables<d_q>:[");
			List<com.quatafen.dm.query.metadata.Table> mdList = t
					.getDetailTableList();
			if (mdList != null) {
				for (int j = 0; j < mdList.size(); j++) {
					com.quatafen.dm.query.metadata.Table md = mdList.get(j);
					if (j > 0)
						sb.append(",");
					List<ForeignKey> fks = md.getForeignKeyList();
					String fkss = "";
					for (int z = 0; z < fks.size(); z++) {
						if (z > 0)
							fkss += ",";
						fkss += fks.get(z).getName();
					}
					sb.append("{<d_q>table<d_q>:<d_q>" + md.getName()
							+ "<d_q>,<d_q>fk<d_q>:<d_q>" + fkss + "<d_q>}");

				}
			}
			sb.append("]}");

			// subTables end
		}
		sb.append("],<d_q>dims<d_q>:["); // dims
		boolean first = true;

		if (isDQL && dims != null) {
			for (int i = 0; i < dims.size(); i++) {
				com.quatafen.dm.query.metadata.Table l = dims.get(i);
				// Only dimensions keyed by a single field are emitted. Dimensions with a composite
				// or empty key are skipped entirely.
				if (l.getPK().size() == 1) {// 只允许单一主键
					Field pkf = l.getPKFieldByName((String) l.getPK().get(0));
					if (!first) {
						sb.append(",");
					}
					first = false;
					String dn = l.getName();
					sb.append("{<d_q>name<d_q>:<d_q>").append(dn).append("<d_q>"); // name
					if (l.getDimType() != 0) {
						sb.append(",<d_q>dt<d_q>:<d_q>").append(l.getDimType())
								.append("<d_q>,<d_q>exp<d_q>:<d_q>").append("")
								.append("<d_q>");
					}
					// The dictionary entry is matched either by the bare dimension name or by
					// "name.name". For dimension "Dept", both "Dept" and "Dept.Dept" match.
					DimItem di = findDimItem(dict, dn, l.getName() + "."+ l.getName());
					if (di != null) {
						// 有枚举或者维度字典定义
						sb.append(",<d_q>dispName<d_q>:<d_q>" + di.getName()
								+ "<d_q>");
						// 解析编码,显示字段对应的表.字段
						String[] cc = resolveFieldRef(lmd, dict, l.getName()
								+ "." + di.getCodeCol());
						String[] dc = resolveFieldRef(lmd, dict, l.getName()
								+ "." + di.getDispCol());
						String ct = di.getCodeTitle();
						String dt = di.getDispTitle();
						if (cc != null) {
							// code column
							String d = "";
							if (ct == null || ct.trim().length() == 0) {
								ct = cc[1];
							} else { // ct is not null
								ct = ct.trim();
							}
							// Built only for display purposes. For code ID titled Code and display
							// NAME on table EMP, it ends as "SELECT t1.ID AS Code, t1.NAME AS NAME
							// FROM EMP t1 ORDER BY t1.ID ASC".
							String sql = "SELECT t1." + cc[1] + " AS " + ct
									+ "";
							boolean hasDisp = false;
							if (dc != null) {
								// code and disp columns
								d = dc[1];
								if (dt == null || dt.trim().length() == 0) {
									dt = dc[1];
								} else { // dt is not null
									dt = dt.trim();
								}
								sql += ", t1." + dc[1] + " AS " + dt;
								hasDisp = true;
							}
							sb.append(",<d_q>item<d_q>:{<d_q>table<d_q>:<d_q>"
									+ cc[0] + "<d_q>,<d_q>code<d_q>:<d_q>"
									+ cc[1] + "<d_q>,<d_q>disp<d_q>:<d_q>" + d
									+ "<d_q>}");
							// A table expression containing "select", in any case, is treated as a
							// subquery and wrapped in parentheses so it can take the alias t1.
							if (cc[0].toLowerCase().indexOf("select") >= 0) {
								cc[0] = "(" + cc[0] + ")";
							}

							// Quotes are swapped for the <sq> and <dq> markers so they do not
							// clash with the <d_q> markers that stand for JSON quotes in this
							// output.
							cc[0] = cc[0].replaceAll("'", "<sq>").replaceAll(
									"\"", "<dq>");
							sql += " FROM " + cc[0] + " t1 ORDER BY t1."
									+ cc[1] + " ASC";
							Logger.debug("DIM SQL : " + sql);
							// The SQL is emitted only when a display column resolves. A code-only
							// item still gets its item object.
							if (hasDisp) {
								sb.append(",<d_q>sql<d_q>:<d_q>" + sql
										+ "<d_q>,<d_q>code<d_q>:<d_q>" + cc[1]
										+ "<d_q>");
							}
						} else {// 没有字段定义的枚举,在constList中存有所有枚举字段值
							List consts = di.getConstList();
							if (consts != null && consts.size() > 0) {
								// 使用r,q作为枚举之间的分隔符
								sb.append(",<d_q>vs<d_q>:<d_q>");// valueset
								// Constants are joined with the separator "r,q". For example, A, B
								// and C become "Ar,qBr,qC".
								for (int a = 0; a < consts.size(); a++) {
									if (a > 0) {
										sb.append("r,q");
									}
									sb.append(consts.get(a).toString());
								}
								sb.append("<d_q>");
							}
						}
					}
					sb.append(",<d_q>table<d_q>:<d_q>" + l.getName()
							+ "<d_q>,<d_q>field<d_q>:<d_q>" + (String) l.getPK().get(0)
							+ "<d_q>");

					// level数组
					List<LevelFunction> ll = null;
					ll = pkf.getLevelFunctionList();
					if (ll != null && ll.size() > 0) {
						sb.append(",<d_q>destLevels<d_q>:[");
						boolean f = true;
						for (int k = 0; k < ll.size(); k++) {
							LevelFunction lvl = ll.get(k);
							String destSrc = levelDestName(lvl);
							if (destSrc != null) {
								// The same two-part rule applies as for field levels. The
								// formula's quotes are replaced by markers as in the dimension
								// SQL.
								String[] dest = destSrc.split("\\.");
								if (dest.length != 2) {
									continue;
								}
								if (!f)
									sb.append(",");
								sb.append("{<d_q>name<d_q>:<d_q>"
										+ lvl.getName()
										+ "<d_q>,<d_q>dest<d_q>:<d_q>"
										+ destSrc
										+ "<d_q>,<d_q>formula<d_q>:<d_q>"
										+ lvl.getFormula()
												.replaceAll("'", "<sq>")
												.replaceAll("\"", "<dq>")
										+ "<d_q>}");
								f = false;
							}
						}
						sb.append("]"); // levels end;

					}

					sb.append("}");
				}
			}
		}
		// dims end

		// levels begin
		sb.append("],<d_q>levels<d_q>:["); // levels
		sb.append("],<d_q>annexTables<d_q>:["); // levels end;

		// annexTables
		boolean firstT = true;
		List dealTables = new ArrayList();
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table ti = tl.get(i);
			List<com.quatafen.dm.query.metadata.Table> l = ti
					.getAnnexTableList();
			// Only groups of two or more annex tables are written. dealTables records each table
			// already written, so a group reached again from another member is skipped. Only the
			// starting table's name is checked.
			if (l == null || l.size() < 2 || dealTables.indexOf(ti.getName()) >= 0) {
				continue;
			}
			if (!firstT)
				sb.append(",");
			firstT = false;
			sb.append("[");
			boolean first2 = true;
			for (int j = 0; j < l.size(); j++) {
				String t = l.get(j).getName();
				if (tableVisibility(vis, t, lmd) == 0) {
					continue;
				}
				if (!first2)
					sb.append(",");
				first2 = false;
				com.quatafen.dm.query.metadata.Table table = lmd
						.getTableByName(t);
				List<Field> fl = table.getPKFieldList();
				dealTables.add(t);
				sb.append("{<d_q>name<d_q>:<d_q>" + t
						+ "<d_q>,<d_q>pks<d_q>:[");
				if (fl != null) {
					for (int k = 0; k < fl.size(); k++) {
						if (k > 0)
							sb.append(",");
						sb.append("<d_q>" + fl.get(k).getName() + "<d_q>");
					}
				}
				sb.append("]}");
			}
			sb.append("]");
		}
		sb.append("],<d_q>classTables<d_q>:["); // annexTables end
		if (dict != null) {
			List<ClassItem> cil = dict.getClassItemList();
			if (cil != null) {
				for (int i = 0; i < cil.size(); i++) {
					StringBuffer sb1 = new StringBuffer();
					ClassItem ci = cil.get(i);
					sb1.append("{<d_q>name<d_q>:<d_q>" + ci.getName()
							+ "<d_q>,<d_q>tables<d_q>:[");
					List<TableItem> ts1 = ci.getTableItemList();
					boolean first1 = true;
					if (ts1 != null) {
						for (int j = 0; j < ts1.size(); j++) {
							TableItem t1 = (TableItem) ts1.get(j);
							// Class entries are matched to dictionary tables by display name. Only
							// tables whose visibility is exactly 2 are listed, and only their
							// visible fields are included.
							TableItem t2 = getTableItemByName(dict,
									t1.getName());
							if (t2 != null
									&& tableVisibility(vis,
											t2.getObjectName(), lmd) == 2) {
								if (!first1) {
									sb1.append(",");
								}
								first1 = false;
								sb1.append("{<d_q>name<d_q>:<d_q>"
										+ t2.getObjectName()
										+ "<d_q>,<d_q>fields<d_q>:[");
								List<DataItem> f1 = t1.getDataItemList();
								List<DataItem> f2 = t2.getDataItemList();
								if (f1 != null) {
									boolean ffirst = true;
									for (int k = 0; k < f1.size(); k++) {
										DataItem d1 = (DataItem) f1.get(k);
										DataItem d2 = getDataItemByName(f2,
												d1.getName());
										if (d2 != null
												&& fieldVisibility(vis,
														t2.getObjectName(),
														d2.getObjectName(), lmd) != 0) {
											if (!ffirst) {
												sb1.append(",");
											} else {
												ffirst = false;
											}
											sb1.append("<d_q>"
													+ d2.getObjectName()
													+ "<d_q>");
										}
									}
								}
								sb1.append("],<d_q>locators<d_q>:[");
								sb1.append("]}");
							}
						}
					}
					sb1.append("],<d_q>dims<d_q>:[");
					List<String> dis = ci.getDimItemNameList();
					List<DimItem> fil = dict.getDimItemList();
					if (isDQL && dis != null) {
						for (int j = 0; j < dis.size(); j++) {
							// Dimension items are looked up by name in the dictionary's dimension
							// list.
							DimItem dij = getDimItemByName(fil, (String) dis
									.get(j));
							if (dij == null)
								continue;
							if (sb1.charAt(sb1.length() - 1) != '[')
								sb1.append(",");
							sb1.append("<d_q>" + dij.getDimName().toString()
									+ "<d_q>");
						}
					}
					sb1.append("]}");
					if (i > 0)
						sb.append(",");
					sb.append(sb1.toString());
				}
			}
		}
		sb.append("],<d_q>editStyles<d_q>:["); // classTables end
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * 判断字段对象是否可见
	 * 
	 * @param vis 权限对象
	 * @param t   表名
	 * @param f   字段名
	 * @param lmd 逻辑元数据
	 * @return 2 - 可见 0 - 不可见
	 * 
	 *         <br>
	 *         Determine whether the field object is visible
	 * @param vis Permission object
	 * @param t Table name
	 * @param f Field name
	 * @param lmd Logical metadata
	 * @return 2 - Visible 0 - Invisible
	 */
	private static int fieldVisibility(Visibility vis, String t, String f,
			LogicMetaData lmd) {
		if (vis == null) {
			return 2;
		}
		// A table that is missing from the permission list hides all of its fields, although
		// tableVisibility shows such a table. The table appears with an empty field list. A table
		// that is listed but has no invisible-field list shows every field.
		List<TableVisibility> tvl = vis.getTableVisibilityList();
		for (int i = 0; i < tvl.size(); i++) {
			TableVisibility tv = (TableVisibility) tvl.get(i);
			if (t.equals(tv.getName())) {
				List inv = tv.getInvisibleFieldList();
				if (inv == null) {
					return 2;
				}
				if (inv.contains(f)) {
					return 0;
				}
				return 2;
			}
		}
		return 0;
	}

	/**
	 * 根据数据字典名称查找表
	 * 
	 * @param d    数据字典对象
	 * @param name 表名
	 * @return 对应表
	 * 
	 *         <br>
	 *         Find table by data dictionary name
	 * @param d Data dictionary object
	 * @param name Table name
	 * @return Corresponding table
	 */
	public static TableItem getTableItemByName(Dictionary d, String name) {
		// Tables are matched by display name, not by object name.
		List<TableItem> l = d.getTableItemList();
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).getName().equals(name))
				return l.get(i);
		return null;
	}

	/**
	 * 数据字典中根据名称在字段列表中查找对应的字段
	 * 
	 * @param ds   数据字典字段列表
	 * @param name 字段名
	 * @return 对应字段
	 * 
	 *         <br>
	 *         Find the corresponding field in the field list according to the name
	 *         in the data dictionary
	 * @param ds Data dictionary field list
	 * @param name Field name
	 * @return Corresponding field
	 */
	public static DataItem getDataItemByName(List<DataItem> ds, String name) {
		for (int i = 0; i < ds.size(); i++)
			if (((DataItem) ds.get(i)).getName().equals(name))
				return ds.get(i);
		return null;
	}

	/**
	 * 数据字典中根据名称在数据字典对象列表中查找对应的字段
	 * 
	 * @param ds   数据字典对象列表
	 * @param name 字段名
	 * @return 对应字段
	 * 
	 *         <br>
	 *         Find the corresponding field in the data dictionary object list by
	 *         name
	 * @param ds Data dictionary object list
	 * @param name Field name
	 * @return Corresponding field
	 */
	public static DimItem getDimItemByName(List<DimItem> ds, String name) {
		for (int i = 0; i < ds.size(); i++)
			if (((DimItem) ds.get(i)).getName().equals(name))
				return ds.get(i);
		return null;
	}

}
