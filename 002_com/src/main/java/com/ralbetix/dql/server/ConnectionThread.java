/*
 * Serves one client socket. run repeatedly reads an int request type and skips read timeouts. Some
 * negative types end the loop, and from a local peer they can also stop the server. Positive types
 * go to handleRequest, which passes types from 1000 upward to handleDqlRequest; each gets a raw
 * binary reply that is flushed. Any other type is followed by one serialized Request, which gets
 * one serialized Response before the loop ends. Requests share the logged-in service and user and
 * a cursor-to-task map. setSocket must run before start because it creates the streams that run
 * reads.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.MessageInputStream;
import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Sequence;
import com.quatafen.server.odbc.DataTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 连接线程类
 *
 */
class ConnectionThread extends Thread {

	/**
	 * Used for both the socket receive and send buffer sizes.
	 */
	static final int BUFFER_SIZE = 8192;

	private Socket socket;
	/**
	 * Checked only at the top of the run loop, so a stop takes effect between requests.
	 */
	private volatile boolean stopped = false; // 调用shutDown方法后变为true。
	OutputStream out;
	InputStream in;
	MessageManager msgManager = ServerMsg.get();

	/**
	 * The connection is counted here and uncounted at the end of run, so it stays counted until
	 * run finishes.
	 */
	public ConnectionThread(ThreadGroup tg, String name) {
		super(tg, name);
		ServiceManager.incrementConn();
	}

	/**
	 * 接收到服务端的连接后，设置服务的Socket
	 * 
	 * @param socket
	 * @throws Exception
	 */
	public void setSocket(Socket socket) throws Exception {
		// Disabling Nagle's algorithm sends each small reply at once; linger of 1 second makes
		// close wait up to a second for unsent data.
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		socket.setReceiveBufferSize(BUFFER_SIZE);
		socket.setSendBufferSize(BUFFER_SIZE);
		socket.setSoLinger(true, 1);
		socket.setReuseAddress(true);

		// 读操作3秒超时
		socket.setSoTimeout(3000);
		// The socket must be stored before initStreams, which reads its streams from this field.
		this.socket = socket;
		initStreams();
	}

	/**
	 * 初始化引用流（OutputStream和InputStream）
	 * 
	 * @throws IOException
	 */
	private void initStreams() throws IOException {
		OutputStream os = socket.getOutputStream();
		out = new BufferedOutputStream(os);
		out.flush();

		InputStream is = socket.getInputStream();
		in = new BufferedInputStream(is);
	}

	/**
	 * Maps one request parameter key to a service call, passing the parameter's value as the
	 * argument and the user; returns null for keys it does not know.
	 */
	Object callService(String svrType, Object svrValue, Service service, String user) throws Exception {
		if (svrType.equals(Request.GET_TABLES)) {
			return service.getTables(svrValue, user);
		} else if (svrType.equals(Request.GET_COLUMNS)) {
			return service.getColumns(svrValue, user);
		} else if (svrType.equals(Request.GET_PRIMARY_KEYS)) {
			return service.getPrimaryKeys(svrValue, user);
		} else if (svrType.equals(Request.GET_EXPORTED_KEYS)) {
			return service.getExportedKeys(svrValue, user);
		} else if (svrType.equals(Request.GET_IMPORTED_KEYS)) {
			return service.getImportedKeys(svrValue, user);
		}
		else if (svrType.equals(Request.SEARCH)) {
			return service.search(user, (String) svrValue);
		}
		else if (svrType.equals(Request.METADATA)) {
			return service.getMetaDataJSON(user);
		} else if (svrType.equals(Request.RESULT)) {
			return service.getDQLFieldsAttr((String) svrValue, user);
		} else if (svrType.equals(Request.LIST_META_DATA)) {
			return service.listMetaData((String) svrValue, user);
		}else if (svrType.equals(Request.SEARCH_LISTWORDS)) {
			return service.searchListWords();
		} 
		else if (svrType.equals(Request.MODIFY_LMD)) {
			// The three modify keys call the same method with selectors 1, 2 and 3; the boolean is
			// boxed so it can be stored as a response attribute.
			return new Boolean(((ServiceImpl)service).modifyDefaultFile(user, 1, (byte[])svrValue));
		}
		else if (svrType.equals(Request.MODIFY_DCT)) {
			return new Boolean(((ServiceImpl)service).modifyDefaultFile(user, 2, (byte[])svrValue));
		}
		else if (svrType.equals(Request.MODIFY_VSB)) {
			return new Boolean(((ServiceImpl)service).modifyDefaultFile(user, 3, (byte[])svrValue));
		}
		
		return null;
	}


