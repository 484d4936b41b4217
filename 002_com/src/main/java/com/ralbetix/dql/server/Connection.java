/*
 * Serves one client socket on its own thread and handles two protocols on the same stream. Each
 * pass of the loop reads an int. Negative control codes stop the server or end the session.
 * Positive codes go through serveC and serveODBC, which read and write raw values with DataTypes
 * and keep the login and open cursors in per-connection fields between requests. Any other value
 * is followed by one serialized Request, which is sent to a service and answered with one
 * Response, after which the connection closes. setSocket must run before start, because run reads
 * the in and out streams it builds.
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
 * 服务线程，处理socket请求
 * 
 */
class Connection extends Thread {
	/**
	 * Used for both the send and receive socket buffer sizes, 8 KiB each.
	 */
	static final int Buffer_Size = 8 * 1024;
	private Socket sckt;
	/**
	 * Set by shutDown and checked at the top of every pass in run; volatile so a change made on
	 * another thread is seen here.
	 */
	private volatile boolean stop = false;
	OutputStream out;
	InputStream in;
	MessageManager mm = ServerMsg.get();

	/**
	 * Each connection built adds one to the service connection count, and the end of run takes it
	 * away again.
	 */
	public Connection(ThreadGroup tg, String name) {
		super(tg, name);
		ServiceManager.incrementConn();
	}

	/**
	 * The 3000 ms read timeout wakes run every 3 s to check the stop flag instead of blocking
	 * forever. With SO_LINGER at 1 s, close waits at most one second for unsent data.
	 */
	public void setSocket(Socket socket) throws Exception {
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		socket.setReceiveBufferSize(Buffer_Size);
		socket.setSendBufferSize(Buffer_Size);
		socket.setSoLinger(true, 1);
		socket.setReuseAddress(true);
		socket.setSoTimeout(3000);
		this.sckt = socket;
		holdBufferStream();
	}

	/**
	 * Both socket streams are buffered, so a reply reaches the client only after a flush; run
	 * flushes after each request.
	 */
	private void holdBufferStream() throws IOException {
		OutputStream os = sckt.getOutputStream();
		out = new BufferedOutputStream(os);
		out.flush();
		InputStream is = sckt.getInputStream();
		in = new BufferedInputStream(is);
	}

