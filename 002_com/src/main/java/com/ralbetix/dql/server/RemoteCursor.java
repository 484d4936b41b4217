/*
 * Client-side handle for a cursor that lives in a server task. It stores only the host, port, task
 * number and proxy number. Each of fetch, skip, getDataStruct and close becomes a CURSOR_METHOD
 * Request that invoke sends over a new socket; invoke returns the reply's result or throws its
 * exception or error. The login from setLoginInfo goes with every request. Because the login
 * fields are transient, a deserialized cursor sends a null login until setLoginInfo is called
 * again.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.MessageInputStream;
import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * 客户端持有的远程游标，方法调用发到服务器上任务的游标代理执行
 */
public class RemoteCursor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host; // 服务器地址
	private int port; // 服务器端口
	private int taskId; // 服务器上的任务号
	private int proxyId; // 任务中的游标代理号
	/**
	 * Transient, so a deserialized copy starts out unclosed.
	 */
	private transient boolean closed = false;
	private transient String user, password, serviceName; // the login of the client that opened the cursor

	public RemoteCursor(String host, int port, int taskId, int proxyId) {
		this.host = host;
		this.port = port;
		this.taskId = taskId;
		this.proxyId = proxyId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTaskId() {
		return taskId;
	}

	public int getProxyId() {
		return proxyId;
	}

	/**
	 * Sets the login that the cursor's method calls carry to the server
	 */
	public void setLoginInfo(String user, String pwd, String svName) {
		this.user = user;
		this.password = pwd;
		this.serviceName = svName;
	}

	/**
	 * 取数
	 * @param n 行数
	 * @return 没有数据了返回null
	 */
	public Sequence fetch(int n) throws Exception {
		return (Sequence) invoke("fetch", new Object[] { Integer.valueOf(n) });
	}

	/**
	 * 跳过若干行
	 * @param n 行数
	 * @return 实际跳过的行数
	 */
	public long skip(long n) throws Exception {
		Object result = invoke("skip", new Object[] { Long.valueOf(n) });
		// A null reply counts as zero rows skipped.
		return result == null ? 0 : ((Number) result).longValue();
	}

	/**
	 * 取游标的数据结构
	 */
	public DataStruct getDataStruct() throws Exception {
		return (DataStruct) invoke("getDataStruct", new Object[0]);
	}

	/**
	 * 关闭服务器上的游标，重复关闭不做事
	 */
	public void close() throws Exception {
		if (closed) {
			return;
		}
		// The flag is set before the call, so a close that fails on the wire is not retried by a
		// later close.
		closed = true;
		invoke("close", new Object[0]);
	}

	private static void writeInt(OutputStream out, int v) throws Exception {
		// Sends four bytes, high byte first.
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	// 把方法调用发给服务器执行
	private Object invoke(String methodName, Object[] args) throws Exception {
		Request req = new Request(Request.CURSOR_METHOD);
		req.setAttr(Request.METHOD_TaskId, Integer.valueOf(taskId));
		req.setAttr(Request.METHOD_ProxyId, Integer.valueOf(proxyId));
		req.setAttr(Request.METHOD_MethodName, methodName);
		req.setAttr(Request.METHOD_ArgValues, args);
		req.setUser(user);
		req.setPassword(password);
		req.setServiceName(serviceName);

		// Each call opens its own connection and closes it in finally; no socket is kept between
		// calls.
		Socket socket = new Socket(host, port);
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {
			OutputStream os = socket.getOutputStream();
			writeInt(os, 0); // 序列化的请求
			out = new ObjectOutputStream(os);
			out.writeUnshared(req);
			out.flush();

			in = new MessageInputStream(socket.getInputStream());
			Response res = (Response) in.readUnshared();
			// A server exception takes precedence over an error, and the result is returned only
			// when both are null.
			if (res.getException() != null) {
				throw res.getException();
			}
			if (res.getError() != null) {
				throw res.getError();
			}
			return res.getResult();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			socket.close();
		}
	}

	public String toString() {
		return "RemoteCursor " + host + ":" + port + " taskId:" + taskId + " cursorId:" + proxyId;
	}
}
