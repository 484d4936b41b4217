/*
 * Serves one client socket on its own thread: it reads an int request type, then either handles a
 * compact binary protocol or reads one serialized Request object. Types above zero go to serveC,
 * which passes values of 1000 and up to serveODBC. Both share the login state in cService and
 * cServiceUser, so a login must come before query, fetch or close requests on the same connection.
 * ODBC queries record each cursor's proxy id against its task id in cServiceCursorTasks, which
 * later fetch and close requests use to find the task. A serialized request is checked against its
 * named service, answered with one Response, and then the connection ends.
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
 * The server's accept loop creates it, calls setSocket and then start. The constructor counts the
 * connection in ServiceManager, and run decrements that count once its loop ends.
 */
class Connection extends Thread {
	/**
	 * Used for both the socket's receive buffer and its send buffer.
	 */
	static final int Buffer_Size = 8192;

	private Socket sckt;

	/**
	 * Set from the server thread by shutDown. run reads it only between reads, so a stop takes
	 * effect within one 3000 ms read timeout.
	 */
	private volatile boolean stop = false;
	OutputStream out;
	InputStream in;

	MessageManager mm = ServerMsg.get();
	
	public Connection(ThreadGroup tg, String name) {
		super(tg, name);
		ServiceManager.incrementConn();
	}

	public void setSocket(Socket socket) throws Exception {
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		socket.setReceiveBufferSize(Buffer_Size);
		socket.setSendBufferSize(Buffer_Size);

		// On close, the socket lingers up to one second while unsent data is delivered.
		socket.setSoLinger(true, 1);
		socket.setReuseAddress(true);
		// An idle readInt in run throws SocketTimeoutException every 3 seconds, which lets the
		// loop recheck stop.
		socket.setSoTimeout(3000);
		sckt = socket;
		// sckt must be assigned before this call, because the streams are taken from it.
		holdBufferStream();
	}

	/**
	 * Replies written to out stay in the buffer until run calls flush after each request.
	 */
	private void holdBufferStream() throws IOException {
		OutputStream os = sckt.getOutputStream();
		out = new BufferedOutputStream(os);
		out.flush();

		InputStream is = sckt.getInputStream();
		in = new BufferedInputStream(is);
	}