	/**
	 * Maps one request parameter key to a service call and returns its result, or null for an
	 * unknown key. The three modify keys pass codes 1, 2 and 3 to modifyDefaultFile and need the
	 * service to be a ServiceImpl, otherwise the cast throws and the caller records the exception.
	 */
	Object serviceResult(String svrType, Object svrValue, Service service,
			String user) throws Exception {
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
		} else if (svrType.equals(Request.SEARCH)) {
			return service.search(user, (String) svrValue);
		} else if (svrType.equals(Request.METADATA)) {
			return service.getMetaDataJSON(user);
		} else if (svrType.equals(Request.RESULT)) {
			return service.getDQLFieldsAttr((String) svrValue, user);
		} else if (svrType.equals(Request.LIST_META_DATA)) {
			return service.listMetaData((String) svrValue, user);
		} else if (svrType.equals(Request.SEARCH_LISTWORDS)) {
			return service.searchListWords();
		} else if (svrType.equals(Request.MODIFY_LMD)) {
			return new Boolean(((ServiceImpl) service).modifyDefaultFile(user,
					1, (byte[]) svrValue));
		} else if (svrType.equals(Request.MODIFY_DCT)) {
			return new Boolean(((ServiceImpl) service).modifyDefaultFile(user,
					2, (byte[]) svrValue));
		} else if (svrType.equals(Request.MODIFY_VSB)) {
			return new Boolean(((ServiceImpl) service).modifyDefaultFile(user,
					3, (byte[]) svrValue));
		} else {
			return null;
		}
	}

	/**
	 * Login state for the numeric protocol: set on a successful login, cleared on a failed login
	 * or logout, and checked by the query and fetch requests.
	 */
	private Service cService = null;
	private String cServiceUser = null;
	/**
	 * Each value is the task id that owns the cursor, so fetch and close can reach that task's
	 * cursor manager.
	 */
	private HashMap<Integer, Integer> cServiceCursorTasks = new HashMap<Integer, Integer>(); // 针对C服务的游标,key代表proxyId

	/**
	 * Handles numeric requests of 1000 and above. Returning true keeps run's loop reading;
	 * returning false ends the connection, which happens on logout and on any I/O failure caught
	 * below. Unknown codes return true without reading or writing anything.
	 */
	private boolean serveODBC(int reqType, InputStream is, OutputStream os) {
		try {
			switch (reqType) {
			// Login replies 0 on success, -102 for an unknown service, -103 for an unknown user
			// and -104 for a wrong password; the connection stays open in every case.
			case 1000: {
				cServiceUser = DataTypes.readString(is);
				String password = DataTypes.readString(is);
				String svcName = DataTypes.readString(is);
				cService = ServiceManager.getServiceByName(svcName);
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					Logger.info(mm.getMessage("Connection.loginerror", svcName));
					return true;
				}
				if (!cService.isUserExist(cServiceUser)) {
					DataTypes.writeInt(os, -103);
					cService = null;
					Logger.info(mm
							.getMessage("Connection.invalidusr", cServiceUser));
					return true;
				}
				if (cService.check(cServiceUser, password)) {
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.loginok", svcName));
					return true;
				}
				DataTypes.writeInt(os, -104);
				cService = null;
				Logger.info(mm
						.getMessage("Connection.invalidpwd", cServiceUser));
				return true;
			}
			case 1001: { // 执行查询
				// All request fields are read before the login check, so the stream stays
				// positioned on the next request even when the query is refused.
				String dql = DataTypes.readString(is);
				Object[] args = DataTypes.readRowData(is);
				List<Object> argList = new ArrayList<Object>();
				if (args != null) {
					for (int n = 0; n < args.length; n++) {
						argList.add(args[n]);
						Logger.debug(mm.getMessage("Connection.args", n,
								args[n]));
					}
				}
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os,
							mm.getMessage("Connection.notlogin"));
					return true;
				}
				try {
					// A query runs in two steps: EXECUTE_TASK returns the new task id, then
					// EXECUTE_CALCULATE on that task returns a RemoteCursor whose proxy id becomes
					// the query id the client uses to fetch and close.
					int cServiceTaskId = -1;
					// beginTask
					Request req = new Request();
					req.setUser(cServiceUser);
					req.setAction(Request.EXECUTE_TASK);
					// attributes
					req.setAttr("dql", dql);
					req.setAttr("Arg list", argList);
					req.setAttr("Dql mode", Boolean.TRUE);
					Response res = ((ServiceImpl) cService).executeDQL(req);
					// A failure carried inside the Response is rethrown, so the catch below
					// answers -102 with its message.
					if (res.getException() != null) {
						throw res.getException();
					}
					cServiceTaskId = ((Integer) res.getResult()).intValue();
					// createCursor
					req = new Request();
					req.setUser(cServiceUser);
					req.setAction(Request.EXECUTE_CALCULATE);
					// attributes
					req.setAttr("Task id", new Integer(cServiceTaskId));
					res = ((ServiceImpl) cService).executeDQL(req);
					if (res.getException() != null) {
						throw res.getException();
					}
					RemoteCursor remoteCursor = (RemoteCursor) res.getResult();
					int queryId = remoteCursor.getProxyId();
					// Records which task owns this cursor; fetch, close and logout all look it up
					// here.
					cServiceCursorTasks.put(new Integer(queryId),
							new Integer(cServiceTaskId));
					// The reply is status 0, then the query id, then a row-data block.
					DataTypes.writeInt(os, 0);
					DataTypes.writeInt(os, queryId);// 0,游标Id
					String[] columns = null;
					DataTypes.writeRowData(os, columns);


					return true;
				} catch (Exception x) {
					x.printStackTrace();
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, x.getMessage());
					return true;
				}

			}
			case 1002: { // 取数
				// Read before the login check for the same reason as in the query case: it keeps
				// the stream aligned.
				int queryId = DataTypes.readInt(is);
				int fetchSize = DataTypes.readInt(is);
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os,
							mm.getMessage("Connection.notlogin"));
					return true;
				}
				try {
					// An unknown query id fails here and is answered with -102 and the exception
					// message.
					int cServiceTaskId = cServiceCursorTasks
							.get(new Integer(queryId)).intValue();
					Task t = TaskManager.getTask(cServiceTaskId);
					RemoteCursorProxyManager rcpm = t.getCursorManager();
					// Calls fetch(fetchSize) on the cursor proxy through the task's cursor
					// manager, the same path that serialized cursor requests take in run. The
					// Sequence that comes back is written as a table after status 0.
					String methodName = "fetch";
					Object argValues = new Object[] { new Integer(fetchSize) };
					Request req = new Request(Request.CURSOR_METHOD);
					req.setAttr("Task id", new Integer(cServiceTaskId));
					req.setAttr("Proxy id", new Integer(queryId));
					req.setAttr("Method name", methodName);
					req.setAttr("Arg values", argValues);
					Response res = rcpm.execute(req);
					if (res.getException() != null) {
						throw res.getException();
					}
					Sequence table = (Sequence) res.getResult();
					DataTypes.writeInt(os, 0);
					DataTypes.writeTable(os, table);

					return true;
				} catch (Exception x) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, x.getMessage());
					return true;
				}

			}
			case 1003: {// 关闭游标
				try {
					// Answers 0 once closeCursor has closed the proxy and dropped its entry; any
					// failure, such as an unknown id, gives -102 with the message.
					int queryId = DataTypes.readInt(is);
					closeCursor(queryId);
					DataTypes.writeInt(os, 0);
					return true;
				} catch (Exception x) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, x.getMessage());
					return true;
				}
			}
			case 1010: {
				// The keys are copied into a list first because closeCursor removes entries from
				// the map, which would break an iterator over the live key set.
				if (cService != null) {
					Iterator<Integer> cursors = new ArrayList<Integer>(
							cServiceCursorTasks.keySet()).iterator();
					while (cursors.hasNext()) {
						int cursorId = cursors.next().intValue();
						closeCursor(cursorId);
					}
					cService = null;
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.logout"));
				} else {
					DataTypes.writeInt(os, -101);
					Logger.info(mm.getMessage("Connection.duplogout"));
				}
				// Logout ends the connection whether or not a login was active; only the reply
				// differs, 0 or -101.
				return false;
			}
			default:
				return true;
			}
		} catch (Exception x) {
			x.printStackTrace();

		}
		return false;
	}

	/**
	 * Looks up the owning task, closes its proxy and only then removes the mapping, so a close
	 * that throws leaves the entry in place.
	 */
	private boolean closeCursor(int queryId) throws Exception {// 关闭游标
		int taskId = cServiceCursorTasks.get(new Integer(queryId))
				.intValue();
		Task t = TaskManager.getTask(taskId);
		RemoteCursorProxy rcp = t.getCursorManager().getProxy(queryId);
		rcp.close();
		cServiceCursorTasks.remove(new Integer(queryId));
		return true;
	}

	/**
	 * Handles positive request codes. Codes of 1000 and above go to serveODBC, and codes 1 to 3
	 * are login, query and logout here, with the same reply codes and the same true/false meaning.
	 * For example, code 1002 is a fetch handled by serveODBC, and code 3 logs out and ends the
	 * connection.
	 */
	private boolean serveC(int reqType, InputStream is, OutputStream os) {
		if (reqType >= 1000) {
			return serveODBC(reqType, is, os);
		} else
			try {
				switch (reqType) {
				case 1: { // 登录
					cServiceUser = DataTypes.readString(is);
					String password = DataTypes.readString(is);
					String svcName = DataTypes.readString(is);
					cService = ServiceManager.getServiceByName(svcName);
					if (cService == null) {
						DataTypes.writeInt(os, -102);
						Logger.info(mm.getMessage("Connection.loginerror",
								svcName));
						return true;
					}
					if (!cService.isUserExist(cServiceUser)) {
						DataTypes.writeInt(os, -103);
						cService = null;
						Logger.info(mm.getMessage("Connection.invalidusr",
								cServiceUser));
						return true;
					}
					if (cService.check(cServiceUser, password)) {
						DataTypes.writeInt(os, 0);
						Logger.info(mm.getMessage("Connection.loginok", svcName));
						return true;
					}
					DataTypes.writeInt(os, -104);
					cService = null;
					Logger.info(mm.getMessage("Connection.invalidpwd",
							cServiceUser));
					return true;
				}
				case 2: { // query
					String dql = DataTypes.readString(is);
					if (cService == null) {
						DataTypes.writeInt(os, -102);
						DataTypes.writeString(os,
								mm.getMessage("Connection.notlogin"));
					}
					return true;
				}
				case 3: { // Logout
					if (cService != null) {
						cService = null;
						DataTypes.writeInt(os, 0);
						Logger.info(mm.getMessage("Connection.logout"));
					} else {
						DataTypes.writeInt(os, -101);
						Logger.info(mm.getMessage("Connection.duplogout"));
					}
					return false;
				}
				default:

					return true;
				}
			} catch (Exception x) {
				x.printStackTrace();

			}
		return false;
	}

	/**
	 * Only raises the flag; run sees it on its next pass, within about 3 s because of the read
	 * timeout.
	 */
	public void shutDown() {
		stop = true;
	}

	/**
	 * True when the peer is a loopback address or the same address as this server's end of the
	 * socket; run accepts stop commands only in that case.
	 */
	private boolean isLocalPeer() {
		InetAddress remote = sckt.getInetAddress();
		return remote.isLoopbackAddress()
				|| remote.equals(sckt.getLocalAddress());
	}

	// a cursor request carries the login of the client that opened the cursor
	private static boolean isUserChecked(Request request) {
		// Returns false when the named service does not exist, so an unknown service also rejects
		// the cursor request.
		Service service = ServiceManager.getServiceByName(request.getServiceName());
		return service != null && service.check(request.getUser(), request.getPassword());
	}

	public void run() {
		try {
			InputStream is = in;
			OutputStream os = out;
			int reqType;
			while (!stop) {
				reqType = 0;
				try {
					// A timeout only means no request arrived within 3 s; the loop goes back and
					// checks the stop flag.
					reqType = DataTypes.readInt(is);
				} catch (SocketTimeoutException e) {
					continue;
				}

				// Stop codes from any other host just close this connection. -1 asks for a normal
				// stop, -100 for an immediate one, and -2 is a plain disconnect.
				if ((reqType == -1 || reqType == -100) && !isLocalPeer()) {
					break;
				} else if (reqType == -1) { // 停止服务
					Server.getInstance().stopService(false);
					break;
				} else if (reqType == -100) { // 立即停止
					Server.getInstance().stopService(true);
					break;
				} else if (reqType == -2) {
					break;
				}

				// The output is flushed whether serveC asks to continue or not, so the last reply,
				// such as the logout status, reaches the client before the socket closes.
				if (reqType > 0) {
					if (serveC(reqType, is, os)) {
						os.flush();
						continue;
					}
					os.flush();
					break;
				}

				Object msgObj;
				Request request;
				Response response;
				boolean isCursorRequest;
				// Zero and negative codes not handled above are followed by one serialized object.
				// If that object is not a Request, nothing is answered and the loop reads the next
				// int.
				ObjectInputStream ois = new MessageInputStream(is);
				msgObj = ois.readUnshared();

				if (msgObj instanceof Request) {
					request = (Request) msgObj;
					isCursorRequest = request.getActionType() == Request.TYPE_RESULT_CURSOR;
					// Requests are checked in this order: connection count, password check, cursor
					// request, then ordinary service request. The check branch reports a wrong
					// password as result false, not as an exception.
					response = new Response();

					// service
					if (request.isGetConnectionCount()) {
						response.setAttr(Request.CONNECTION_COUNT,
								ServiceManager.getConnNum());
					} else if (request.isCheck()) {
						String svcName = request.getServiceName();
						Service service = ServiceManager
								.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(mm.getMessage(
									"Connection.invalidservice", svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							response.setResult(new Boolean(service.check(user,
									pwd)));
						}
					} else if (isCursorRequest && !isUserChecked(request)) {
						response.setException(new Exception(mm.getMessage(
								"Connection.invalidusrpwd", request.getUser())));
					} else if (isCursorRequest) {
						// Cursor requests go straight to the cursor manager of the task named by
						// "Task id"; a missing task or a failing call becomes the response's
						// exception.
						int taskId = ((Number) request
								.getAttr("Task id")).intValue();
						try {
							Task t = TaskManager.getTask(taskId);
							RemoteCursorProxyManager rcpm = t
									.getCursorManager();
							response = rcpm.execute(request);
						} catch (Exception x) {
							response = new Response();
							response.setException(x);
						}
					} else {
						String svcName = request.getServiceName();
						Service service = ServiceManager
								.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(mm.getMessage(
									"Connection.invalidservice", svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							if (!service.check(user, pwd)) {
								response.setException(new Exception(mm
										.getMessage("Connection.invalidusrpwd",
												user)));
							} else {
								// For non-DQL requests, each parameter key names a service call
								// through serviceResult, and its result is stored under the same
								// key. The first failure sets the exception and skips the
								// remaining keys.
								if (request.getActionType() != Request.TYPE_EXECUTE_DQL) {
									Map map = request.getParams();
									Iterator it = map.keySet().iterator();
									while (it.hasNext()) {
										String key = (String) it.next();
										// responses to request.
										try {
											response.setAttr(key, serviceResult(
													key, map.get(key), service,
													user));
										} catch (Exception x) {
											x.printStackTrace();
											response.setException(x);
											break;
										}
									}
								} else {// DQL service
									// DQL requests add to the server's calculate count, and the
									// Response from executeDQL replaces the one built above.
									Server.increaseCalculateCount();
									response = ((ServiceImpl) service)
											.executeDQL(request);
								}
							}
						}
					}

					ObjectOutputStream oos = new ObjectOutputStream(os);
					oos.writeUnshared(response);
					oos.flush();
					// One Response is written per serialized request, then the loop ends and the
					// socket is closed.
					break;
				}
			}
		} catch (SocketException e) {
			Logger.info(mm.getMessage("Connection.socketerror", getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a normal loop exit or any caught exception, so the connection count added
		// in the constructor is given back.
		try {
			sckt.close();
		} catch (IOException e) {
		}
		ServiceManager.decrementConn();
	}

}
