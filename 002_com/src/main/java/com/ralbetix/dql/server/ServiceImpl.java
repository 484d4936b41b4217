/*
 * Loads one named service's configuration and answers metadata and search requests against it.
 * load() reads, in order, the logic metadata, the optional dictionary and lexicon, and the users,
 * taken from service.xml or from users.json depending on userInJson. Every path is built from
 * serviceName, so setServiceName and setUserInJson must be called before load. The parsed
 * LogicMetaData, the Dictionary and the per-user Visibility objects are shared by the query
 * methods, and each query method filters its output through the caller's visibility.
 * modifyDefaultFile rewrites a file in the conf folder and reloads the matching object, while a
 * timer and search() write the lexicon configuration back to disk under the instance lock.
 */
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
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceImpl extends Service {
	/**
	 * These type codes drive the switches in getDefaultFilePath and modifyDefaultFile. load and
	 * loadUsersJson pass the literal values 1, 2, 3 and 4 instead of these names, so the values
	 * must not change.
	 */
	public static final int FILE_TYPE_LMD = 1;
	public static final int FILE_TYPE_DCT = 2;
	public static final int FILE_TYPE_VSB = 3;
	public static final int FILE_TYPE_LEX = 4;
	/**
	 * Every configuration path is built from this name under ServiceManager.RALBETIX_SERVICES.
	 * Java string concatenation turns an unset (null) name into the text "null" inside those
	 * paths.
	 */
	String serviceName;
	/**
	 * load sets this to the default logic metadata path even when the file used came from the
	 * service.xml attribute instead. getLogicMetaData reloads from this path only while
	 * logicMetaData is still null.
	 */
	String logicMetaDataPath;
	private LogicMetaData logicMetaData;
	/**
	 * The four per-user maps are keyed by user name and filled by load or loadUsersJson. stricts
	 * is a raw map, and isStrict casts its values back to Boolean.
	 */
	HashMap<String, Visibility> visibilities = new HashMap<String, Visibility>();
	HashMap<String, String> passwords = new HashMap<String, String>();
	HashMap<String, Boolean> admins = new HashMap<String, Boolean>();
	HashMap stricts = new HashMap();
	Dictionary dictionary;
	/**
	 * Keyed by visibility file, so users who name the same file share one parsed Visibility.
	 * modifyDefaultFile removes the entry before rereading, which forces a fresh parse.
	 */
	private HashMap<File, Visibility> visibilityCache = new HashMap<File, Visibility>();
	transient Context context = new Context();
	/**
	 * When true, load reads users from users.json in the service folder; otherwise it reads the
	 * USERS element of service.xml.
	 */
	boolean userInJson = false;

	public void setUserInJson(boolean uij) {
		userInJson = uij;
	}

	public void setServiceName(String name) {
		serviceName = name;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Parsing happens in two stages. A null read result throws with the file path. Otherwise
	 * prepare(ctx) returns its errors, and a metadata object that is not ready throws them joined
	 * into one message. Any object this method returns has therefore reported itself ready.
	 */
	public LogicMetaData loadLogicMetaData(File lmdFile, Context ctx)
			throws Exception {
		LogicMetaData lmd = IOUtil.readLogicMetaData(lmdFile.getAbsolutePath());
		if (lmd == null) {
			throw new Exception(ServerMsg.get().getMessage(
					"ServiceImpl.invalidlmd", lmdFile.getAbsolutePath()));
		}
		List<ErrorData> errors = lmd.prepare(ctx);
		if (lmd.getReady() == false) {
			throw new Exception(DQLUtil.getErrorString(errors));
		}
		return lmd;
	}

	/**
	 * The metadata is loaded lazily from logicMetaDataPath. A failed load is logged and null is
	 * returned, so the next call tries again. Callers such as getTables pass that null straight on
	 * to DQLUtil.
	 */
	public LogicMetaData getLogicMetaData() {
		if (logicMetaData == null) {
			try {
				logicMetaData = loadLogicMetaData(new File(logicMetaDataPath),
						context);
			} catch (Exception x) {
				Logger.severe(x);
			}
		}
		return logicMetaData;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 系权限服务可以覆写
	 * 
	 * @param user
	 * @return
	 */
	public Context getContext(String user) {
		// The user argument is ignored, and the single shared context is returned.
		return context;
	}

	/**
	 * The file is parsed only on the first request for it; later users naming the same file get
	 * the cached object. The user's previous visibility entry, if any, is replaced.
	 */
	public void putVisibility(String user, File tmpFile) throws Exception {
		Visibility v = visibilityCache.get(tmpFile);
		if (v == null) {
			v = IOUtil.readVisibility(tmpFile.getAbsolutePath());
			visibilityCache.put(tmpFile, v);
		}
		visibilities.put(user, v);
	}

	public Visibility getVisibility(String user) {
		return visibilities.get(user);
	}

	public void putStrict(String user, Boolean strict) {
		stricts.put(user, strict);
	}

	/**
	 * load and loadUsersJson store false when the strict attribute is missing, so every user they
	 * load has an entry here.
	 */
	public boolean isStrict(String user) {
		return (Boolean) stricts.get(user);
	}

	public void putPassword(String user, String pwd) {
		passwords.put(user, pwd);
	}

	/**
	 * Nothing is stored for a missing or invalid value, and isAdminUser then treats the user as
	 * not an admin. new Boolean(String) yields true only for "true" ignoring case, so any other
	 * text stores false.
	 */
	public void putAdmin(String user, String admin) {
		if (StringUtils.isValidString(admin)) {
			admins.put(user, new Boolean(admin));
		}
	}

	/**
	 * Existence means having a non-null password entry. A user stored with a null password counts
	 * as absent.
	 */
	public boolean isUserExist(String user) {
		String userpwd = passwords.get(user);
		if (userpwd == null)
			return false;
		return true;
	}

	/**
	 * 超级用户
	 * 
	 * @param user
	 * @return
	 */
	public boolean isAdminUser(String user) {
		Boolean B = admins.get(user);
		if (B == null)
			return false;
		else
			return B;
	}

	/**
	 * An empty password map admits everyone; this is the case when service.xml has no USERS
	 * element. Otherwise the stored password must equal pwd exactly, so an unknown user or a null
	 * pwd fails.
	 */
	public boolean check(String user, String pwd) {
		if (passwords.isEmpty()) {
			return true;
		}
		String userpwd = passwords.get(user);
		if (userpwd == null)
			return false;
		return userpwd.equals(pwd);
	}

	public void setDictionary(File tmpFile) throws Exception {
		dictionary = IOUtil.readDictionary(tmpFile.getAbsolutePath());
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Only one timer exists per service. setLexicon cancels the previous timer before creating a
	 * new one, so two periodic flushes never run together.
	 */
	private Timer flushTimer = null;

	/**
	 * 停止定时写出词库文件
	 */
	public void stopFrequenceWriter() {
		if (flushTimer != null)
			flushTimer.cancel();
	}

	public Response executeDQL(Request req) {
		// Execution is handed to TaskManager together with this service, which supplies the
		// metadata, visibility and context.
		return TaskManager.execute(req, this);
	}

	/**
	 * 
	 * @param user
	 * @param type
	 *            1：逻辑定义文件；2：数据字典文件；3：默认权限(管理员可修改)；4:中文搜寻文件
	 * @param fileContents
	 * @return
	 */
	public boolean modifyDefaultFile(String user, int type, byte[] fileContents)
			throws Exception {
		// The file is written before anything is reloaded. If the path lies outside the conf
		// folder or the file cannot be opened, false is returned and nothing changes. A load
		// failure after a successful write throws while the new file stays on disk.
		if (writeDefaultFileContents(user, type, fileContents) == false)
			return false;
		String path = getDefaultFilePath(user, type);
		File tmpFile = new File(path);
		switch (type) {
		case FILE_TYPE_LMD:
			// The field is reassigned only after loadLogicMetaData succeeds, so a failing file
			// leaves the previous metadata in place.
			logicMetaData = loadLogicMetaData(tmpFile, context);
			break;
		case FILE_TYPE_DCT:
			setDictionary(tmpFile);
			break;
		case FILE_TYPE_VSB:
			// The cached parse is dropped first; otherwise putVisibility would hand back the old
			// object for this path. Only the calling user is rebound, and other users sharing the
			// file keep the old parse.
			visibilityCache.remove(tmpFile);
			putVisibility(user, tmpFile);
			break;
		// The lexicon type and unknown types fall through here, so the new contents are written
		// but nothing is reloaded.
		default:
			break;
		}
		return true;
	}

	public boolean writeDefaultFileContents(String user, int type,
			byte[] fileContents) throws Exception {
		String filePath = getDefaultFilePath(user, type);
		// The folder check runs before the delete below, so a path that resolves outside the conf
		// folder returns false and leaves the disk untouched.
		if (filePath != null && !isInConfFolder(filePath)) {
			return false;
		}
		File file = new File(filePath);
		// An existing file is deleted first and then recreated. FileNotFoundException returns
		// false, while other I/O errors propagate to the caller.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(fileContents);
			Logger.debug(ServerMsg.get().getMessage(
					"ServiceImpl.update",
					filePath));
			fos.close();
		} catch (FileNotFoundException x) {
			x.printStackTrace();
			return false;
		} finally {
			if (fos != null)
				fos.close();
		}
		return true;
	}

	private boolean isInConfFolder(String filePath) throws IOException {
		// The conf folder is taken as the canonical parent of the default logic metadata path.
		// Canonical paths resolve ".." segments, so a visibility name such as "../x" is judged by
		// where it really points.
		String confPath = new File(getDefaultFilePath(null, FILE_TYPE_LMD))
				.getCanonicalFile().getParent();
		String canonical = new File(filePath).getCanonicalPath();
		// The trailing separator stops a sibling folder with the same prefix from passing. For
		// example, ".../conf2/a" does not start with ".../conf/".
		return confPath != null
				&& canonical.startsWith(confPath + File.separator);
	}

	/**
	 * For example, serviceName "sales", user "bob" and type 3 resolve RALBETIX_SERVICES +
	 * "sales/conf/bob.visibility.gvsb" through Server.getAbsolutePath. The user is used only for
	 * type 3, and any type outside 1 to 4 returns null.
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
			defaultName = user + "." + "visibility.gvsb";
			break;
		case FILE_TYPE_LEX:
			defaultName = "le.gvsb";
			break;
		}
		if (defaultName == null)
			return null;
		String tmpPath = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/conf/" + defaultName);
		return tmpPath;
	}

	/**
	 * users.json must hold an array of objects with the keys name, password, admin, visibility and
	 * strict. A missing users.json throws. Each user is handled the same way as a USERS element in
	 * load.
	 */
	private void loadUsersJson() throws Exception {
		String path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/" + "users.json");
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(ServerMsg.get().getMessage(
					"ServiceImpl.nofile", path));
		}
		InputStream in = new FileInputStream(file);
		String json = JSONUtils.readJson(in);
		JSONArray userArray = new JSONArray(json);
		for (int u = 0; u < userArray.length(); u++) {
			JSONObject user = (JSONObject) userArray.get(u);
			String userName = JSONUtils.getString(user, "name");
			putPassword(userName, JSONUtils.getString(user, "password"));
			putAdmin(userName, JSONUtils.getString(user, "admin"));
			String buff = getDefaultFilePath(userName, 3);
			File tmpFile = new File(buff);
			// A per-user file in conf takes precedence over the visibility key. A named file that
			// does not exist throws. When a user has neither, no visibility is stored, and
			// getVisibility then returns null, which makes every table count as visible.
			if (!tmpFile.exists()) {
				buff = JSONUtils.getString(user, "visibility");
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
			buff = JSONUtils.getString(user, "strict");
			if (StringUtils.isValidString(buff)) {
				putStrict(userName, new Boolean(buff));
			} else {
				putStrict(userName, Boolean.FALSE);
			}
		}
	}

	/**
	 * The logic metadata must be loaded before the lexicon, because setLexicon prepares the
	 * lexicon against getLogicMetaData. Missing required files throw. Read errors in the
	 * dictionary or lexicon are only logged, and the rest of the load continues.
	 */
	public void load() throws Exception {
		String path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
				+ serviceName + "/" + "service.xml");
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(ServerMsg.get().getMessage(
					"ServiceImpl.nofile", path));
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// 不解析外部实体
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document xmlDocument;
		InputStream is = new FileInputStream(file);
		try {
			xmlDocument = docBuilder.parse(is);
		} finally {
			is.close();
		}
		// The root is found by a case-insensitive match of SERVICE among the document's top-level
		// nodes. If several match, the last one wins.
		NodeList nl = xmlDocument.getChildNodes();
		Node root = null;
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equalsIgnoreCase("SERVICE")) {
				root = n;
			}
		}
		if (root == null) {
			throw new Exception(ServerMsg.get().getMessage(
					"ServiceImpl.errxml"));
		}

		// A logicmetadata.glmd already in conf overrides the service.xml attribute. The attribute
		// is required only when that default file is missing.
		String buff = getDefaultFilePath(null, 1);
		logicMetaDataPath = buff;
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
				throw new Exception(ServerMsg.get().getMessage(
						"ServiceImpl.nofile", tmpPath));
			}
		}
		logicMetaData = loadLogicMetaData(tmpFile, context);

		// The dictionary is optional. With no default file and no attribute, tmpFile stays the
		// missing default path and the exists check below skips it.
		buff = getDefaultFilePath(null, 2);
		tmpFile = new File(buff);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "dictionary");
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
		// setDictionary assigns only after a successful read, so a failure leaves dictionary as it
		// was (null on a first load).
		try {
			if (tmpFile.exists()) {
				setDictionary(tmpFile);
			}
		} catch (Exception ex) {
			Logger.error(
					ServerMsg.get().getMessage(
							"ServiceImpl.loadfileerror", tmpFile));
		}

		// The lexicon follows the same rule as the dictionary: the default file is used first,
		// then the attribute, and a named file that is missing throws.
		buff = getDefaultFilePath(null, 4);
		tmpFile = new File(buff);
		if (!tmpFile.exists()) {
			buff = ServiceManager.getAttribute(root, "lexicon");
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
		try {
			if (tmpFile.exists()) {
				setLexicon(tmpFile);
			}
		} catch (Exception ex) {
			Logger.error(
					ServerMsg.get().getMessage(
							"ServiceImpl.loadfileerror", tmpFile));
		}

		// Exactly one user source is read, so users.json and the USERS element are never merged.
		if (userInJson) {
			path = Server.getAbsolutePath(ServiceManager.RALBETIX_SERVICES
					+ serviceName + "/" + "users.json");
			loadUsersJson();
		} else {
			Node users = getChildNode(root, "USERS");
			// Without a USERS element the service has no users, and check lets every user in.
			if (users == null)
				return;
			NodeList userList = users.getChildNodes();
			for (int u = 0; u < userList.getLength(); u++) {
				Node user = userList.item(u);
				// Only element children count as users, so whitespace text nodes between user
				// elements are skipped.
				if (user.getNodeType() == Node.ELEMENT_NODE) {
					String userName = ServiceManager.getAttribute(user, "name");
					putPassword(userName, ServiceManager.getAttribute(user,
							"password"));
					putAdmin(userName, ServiceManager.getAttribute(user,
							"admin"));
					buff = getDefaultFilePath(userName, 3);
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
	}

	/**
	 * Returns the first direct child whose name matches case-insensitively, or null when none
	 * does. Deeper descendants are not searched.
	 */
	private static Node getChildNode(Node pNode, String sonName) {
		NodeList list = pNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node subNode = list.item(i);
			if (subNode.getNodeName().equalsIgnoreCase(sonName))
				return subNode;
		}
		return null;
	}

	/**
	 * The logicMetaData field is read directly instead of through getLogicMetaData, and the user
	 * argument is not used.
	 */
	public Table listMetaData(String dql, String user) {
		return DQLUtil.listMetaData(logicMetaData, dql);
	}

	public Table getTables(Object requestParam, String user) {
		// requestParam must be an Object array. Index 1 holds the schema pattern and index 2 the
		// table pattern; index 0 is not read here.
		Object[] params = ((Object[]) requestParam);
		String schemaPattern = params[1] == null ? null : (String) params[1];
		String tableNamePattern = params[2] == null ? null
				: (String) params[2];
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Table t = DQLUtil.getTables(schemaPattern, tableNamePattern, lmd, vis);
		return t;
	}

	/**
	 * Get table columns.
	 */
	public Table getColumns(Object requestParam, String user) {
		// Index 3 carries the column name pattern, in addition to the schema and table patterns at
		// indexes 1 and 2.
		Object[] params = ((Object[]) requestParam);
		String schemaPattern = params[1] == null ? null : (String) params[1];
		String tableNamePattern = params[2] == null ? null
				: (String) params[2];
		String columnNamePattern = params[3] == null ? null
				: (String) params[3];
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Table t = DQLUtil.getColumns(schemaPattern, tableNamePattern,
				columnNamePattern, lmd, vis);
		return t;
	}

	/**
	 * Get primary keys.
	 */
	@Override
	public Table getPrimaryKeys(Object requestParam, String user) {
		// Only index 2, the table pattern, is read. The schema pattern is not passed on.
		Object[] params = ((Object[]) requestParam);
		String tableNamePattern = params[2] == null ? null
				: (String) params[2];
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Table table = DQLUtil.getPrimaryKeys(tableNamePattern, lmd, vis);
		return table;
	}

	/**
	 * Get exported keys.
	 */
	@Override
	public Table getExportedKeys(Object requestParam, String user) {
		Object[] params = ((Object[]) requestParam);
		String tableNamePattern = params[2] == null ? null
				: (String) params[2];
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Table table = DQLUtil.getExportedKeys(tableNamePattern, lmd, vis);
		return table;
	}

	@Override
	public Table getImportedKeys(Object requestParam, String user) {
		Object[] params = ((Object[]) requestParam);
		String tableNamePattern = params[2] == null ? null
				: (String) params[2];
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Table table = DQLUtil.getImportedKeys(tableNamePattern, lmd, vis);
		return table;
	}

	public Object result(String dql, String user) {
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Dictionary dict = getDictionary();
		return null;
	}

	public String metaData() {
		return null;
	}

	/**
	 * 返回0表示不可见，2表示可见
	 */
	private int checkTableVisible(Visibility vis, String t, LogicMetaData lmd) {
		if (vis == null)
			return 2;
		com.quatafen.dm.query.metadata.Table to = lmd.getTableByName(t);
		if (to == null) {
			Logger.warn(ServerMsg.get().getMessage("ServiceImpl.notable", t));
			return 2;
		}
		List<TableVisibility> tvl = vis.getTableVisibilityList();
		for (int i = 0; i < tvl.size(); i++) {
			TableVisibility tv = tvl.get(i);
			if (t.equals(tv.getName())) {
				if (tv.isVisible() == 0) {
					return 0;
				}
				return 2;
			}
		}
		return 2;
	}

	/**
	 * The match is on getObjectName, the table's name in the logic metadata. getTableItemByName
	 * matches the display name instead.
	 */
	private TableItem findTableItem(Dictionary dict, String t) {
		if (dict == null)
			return null;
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
	 * The match is on the underlying field name, getObjectName. A null table item or item list
	 * gives null.
	 */
	private DataItem findDataItem(TableItem ti, String f) {
		if (ti == null)
			return null;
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
	 * An item matches when its dim name equals either argument, and the first match in list order
	 * wins.
	 */
	private static DimItem findDimItem(Dictionary dict, String dim, String src) {
		if (dict == null)
			return null;
		List<DimItem> fil = dict.getDimItemList();
		if (fil == null)
			return null;
		for (int j = 0; j < fil.size(); j++) {
			DimItem fi = fil.get(j);
			if (fi.getDimName().equals(dim) || fi.getDimName().equals(src))
				return fi;
		}
		return null;
	}

	/**
	 * For example, a data type of 4 gives 1, 9 gives 4, and 0 or 11 fall to the default 2.
	 */
	private byte convertType(int t) {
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
	 * If the field references a different table, that table's name is returned. Otherwise the
	 * annex tables are scanned in order, skipping invisible ones. The first visible annex table
	 * decides: type 1 gives null, and any other type gives its name. For example, [A(type 1), B]
	 * gives null, while [B, A(type 1)] gives "B". An exception while reading the annex list also
	 * yields null.
	 */
	private String getRefTableName(Visibility vis, IField f, LogicMetaData lmd) {
		com.quatafen.dm.query.metadata.Table t1 = f.getRefTable();
		if (t1 != null && !t1.getName().equals(f.getTable().getName())) {
			return t1.getName();
		}

		List<com.quatafen.dm.query.metadata.Table> tl = null;
		try {
			tl = f.getTable().getAnnexTableList();
		} catch (Exception e) {
			return null;
		}
		if (tl != null && tl.size() == 0) {
		}

		// A table without an annex table list has no annex reference.
		if (tl == null)
			return null;
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			if (checkTableVisible(vis, t.getName(), lmd) == 0)
				continue;
			if (t.getType() == 1)
				return null;
			return t.getName();
		}
		return null;
	}

	/**
	 * Returns the first annex table of type 1. Visibility is not consulted here.
	 */
	private String getAnnexMainTableName(Visibility vis, IField f) {
		List<com.quatafen.dm.query.metadata.Table> tl = f.getTable()
				.getAnnexTableList();
		if (tl == null)
			return null;
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			if (t.getType() == 1)
				return t.getName();
		}
		return null;
	}

	/**
	 * Matches on the display name getName. List elements that are neither DataItem nor TableItem
	 * are ignored.
	 */
	private Object findItemByName(List<?> objs, String name) {
		for (Object obj : objs) {
			if (obj instanceof DataItem) {
				DataItem di = (DataItem) obj;
				if (di.getName().equals(name))
					return di;
			}
			if (obj instanceof TableItem) {
				TableItem ti = (TableItem) obj;
				if (ti.getName().equals(name))
					return ti;
			}
		}
		return null;
	}

	/**
	 * Turns "display table.display field" into underlying names. For example, "Orders.Amount" with
	 * matching dictionary items becomes {table name, field name} taken from the logic metadata. An
	 * expression without exactly one dot, such as "a.b.c", gives null.
	 */
	private String[] resolveFieldRef(LogicMetaData lmd, Dictionary dict,
			String exp) {
		if (dict == null || exp == null)
			return null;
		String[] alias = exp.split("\\.");
		if (alias.length != 2)
			return null;
		Object o = findItemByName(dict.getTableItemList(), alias[0]);
		if (o == null)
			return null;
		TableItem ti = (TableItem) o;
		o = findItemByName(ti.getDataItemList(), alias[1]);
		if (o == null)
			return null;
		DataItem fi = (DataItem) o;

		com.quatafen.dm.query.metadata.Table t = lmd
				.getTableByName(ti.getObjectName());
		Field f = t.getFieldByName(fi.getObjectName());

		return new String[] { t.getName(), f.getName() };
	}

	/**
	 * lexiconConfig is the object written to disk. lexicon is the prepared form built from it and
	 * used for search.
	 */
	LexiconConfig lexiconConfig = null;
	Lexicon lexicon = null;
	String lexiconPath;
	int dbType;

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public int getDBType() {
		return dbType;
	}

	/**
	 * The flush is scheduled with a delay of 0, so the file is rewritten at once and then every
	 * Server.lexiconFlushTime milliseconds. Any failure is printed and not rethrown, so load
	 * continues.
	 */
	public void setLexicon(File f) {
		try {
			lexiconPath = f.getAbsolutePath();
			lexiconConfig = IOUtil.readLexiconConfig(f.getAbsolutePath());
			lexicon = lexiconConfig.prepare(getLogicMetaData());
			if (flushTimer != null)
				flushTimer.cancel();
			flushTimer = new Timer();
			TimerTask tt = new TimerTask() {
				public void run() {
					flushLexiconFile();
				}
			};
			flushTimer.schedule(tt, 0, Server.lexiconFlushTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The method synchronizes on this, the same lock search uses, so a timer flush never
	 * interleaves with a search's query-and-flush sequence. Nothing happens until a lexicon path
	 * has been set. The file is deleted and then written from lexiconConfig.
	 */
	public synchronized void flushLexiconFile() {
		try {
			if (!StringUtils.isValidString(lexiconPath))
				return;
			File f = new File(lexiconPath);
			if (f.isFile() && f.exists())
				f.delete();
			IOUtil.writeLexiconConfig(lexiconPath, lexiconConfig);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Throws when no lexicon was loaded. Computing the result, calling lexicon.query and flushing
	 * all happen under one lock, so each search leaves the file written before the next search
	 * starts.
	 */
	public Object search(String user, String words) {
		if (lexicon == null)
			throw new RuntimeException(ServerMsg.get().getMessage(
					"ServiceImpl.lexicon", serviceName));
		Table t;
		synchronized (this) {
			t = DQLUtil.search(words, lexicon, logicMetaData);
			lexicon.query(words);
			flushLexiconFile();
		}
		return t;
	}
	
	@Override
	public String getDQLFieldsAttr(String dql, String user) {
		return null;
	}

	/**
	 * The lexicon's presence is the guard, but the word names come from lexiconConfig; setLexicon
	 * fills both from one file.
	 */
	public ArrayList<String> searchListWords() {
		if (lexicon == null) {
			throw new RuntimeException(ServerMsg.get().getMessage(
					"ServiceImpl.invalidattr", "lexicon"));
		}
		return lexiconConfig.getWordNames();
	}

	/**
	 * Yields "table.field" of the level's destination, for example "T.F", or null when there is no
	 * destination. Callers keep only results that split into exactly two parts.
	 */
	private String getLevelDest(LevelFunction l) {
		if (l.getDestDim() == null)
			return null;
		return l.getDestDim().getTable().getName() + "."
				+ l.getDestDim().getName();
	}

	public String getMetaDataJSON(String user) throws Exception {
		LogicMetaData lmd = getLogicMetaData();
		Visibility vis = getVisibility(user);
		Dictionary dict = getDictionary();
		return getMetaDataJSON(lmd, vis, dict);
	}

	/**
	 * The top-level keys are written in a fixed order: tables, dims, levels, annexTables,
	 * classTables and editStyles. Each key and string value is wrapped in the <d_q> token, and
	 * names are inserted as they are.
	 */
	public String getMetaDataJSON(LogicMetaData lmd, Visibility vis,
			Dictionary dict) throws Exception {
		// This local flag is always true, so every isDQL branch below runs.
		boolean isDQL = true;
		
		List<com.quatafen.dm.query.metadata.Table> dims = lmd.getDimList();
		new ArrayList<com.quatafen.dm.query.metadata.Table>();
		
		if (isDQL && dims != null) {
			for (int i = 0; i < dims.size(); i++) {
				com.quatafen.dm.query.metadata.Table l = dims.get(i);
			}
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("{<d_q>tables<d_q>:[");
		// A copy of the table list is taken so that the tables section and the annex section
		// iterate the same tables.
		List<com.quatafen.dm.query.metadata.Table> tl = new ArrayList<com.quatafen.dm.query.metadata.Table>();
		List<com.quatafen.dm.query.metadata.Table> tl1 = lmd.getTableList();
		if (tl1 != null) {
			for (int i = 0; i < tl1.size(); i++) {
				tl.add(tl1.get(i));
			}
		}
		int tCount = 0;
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			// tvis controls only the hide key. The table itself is written whether or not it is
			// visible.
			int tvis = checkTableVisible(vis, t.getName(), lmd);
			if (tCount > 0)
				sb.append(",");
			tCount++;
			// The display name comes from the dictionary item whose object name matches, falling
			// back to the table's own name.
			TableItem ti = findTableItem(dict, t.getName());
			sb.append("{<d_q>name<d_q>:<d_q>").append(t.getName() + "<d_q>");
			sb.append(",<d_q>dispName<d_q>:<d_q>" + (ti == null ? t.getName() : ti.getName())
					+ "<d_q>");
			sb.append(",<d_q>type<d_q>:<d_q>" + t.getType());
			sb.append("<d_q>,<d_q>desc<d_q>:<d_q><d_q>");
			sb.append(tvis == 1 ? ",<d_q>hide<d_q>:1" : "");
			sb.append(",<d_q>fields<d_q>:[");
			List<Field> fl = t.getFieldList();
			int fCount = 0;
			if (fl != null) {
				for (int j = 0; j < fl.size(); j++) {
					Field f = fl.get(j);
					int fvis = checkFieldVisible(vis, t.getName(), f.getName(), lmd);
					// tl is a copy of tl1, so the size test always holds, and a field is skipped
					// exactly when checkFieldVisible returns 0. With a visibility present, that
					// includes every field of a table the visibility does not list.
					if (i < tl1.size() && fvis == 0)
						continue;
					if (fCount > 0)
						sb.append(",");
					fCount++;
					DataItem fi = findDataItem(ti, f.getName());
					String dim = "";
					// dim holds the name of the table that owns the field's dimension field. It
					// stays empty when the field has no dimension.
					if (f.getDim() != null && isDQL) {
						dim = f.getDim().getTable().getName();
						if (dim == null || dim.length() == 0) {
							dim = f.getDim().getTable().getName() + "." + f.getDim().getName();
						}

					}
					sb.append("{<d_q>name<d_q>:<d_q>" + f.getName() + "<d_q>");
					sb.append(",<d_q>type<d_q>:" + convertType(f.getDataType()));
					if (fi != null) {
						sb.append(",<d_q>dispName<d_q>:<d_q>" + fi.getName()
								+ "<d_q>,<d_q>aliases<d_q>:<d_q>"
								+ (fi.alias == null ? "" : fi.alias) + "<d_q>");
						sb.append(",<d_q>aggrs<d_q>:[");
						List<AggrItem> aggrs = fi.getAggrItemList();
						if (aggrs != null) {
							for (int p = 0; p < aggrs.size(); p++) {
								if (p > 0)
									sb.append(",");
								String mm = "";
								// Aggregation modes map as follows: 0 sum, 1 avg, 2 max, 3 min, 4
								// count, 5 countd. Any other mode writes an empty aggr.
								int m = aggrs.get(p).getMode();
								if (m == 1)
									mm = "avg";
								else if (m == 4)
									mm = "count";
								else if (m == 5)
									mm = "countd";
								else if (m == 0)
									mm = "sum";
								else if (m == 2)
									mm = "max";
								else if (m == 3)
									mm = "min";
								String aa = aggrs.get(p).getAlias();
								if (aa == null)
									aa = "";
								sb.append("{<d_q>aggr<d_q>:<d_q>"
										+ mm
										+ "<d_q>,<d_q>name<d_q>:<d_q>"
										+ aggrs.get(p).getName()
										+ "<d_q>,<d_q>aliases<d_q>:<d_q>" + aa
										+ "<d_q>}");
							}
						}
						sb.append("]");
						sb.append(",<d_q>edit<d_q>:<d_q><d_q>");
						sb.append(",<d_q>format<d_q>:<d_q>" + (fi.getFormat() == null ? "" : fi.getFormat()) + "<d_q>");
					}
					sb.append(",<d_q>pk<d_q>:" + (f.isPrimary() ? 1 : 0)
							+ ",<d_q>dim<d_q>:<d_q>" + dim + "<d_q>");
					String dt = getRefTableName(vis, f, lmd);
					if (dt != null)
						sb.append(",<d_q>destTable<d_q>:<d_q>" + dim + "<d_q>");

					// The field's own level functions are used, or its dimension field's functions
					// when the field has none.
					List<LevelFunction> ll = f.getLevelFunctionList();
					if (isDQL && (ll == null || ll.size() == 0)
							&& f.getDim() != null) {
						ll = f.getDim().getLevelFunctionList();
					}
					if (ll != null && ll.size() > 0) {
						Field d1 = f.getDim();
						sb.append(",<d_q>destLevels<d_q>:[");
						boolean first = true;
						for (int k = 0; k < ll.size(); k++) {
							LevelFunction l = ll.get(k);
							if (l.getDestDim() != null) {
								String d2 = l.getDestDim().getName();
								String destSrc = getLevelDest(l);
								if (destSrc != null) {
									String[] dest = destSrc.split("\\.");
									if (dest.length == 2) {
										if (!first)
											sb.append(",");
										sb.append("{<d_q>name<d_q>:<d_q>"
												+ l.getName() + "<d_q>");
										// type 1 marks a level whose destination field has the
										// same name as the field's dimension field.
										if (d1 != null && d1.getName().equals(d2))
											sb.append(",<d_q>type<d_q>:1");
										sb.append(",<d_q>dest<d_q>:<d_q>"
												+ destSrc + "<d_q>}");
										first = false;
									}
								}
							}
						}
						sb.append("]");
					}

					sb.append("}");

				}
			}
			// A foreign key is written only if getRefTableName resolves a table or an annex main
			// table exists. In the second case hide is 1. A key matching neither is skipped, and
			// fCount keeps the commas right.
			List<ForeignKey> fkl = t.getForeignKeyList();
			sb.append("],<d_q>fks<d_q>:[");
			if (isDQL && fkl != null) {
				fCount = 0;
				for (int j = 0; j < fkl.size(); j++) {
					ForeignKey fk = fkl.get(j);
					boolean pseud = false;
					String dt = getRefTableName(vis, fk, lmd);
					if (dt == null) {
						dt = getAnnexMainTableName(vis, fk);
						if (dt == null)
							continue;
						pseud = true;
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
					sb.append(",<d_q>desc<d_q>:<d_q><d_q>");
					DataItem fi = findDataItem(ti, fk.getName());
					if (fi != null) {
						sb.append(",<d_q>dispName<d_q>:<d_q>" + fi.getName()
								+ "<d_q>,<d_q>aliases<d_q>:<d_q>"
								+ (fi.alias == null ? "" : fi.alias) + "<d_q>");
						sb.append(",<d_q>aggrs<d_q>:[");
						List<AggrItem> aggrs = fi.getAggrItemList();
						if (aggrs != null) {
							for (int p = 0; p < aggrs.size(); p++) {
								if (p > 0)
									sb.append(",");
								String mm = "";
								int m = aggrs.get(p).getMode();
								if (m == 1)
									mm = "avg";
								else if (m == 4)
									mm = "count";
								else if (m == 5)
									mm = "countd";
								else if (m == 0)
									mm = "sum";
								else if (m == 2)
									mm = "max";
								else if (m == 3)
									mm = "min";
								String aa = aggrs.get(p).getAlias();
								if (aa == null)
									aa = "";
								sb.append("{<d_q>aggr<d_q>:<d_q>"
										+ mm
										+ "<d_q>,<d_q>name<d_q>:<d_q>"
										+ aggrs.get(p).getName()
										+ "<d_q>,<d_q>aliases<d_q>:<d_q>" + aa
										+ "<d_q>}");
							}
						}
						sb.append("]");
						sb.append(",<d_q>format<d_q>:<d_q>" + (fi.getFormat() == null ? "" : fi.getFormat()) + "<d_q>");
					}

					sb.append(",<d_q>fields<d_q>:[");
					List fkfl = fk.getFieldNameList();
					for (int k = 0; k < fkfl.size(); k++) {
						if (k > 0)
							sb.append(",");
						sb.append("<d_q>" + fkfl.get(k).toString() + "<d_q>");
					}
					sb.append("]}");
				}
			}
			sb.append("],<d_q>subTables<d_q>:[");
			// Each detail table is listed with the names of all its foreign keys joined by commas,
			// for example "fk1,fk2".
			List<com.quatafen.dm.query.metadata.Table> mdList = t.getDetailTableList();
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
		}
		sb.append("],<d_q>dims<d_q>:[");
		if (isDQL && dims != null) {
			boolean first = true;
			for (int i = 0; i < dims.size(); i++) {
				com.quatafen.dm.query.metadata.Table l = dims.get(i);
				// Only dimension tables with exactly one primary key field are written. A
				// dimension with a composite key is left out entirely.
				if (l.getPK().size() == 1) {
					Field pkf = l.getPKFieldByName(l.getPK()
							.get(0));
					if (!first)
						sb.append(",");
					first = false;
					String dn = l.getName();
					sb.append("{<d_q>name<d_q>:<d_q>").append(dn)
							.append("<d_q>");
					// The dt key is written only for a nonzero dimension type, and exp is always
					// empty.
					if (l.getDimType() != 0) {
						sb.append(",<d_q>dt<d_q>:<d_q>").append(l.getDimType())
								.append("<d_q>,<d_q>exp<d_q>:<d_q>")
								.append("").append("<d_q>");

					}

					DimItem di = findDimItem(dict, dn, l.getName() + "." + l.getName());
					if (di != null) {
						sb.append(",<d_q>dispName<d_q>:<d_q>" + di.getName() + "<d_q>");

						// Code and display columns resolve through the dictionary into underlying
						// names. With titles empty, cc {"area","code"} and dc {"area","name"} give
						// "SELECT t1.code AS code, t1.name AS name FROM area t1 ORDER BY t1.code
						// ASC".
						String[] cc = resolveFieldRef(lmd, dict, l.getName() + "."
								+ di.getCodeCol());
						String[] dc = resolveFieldRef(lmd, dict, l.getName() + "."
								+ di.getDispCol());

						String ct = di.getCodeTitle();
						String dt = di.getDispTitle();
						if (cc != null) {
							String d = "";
							if (ct == null || ct.trim().length() == 0) {
								ct = cc[1];
							} else {
								ct = ct.trim();
							}

							String sql = "SELECT t1." + cc[1] + " AS " + ct
									+ "";
							boolean hasDisp = false;
							if (dc != null) {
								d = dc[1];
								if (dt == null || dt.trim().length() == 0) {
									dt = dc[1];
								} else {
									dt = dt.trim();
								}
								sql += ", t1." + dc[1] + " AS " + dt;
								hasDisp = true;
							}
							// The item key is written before the table text is wrapped and its
							// quotes are replaced, so item.table keeps the raw text.
							sb.append(",<d_q>item<d_q>:{<d_q>table<d_q>:<d_q>"
									+ cc[0] + "<d_q>,<d_q>code<d_q>:<d_q>"
									+ cc[1] + "<d_q>,<d_q>disp<d_q>:<d_q>" + d
									+ "<d_q>}");

							// A table expression containing "select" in any letter case is wrapped
							// in parentheses so it works as a derived table after FROM.
							if (cc[0].toLowerCase().indexOf("select") >= 0) {
								cc[0] = "(" + cc[0] + ")";
							}

							cc[0] = cc[0].replaceAll("\'", "<sq>").replaceAll(
									"\"", "<dq>");
							sql += " FROM " + cc[0] + " t1 ORDER BY t1."
									+ cc[1] + " ASC";
							Logger.debug("DIM SQL : " + sql);
							
							// The sql key is written only when a display column was also resolved;
							// a code column alone yields just the item key.
							if(hasDisp)
								sb.append(",<d_q>sql<d_q>:<d_q>" + sql
										+ "<d_q>,<d_q>code<d_q>:<d_q>" + cc[1]
										+ "<d_q>");
						} else {
							// Without a resolvable code column, the dimension's constants are
							// written under vs, joined by "r,q".
							List consts = di.getConstList();
							if (consts != null && consts.size() > 0) {
								sb.append(",<d_q>vs<d_q>:<d_q>");
								for (int a = 0; a < consts.size(); a++) {
									if (a > 0)
										sb.append("r,q");
									sb.append(consts.get(a).toString());
								}
								sb.append("<d_q>");
							}
						}
					}

					sb.append(",<d_q>table<d_q>:<d_q>"
							+ l.getName()
							+ "<d_q>,<d_q>field<d_q>:<d_q>"
							+ l.getPK().get(0)
							+ "<d_q>");
					// Dimension levels also carry the formula, with single and double quotes
					// replaced by <sq> and <dq> as in the SQL.
					List<LevelFunction> ll = pkf.getLevelFunctionList();
					if (ll != null && ll.size() > 0) {
						sb.append(",<d_q>destLevels<d_q>:[");
						boolean f = true;
						for (int k = 0; k < ll.size(); k++) {
							LevelFunction lvl = ll.get(k);
							String destSrc = getLevelDest(lvl);
							if (destSrc != null) {
								String[] dest = destSrc.split("\\.");
								if (dest.length == 2) {
									if (!f)
										sb.append(",");
									sb.append("{<d_q>name<d_q>:<d_q>"
											+ lvl.getName() + "<d_q>,<d_q>dest<d_q>:<d_q>"
											+ destSrc + "<d_q>,<d_q>formula<d_q>:<d_q>"
											+ (lvl.getFormula().replaceAll("\'", "<sq>")
													.replaceAll("\"", "<dq>")) + "<d_q>}");
									f = false;
								}
							}
						}
						sb.append("]");
					}
					sb.append("}");
				}
			}
		}
		// levels is always written as an empty array, and annexTables opens right after it.
		sb.append("],<d_q>levels<d_q>:[");
		sb.append("],<d_q>annexTables<d_q>:[");
		boolean firstT = true;
		List dealTables = new ArrayList();
		// Only annex groups of two or more tables are written. dealTables records every visible
		// table already written, so a group reached again through a later member is skipped. For
		// example, A with annex list [A, B] writes the group, and B is skipped afterwards.
		// Invisible members are neither written nor recorded.
		for (int i = 0; i < tl.size(); i++) {
			com.quatafen.dm.query.metadata.Table ti = tl.get(i);
			List<com.quatafen.dm.query.metadata.Table> l = ti.getAnnexTableList();
			if (l != null && l.size() >= 2 && dealTables.indexOf(ti.getName()) < 0) {
				if (!firstT)
					sb.append(",");
				firstT = false;
				sb.append("[");
				boolean first = true;
				for (int j = 0; j < l.size(); j++) {
					String t = l.get(j).getName();
					if (checkTableVisible(vis, t, lmd) == 0)
						continue;
					if (!first)
						sb.append(",");
					first = false;
					com.quatafen.dm.query.metadata.Table table = lmd
							.getTableByName(t);
					List<Field> fl = table.getPKFieldList();
					dealTables.add(t);
					sb.append("{<d_q>name<d_q>:<d_q>" + t + "<d_q>,<d_q>pks<d_q>:[");
					if (fl != null) {
						for (int k = 0; k < fl.size(); k++) {
							if (k > 0)
								sb.append(",");
							sb.append("<d_q>" + fl.get(k).getName()
									+ "<d_q>");
						}
					}
					sb.append("]}");
				}
				sb.append("]");
			}
		}

		// For each class item, tables are matched by display name and kept only if visible. Their
		// fields are matched by display name and dropped when invisible. locators is always empty.
		sb.append("],<d_q>classTables<d_q>:[");
		if (dict != null) {
			List<ClassItem> cil = dict.getClassItemList();
			//分类表
			if (cil != null) {
				for (int i = 0; i < cil.size(); i++) {
					StringBuffer sb1 = new StringBuffer();
					ClassItem ci = cil.get(i);
					sb1.append("{<d_q>name<d_q>:<d_q>" + ci.getName()
							+ "<d_q>,<d_q>tables<d_q>:[");
					List<TableItem> ts1 = ci.getTableItemList();
					boolean first = true;
					if (ts1 != null) {
						for (int j = 0; j < ts1.size(); j++) {
							TableItem t1 = ts1.get(j);
							TableItem t2 = getTableItemByName(dict,
									t1.getName());
							if (t2 == null)
								continue;
							if (checkTableVisible(vis, t2.getObjectName(),
									lmd) != 2)
								continue;
							if (!first)
								sb1.append(",");
							first = false;
							sb1.append("{<d_q>name<d_q>:<d_q>"
									+ t2.getObjectName()
									+ "<d_q>,<d_q>fields<d_q>:[");
							List<DataItem> f1 = t1.getDataItemList();
							List<DataItem> f2 = t2.getDataItemList();
							if (f1 != null) {
								boolean ffirst = true;
								for (int k = 0; k < f1.size(); k++) {
									DataItem d1 = f1.get(k);
									DataItem d2 = getDataItemByName(f2,
											d1.getName());
									if (d2 == null)
										continue;
									if (checkFieldVisible(vis, t2.getObjectName(),
											d2.getObjectName(), lmd) == 0)
										continue;
									if (!ffirst)
										sb1.append(",");
									else
										ffirst = false;
									sb1.append("<d_q>" + d2.getObjectName()
											+ "<d_q>");
								}
							}
							sb1.append("],<d_q>locators<d_q>:[");
							sb1.append("]}");
						}
					}
					sb1.append("]");

					sb1.append(",<d_q>dims<d_q>:[");

					List<String> dis = ci.getDimItemNameList();
					List<DimItem> fil = dict.getDimItemList();
					if (isDQL && dis != null) {
						for (int j = 0; j < dis.size(); j++) {
							DimItem dij = getDimItemByName(fil, dis.get(j));
							if (dij == null)
								continue;
							// The comma decision reads the last character, so no comma follows the
							// opening bracket.
							if (sb1.charAt(sb1.length() - 1) != '[')
								sb1.append(",");
							sb1.append("<d_q>" + dij.getDimName().toString() + "<d_q>");
						}
					}
					sb1.append("]}");
					// Every class item emits an object, so a comma is needed before each one after
					// the first.
					if (i > 0)
						sb.append(",");
					sb.append(sb1.toString());
				}
			}
		}
		sb.append("],<d_q>editStyles<d_q>:[");
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * 返回0表示不可见，2表示可见
	 */
	private int checkFieldVisible(Visibility vis, String t, String f,
			LogicMetaData lmd) {
		if (vis == null)
			return 2;
		List<TableVisibility> tvl = vis.getTableVisibilityList();
		for (int i = 0; i < tvl.size(); i++) {
			TableVisibility tv = tvl.get(i);
			if (t.equals(tv.getName())) {
				List inv = tv.getInvisibleFieldList();
				if (inv == null)
					return 2;
				if (inv.contains(f))
					return 0;
				return 2;
			}
		}
		return 0;
	}

	/**
	 * The match is on the display name getName, unlike findTableItem, which matches the object
	 * name. d must not be null; the classTables section calls this only when dict is non-null.
	 */
	public static TableItem getTableItemByName(Dictionary d, String name) {
		List<TableItem> l = d.getTableItemList();
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).getName().equals(name))
				return l.get(i);
		}
		return null;
	}

	/**
	 * The first item whose display name equals name wins. ds must not be null.
	 */
	public static DataItem getDataItemByName(List<DataItem> ds, String name) {
		for (int i = 0; i < ds.size(); i++) {
			if (ds.get(i).getName().equals(name))
				return ds.get(i);
		}
		return null;
	}

	/**
	 * Matches on getName, whereas findDimItem matches on getDimName. The first match wins.
	 */
	public static DimItem getDimItemByName(List<DimItem> ds, String name) {
		for (int i = 0; i < ds.size(); i++) {
			if (ds.get(i).getName().equals(name))
				return ds.get(i);
		}
		return null;
	}
}
