/*
 * A serializable request that a client writes to a server socket. It carries credentials, a
 * service name, an int action code, three flag booleans and a map of named parameters. The getAttr
 * and setAttr methods delegate to getParam and setParam, so both pairs read and write the same
 * map. The int constants group actions into blocks that start at 10000 and 20000, and
 * getActionType reduces an action to the base of its block.
 */
package com.ralbetix.dql;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Request implements Serializable {
	private static final long serialVersionUID = 1L;
	public static String LIST_META_DATA = "10";
	public static String GET_TABLES = "11";
	public static String GET_COLUMNS = "12";
	public static String GET_PRIMARY_KEYS = "13";
	public static String GET_EXPORTED_KEYS = "14";
	public static String GET_IMPORTED_KEYS = "15";

	public static String SEARCH = "5";
	
	public static String RESULT = "7";
	
	public static String METADATA = "8";

	public static String SEARCH_LISTWORDS = "9";
	
	
	public static String MODIFY_LMD = "20";
	public static String MODIFY_DCT = "21";
	public static String MODIFY_VSB = "22";
	/**
	 * Copied from the client's login settings into every request it builds, so the server sees
	 * them on each call.
	 */
	String user;
	String password;
	String serviceName;
	
	/**
	 * One map backs both the param and attr methods. Each value must be serializable, or writing
	 * the request with an ObjectOutputStream fails.
	 */
	HashMap params = new HashMap();

	/**
	 * The attribute name under which a server's reply to a connection-count request holds the
	 * count.
	 */
	public static String CONNECTION_COUNT = "999";
	
	/**
	 * Set by the client to ask for a load figure, a credential check or a service shutdown. A
	 * shutdown request is never serialized; only a header int is sent.
	 */
	boolean getConnectionCount = false;
	boolean shutDown = false;
	boolean check = false;
	

	/**
	 * Maps an action to the base of its block. For example, 10001 gives 10000, 20001 gives 20000
	 * and the default 0 gives 0.
	 */
	public int getActionType(){
		if (action > 20000) {
			return 20000;
		} else if(action>10000){
			return 10000;
		}else{
			return 0;
		}
	}
	
	/**
	 * Stays 0 unless set through the int constructor or setAction.
	 */
	private int action = 0;

	public static final int TYPE_SDB_SERVER = 0;

	public int getAction(){
		return action ;
	}
	
	public void setAction(int action) {
		this.action = action;
	}

	public void setGetConnectionCount(boolean b) {
		getConnectionCount = b;
	}

	public boolean isGetConnectionCount() {
		return getConnectionCount;
	}
	
	public void setCheck(boolean b){
		check = b;
	}
	
	public boolean isCheck(){
		return check;
	}
	
	public void setShutDown(boolean b){
		shutDown = b;
	}
	  
	public boolean isShutDown(){
		return shutDown;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Object getParam(String paramName) {
		return params.get(paramName);
	}

	public void setParam(String paramName, Object value) {
		params.put(paramName, value);
	}

	public Map getParams() {
		return params;
	}

	public Request(){		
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

	/**
	 * Actions in the execute block are this base plus 1 to 3, and the cursor action is 20000 plus
	 * 1.
	 */
	public final static int TYPE_EXECUTE_DQL = 10000;
	
	public final static int EXECUTE_TASK = TYPE_EXECUTE_DQL+1;
	/**
	 * Parameter keys that a task request carries: the query text, its argument list and a Boolean
	 * mode flag.
	 */
	public final static String TASK_Dql = "dql";
	public final static String TASK_ArgList = "Arg list";  
	public final static String TASK_DqlMode = "Dql mode";  

	public final static int EXECUTE_CALCULATE = TYPE_EXECUTE_DQL+2;
	/**
	 * This key is the same string as CANCEL_TaskId and METHOD_TaskId, so all three address one map
	 * entry.
	 */
	public final static String CALCULATE_TaskId = "Task id";
	  
	public final static int EXECUTE_CANCEL = TYPE_EXECUTE_DQL+3;
	public final static String CANCEL_TaskId = "Task id";

	public final static int TYPE_RESULT_CURSOR = 20000;
	public final static int CURSOR_METHOD = TYPE_RESULT_CURSOR+1;
	
	public final static String METHOD_TaskId = "Task id";
	public final static String METHOD_ProxyId = "Proxy id";
	public final static String METHOD_MethodName = "Method name";
	public final static String METHOD_ArgValues = "Arg values";
}
