/*
 * Carries one query with its arguments and environment through creation, a single execution and
 * the life of its result cursor. TaskManager builds it and setEnv supplies metadata, visibility,
 * context and macros. execute translates the text if needed, runs it, and wraps the result in a
 * proxy held by a lazily created cursor manager, returning a RemoteCursor that names the server
 * host, port, task id and proxy id. The cancelled flag lets cancel block a task before it runs or
 * discard the result of one already running. Visit timestamps feed checkTimeOut, which the manager
 * polls to destroy idle tasks.
 */
package com.ralbetix.dql.server;

import com.ralbetix.dql.Response;
import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.dql.User;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.MacroList;
import com.quatafen.dm.query.metadata.Visibility;

import java.util.List;

/**
 * 任务类，包含DQL语句、参数
 *
 */
public class Task {
	LogicMetaData lmd;
    Visibility visibility;
    MacroList macroList;
    Context context;
	
	String dql;
	List<Object> argList; //DQL参数列表
	
    /**
     * When false, the text is translated to DQL against the logical metadata before execution.
     */
    boolean isDqlMode; 
    
	int taskId = -1;   //任务号
	long callTime = -1;  //任务开始执行时间
	long finishTime = -1; //任务结束时间
	    
	/**
	 * The environment is not set here; setEnv must be called before execute, which builds the
	 * query user from those fields.
	 */
	public Task(String dql,List<Object>argList,boolean isDqlMode,int taskId){
		this.dql = dql;
		this.argList = argList;
		this.isDqlMode = isDqlMode;
		this.taskId = taskId;
	}

    public void setEnv(LogicMetaData lmd, Visibility vsb, Context ctx, MacroList macroList) {
        this.lmd = lmd;
        this.visibility = vsb;
        this.context = ctx;
        this.macroList = macroList;
    }
	
	/**
     * 游标管理类
     */
	RemoteCursorProxyManager cursorManager = null;
       
	transient DQL dqlInstance = null;	//正在执行的DQL对象
	
	transient boolean cancelled = false;
	
	/**
	 * Starts at construction, so an idle task times out even if never executed; -1 marks a call in
	 * progress and suspends the timeout.
	 */
	private long lastVisitTime = System.currentTimeMillis();
	
	MessageManager msg = ServerMsg.get();
	
	void markVisit(){
		lastVisitTime = System.currentTimeMillis();
	}
	
	void clearVisit(){
		lastVisitTime = -1;
	}
	
	/**
     * 中断游标
     */
	public void destroy() {
		if(cursorManager != null){
	    	cursorManager.destroy();
	    	cursorManager = null;
		}
	}

	/**
     * 标记任务开始时间
     */
	private void markCallTime() {
		callTime = System.currentTimeMillis();
	}
	
	/**
     * 获取游标管理类
     *
     * @return RemoteCursorProxyManager
     */
	public RemoteCursorProxyManager getCursorManager() {
		if (cursorManager == null) {
			cursorManager = new RemoteCursorProxyManager(this);
		}
		return cursorManager;
	}
	
	/**
     * 任务是否正在执行
     *
     * @return boolean
     */
	public boolean isRunning() {
		return dqlInstance != null;
	}

	/**
     * 执行DQL任务
     * @return Response
     */
	public Response execute() {
		markCallTime();
		// Suspends the timeout while the query runs; the finally block restarts the clock when it
		// ends.
		clearVisit();
		try {
			// A task cancelled before it was called fails here without touching the query engine.
			if(cancelled){
				throw new Exception(msg.getMessage("Task.cancel",this));
			}
			Logger.debug(msg.getMessage("Task.begin",this));
			
			if (!isDqlMode) {
                dql = DQLUtil.translateToDQL(lmd, dql);
            }

            User user = new User();
            user.setLmd(lmd);
            user.setVisibility(visibility);
            user.setContext(context);
            user.setMacroList(macroList);

            dqlInstance = new DQL(user, dql, argList);
            Object result = dqlInstance.execute();
			if(cancelled){ // cancelled while the query ran: its result is dropped
				if(result instanceof ICursor){
					((ICursor)result).close();
				}
				throw new Exception(msg.getMessage("Task.cancel",this));
			}

			int proxyId = Server.nextId(); //生成游标ID
			
			//存放远程客户端游标对象
			RemoteCursorProxyManager rcpm = getCursorManager();
			RemoteCursorProxy rcp = new RemoteCursorProxy(rcpm,result,proxyId);
			rcpm.addProxy(rcp);
			Server svr = Server.getInstance();
			RemoteCursor rc = new RemoteCursor(svr.getHost(),svr.getPort(),taskId,proxyId); //创建远程游标客户
			Response res = new Response();
			res.setResult(rc);
			finishTime = System.currentTimeMillis();
			Logger.debug(msg.getMessage("Task.after",this));
			return res;
		} catch (Exception x) {
			x.printStackTrace();
			Response res = new Response();
			Throwable t = x.getCause();
			if(t instanceof Error){
				res.setError((Error)t);
				return res;
			}
			res.setException(x);
			return res;
		}catch(Error err){
			err.printStackTrace();
			Response res = new Response();
			res.setError(err);
			return res;			
		} finally{
			if( dqlInstance != null ){
				dqlInstance = null;
			}  
	    	// A manager exists only once the success path reached getCursorManager. A failed run
	    	// therefore removes the task at once, while a successful one stays listed for later
	    	// cursor calls.
	    	if( cursorManager == null ){  
	    		TaskManager.delTask( taskId );
	    	}
	    	markVisit();
		}
	}

	/**
     * 中断任务
     * @return Response
     */
	public Response cancel(){
		Response res = new Response();
		// With no query running, callTime tells the cases apart: -1 means execute was never
		// called, so the flag is set to block it; otherwise the task already finished and the
		// reply is an exception.
		if(dqlInstance == null ){
			//DQL尚未执行
			if(callTime == -1){
				res.setResult(Boolean.TRUE);
				cancelled = true; //尚未调用执行，无需中断，以此标记阻止任务执行
			}else{
				res.setException(new Exception(msg.getMessage("Task.after",this)));
			}
		}else{
			res.setResult(Boolean.TRUE);
			cancelled = true; // the query cannot be interrupted; execute drops its result
			Logger.debug( msg.getMessage("Task.cancel",this) );
		}
		return res;
	}

	public String getDql() {
		return dql;
	}

	public List<Object> getArgList(){
		return argList;
	}

	public int getTaskID(){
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
	/**
     * 检测游标任务是否超时
     *
     * @param proxyTimeOut 超时时间（秒）
     * @return boolean
     */
	public boolean checkTimeOut(int proxyTimeOut) {
		// A call in progress, marked by -1, never times out.
		if(lastVisitTime<0) return false;
		// Whole seconds, compared with strict greater-than: with a 120 s limit, 120999 ms idle
		// gives 120 and survives, while 121000 ms gives 121 and destroys the cursors.
		long unvisit = ( System.currentTimeMillis() - lastVisitTime )/1000;
		if( unvisit > proxyTimeOut ){
			Logger.info( msg.getMessage("Task.timeout",this));
			destroy();
			return true;
		}
		return false;				
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(taskId +" Task" );
		sb.append(" ["+ getDql() +"]");
		return sb.toString();		
	}
}
