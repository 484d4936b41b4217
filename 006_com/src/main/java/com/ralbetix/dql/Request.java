/*
 * Serializable request packet that a caller fills in and sends: credentials, a service name, three
 * boolean flags, an integer action code and a map of named parameters whose meaning depends on the
 * action. Action codes sit in numeric bands above base values, and getActionType reduces any code
 * to its band. The String key constants name the params entries that each action reads. getAttr
 * and setAttr simply delegate to getParam and setParam, so Request offers the same accessor names
 * as Response.
 */
package com.ralbetix.dql;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求数据包，由调用端发起。
 * <p>
 * Request的类型不同，其参数的含义和结构也不同，参数封装在params中。
 * </p>
 */
public class Request implements Serializable {
  /**
   * Fixed serial version; changing it makes instances serialized with the current value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1L;

  // 获取MetaData的Request与Response的参数常量定义
  public static String LIST_META_DATA = "10";

  // 获取逻辑表TABLE名称的列表
  public static String GET_TABLES = "11";
  // 获取逻辑表下字段Column名称的列表
  public static String GET_COLUMNS = "12";
  // 获取表的PRIMARYKEY列的名称列表
  public static String GET_PRIMARY_KEYS = "13";
  // 获取表的EXPORTEDKEYS列的名称列表
  public static String GET_EXPORTED_KEYS = "14";
  // 获取表的IMPORTEDKEYS列的名称列表
  public static String GET_IMPORTED_KEYS = "15";

  // 返回结果集标识
  public static String RESULT = "7";
  // 返回MetaData标识
  public static String METADATA = "8";

  // 修改LogicMetaData
  public static String MODIFY_LMD = "20";
  // 修改Dictionary
  public static String MODIFY_DCT = "21";
  // 修改Visibility
  public static String MODIFY_VSB = "22";

  String user;
  String password;
  String serviceName;
  /**
   * Raw HashMap keyed by parameter name; setParam replaces any earlier value for the same name,
   * and getParams hands out this same map rather than a copy.
   */
  HashMap params = new HashMap(); // 请求的参数

  public static String CONNECTION_COUNT = "999";
  boolean getConnectionCount = false;
  boolean shutDown = false;
  boolean check = false; // 账号验证的标识

  /**
   * Band bases: specific actions use codes just above a base, e.g. EXECUTE_TASK 10001 and
   * CURSOR_METHOD 20001.
   */
  public static final int TYPE_SDB_SERVER = 0; // 在server端创建
  public static final int TYPE_EXECUTE_DQL = 10000; // 执行DQL
  public static final int TYPE_RESULT_CURSOR = 20000; // 通过ResultCursor进行处理

  // 执行任务
  public static final int EXECUTE_TASK = 10001;
  public static final String TASK_Dql = "dql";
  public static final String TASK_ArgList = "Arg list";
  public static final String TASK_DqlMode = "Dql mode";

  // 计算任务
  public static final int EXECUTE_CALCULATE = 10002;
  /**
   * CALCULATE_TaskId, CANCEL_TaskId and METHOD_TaskId all equal "Task id", so they address one and
   * the same params entry.
   */
  public static final String CALCULATE_TaskId = "Task id";

  // 取消任务
  public static final int EXECUTE_CANCEL = 10003;
  public static final String CANCEL_TaskId = "Task id";

  // 调用游标的方法
  public static final int CURSOR_METHOD = 20001;
  public static final String METHOD_TaskId = "Task id";
  public static final String METHOD_ProxyId = "Proxy id";
  public static final String METHOD_MethodName = "Method name";
  public static final String METHOD_ArgValues = "Arg values";

  /**
   * Comparisons are strict: 20001 gives TYPE_RESULT_CURSOR and 10001 gives TYPE_EXECUTE_DQL, while
   * a base value itself drops one band, so exactly 20000 yields TYPE_EXECUTE_DQL and exactly
   * 10000, or any lower or negative code, yields TYPE_SDB_SERVER.
   */
  public int getActionType() {
    if (this.action > TYPE_RESULT_CURSOR) {
      return TYPE_RESULT_CURSOR;
    } else if (this.action > TYPE_EXECUTE_DQL) {
      return TYPE_EXECUTE_DQL;
    }
    return TYPE_SDB_SERVER;
  }

  /**
   * Defaults to TYPE_SDB_SERVER (0) when the no-argument constructor is used.
   */
  private int action = TYPE_SDB_SERVER;

  public int getAction() {
    return action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public void setGetConnectionCount(boolean b) {
    this.getConnectionCount = b;
  }

  public boolean isGetConnectionCount() {
    return getConnectionCount;
  }

  public void setCheck(boolean b) {
    this.check = b;
  }

  public boolean isCheck() {
    return check;
  }

  public void setShutDown(boolean b) {
    this.shutDown = b;
  }

  public boolean isShutDown() {
    return shutDown;
  }

  /**
   * 获取当前连接的用户名
   */
  public String getUser() {
    return user;
  }

  /**
   * 设置当前连接的用户名
   * 
   * @param user String
   */
  public void setUser(String user) {
    this.user = user;
  }

  /**
   * 获取当前连接用户的密码
   */
  public String getPassword() {
    return password;
  }

  /**
   * 设置当前连接用户的密码
   * 
   * @param password String
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * 获取当前连接指定的服务名
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * 设置当前连接指定的服务名
   * 
   * @param serviceName String
   */
  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * 获取Request参数
   * 
   * @param paramName String
   * @return Object
   */
  public Object getParam(String paramName) {
    return params.get(paramName);
  }

  /**
   * 设置Request参数
   * 
   * @param paramName String
   * @param value Object
   */
  public void setParam(String paramName, Object value) {
    params.put(paramName, value);
  }

  public Map getParams() {
    return params;
  }

  public Request() {
  }

  public Object getAttr(String attr) {
    return getParam(attr);
  }

  public Request(int action) {
    this.action = action;
  }

  public void setAttr(String paramName, Object value) {
    setParam(paramName, value);
  }

}
