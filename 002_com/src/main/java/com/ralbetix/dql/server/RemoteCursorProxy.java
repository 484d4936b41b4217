/*
 * Wraps a cursor, or a Sequence turned into one, so that fetches and skips go straight to it under
 * a numeric id. Closing the proxy closes the underlying cursor and then asks the owning manager to
 * drop this id.
 */
package com.ralbetix.dql.server;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;

public class RemoteCursorProxy extends ICursor {
    RemoteCursorProxyManager manager;
    ICursor cursor;
    int id = -1;

    public RemoteCursorProxy(RemoteCursorProxyManager rcpm, Object obj, int id){
        manager=rcpm;
        cursor=toCursor(obj);
        
        this.id=id;
        Logger.debug(this+" created.");
    }
    
    /**
     * Only ICursor and Sequence values are converted and any other object yields null, so callers
     * must pass one of those two types.
     */
    private ICursor toCursor(Object obj) {
        if(obj instanceof ICursor) return (ICursor)obj;
        if(obj instanceof Sequence){
            Sequence s=(Sequence)obj;
            return s.cursor();
        }
        return null;
    }

    ICursor getCursor(){
        return cursor;
    }
    
    int getId(){
        return id;
    }

    /**
     * 强制销毁游标，与cursor.close()等价
     */
    public void destroy() {
        cursor.close();
        Logger.debug(this+" closed.");
    }

    /**
     * destroy() alone closes the cursor but leaves the id registered with the manager; close()
     * also removes it from the manager.
     */
    @Override
    public synchronized void close() {
        destroy();
        manager.delProxy(id);
    }

    protected Sequence get(int n) {
        return cursor.fetch(n);
    }
    
    @Override
    public String toString(){
        return "RemoteCursorProxy taskId:" + manager.getTask().getTaskID() + 
                " cursorId:" + id;
    }

    @Override
    protected long skipOver(long n) {
        return cursor.skip(n);
    }

}
