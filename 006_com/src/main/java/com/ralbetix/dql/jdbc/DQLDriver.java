/*
 * JDBC Driver that registers an instance with DriverManager when the class loads and turns URLs
 * starting with URL_PREFIX into DQLConnection objects. connect runs parseUrl, which splits the URL
 * into host and port lists, a service name, a remote flag and merged properties, and returns them
 * in a Vector whose fixed slot order connect and getPropertyInfo both rely on. Remote URLs go
 * straight to a networked DQLConnection. Otherwise loadConfig fills brirotecConfig once per driver
 * instance, the serial number is checked through SplEditorSE, and the logic metadata plus the
 * optional dictionary, visibility and macro files are read before a local DQLConnection is built.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Escape;
import com.quatafen.common.IOUtils;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.LocalFile;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.MacroList;
import com.quatafen.dm.query.metadata.MacroManager;
import com.quatafen.dm.query.metadata.UserMacro;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DQLDriver implements Driver, Serializable {
  private static final long serialVersionUID = 1L;
  public static final long START_TIME = System.currentTimeMillis();
  /**
   * 2 * 1000 * 60 * 60 * 24 = 172,800,000 milliseconds; this field is public and static, and
   * connect sets it to -1 for the whole JVM when SplEditorSE.isSign0() returns false.
   */
  public static long overTime = 2 * 1000 * 60 * 60 * 24; // 2天

  private static final String KEY_USER = "user";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_QUERY_MODE = "querymode"; // DQL/SQL
  private static final String KEY_DEBUG_MODE = "debugmode"; // true/false
  private static final String KEY_CONFIG = "config";
  private static final String KEY_GLMD = "glmd";
  private static final String KEY_GDCT = "gdct";
  private static final String KEY_GVSB = "gvsb";
  /**
   * The value of this parameter is the name of a system property that holds the home directory,
   * not the directory itself.
   */
  public static final String KEY_HOME = "home"; // 如果需要使用相对路径，则首先从系统中定义的HOME取绝对路径。
  public static final String KEY_MACRO = "macro";

  private static final String QUERY_MODE_SQL = "sql";

  // 注册DQLDriver
  static {
    // A registration failure is only logged, so the class still loads and the driver can still be
    // constructed directly.
    try {
      DriverManager.registerDriver(new DQLDriver());
    } catch (SQLException e) {
      JDBCUtil.log("Can't register LogicDriver.");
    }
  }

  public DQLDriver() {
    JDBCUtil.log("DQLDriver-1");
  }

  /**
   * 获取逻辑数据库连接
   * 
   * @param url 连接器的URL，必须为以下格式： jdbc:ralbetix:dql://<host>:<port>/[serviceName][?[property=value][&property=value][&...]
   * @param info 连接器的属性列表，在URL中未定义的参数可以在此列表中指定，已在URL中指定的参数如果在此列表中后面也定义了，则以此列表中的为准
   * @return
   * @exception SQLException 连接异常
   */
  public Connection connect(String url, Properties info) throws SQLException {
    JDBCUtil.log("DQLDriver-2");

    // Returning null for a URL this driver does not accept lets DriverManager move on to other
    // registered drivers, as the JDBC contract expects.
    if (!acceptsURL(url)) {
      return null;
    }

    // 解析参数
    Vector vals = parseUrl(url, info);
    List<String> hostList = null;
    List<Integer> portList = null;
    String serviceName = null;
    boolean isRemote = false;
    Properties urlParams;

    if (vals != null) {
      hostList = (List<String>) vals.get(0);
      portList = (List<Integer>) vals.get(1);
      serviceName = (String) vals.get(2);
      isRemote = (Boolean) vals.get(3);
      urlParams = (Properties) vals.get(4);
    } else {
      urlParams = new Properties();
    }

    String user = null;
    String password = null;
    String queryMode = null;

    // urlParams already holds URL query values overridden by non-empty info entries, so these
    // reads see the merged result.
    user = urlParams.getProperty(KEY_USER);
    password = urlParams.getProperty(KEY_PASSWORD);
    queryMode = urlParams.getProperty(KEY_QUERY_MODE);
    String sDebugMode = urlParams.getProperty(KEY_DEBUG_MODE);

    if (StringUtils.isValidString(queryMode) == false) {
      queryMode = urlParams.getProperty(KEY_QUERY_MODE);
    }

    if (StringUtils.isValidString(sDebugMode) == false) {
      sDebugMode = urlParams.getProperty(KEY_DEBUG_MODE);
    }

    boolean isDqlMode = true;
    // SQL查询模式
    if (QUERY_MODE_SQL.equalsIgnoreCase(queryMode)) {
      isDqlMode = false;
    }

    // Boolean.parseBoolean gives true only for true ignoring case, and the result is stored in the
    // static JDBCUtil.isDebugMode, which changes debug output for every connection in the JVM, not
    // just this one.
    if (StringUtils.isValidString(sDebugMode)) {
      try {
        boolean isDebugMode = Boolean.parseBoolean(sDebugMode);
        // 全局共享
        JDBCUtil.isDebugMode = isDebugMode;
      } catch (Exception e) {
      }
    }

    try {
      // isRemote is true only when parseUrl found at least one host:port pair before a
      // service-name slash.
      if (isRemote) {
        String[] hosts = null;
        int[] posts = null;
        LogicMetaData lmd = null;

        hosts = new String[hostList.size()];
        posts = new int[portList.size()];

        for (int i = 0; i < hostList.size(); i++) {
          hosts[i] = hostList.get(i);
        }
        for (int i = 0; i < portList.size(); i++) {
          posts[i] = portList.get(i);
        }

        return new DQLConnection(this, hosts, posts, serviceName, user, password, isDqlMode, url);
      } else {
        String sconfig = urlParams.getProperty(KEY_CONFIG);
        String homeKey = urlParams.getProperty(KEY_HOME);
        String home = null;
        // home is resolved from the system property named by the home parameter; an unset or
        // invalid property leaves home null for all of the file lookups below.
        if (StringUtils.isValidString(homeKey)) {
          home = System.getProperty(homeKey);
        }

        if (StringUtils.isValidString(home) == false) {
          home = null;
        }

        // 避免每次生成计算服务都要加载配置文件。
        loadConfig(home, sconfig);

        // Without a loaded configuration no serial number is registered, so the isFree check below
        // decides alone; any failure to set the number is reported with the same localized
        // message.
        if (brirotecConfig != null) {
          String serialNo = brirotecConfig.getRalbetixSerialNo();

          try {
            SplEditorSE.setSerialNo(new int[] { 6, 5 }, serialNo);
          } catch (Exception e) {
            throw new SQLException(IdeSplSEMessage.get().getMessage("sn.novalidsn"));
          }
        }
        // 如果没有验证序列号
        if (SplEditorSE.isFree()) {
          throw new SQLException(IdeSplSEMessage.get().getMessage("sn.novalidsn"));
        }

        if (!SplEditorSE.isSign0()) {
          overTime = -1;
        }
        SplEditorSE.checkSignAndIP();

        // 必须有Lmd，可以没有Vsb，Dct。
        String lmdFile = urlParams.getProperty(KEY_GLMD);
        LogicMetaData lmd = null;

        // The logic metadata file is mandatory; this plain Exception is turned into an
        // SQLException by the outer catch, which keeps its message.
        if (StringUtils.isValidString(lmdFile) == false) {
          throw new Exception(JDBCMessage.get().getMessage("driver.nolmd"));
        }
        // Each stream is closed in a finally block and a close failure is only logged, so a read
        // error from IOUtil still propagates while the stream is released.
        InputStream in = null;
        try {
          in = ConfigUtil.getInputStream(home, lmdFile);
          lmd = IOUtil.readLogicMetaData(in);
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (Exception ex) {
              Logger.error(ex);
            }
          }
        }
        in = null;

        String dctFile = urlParams.getProperty(KEY_GDCT);
        Dictionary dct = null;

        // The dictionary and visibility files are optional; when their keys are absent, dct and
        // vsb stay null and are passed on as null.
        if (StringUtils.isValidString(dctFile)) {
          try {
            in = ConfigUtil.getInputStream(home, dctFile);
            dct = IOUtil.readDictionary(in);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (Exception ex) {
                Logger.error(ex);
              }
            }
          }
        }

        String vsbFile = urlParams.getProperty(KEY_GVSB);
        Visibility vsb = null;

        if (StringUtils.isValidString(vsbFile)) {
          try {
            in = ConfigUtil.getInputStream(home, vsbFile);
            vsb = IOUtil.readVisibility(in);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (Exception ex) {
                Logger.error(ex);
              }
            }
          }
        }

        MacroList macroList = null;
        String macro = urlParams.getProperty(KEY_MACRO);
        // A failure to load macros is logged and swallowed, so the connection is still built, with
        // a null macro list.
        if (StringUtils.isValidString(macro)) {
          macro = macro.trim();
          // 转换为用户自定义宏
          try {
            macroList = readMacroList(macro, user);
          } catch (Exception e) {
            Logger.error(e);
          }
        }

        return new DQLConnection(this, url, user, isDqlMode, lmd, dct, vsb, macroList, brirotecConfig);
      }
    } catch (Exception e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * Opens the macro file through ConfigUtil with a null home only to confirm that it can be found,
   * then lets MacroManager.readFrom load it by name. With a valid user name the list is looked up
   * with mm.get(user). Without one, a list is returned only when the file defines exactly one
   * UserMacro, so zero or several entries give null.
   */
  private MacroList readMacroList(String macroFile, String user) throws Exception {
    InputStream in = null;
    try {
      try {
        in = ConfigUtil.getInputStream(null, macroFile);
      } catch (Exception ex) {
        throw new SQLException(ex.getMessage(), ex);
      }

      // A null stream is treated as a missing file and reported with the file name in the message.
      if (in == null) {
        throw new SQLException(JDBCMessage.get()
            .getMessage("connection.filenotfound", macroFile));
      }

      MacroManager mm = new MacroManager();
      mm.readFrom(macroFile);
      if (StringUtils.isValidString(user)) {
        return mm.get(user);
      } else {
        if (mm.userMacroList != null && mm.userMacroList.size() == 1) {
          UserMacro um = mm.userMacroList.get(0);
          if (um != null) {
            return um.getMacroList();
          }
        }
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    }
    return null;
  }

  private final String URL_FORMAT = "jdbc:esproc:dql://[host]:[port],[host]:[port],.../[serviceName]?" +
      "querymode=[dql|sql]" + "&[&user={userName}]&[password={password}]";
  /**
   * acceptsURL compares this prefix case-sensitively, and parseUrl strips exactly its length
   * before parsing.
   */
  private final String URL_PREFIX = "jdbc:ralbetix:dql://";

  /**
   * 判断指定的URL地址是否符合esProc的URL地址标准
   * 
   * @param url URL地址。
   * @throws SQLException 当出现异常时抛出
   * @return true 符合
   */
  public boolean acceptsURL(String url) throws SQLException {
    JDBCUtil.log("DQLDriver-3");

    if (StringUtils.isValidString(url) == false) {
      return false;
    }

    if (url.startsWith(URL_PREFIX)) {
      return true;
    }
    return false;
  }

  /**
   * 就URL地址而言，获取连接器的属性信息，参考DQLDriver.connect方法的说明
   * 
   * @param url 连接器的URL，必须符合ESProc的URL标准，URL格式为：
   *        jdbc:ralbetix:dql://<host>:<port>/[serviceName][?[property=value][&property=value][&...]
   * @param info 连接器的属性列表
   * 
   * @return 属性列表
   * 
   * @exception SQLException
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    JDBCUtil.log("DQLDriver-4");

    if (acceptsURL(url) == false) {
      // URL地址不合法
      return new DriverPropertyInfo[0];
    }

    // 解析参数
    Vector vals = parseUrl(url, info);

    boolean isRemote = false;
    Properties urlParams = null;
    if (vals != null) {
      isRemote = (Boolean) vals.get(3);
      urlParams = (Properties) vals.get(4);
    }

    DriverPropertyInfo[] dpis;
    // Remote URLs report only querymode, user and password. Local URLs report six keys, and glmd
    // is the only one marked required, which matches connect, where a missing glmd aborts the
    // connection.
    if (isRemote) {
      dpis = new DriverPropertyInfo[3];
      dpis[0] = createPropertyInfo(urlParams, KEY_QUERY_MODE);
      dpis[1] = createPropertyInfo(urlParams, KEY_USER);
      dpis[2] = createPropertyInfo(urlParams, KEY_PASSWORD);
    } else {
      dpis = new DriverPropertyInfo[6];
      dpis[0] = createPropertyInfo(urlParams, KEY_QUERY_MODE);
      dpis[1] = createPropertyInfo(urlParams, KEY_GLMD);
      dpis[1].required = true;
      dpis[2] = createPropertyInfo(urlParams, KEY_GDCT);
      dpis[3] = createPropertyInfo(urlParams, KEY_GVSB);
      dpis[4] = createPropertyInfo(urlParams, KEY_CONFIG);
      dpis[5] = createPropertyInfo(urlParams, KEY_MACRO);
    }

    return dpis;
  }

  private DriverPropertyInfo createPropertyInfo(Properties urlParams, String key) {
    return new DriverPropertyInfo(key, urlParams.getProperty(key));
  }

  /**
   * 获取当前连接器的主版本号
   * 
   * @return 主版本号
   */
  public int getMajorVersion() {
    JDBCUtil.log("DQLDriver-5");
    return 1;
  }

  /**
   * 获取当前连接器的次版本号
   * 
   * @return 次版本号
   */
  public int getMinorVersion() {
    JDBCUtil.log("DQLDriver-6");
    return 0;
  }

  /**
   * 判断当前连接器是否完全符合JDBC标准
   * 
   * @return 是否完全符合JDBC标准
   */
  public boolean jdbcCompliant() {
    JDBCUtil.log("DQLDriver-7");
    return true;
  }

  /**
   * 获取父级Logger
   * 
   * @return 父级Logger
   */
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    JDBCUtil.log("DQLDriver-8");
    return null;
  }

  private List<String> validParamNames = null;

  /**
   * Synchronized on the driver so that the list is built only once even when several threads
   * connect at the same time; later calls return the same list.
   */
  protected synchronized List<String> getValidParamNames() {
    if (validParamNames == null) {
      validParamNames = new ArrayList<String>();
      validParamNames.add(KEY_USER.toLowerCase());
      validParamNames.add(KEY_PASSWORD.toLowerCase());
      validParamNames.add(KEY_QUERY_MODE.toLowerCase());
      validParamNames.add(KEY_DEBUG_MODE.toLowerCase());
      validParamNames.add(KEY_GLMD.toLowerCase());
      validParamNames.add(KEY_GVSB.toLowerCase());
      validParamNames.add(KEY_GDCT.toLowerCase());
      validParamNames.add(KEY_CONFIG.toLowerCase());
      validParamNames.add(KEY_HOME.toLowerCase());
      validParamNames.add(KEY_MACRO.toLowerCase());
    }
    return validParamNames;
  }

  private Vector parseUrl(String urlString, Properties info) throws SQLException {
    // 去掉前缀“jdbc:ralbetix:dql://”
    urlString = urlString.substring(URL_PREFIX.length());

    List<String> hostList = new ArrayList<String>();
    List<Integer> portList = new ArrayList<Integer>();
    String serviceName = null;
    boolean isRemote = false;

    Properties urlParams = info;

    if (StringUtils.isValidString(urlString) == false) {
      // 直接使用第二个参数，可以为空。
    } else {
      // 去掉空格
      urlString = urlString.trim();

      // 检查是否存在参数
      int pIndex = urlString.indexOf("?");
      String host = null;
      // Query parameters are split off only when ? is followed by at least one character. A
      // trailing ? stays in the host part and info is then used unmerged; for example, h:1/svc?
      // gives the service name svc?.
      if (pIndex > -1 && pIndex < (urlString.length() - 1)) {
        // “?”后面还有字符，解析为参数
        if (pIndex > -1) {
          host = urlString.substring(0, pIndex);
        }
        String paramStr = urlString.substring(pIndex + 1); // 不能把“?”代入，所以+1
        urlParams = getProperties(paramStr, info);
      } else { // 不存在参数
        host = urlString;
      }
      String strIpPorts = null;
      if (StringUtils.isValidString(host)) {
        // Backslashes become forward slashes, so a backslash before the service name is parsed
        // like a slash.
        host = host.replaceAll("\\\\", "/"); // 防止出现反斜杠情况
        int sIndex = host.indexOf("/");
        // Hosts are read only when a slash is followed by a service name. h1:8281/svc yields host
        // h1, port 8281 and service svc, while h1:8281 or h1:8281/ leaves strIpPorts null, so no
        // hosts are found and the URL is treated as local.
        if (sIndex > -1 && sIndex < (host.length() - 1)) {
          // 检查是否存在服务名
          if (sIndex > -1) {
            strIpPorts = host.substring(0, sIndex);
          }
          serviceName = host.substring(sIndex + 1); // 不能把“/”代入，所以+1
        } else {
          serviceName = null;
        }
      }
      if (StringUtils.isValidString(strIpPorts)) {
        String[] ipPorts = strIpPorts.split(",");
        if (ipPorts != null) {
          for (String ipPort : ipPorts) {
            // lastIndexOf splits at the final colon, so only the last segment is the port. An
            // entry with no colon, or with a colon first, is skipped silently, and a non-numeric
            // port aborts parsing with an SQLException.
            int splitIndex = ipPort.lastIndexOf(":");
            if (splitIndex > 0) {
              // 此处是IP端口的模式
              String sip = ipPort.substring(0, splitIndex);
              String shost = ipPort.substring(splitIndex + 1);
              try {
                hostList.add(sip.trim());
                portList.add(new Integer(shost.trim()));
              } catch (Exception ex) {
                throw new SQLException("URL format is incorrect.");
              }
            }
          }
        }
      }
    }

    // 如果存在IP和端口，认为是远程模式
    isRemote = !hostList.isEmpty() && !portList.isEmpty() && hostList.size() == portList.size();

    // The method always returns this five-slot Vector, and connect and getPropertyInfo read the
    // slots by these fixed indices.
    Vector<Object> vals = new Vector<Object>();

    vals.add(hostList);// 0
    vals.add(portList);// 1
    vals.add(serviceName);// 2
    vals.add(Boolean.valueOf(isRemote));// 3
    vals.add(urlParams);// 4
    return vals;
  }

  /**
   * 生成URL的参数
   * 
   * @param url
   * @param info
   * @return
   */
  protected Properties getProperties(String url, Properties info) {
    Properties props = new Properties();

    if (url != null) {
      List<String> paramNames = getValidParamNames();
      String[] parts = url.split("&");
      for (String part : parts) {
        for (String paramName : paramNames) {
          int index = part.toLowerCase().indexOf(paramName + "=");
          if (index < 0) {
            continue;
          }
          String key = part.substring(index, index + paramName.length()).toLowerCase();
          String value = part.substring(index + paramName.length() + 1);
          // Keys and values are URL-decoded as UTF-8; a part that fails to decode is logged and
          // skipped without stopping the others.
          try {
            key = URLDecoder.decode(key, StandardCharsets.UTF_8.toString());
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
          } catch (Exception ex) {
            Logger.warn("Invalid URL parameter: " + part);
            continue;
          }
          props.put(key, value);
        }
      }
    }

    // Entries from info are copied afterwards, so they replace URL values for the same key. Their
    // keys keep their own case, and because Properties is case-sensitive, an info key USER does
    // not replace a URL key user.
    if (info != null) {
      Iterator it = info.keySet().iterator();
      while (it.hasNext()) {
        Object o = it.next();
        if (StringUtils.isValidString(o)) {
          String key = (String) o;
          String val = info.getProperty(key);
          if (StringUtils.isValidString(val)) {
            props.put(key, val);
          }
        }
      }
    }

    return props;
  }

  private BrirotecConfig brirotecConfig = null;
  private static final String DEFAULT_CONFIG_FILE = "brirotecConfig.xml";
  /**
   * 当前加载的配置文件名，没有加载时为null。
   */
  protected String currentConfig = null;

  /**
   * 加载配置文件。
   * 
   * @param home String 相对路径的根目录
   * @param sconfig String 配置文件名
   * @return boolean true 执行了加载文件，否则不处理。
   */
  protected boolean loadConfig(String home, String sconfig) throws SQLException {
    // 如果配置已经加载，不做处理。
    if (brirotecConfig != null) {
      // Once a configuration is loaded, a request naming a different file (compared ignoring case)
      // only logs that the configuration loads once, and the loaded one stays in use; false then
      // signals that nothing was loaded.
      if (StringUtils.isValidString(sconfig)) {
        if (currentConfig == null || currentConfig.equalsIgnoreCase(sconfig) == false) {
          Logger.info(JDBCMessage.get()
              .getMessage("server.configloadonce"));
        }
      }
      return false;
    }

    InputStream is = null;
    String fileName = sconfig;
    try {
      if (StringUtils.isValidString(sconfig)) {
        sconfig = sconfig.trim();
        // Surrounding double quotes are removed with escape handling through
        // Escape.removeEscAndQuote; single quotes are removed by simply dropping the first and
        // last characters.
        if (sconfig.startsWith("\"") && sconfig.endsWith("\"")) {
          sconfig = Escape.removeEscAndQuote(sconfig, '\"');
        } else if (sconfig.startsWith("\'") && sconfig.endsWith("\'")) {
          sconfig = sconfig.substring(1, sconfig.length() - 1);
        }
        fileName = sconfig;
        is = ConfigUtil.getInputStream(home, sconfig);
      } else {
        is = findResource(DEFAULT_CONFIG_FILE);
        fileName = DEFAULT_CONFIG_FILE;
      }
    } catch (Exception ex) {
    }

    // Any exception while locating the file is swallowed above, so is stays null and the case is
    // handled like a missing file.
    if (is != null) {
      try {
        brirotecConfig = ConfigUtil.load(is, true, true);
        // Records sconfig after trimming and unquoting; when the default resource was used, it
        // records the original, unusable name.
        currentConfig = sconfig;
        Logger.info(JDBCMessage.get().getMessage("error.configloaded",
            fileName));
        Logger.debug("parallelNum=" + brirotecConfig.getParallelNum());
      } catch (Exception e) {
        String errorMessage = JDBCMessage.get().getMessage("error.loadconfigerror",
            fileName);
        throw new SQLException(errorMessage + " : " + e.getMessage(), e);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e1) {
          }
        }
      }
    } else {
      String errorMessage = JDBCMessage.get().getMessage("error.confignotfound",
          fileName);
      // A missing explicit file is an error, but a missing default resource is not: the method
      // then returns true with brirotecConfig still null, and connect skips the serial number
      // setup.
      if (StringUtils.isValidString(sconfig)) {
        throw new SQLException(errorMessage);
      }
    }

    if (brirotecConfig != null) {
      // 配置文件中获取日志文件配置文件路径
      Properties sps = brirotecConfig.getServerProperties();
      if (sps != null) {
        // An optional logConfig server property points to a Logger properties file. A missing file
        // is only noted at debug level, and a read failure is logged without failing the load.
        String logConfig = sps.getProperty("logConfig");
        if (StringUtils.isValidString(logConfig)) {
          logConfig = logConfig.trim();
          // 读取这个文件设置到Logger中。
          InputStream lcis = null;
          try {
            LocalFile logFile = new LocalFile(logConfig, "s");
            if (logFile.exists()) {
              // 文件存在，读取，如果不存在，不做处理。
              lcis = logFile.getInputStream();
              if (lcis != null) {
                Properties p = new Properties();
                p.load(lcis);
                // 重新设置Logger的配置
                Logger.setPropertyConfig(p);
                // 输出加载指定日志配置文件的信息。
                Logger.debug(JDBCMessage.get().getMessage(
                    "internaldriver.loadlogconfig", logConfig));
              }
            } else {
              Logger.debug(JDBCMessage.get().getMessage(
                  "internaldriver.logconfignotfound", logConfig));
            }
          } catch (Exception e1) {
            Logger.error(JDBCMessage.get().getMessage(
                "internaldriver.loadlogconfigfailed", logConfig));
            Logger.error(e1);
          } finally {
            if (lcis != null) {
              try {
                lcis.close();
              } catch (Exception e) {
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * 从路径搜索资源
   * 
   * @param fileName String 文件名
   * @return InputStream
   */
  protected InputStream findResource(String fileName) {
    InputStream in = null;

    // 从当前线程的ContextClassLoader找
    if (in == null) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl != null) {
        try {
          URL url = cl.getResource(fileName);
          if (url != null) {
            try {
              in = url.openStream();
              if (in != null) {
                Logger.info("JDBC config load from : " + url.toString());
              }
            } catch (Exception e) {
            }
          }
        } catch (Exception e) {
        }
      }
    }

    if (in == null) {
      try {
        URL url = IOUtils.class.getResource(fileName);
        if (url != null) {
          try {
            in = url.openStream();
            Logger.info("JDBC config load from : " + url.toString());
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
      }
    }
    return in;
  }
}
