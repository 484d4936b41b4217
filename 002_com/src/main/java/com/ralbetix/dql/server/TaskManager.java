/*
 * Keeps one static list of all tasks behind synchronized methods and routes task requests:
 * EXECUTE_TASK creates and registers a task with a new id, EXECUTE_CALCULATE runs a registered
 * task, and EXECUTE_CANCEL cancels one. Lookups scan the list linearly by task id.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.quatafen.common.MessageManager;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
	static ArrayList<Task> tasks = new ArrayList<Task>();

	static MessageManager msgManager = ServerMsg.get();

	public static Response execute(Request req, ServiceImpl si) {
		// An unknown action returns an empty response.
		int cmd = req.getAction();

		Response res = new Response();
		try {
			int taskId;
			Task task;
			switch (cmd) {
			case Request.EXECUTE_TASK: {
				String dql = (String) req.getAttr("dql");
				List<Object> args = (List<Object>) req.getAttr("Arg list");
				boolean isDqlMode = ((Boolean) req.getAttr("Dql mode"));
				taskId = Server.nextId();
				task = new Task(dql, args, isDqlMode, taskId);
				task.setEnv(si.getLogicMetaData(), si.getContext());
				TaskManager.addTask(task);
				res.setResult(new Integer(taskId));
				break;
			}
			case Request.EXECUTE_CALCULATE: {
				taskId = ((Number) req.getAttr("Task id")).intValue();
				// An unknown id throws from getTask, and the catch below puts that into the
				// response.
				task = getTask(taskId);
				res = task.execute();
				break;
			}
			case Request.EXECUTE_CANCEL: {
				taskId = ((Number) req.getAttr("Task id")).intValue();
				task = getTask(taskId);
				res = task.cancel();
				break;
			}
			}
		} catch (Exception x) {
			res.setException(x);
		}
		return res;
	}

	public static synchronized void addTask(Task t) {
		tasks.add(t);
	}

	public static synchronized void delTask(int taskId) {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = tasks.get(i);
			if (t.getTaskID() == taskId) {
				tasks.remove(i);
				break;
			}
		}
	}

	public static synchronized Task getTask(int taskId) throws Exception {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = tasks.get(i);
			if (t.getTaskID() == taskId) {
				return t;
			}
		}
		// A missing id is reported with the timeout message.
		throw new Exception(msgManager.getMessage("Task.timeout", Integer.valueOf(taskId)));
	}

	public static synchronized List<Task> getTaskList() {
		// Returns a copy so callers can iterate without holding the lock.
		ArrayList<Task> al = new ArrayList<Task>();
		al.addAll(TaskManager.tasks);
		return al;
	}

	public static synchronized void checkTimeOut(int proxyTimeOut) {
		// Walking backwards lets removal happen without skipping the next task.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task t = tasks.get(i);
			if (t.checkTimeOut(proxyTimeOut)) {
				tasks.remove(t);
			}
		}
	}
}