	/**
	 * A null service means not logged in: login sets it, and a failed login or logout clears it.
	 */
	private Service service = null;
	private String user = null;
	
	
	/**
	 * Fetch and close requests carry only the cursor's proxy id, but the task must be looked up by
	 * task id, so execution records the pair here.
	 */
	private HashMap<Integer, Integer> cursorTaskIds = new HashMap<Integer, Integer>(); //游标Id跟任务Id的映射
	/**
	 * 处理DQL操作的服务器请求
	 * @param reqType 请求类型
	 * @param inStream 客户端输入流
	 * @param outStream 输出流
	 * @return 是否继续处理该连接的请求
	 */
	private boolean handleDqlRequest(int reqType, InputStream inStream, OutputStream outStream) {

		// Any type this switch does not match reads nothing, writes nothing and keeps the
		// connection.
		boolean keepAlive = true;
		try {
			switch (reqType) {
			case 1000: {
				// The user is stored even when the login then fails; replies are 0 for success,
				// -102 for unknown service, -103 for unknown user and -104 for a wrong password.
				user = DataTypes.readString(inStream);
				String password = DataTypes.readString(inStream);
				String svcName = DataTypes.readString(inStream);
				
				service = ServiceManager.getServiceByName(svcName);
				if (service == null) { 
					DataTypes.writeInt(outStream, -102);
					Logger.info(msgManager.getMessage("Connection.loginerror", svcName));
				} else {
					if (!service.isUserExist(user)) { 
						DataTypes.writeInt(outStream, -103);
						service = null;
						Logger.info(msgManager.getMessage("Connection.invalidusr", user));
					} else if (service.check(user, password)) {
						DataTypes.writeInt(outStream, 0);
						Logger.info(msgManager.getMessage("Connection.loginok", svcName));
					} else { 
						DataTypes.writeInt(outStream, -104);
						service = null;
						Logger.info(msgManager.getMessage("Connection.invalidpwd", user));
					}
				}
				break;
			}
			case 1001: {

				// 如果没有登录，不能执行查询。
				String dql = DataTypes.readString(inStream);
				// A null row from the stream is treated as no arguments.
				Object[] args = DataTypes.readRowData(inStream);
				List<Object> argList = new ArrayList<Object>();

				if(args != null) {
					for (int n = 0; n < args.length; n++) {
						argList.add(args[n]);
						Logger.debug(msgManager.getMessage("Connection.args", Integer.valueOf(n), args[n]));
					}
				}
				

				// The query and its arguments are read before this check so the stream stays
				// aligned with the next request even when the reply is an error.
				if (service == null) {
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, msgManager.getMessage("Connection.notlogin"));
					break;
				}
				try { 
					int cServiceTaskId;
					{ //发起计算服务任务请求
						Request req = new Request();
						req.setUser(user);
						req.setAction(Request.EXECUTE_TASK);
						req.setAttr("dql", dql);
						req.setAttr("Arg list", argList);
						req.setAttr("Dql mode", Boolean.TRUE);
						
						Response res = ((ServiceImpl) service).executeDQL(req);
						if (res.getException() != null) {
							throw res.getException();
						}
						
						cServiceTaskId = ((Integer) res.getResult()).intValue();
					}
					
					RemoteCursor remoteCursor;
					{
						Request req = new Request();
						req.setUser(user);
						req.setAction(Request.EXECUTE_CALCULATE);
						req.setAttr("Task id", cServiceTaskId);
						
						Response res = ((ServiceImpl) service).executeDQL(req);
						if (res.getException() != null) {
							throw res.getException();
						}
						remoteCursor = ((RemoteCursor) res.getResult());
					}
					
					
					
					int queryId = remoteCursor.getProxyId();
					cursorTaskIds.put(queryId,cServiceTaskId);
					// Success reply layout: status 0, the cursor id the client uses for fetch and
					// close, then a row of column names.
					DataTypes.writeInt(outStream, 0);
					DataTypes.writeInt(outStream, queryId);
					String[] columns = null; //返回执行多条Dql，不能简单判断返回游标的象
					
					DataTypes.writeRowData(outStream, columns);
					
				} catch (Exception x) {
					x.printStackTrace();
					// Failures reply -102 with the exception message and keep the connection open.
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, x.getMessage());
				}
				break;
			}
			case 1002: {
				// Both ints are read before the login check for the same stream-alignment reason
				// as query execution.
				int queryId = DataTypes.readInt(inStream);
				int fetchSize = DataTypes.readInt(inStream);
				
				if (service == null) {
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, msgManager.getMessage("Connection.notlogin"));
					break;
				}
				try {
					// An unknown queryId makes the map return null, and unboxing it throws, so the
					// client gets -102.
					int cServiceTaskId = cursorTaskIds.get(queryId);
					Task t = TaskManager.getTask(cServiceTaskId);
					RemoteCursorProxyManager rcpm = t.getCursorManager();
					
					String methodName = "fetch";
					// The proxy manager is asked to call "fetch" on the cursor proxy with
					// fetchSize as its only argument; the result is written as a table after
					// status 0.
					Object argValues = new Object[]{new Integer(fetchSize)};
					
					Request req = new Request(Request.CURSOR_METHOD);
					req.setAttr("Task id", new Integer(cServiceTaskId));
					req.setAttr("Proxy id", new Integer(queryId));
					req.setAttr("Method name", methodName);
					req.setAttr("Arg values", argValues);
					Response res = rcpm.execute(req);
					
					if (res.getException() != null) {
						throw res.getException();
					} 
					Sequence table = (Sequence)res.getResult();
					DataTypes.writeInt(outStream, 0);
					DataTypes.writeTable(outStream, table);
				} catch (Exception x) {
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, x.getMessage());
				}
				