	/**
	 * Maps one request-type key to the matching Service call, passing the request value and the
	 * user. An unmatched key returns null.
	 */
	Object serviceResult(String svrType, Object svrValue,
			Service service, String user) throws Exception {
		if (svrType.equals(Request.GET_TABLES)) {
			return (Object) service.getTables(svrValue, user);
		} else if (svrType.equals(Request.GET_COLUMNS)) {
			return (Object) service.getColumns(svrValue, user);
		} else if (svrType.equals(Request.GET_PRIMARY_KEYS)) {
			return (Object) service.getPrimaryKeys(svrValue, user);
		} else if (svrType.equals(Request.GET_EXPORTED_KEYS)) {
			return (Object) service.getExportedKeys(svrValue, user);
		} else if (svrType.equals(Request.GET_IMPORTED_KEYS)) {
			return (Object) service.getImportedKeys(svrValue, user);
		} else if (svrType.equals(Request.METADATA)) {
			return (Object) service.getMetaDataJSON(user);
		} else if (svrType.equals(Request.RESULT)) {
			return (Object) service.getDQLFieldsAttr((String) svrValue, user);
		} else if (svrType.equals(Request.LIST_META_DATA)) {
			return (Object) service.listMetaData((String) svrValue, user);
		} else if (svrType.equals(Request.MODIFY_LMD)) {
			// The three MODIFY types pass kinds 1, 2 and 3 to modifyDefaultFile. The cast requires
			// the service to be a ServiceImpl.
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
	 * A null cService means no successful login on this connection. Both login cases set it, and
	 * both logout cases and every failed login clear it.
	 */
	private Service cService = null;
	private String cServiceUser = null;
	/**
	 * Maps a cursor's proxy id (the query id sent to the client) to the task that owns the cursor.
	 */
	private HashMap<Integer, Integer> cServiceCursorTasks= new HashMap<Integer, Integer>();
	
	/**
	 * A true return keeps the connection open; false makes run flush and close it. Unknown types
	 * return true without writing any reply, and an exception that escapes a case returns false.
	 */
	private boolean serveODBC(int reqType, InputStream is, OutputStream os) {
		try {
			switch (reqType) {
			// Login status codes: 0 is success, -102 is an unknown service, -103 an unknown user
			// and -104 a wrong password.
			case 1000: {
				// The user name is stored before the checks, so it stays set even when the login
				// fails.
				cServiceUser = DataTypes.readString(is);
				String password = DataTypes.readString(is);
				String svcName = DataTypes.readString(is);
				cService = ServiceManager.getServiceByName(svcName);
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					Logger.info(mm.getMessage("Connection.loginerror",svcName));
					return true;
				}
				if (!cService.isUserExist(cServiceUser)) {
					DataTypes.writeInt(os, -103);
					cService = null;
					Logger.info(mm.getMessage("Connection.invalidusr",cServiceUser));
					return true;
				}
				if (cService.check(cServiceUser, password)) {
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.loginok",svcName));
				} else {
					DataTypes.writeInt(os, -104);
					cService = null;
					Logger.info(mm.getMessage("Connection.invalidpwd",cServiceUser));
				}
				return true;
			}
			
			case 1001:{
				String dql = DataTypes.readString(is);
				// A null argument row gives an empty argument list.
				Object[] args = DataTypes.readRowData(is);
				List<Object> argList = new ArrayList<Object>(); 
				if(args!=null){
					for(int n=0; n<args.length; n++){
						argList.add(args[n]);
						Logger.debug(mm.getMessage("Connection.args",n,args[n]));
					}
				}
				// The query text and arguments are read before this check so the request body is
				// consumed even when the request is rejected. Otherwise the stream would stay
				// misaligned.
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, mm.getMessage("Connection.notlogin"));
					return true;
				}

				try {
					// Two steps: action 10001 returns the new task id, and action 10002 on that
					// task returns the RemoteCursor whose proxy id becomes the query id.
					Request req = new Request();
					req.setUser(cServiceUser);
					req.setAction(10001);
					req.setAttr("dql", dql);
					req.setAttr("Arg list", argList);
					req.setAttr("Dql mode", Boolean.TRUE);
					Response res = ((ServiceImpl) cService).executeDQL(req);
					if (res.getException() != null) {
						throw res.getException();
					}
					int cServiceTaskId = ((Integer) res.getResult()).intValue();
					
					req = new Request();
					req.setUser(cServiceUser);
					req.setAction(10002);
					req.setAttr("Task id", cServiceTaskId);
					res = ((ServiceImpl) cService).executeDQL(req);
					if (res.getException() != null) {
						throw res.getException();
					}
					RemoteCursor remoteCursor = (RemoteCursor)res.getResult();
					int queryId = remoteCursor.getProxyId();
					cServiceCursorTasks.put(queryId, cServiceTaskId);
					
					// The reply is status 0, the query id, and then a null column array.
					DataTypes.writeInt(os, 0);
					DataTypes.writeInt(os, queryId);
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
			
			case 1002:{
				// Both ints are read before the login check for the same stream-alignment reason
				// as query requests.
				int queryId = DataTypes.readInt(is);
				int fetchSize = DataTypes.readInt(is);
				
				if(cService==null){
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, mm.getMessage("Connection.notlogin"));
					return true;
				}
				
				try{
					// For a query id that is not in the map, get returns null and intValue throws.
					// The catch below reports this as -102.
					int cServiceTaskId = cServiceCursorTasks.get(queryId).intValue();
					
					Task t = TaskManager.getTask(cServiceTaskId);
					RemoteCursorProxyManager rcpm = t.getCursorManager();
					String methodName = "fetch";
					// The fetch is sent to the task's cursor manager as a request of type 20001
					// naming the method "fetch", with the fetch size as its only argument.
					Object argValues = new Object[]{new Integer(fetchSize)};
					Request req = new Request(20001);
					req.setAttr("Task id", new Integer(cServiceTaskId));
					req.setAttr("Proxy id", new Integer(queryId));
					req.setAttr("Method name", methodName);
					req.setAttr("Arg values", argValues);
					Response res = rcpm.execute(req);
					if(res.getException()!=null){
						throw res.getException();
					}				
					Sequence table = (Sequence)res.getResult();
					DataTypes.writeInt(os, 0);
					DataTypes.writeTable(os, table);
					return true;
				}catch(Exception x){
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, x.getMessage());
					return true;
				}
			}
			
			case 1003:{
				try{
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

			// Closes every cursor this connection opened, then logs out. The break leads to return
			// false, so the connection closes after the reply. A logout when not logged in replies
			// -101.
			case 1010:
				if (cService != null) {
					// Iterate over a copy, since closeCursor removes entries from the map
					Iterator<Integer> cursors = new ArrayList<Integer>(cServiceCursorTasks.keySet()).iterator();
					while(cursors.hasNext()){
						int cursorId = cursors.next();
						closeCursor(cursorId);
					}

					cService = null;
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.logout"));
				} else {
					DataTypes.writeInt(os, -101);
					Logger.info(mm.getMessage("Connection.duplogout"));
				}
				break;
			default:
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The mapping is removed only after close returns, so if close throws, the entry stays. An
	 * unknown queryId throws from the map lookup.
	 */
	private boolean closeCursor(int queryId) throws Exception{
		int taskId = cServiceCursorTasks.get(queryId).intValue();
		Task t = TaskManager.getTask(taskId);
		RemoteCursorProxy rcp = t.getCursorManager().getProxy(queryId);
		rcp.close();
		cServiceCursorTasks.remove(queryId);
		return true;
	}

	/**
	 * Case 1 logs in with the same status codes as 1000. Case 3 logs out without closing cursors
	 * and then ends the connection.
	 */
	private boolean serveC(int reqType, InputStream is, OutputStream os) {
		if(reqType>=1000){
			return serveODBC(reqType, is, os);
		}
		try {
			switch (reqType) {
			case 1: {
				cServiceUser = DataTypes.readString(is);
				String password = DataTypes.readString(is);
				String svcName = DataTypes.readString(is);
				cService = ServiceManager.getServiceByName(svcName);
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					Logger.info(mm.getMessage("Connection.loginerror",svcName));
					return true;
				}
				if (!cService.isUserExist(cServiceUser)) {
					DataTypes.writeInt(os, -103);
					cService = null;
					Logger.info(mm.getMessage("Connection.invalidusr",cServiceUser));
					return true;
				}
				if (cService.check(cServiceUser, password)) {
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.loginok",svcName));
				} else {
					DataTypes.writeInt(os, -104);
					cService = null;
					Logger.info(mm.getMessage("Connection.invalidpwd",cServiceUser));
				}
				return true;
			}
			// The string is always consumed. A reply is written only when the client is not logged
			// in.
			case 2:{
				DataTypes.readString(is);
				if (cService == null) {
					DataTypes.writeInt(os, -102);
					DataTypes.writeString(os, mm.getMessage("Connection.notlogin"));
				}
				return true;
			}
			case 3:
				if (cService != null) {
					cService = null;
					DataTypes.writeInt(os, 0);
					Logger.info(mm.getMessage("Connection.logout"));
				} else {
					DataTypes.writeInt(os, -101);
					Logger.info(mm.getMessage("Connection.duplogout"));
				}
				break;
			default:
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}

	public void shutDown() {
		stop = true;
	}

	/**
	 * True when the client connects from a loopback address or from the server's own address.
	 */
	private boolean isLocalPeer() {
		InetAddress remote = sckt.getInetAddress();
		return remote.isLoopbackAddress()
				|| remote.equals(sckt.getLocalAddress());
	}

	// a cursor request carries the login of the client that opened the cursor
	private static boolean isUserChecked(Request request) {
		// Returns false when the named service does not exist.
		Service service = ServiceManager.getServiceByName(request.getServiceName());
		return service != null && service.check(request.getUser(), request.getPassword());
	}

	public void run() {
		try {
			InputStream is = this.in;
			OutputStream os = this.out;
			loop: while (stop == false) {
				int reqType = 0;
				try {
					// An idle timeout only loops back to recheck stop.
					reqType = DataTypes.readInt(is);
				} catch (SocketTimeoutException stx) {
					continue;
				}
				// Stop commands are obeyed only from a local peer; a remote -1 or -100 just closes
				// this connection. Locally, -1 calls stopService(false) and -100 calls
				// stopService(true).
				if ((reqType == -1 || reqType == -100) && !isLocalPeer()) {
					break loop;
				} else if (reqType == -1) {
					Server.getInstance().stopService(false);
					break loop;
				} else if (reqType == -100) {
					Server.getInstance().stopService(true);
					break loop;
				}
				// -2 closes only this connection.
				if (reqType == -2) {
					break loop;
				}
				if (reqType > 0) {
					boolean ret = serveC(reqType, is, os);
					if (ret) {
						os.flush();
						continue;
					}
					os.flush();
					break loop;
				}
				// Any other value (zero or a negative value other than -1, -2 and -100) means a
				// serialized object follows on the same stream.
				ObjectInputStream ois = new MessageInputStream(is);
				Object msgObj = ois.readUnshared();
				if (msgObj instanceof Request) {
					Request request = (Request) msgObj;
					// Action 20000 marks a request for a remote cursor belonging to an existing
					// task.
					boolean isCursorRequest = request.getActionType()==20000;
					Response response = new Response();
					// A connection-count request and a password check need no login. Cursor
					// requests must pass isUserChecked before they reach the task's cursor
					// manager.
					if (request.isGetConnectionCount()) {
						response.setAttr(Request.CONNECTION_COUNT, ServiceManager.getConnNum());
					} else if (request.isCheck()) {
						String svcName = request.getServiceName();
						Service service = ServiceManager.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(mm.getMessage("Connection.invalidservice",svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							response.setResult(service.check(user, pwd));
						}
					}else if(isCursorRequest && !isUserChecked(request)){
						response.setException(new Exception(mm.getMessage("Connection.invalidusrpwd",request.getUser())));
					}else if(isCursorRequest){
						// The "Task id" attribute must be a Number, or the cast throws outside the
						// inner try.
						int taskId = ((Number)request.getAttr("Task id")).intValue();
						try{
							Task t = TaskManager.getTask(taskId);
							RemoteCursorProxyManager rcpm = t.getCursorManager();
							response = rcpm.execute(request);
						}catch(Exception x){
							response = new Response();
							response.setException(x);
						}
					} else {
						String svcName = request.getServiceName();
						Service service = ServiceManager.getServiceByName(svcName);
						if (service == null) {
							response.setException(new Exception(mm.getMessage("Connection.invalidservice",svcName)));
						} else {
							String user = request.getUser();
							String pwd = request.getPassword();
							if (!service.check(user, pwd)) {
								response.setException(new Exception(mm.getMessage("Connection.invalidusrpwd",user)));
							} else {
								// Each parameter key is treated as a request type. Its result is
								// stored under the same key, and the first exception is set on the
								// response and stops the loop.
								if (request.getActionType() != 10000) {
									Map map = request.getParams();
									Iterator it = map.keySet().iterator();
									while (it.hasNext()) {
										String key = (String) it.next();
										try {
											response.setAttr(key, serviceResult(key, map.get(key), service, user));
										} catch (Exception x) {
											x.printStackTrace();
											response.setException(x);
											break;
										}
									}
								}else{
									// Action 10000 runs a DQL statement and counts it in the
									// server's calculation counter.
									Server.increaseCalculateCount();
									response = ((ServiceImpl)service).executeDQL(request);
								}
							}
						}
					}
					// A fresh ObjectOutputStream writes the single response. The break that
					// follows ends the loop, so each serialized request gets its own connection.
					ObjectOutputStream oos = new ObjectOutputStream(os);
					oos.writeUnshared(response);
					oos.flush();
					break;
				}
			}
		} catch (SocketException se) {
			// A socket error is logged with this thread's name.
			Logger.info(mm.getMessage("Connection.socketerror",this.getName()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			// The socket is closed however the loop ended, and the connection count is then
			// decremented.
			sckt.close();
		} catch (IOException iox) {
		}
		ServiceManager.decrementConn();
	}
}
