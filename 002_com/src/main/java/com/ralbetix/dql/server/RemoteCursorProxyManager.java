/*
 * Server-side registry of one task's cursor proxies. Adding, deleting and looking up proxies are
 * synchronized so the list stays consistent. execute finds the proxy by its id and maps the
 * request's method name onto it. Failures, including an unknown id or method name, go into the
 * Response instead of being thrown, and the client's invoke rethrows them.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;

import java.util.ArrayList;

/**
 * 任务中的游标代理管理器，执行客户端远程游标发来的方法调用
 */
public class RemoteCursorProxyManager {
	private Task task;
	private ArrayList<RemoteCursorProxy> proxys = new ArrayList<RemoteCursorProxy>();

	public RemoteCursorProxyManager(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}

	public synchronized void addProxy(RemoteCursorProxy proxy) {
		proxys.add(proxy);
	}

	public synchronized void delProxy(int id) {
		for (int i = 0; i < proxys.size(); i++) {
			// Only the first proxy with this id is removed; an unknown id does nothing.
			if (proxys.get(i).getId() == id) {
				proxys.remove(i);
				break;
			}
		}
	}

	/**
	 * 取游标代理
	 * @param id 代理号
	 * @return 没有时抛出异常
	 */
	public synchronized RemoteCursorProxy getProxy(int id) throws Exception {
		for (RemoteCursorProxy proxy : proxys) {
			if (proxy.getId() == id) {
				return proxy;
			}
		}
		throw new Exception(ServerMsg.get().getMessage("RemoteCursorProxyManager.noproxy", Integer.valueOf(id)));
	}

	/**
	 * 执行游标方法：fetch、skip、getDataStruct、close
	 * @param req 游标方法请求
	 * @return 方法的返回值或异常
	 */
	public Response execute(Request req) {
		Response res = new Response();
		try {
			int proxyId = ((Number) req.getAttr(Request.METHOD_ProxyId)).intValue();
			String methodName = (String) req.getAttr(Request.METHOD_MethodName);
			Object[] args = (Object[]) req.getAttr(Request.METHOD_ArgValues);
			RemoteCursorProxy proxy = getProxy(proxyId);
			// This is reached only after the proxy is found, so requests for unknown proxies never
			// call markVisited.
			task.markVisited();

			if (methodName.equals("fetch")) {
				int n = ((Number) args[0]).intValue();
				res.setResult(proxy.fetch(n));
			} else if (methodName.equals("skip")) {
				long n = ((Number) args[0]).longValue();
				res.setResult(Long.valueOf(proxy.skip(n)));
			} else if (methodName.equals("getDataStruct")) {
				res.setResult(proxy.getCursor().getDataStruct());
			} else if (methodName.equals("close")) {
				proxy.close();
			} else {
				throw new Exception(ServerMsg.get().getMessage("RemoteCursorProxyManager.nomethod", methodName));
			}
		} catch (Exception e) {
			res.setException(e);
		}
		return res;
	}

	/**
	 * 关闭所有游标代理
	 */
	public synchronized void destroy() {
		// Every proxy is destroyed before the list is cleared, so later lookups fail with the
		// no-proxy message.
		for (RemoteCursorProxy proxy : proxys) {
			proxy.destroy();
		}
		proxys.clear();
	}
}