				break;
			}
			case 1003: {
				try {
					int queryId = DataTypes.readInt(inStream);
					// Any failure in closeCursor, such as an unknown id, becomes a -102 reply.
					closeCursor(queryId);
					DataTypes.writeInt(outStream, 0);
				} catch (Exception x) {
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, x.getMessage());
				}
				break;
			}

			case 1010: {
				if (service != null) {
					// closeCursor会修改映射表，遍历其副本
					Iterator<Integer> cursors = new ArrayList<Integer>(cursorTaskIds.keySet()).iterator();
					while(cursors.hasNext()) {
						int cursorId = cursors.next();
						// Closing each open cursor before dropping the login releases them on the
						// task side.
						closeCursor(cursorId);
					}
					service = null;
					
					DataTypes.writeInt(outStream, 0);
					Logger.info(msgManager.getMessage("Connection.logout"));
				} else {
					DataTypes.writeInt(outStream, -101);
					Logger.info(msgManager.getMessage("Connection.duplogout"));
				}
				// Logout ends the connection whether or not the client was logged in.
				keepAlive = false;
				break;
			}
			default:
				break;// 不处理任何请求
			}
			return keepAlive;
		} catch (Exception x) {
			// Any uncaught failure, such as a broken stream, returns false so run leaves its loop.
			x.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 根据SQL执行时用到的游标Id关闭对应的Cursor
	 * @param queryId 游标Id
	 * @return true
	 * @throws Exception
	 */
	private boolean closeCursor(int queryId) throws Exception {
		// An unknown queryId throws here when the null lookup is unboxed; the mapping is removed
		// only after close succeeds.
		int taskId = cursorTaskIds.get(queryId);
		Task t = TaskManager.getTask(taskId);
		RemoteCursorProxy rcp = t.getCursorManager().getProxy(queryId);
		rcp.close();
		cursorTaskIds.remove(Integer.valueOf(queryId));
		return true;
	}

	/**
	 * 处理服务器请求。
	 * 
	 * @param reqType
	 *            请求类型
	 * @param inStream
	 *            客户端输入流
	 * @param outStream
	 *            输出流
	 * @return 是否继续处理该连接的请求
	 */
	private boolean handleRequest(int reqType, InputStream inStream, OutputStream outStream) {

		// Types from 1000 upward take the DQL path; below that, only 1, 2 and 3 are handled.
		if(reqType>=1000) { //处理DQL操作
			return handleDqlRequest(reqType, inStream, outStream);
		}
		boolean keepAlive = true;
		try {
			switch (reqType) {
			case 1: {
				user = DataTypes.readString(inStream);
				String password = DataTypes.readString(inStream);
				String svcName = DataTypes.readString(inStream);
				
				service = ServiceManager.getServiceByName(svcName);
				if (service == null) {
					DataTypes.writeInt(outStream, -102);
					Logger.info(msgManager.getMessage("Connection.loginerror", svcName));
				} else {
					if (!service.isUserExist(user)) { // 指定数据集没有该用户
						DataTypes.writeInt(outStream, -103);
						service = null;
						Logger.info(msgManager.getMessage("Connection.invalidusr", user));
					} else if (service.check(user, password)) {
						DataTypes.writeInt(outStream, 0);
						Logger.info(msgManager.getMessage("Connection.loginok", svcName));
					} else { // 用户或密码错误
						DataTypes.writeInt(outStream, -104);
						service = null;
						Logger.info(msgManager.getMessage("Connection.invalidpwd", user));
					}
				}
				break;
			}

			case 2: {
				// 如果没有登录，返回错误信息
				DataTypes.readString(inStream);
				if (service == null) {
					DataTypes.writeInt(outStream, -102);
					DataTypes.writeString(outStream, msgManager.getMessage("Connection.notlogin"));
				}
				break;
			}

			case 3: {
				if (service != null) {
					service = null;
					DataTypes.writeInt(outStream, 0);
					Logger.info(msgManager.getMessage("Connection.logout"));
				} else {
					DataTypes.writeInt(outStream, -101);
					Logger.info(msgManager.getMessage("Connection.duplogout"));
				}
				keepAlive = false;
				break;
			}

			default:
				break;// 不处理任何请求
			}
			return keepAlive;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return false;
	}

	/**
	 * 关闭当前服务的连接。
	 */
	public void shutDown() {
		// Only sets the flag; run notices it within about 3 seconds, because reads time out.
		stopped = true;
	}

	/**
	 * True when the client connects from a loopback address or from the same address as the server
	 * side of the socket.
	 */
	private boolean isLocalPeer() {
		InetAddress remote = socket.getInetAddress();
		return remote.isLoopbackAddress()
				|| remote.equals(socket.getLocalAddress());
	}

	// a cursor request carries the login of the client that opened the cursor
	private static boolean isUserChecked(Request request) {
		// False when the named service does not exist or the credentials fail its check.
		Service service = ServiceManager.getServiceByName(request.getServiceName());
		return service != null && service.check(request.getUser(), request.getPassword());
	}

	public void run() {
		try {
			InputStream is = this.in;
			OutputStream os = out;
			while (!stopped) {
				int reqType = 0;
				try {
					// The 3 second read timeout lands here, so an idle connection keeps rechecking
					// stopped.
					reqType = DataTypes.readInt(is);
				} catch (SocketTimeoutException e) {
					continue;
				}

				// -1请求关闭服务器。
				if ((reqType == -1 || reqType == -100) && !isLocalPeer()) {
					break;
				} else if (reqType == -1) {
					Server.getInstance().stopService(false);
					break;
				} else if (reqType == -100) { // 内部用
					Server.getInstance().stopService(true);
					break;
				} else if (reqType == -2) {
					break;
				}

				if (reqType > 0) { // 登录、执行查询、取数等，不需要序列化，直接返回字节码
					boolean keepAlive = handleRequest(reqType, is, os);
					if (keepAlive) {
						os.flush();
						continue;
					} else {
						os.flush();
						break;
					}
				}	
				
				
				// 序列化的request
				ObjectInputStream ois = new MessageInputStream(is);
				Object msgObj = ois.readUnshared();

				if (msgObj instanceof Request) {
					Request request = (Request) msgObj;
					// Dispatch order: connection count, credential check, cursor requests (which
					// need valid credentials), then service requests.
					boolean isCursorRequest = request.getActionType() == Request.TYPE_RESULT_CURSOR;
					Response response = new Response();
					if (request.isGetConnectionCount()) {
						response.setAttr(Request.CONNECTION_COUNT, Integer.valueOf(ServiceManager.getConnNum()));
					} else if (request.isCheck()) {
						String svcName = request.getServiceName();
						Service service = ServiceManager.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(msgManager.getMessage("Connection.invalidservice", svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							response.setResult(service.check(user, pwd));
						}
					} else if (isCursorRequest && !isUserChecked(request)) {
						response.setException(new Exception(msgManager.getMessage("Connection.invalidusrpwd", request.getUser())));
					} else if(isCursorRequest) {
						// A cursor request goes to its task's proxy manager; any failure,
						// including an unknown task id, becomes the response's exception.
						int taskId = ((Number) request.getAttr("Task id")).intValue();
						try {
							Task t = TaskManager.getTask(taskId);
							RemoteCursorProxyManager rcpm = t.getCursorManager();
							response = rcpm.execute(request);
						} catch(Exception x){
							response = new Response();
							response.setException(x);
						}
						
					}else {
						String svcName = request.getServiceName();
						Service service = ServiceManager.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(msgManager.getMessage("Connection.invalidservice", svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							
							if (!service.check(user, pwd)) { // 密码错误
								response.setException(new Exception(msgManager.getMessage("Connection.invalidusrpwd", user)));
							} else {
								switch (request.getActionType()) {
								case Request.TYPE_EXECUTE_DQL:
									// Only DQL execution increments the server's calculation
									// count.
									Server.increaseCalculateCount();
									response = ((ServiceImpl)service).executeDQL(request);
									break;
								default:
									// Each parameter key names a call whose result is stored under
									// the same key; the first failure stops the loop but keeps the
									// results already stored.
									Map map = request.getParams();
									Iterator it = map.keySet().iterator();
									while (it.hasNext()) {
										String key = ((String) it.next());
										try {
											response.setAttr(key, callService(key, map.get(key), service, user));
										} catch (Exception x) {
											x.printStackTrace();
											response.setException(x);
											break;
										}
									}
								}
							}
						}
					}
					// Exactly one serialized response is written, and then the loop ends, closing
					// the connection.
					ObjectOutputStream oos = new ObjectOutputStream(os);
					oos.writeUnshared(response);
					oos.flush();
					break;
				}
			}
		} catch (SocketException e) {
			// Socket errors are logged without a stack trace; other exceptions print one.
			Logger.info(msgManager.getMessage("Connection.socketerror", this.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Close failures are ignored so that the connection count is still released.
			socket.close();
		} catch (IOException e) {
		}
		ServiceManager.decrementConn();
	}
}
