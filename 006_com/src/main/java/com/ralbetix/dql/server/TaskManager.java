/*
 * Dispatches client requests by action code to create, run or cancel tasks, keeping active tasks
 * in a static list guarded by the class lock. A create request builds a Task with a fresh id and
 * the service's environment for the requesting user, then returns that id. Later requests look the
 * task up by id, and a periodic timeout sweep removes idle tasks after destroying their cursors.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.quatafen.common.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务管理类，启动任务，存放活动任务
 *
 */
public class TaskManager {
	/**
     * 活动任务列表
     */
	static ArrayList<Task> taskList = new ArrayList<Task>();

	static MessageManager msg = ServerMsg.get();

	
	/**
     * 执行请求
     *
     * @param req 请求对象
     * @return Response 
     */
	public static Response execute(Request req, ServiceImpl si) {
		int cmd = req.getAction();		
		Response res = new Response();
		try{
			// An unrecognized action matches no case and returns an empty response.
			switch(cmd){
				case 10001: { //创建任务
					String dql = (String)req.getAttr("dql"); //获取DQL语句
					List<Object> args = (List<Object>)req.getAttr("Arg list"); //获取DQL参数列表
					// Unboxing means a missing mode attribute throws, which the catch turns into
					// an error response.
					boolean isDqlMode = (Boolean)req.getAttr("Dql mode");
					int id = Server.nextId(); //生成任务号
					Task task = new Task(dql, args, isDqlMode, id);
                    String user = req.getUser();
                    task.setEnv(si.getLogicMetaData(), si.getVisibility(user), si.getContext(), si.getMacroList(user));
					addTask(task);
					res.setResult(new Integer(id)); //返回任务号
					break;
				}
				case 10002:{ //执行任务
					int id = ((Number)req.getAttr("Task id")).intValue(); //获取任务号
					Task task = getTask(id);
					// Runs outside the class lock, so a long query does not block other requests;
					// execute may itself remove the task through delTask.
					res = task.execute(); //执行DQL任务
					break;
				}
				case 10003:{ //中断任务
					int id = ((Number)req.getAttr("Task id")).intValue();
					Task task = getTask(id);
					res = task.cancel();
					break;
				}
			}
		}catch(Exception x){
			res.setException( x );
		}		
		return res;		
	}
	
	/**
     * 添加活动任务
     *
     * @param t 需添加的任务
     */
	public synchronized static void addTask(Task t){
		taskList.add(t);
	}

	/**
     * 删除任务
     * @param taskId 任务号
     */
	public synchronized static void delTask(int taskId){
		for(int i=0;i<taskList.size();i++){
			Task t = (Task)taskList.get(i);
			if( t.getTaskID() == taskId ){
				taskList.remove(i);
				break;
			}
		}
	}
	
	/**
     * 获取活动任务
     *
     * @param taskId 任务号
     * @return Task  活动任务
     */
	public synchronized static Task getTask(int taskId) throws Exception{
		for(int i=0;i<taskList.size();i++){
			Task t = (Task)taskList.get(i);
			if( t.getTaskID() == taskId ){
				return t;
			}
		}
		// Unknown ids, including tasks already removed after a failure or timeout, get the timeout
		// message.
		throw new Exception(msg.getMessage("Task.timeout",Integer.valueOf(taskId)));
	}

	/**
     * 获取活动任务列表
     * @return List 活动任务列表
     */
	public synchronized static List<Task> getTaskList(){
		ArrayList<Task> al = new ArrayList<Task>();
		al.addAll(taskList);
		return al;
	}
	
	/**
     * 检测任务是否超时，删除超时任务
     *
     * @param proxyTimeOut 超时时间（秒）
     */
	public synchronized static void checkTimeOut(int proxyTimeOut) {
		// Walks backwards so removals do not shift indexes still to be visited.
		for(int i=taskList.size()-1;i>=0;i--){
			Task t = (Task)taskList.get(i);
			if(t.checkTimeOut(proxyTimeOut)){
				taskList.remove(t); //删除超时任务				
			}
		}
	}
}
