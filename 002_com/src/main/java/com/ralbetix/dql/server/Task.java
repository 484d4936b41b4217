/*
 * Holds one query's text, arguments and environment, runs it once in execute, and registers the
 * result as a cursor proxy under a lazily created proxy manager, replying with a RemoteCursor that
 * carries host, port, task id and proxy id. lastVisitTime drives idle expiry: execute sets it to
 * -1 while running so checkTimeOut skips the task, then restarts it. A cancel before execution
 * makes execute fail; a cancel during execution makes execute close and drop the result.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.Response;
import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.metadata.LogicMetaData;

import java.util.List;

public class Task {
	LogicMetaData logicMetaData;
	Context context;
	String dql;
	List<Object> argList;
	boolean isDqlMode;

	/**
	 * callTime stays -1 until execute starts, and cancel uses that to tell "not yet run" from
	 * "already run".
	 */
	int taskId = -1;
	long callTime = -1, finishTime = -1;

	RemoteCursorProxyManager cursorManager = null;
	transient DQL dqlExecutor = null;
	transient boolean cancelled = false;
	/**
	 * -1 means the task is executing and cannot time out.
	 */
	private long lastVisitTime = System.currentTimeMillis(); // 上次访问cursor的时间

	MessageManager msgManager = ServerMsg.get();

	public Task(String dql, List<Object> argList, boolean isDqlMode, int taskId) {
		this.dql = dql;
		this.argList = argList;
		this.isDqlMode = isDqlMode;
		this.taskId = taskId;
	}

	public void setEnv(LogicMetaData logicMetaData, Context context) {
		this.logicMetaData = logicMetaData;
		this.context = context;
	}

	void markVisited() {
		lastVisitTime = System.currentTimeMillis();
	}

	void clearVisit() {
		lastVisitTime = -1;
	}

	/**
	 * 销毁任务
	 */
	public void destroy() {
		if (cursorManager != null) {
			cursorManager.destroy();
			cursorManager = null;
		}
	}

	private void recordCallTime() {
		callTime = System.currentTimeMillis();
	}

	/**
	 * Created on first use; its presence also keeps the task registered after execute finishes.
	 */
	public RemoteCursorProxyManager getCursorManager() {
		if (cursorManager == null) {
			cursorManager = new RemoteCursorProxyManager(this);
		}
		return cursorManager;
	}

	public boolean isRunning() {
		return dqlExecutor != null;
	}

	public Response execute() {
		recordCallTime();
		clearVisit();
		try {
			if (cancelled) {
				throw new Exception(msgManager.getMessage("Task.cancel", this));
			}

			Logger.debug(msgManager.getMessage("Task.begin", this));
			if (!isDqlMode) {
				// Outside DQL mode, the text is translated to DQL with the task's metadata before
				// running.
				dql = DQLUtil.translateToDQL(logicMetaData, dql);
			}
			dqlExecutor = new DQL(logicMetaData, context, dql, argList);
			Object result = dqlExecutor.execute();
			if (cancelled) { // cancelled while the query ran: its result is dropped
				if (result instanceof ICursor) {
					((ICursor) result).close();
				}
				throw new Exception(msgManager.getMessage("Task.cancel", this));
			}
			//增加游标服务进行管理
			int proxyId = Server.nextId();
			RemoteCursorProxyManager rcpm = getCursorManager();
			RemoteCursorProxy rcp = new RemoteCursorProxy(rcpm, result,proxyId);
			rcpm.addProxy(rcp);//加入cursor管理器
			Server svr = Server.getInstance();
			RemoteCursor rc = new RemoteCursor(svr.getHost(), svr.getPort(),taskId, proxyId);
			Response res = new Response();
			res.setResult(rc);
			finishTime = System.currentTimeMillis();
			Logger.debug(msgManager.getMessage("Task.after", this));
			return res;
		} catch (Exception x) {
			x.printStackTrace();
			Response res = new Response();
			Throwable t = x.getCause();
			// An exception caused by an Error is reported as that Error rather than as the
			// exception.
			if (t instanceof Error) { // 原因是Error时直接返回该Error
				res.setError((Error) t);
				return res;
			} else {
				res.setException(x);
				return res;
			}
		} catch (Error err) {
			err.printStackTrace();
			Response res = new Response();
			res.setError(err);
			return res;
		} finally {

			if (dqlExecutor != null) {
				dqlExecutor = null;
			}

			// A run that failed before creating a proxy manager removes its task, so its id then
			// fails lookup.
			if (cursorManager == null) //当前任务没创建过一个cursor要删除任务
				TaskManager.delTask(taskId);

			markVisited();
		}
	}

	public Response cancel() {
		Response res = new Response();
		// Not started: it is marked cancelled and returns TRUE. Already finished or failed: it
		// returns an exception. Running: it is marked cancelled and returns TRUE.
		if (dqlExecutor == null) {
			if (callTime == -1) {
				res.setResult(Boolean.TRUE);
				cancelled = true;
			} else {
				res.setException(new Exception(msgManager.getMessage("Task.after", this)));
			}
		} else {
			res.setResult(Boolean.TRUE);
			cancelled = true; // the query cannot be interrupted; execute drops its result
			Logger.debug(msgManager.getMessage("Task.cancel", this));
		}
		return res;

	}

	public String getDql() {
		return dql;
	}

	public List<Object> getArgList() {
		return argList;
	}

	public int getTaskID() {
		return taskId;
	}

	public long getCallTime() {
		return callTime;
	}

	public void setCallTime(long callTime) {
		this.callTime = callTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public boolean checkTimeOut(int timeOut) {
		if (lastVisitTime < 0) {
			return false;
		}

		// Idle time is in whole seconds; with timeOut 60, a visit 61.5 s ago gives 61, which is
		// over 60, so the task is destroyed, while 60.9 s gives 60 and keeps it.
		long unvisit = (System.currentTimeMillis() - lastVisitTime) / 1000;
		if (unvisit > timeOut) {
			Logger.info(msgManager.getMessage("Task.timeout", this));
			destroy();
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// For example "7 Task [select ...]".
		sb.append(taskId + " Task");
		sb.append(" [" + getDql() + "]");
		return sb.toString();
	}
}
