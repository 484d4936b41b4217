/*
 * Serializable reply packet: a HashMap of named attributes, an Exception or Error captured on the
 * server, and a result object that setResult normalizes before storing it.
 */
package com.ralbetix.dql;

import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.pdm.PureRecord;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 返回数据包。
 * <p>
 * 属性数据封装在attrs中，具体的数据结构由Request决定。
 * </p>
 */
public class Response implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * setAttr replaces an existing value of the same name, and getAttrs returns this map itself, not
   * a copy.
   */
  HashMap attrs = new HashMap();

  /**
   * 获取Response传输的属性数据
   * 
   * @param attrName String
   * @return Object
   */
  public Object getAttr(String attrName) {
    return attrs.get(attrName);
  }

  /**
   * 设置Response传输的属性数据
   * 
   * @param attrName String
   * @param attr Object
   */
  public void setAttr(String attrName, Object attr) {
    attrs.put(attrName, attr);
  }

  public Map getAttrs() {
    return attrs;
  }

  Exception exception = null; // 若服务端出现异常，异常信息存放在此，客户端处理时抛出此异常。
  Error error = null; // 若服务端出现错误，错误信息存放在此，客户端处理时抛出此错误。

  Object result = null;

  public Exception getException() {
    return exception;
  }

  public void setException(Exception e) {
    exception = e;
  }

  public void setError(Error e) {
    error = e;
  }

  public Error getError() {
    return error;
  }

  public Object getResult() {
    return result;
  }

  /**
   * A Sequence is stored as the output of derive(null), and a PureRecord is rebuilt as a plain
   * Record from its data structure and field values; any other value, null included, is kept as
   * given.
   */
  public void setResult(Object res) {
    // 序列和纯记录转换为普通的序列和记录
    if (res instanceof Sequence) {
      Sequence old = (Sequence) res;
      res = old.derive(null);
    } else if (res instanceof PureRecord) {
      PureRecord old = (PureRecord) res;
      Record r = new Record(old.dataStruct(), old.getFieldValues());
      res = r;
    }
    result = res;
  }

}
