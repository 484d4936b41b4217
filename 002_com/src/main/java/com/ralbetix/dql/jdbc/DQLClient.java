/*
 * A client for one or more query servers, each reached over a new socket for every message. Every
 * exchange writes a four-byte int header and then, except for a shutdown, a serialized Request,
 * and reads back one Response. Where there are several hosts, each new task goes to the host that
 * reports the fewest connections. Calls must run in order: prepare returns a task id and records
 * its host, execute runs that task on the same host and stores the returned cursor, fetch reads
 * rows through that cursor, and close releases it.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.MessageInputStream;
import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.ralbetix.dql.server.RemoteCursor;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DQLClient {
	/**
	 * Parallel to ports: index i of one array pairs with index i of the other.
	 */
	private String[] hosts;

	private int[] ports;

	/**
	 * Once set by close(), every later send throws before opening any stream.
	 */
	private boolean closed = false;

	public DQLClient(String host, int port) {
		hosts = new String[] { host };
		ports = new int[] { port };
	}
	
	public DQLClient(String[] hosts, int[] ports) {
		this.hosts = hosts;
		this.ports = ports;
	}
	/**
	 * Writes the int big-endian, high byte first. For example, -2 becomes the bytes FF FF FF FE.
	 */
	public static void writeInt(OutputStream out, int v) throws Exception {
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 0) & 0xFF);
	}

	/**
	 * Counts a host as alive if a socket opens and the -2 header is written. No reply is read.
	 */
	public static boolean isAlive(String host, int port) {
		Socket s = null;
		try {
			s = new Socket(host, port);
			OutputStream os = s.getOutputStream();
			writeInt(os, -2);
			return true;
		} catch (Exception x) {
			return false;
		} finally {
			if (s != null)
				try {
					s.close();
				} catch (Exception e) {
				}
		}

	}

	/**
	 * Uses a non-negative index as given; otherwise it picks the host by load. An index of -1
	 * means no host answered.
	 */
	private Socket connect(int hIndex) throws Exception {
		int index;
		if (hIndex >= 0) {
			index = hIndex;
		} else {
			index = chooseHost();
		}
		if (index < 0)
			throw new SQLException("Can not establish a connection to ["
					+ this + "]");
		return new Socket(hosts[index], ports[index]);

	}

	// Picks the reachable host reporting the fewest connections
	private int chooseHost() {
		int c = hosts.length;
		if (c == 1)
			return 0;
		Request r = new Request();
		r.setGetConnectionCount(true);
		int index = -1;
		int min = 0;
		for (int i = 0; i < c; i++) {
			try {
				Socket s = new Socket(hosts[i], ports[i]);
				Response res = send(r, s);
				int num = ((Number) (res
						.getAttr(Request.CONNECTION_COUNT))).intValue();
				// The index < 0 test makes the first host that answers the starting minimum,
				// whatever its count.
				if (index < 0 || num < min) {
					index = i;
					min = num;
				}
			} catch (Exception e) {
			}
		}
		return index;
	}

	/**
	 * Sends to each host in turn and gathers every failure into one message. On success it returns
	 * an empty Response; otherwise the Response carries a single Exception with that message.
	 */
	private Response sendToAll(Request req) {
		int c = hosts.length;
		StringBuffer err_buff = new StringBuffer();
		for (int i = 0; i < c; i++) {
			if (!isAlive(hosts[i], ports[i])) {
				err_buff
						.append(hosts[i] + ":" + ports[i]
								+ " is not on service."
								+ DQLUtil.getLineSeparator());
			} else {
				try {
					Socket s = new Socket(hosts[i], ports[i]);
					Response res = send(req, s);
					if (res.getException() != null)
						throw res.getException();
				} catch (Exception e) {
					err_buff.append(" An exception occurred on "
							+ hosts[i] + ":" + ports[i] + ": " + e.getMessage()
							+ DQLUtil.getLineSeparator());
				}
			}
		}
		Response res = new Response();
		if (err_buff.length() != 0) {
			res.setException(new Exception(err_buff.toString()));
		}
		return res;
	}

	public Response ask(Request req) throws Exception {
		Socket s = connect(-1);
		return send(req, s);
	}
	
	/**
	 * Joins the hosts as host:port pairs separated by ";". The connect error message uses this
	 * text.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hosts.length; i++) {
			if(i>0)sb.append(";");
			sb.append(hosts[i] + ":" + ports[i]);
		}
		return sb.toString();
	}

	/**
	 * Owns the socket it is given and always closes it, so each socket carries exactly one
	 * request. A shutdown writes the -1 header and returns null without reading a reply.
	 */
	private Response send(Request req, Socket s) throws Exception {
		if (closed)
			throw new SQLException("The client is closed.");
		Socket skt = s;
		ObjectOutputStream out = null;
		ObjectInputStream is = null;
		try {
			OutputStream os = skt.getOutputStream();

			int head = 0;
			if (req.isShutDown()) {
				head = -1; // Close Service
				writeInt(os, head);
				return null;
			}

			writeInt(os, head);

			// Created only after the raw header, so the header bytes come before the serialization
			// stream header.
			out = new ObjectOutputStream(os);
			out.writeUnshared(req);
			out.flush();

			is = new MessageInputStream(skt.getInputStream());
			Response res = (Response) is.readUnshared();
			return res;

		} finally {
			if (is != null)
				is.close();
			if (out != null)
				out.close();
			if (skt != null)
				skt.close();
		}
	}

	/**
	 * Only marks the client closed. It does not release any stored cursors.
	 */
	void close(){
		closed = true;
	}
	
	private String user = null;
	private String password = null;
	private String serviceName = null;

	/**
	 * These values are copied into every request that newRequest builds, so set them before check,
	 * prepare or execute.
	 */
	public void setLoginInfo(String user , String pwd , String svName){
		this.user = user;
		this.password = pwd;
		this.serviceName = svName;
	}
	
	/**
	 * Returns false without contacting a server when no service name is set. Otherwise it returns
	 * the server's Boolean result.
	 */
	public boolean check() throws Exception {
		if(serviceName == null)return false;
		Request req = newRequest();
		
		req.setCheck(true);
		Socket s = connect(-1);
		Response res = send(req, s);
		if (res.getException() != null) {
			throw res.getException();
		} else {
			Object checkResult =  res.getResult();
			return (Boolean)checkResult;
		}
	}
	
	private Request newRequest(){
		Request req = new Request();
		req.setUser(user);
		req.setPassword(password);
		req.setServiceName(serviceName);
		return req;
	}

	/**
	 * Cursors returned by execute, found by proxy id. taskHosts maps each task id from prepare to
	 * the index of the host that holds it.
	 */
	ArrayList<RemoteCursor> remoteCursors = new ArrayList<RemoteCursor>();
	HashMap<Integer, Integer> taskHosts = new HashMap<Integer, Integer>();
	
	/**
	 * Picks a host first and records its index under the returned task id, so that execute reaches
	 * the server that owns the task.
	 */
	public int prepare(String dql ,List<Object> args, boolean isDqlMode) throws  Exception{
		int hostIndex = chooseHost();
		Request req = newRequest();
		req.setAction(Request.EXECUTE_TASK);
		req.setAttr(Request.TASK_Dql, dql);
		
		req.setAttr(Request.TASK_ArgList, args);
		
		req.setAttr(Request.TASK_DqlMode , new Boolean(isDqlMode));
		Socket s =connect(hostIndex);
		Response res = send(req, s);
		if (res.getException() != null)
			throw res.getException();
		int taskId = ((Integer)res.getResult()).intValue();
		taskHosts.put(taskId , hostIndex);
		return taskId;
	}
	
	/**
	 * Fails with the list of known ids if the statement id was not returned by prepare on this
	 * client.
	 */
	public int execute(int statementId) throws  Exception{
		Request req = newRequest();
		req = newRequest();
		req.setAction(Request.EXECUTE_CALCULATE);
		req.setAttr(Request.CALCULATE_TaskId, statementId);
		Integer hi = taskHosts.get(statementId);
		if(hi == null){
			Set<Integer> ks = taskHosts.keySet();
			throw new Exception("Invalid statementId: "+statementId+". All statementIds: "+ks);
		}
		int hostIndex = hi.intValue();

		Socket s =connect(hostIndex);
		Response res = send(req, s);
		if (res.getException() != null)
			throw res.getException();
		// The cursor gets this client's credentials for its own calls, and its proxy id becomes
		// the query id for fetch and close.
		RemoteCursor remoteCursor = (RemoteCursor) res.getResult();
		remoteCursor.setLoginInfo(user, password, serviceName);
		
		remoteCursors.add(remoteCursor);
		return remoteCursor.getProxyId();
	}

	/**
	 * A linear search that returns the first cursor with that proxy id. It throws a
	 * RuntimeException if none matches.
	 */
	public RemoteCursor getCursor(int queryId){
		RemoteCursor rc = null; 
		for(int i=0;i<remoteCursors.size(); i++){
			RemoteCursor cursor = remoteCursors.get(i);
			if(cursor.getProxyId() == queryId){
				rc = cursor;
				break;
			}
		}
		if(rc == null){
			throw new RuntimeException("Can not find the remote cursor of queryId: "+queryId+".");
		}
		return rc;
	}
	/**
	 * Returns null when the cursor has no more data. Records are read from index 1 to length. For
	 * example, three records with hasName give four rows, with the field names in row 0 and the
	 * records in rows 1 to 3. Without names, the records fill rows 0 to 2.
	 */
	public Object[][] fetch(int queryId,int fetchSize,boolean hasName) throws  Exception{
		RemoteCursor rc  = getCursor(queryId);
		
		Sequence table = rc.fetch(fetchSize);
		if (table == null) return null;
		int row = table.length();
		if(hasName)row++;
		int col = table.dataStruct().getFieldCount();
		Object[][] data = new Object[row][col];
		if(hasName){
			Object[] colNames = table.dataStruct().getFieldNames();
			data[0] = colNames;
		}
		for(int r=1;r<=table.length();r++){
			Object[] rowData	 = ((BaseRecord)table.get(r)).getFieldValues();
			if(hasName){
				data[r] = rowData;	
			}else{
				data[r-1] = rowData;
			}
		}
		return data;
	}

	public void cancel(int statementId){
			
	}
	

	/**
	 * Closes and forgets each cursor in order. An unknown id throws from getCursor, and any ids
	 * after it stay open.
	 */
	public void close(int[] queryIds) throws  Exception{
		for(int i=0;i<queryIds.length; i++){
			int queryId = queryIds[i];
			RemoteCursor rc  = getCursor(queryId);
			rc.close();
			remoteCursors.remove(rc);
		}
	}

}
