/*
 * Replaces foreign-key columns of a column-stored PureTable with records looked up in code
 * sequences, and passes any other sequence to the superclass. For each foreign key, the lookup
 * goes through an index table on the code, through the key's 1-based position in the code, or,
 * when no code is given, turns the column's records back into their primary key values. Option
 * letters choose the mode: normal keeps every row, intersect keeps only rows that matched, and
 * difference keeps only rows that did not. Index tables and key positions are built on the first
 * getIndexTable call and cached in the instance, and process changes the given table in place.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.IndexTable;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureRecord;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

public class Switch extends com.quatafen.dm.op.Switch {
  private String[] fkNames;
  private String[] timeFkNames;
  private Sequence[] codes;
  private Expression [] exps;
  private Expression [] timeExps;
  private String opt;
  /**
   * One entry per code, filled on first use; an entry stays null when its code is null or its key
   * expression is positional, and the process methods use that null to choose another branch.
   */
  private IndexTable[] indexTables;
  private boolean isect;
  private boolean diff;
  private boolean single;
  private DataStruct [] dataStructs;
  private int [] keySeqs;

  public String[] getFkNames() {
    return fkNames;
  }

  public String[] getTimeFkNames() {
    return timeFkNames;
  }

  public Sequence[] getCodes() {
    return codes;
  }

  public Expression[] getExps() {
    return exps;
  }

  public boolean isIsect() {
    return isect;
  }

  public boolean isDiff() {
    return diff;
  }

  public Switch(String[] fkNames, Sequence[] codes, Expression[] exps, String opt) {
    this(null, fkNames, codes, exps, opt);
  }

  public Switch(Function function, String[] fkNames, Sequence[] codes, Expression[] exps, String opt) {
    this(function, fkNames, null, codes, exps, null, opt);
  }
  
  public Switch(Function function, String[] fkNames, String[] timeFkNames, Sequence[] codes, Expression[] exps, Expression[] timeExps, String opt) {
    super(function, fkNames, timeFkNames, codes, exps, timeExps, opt);
    this.fkNames = fkNames;
    this.timeFkNames = timeFkNames;
    this.codes = codes;
    this.exps = exps;
    this.timeExps= timeExps;
    this.opt = opt;
    // Only one mode is set, in the order i, d, 1: "id" sets only isect, and "d1" sets only diff,
    // so '1' counts only when neither i nor d is given.
    if (opt != null) {
      if (opt.indexOf('i') != -1) {
        isect = true;
      } else if (opt.indexOf('d') != -1) {
        diff = true;
      } else if (opt.indexOf('1') != -1) {
        single = true;
      }
    }
  }

  /**
   * True when processing may drop rows, which happens in the intersect and difference modes.
   */
  public boolean isDecrease() {
    return isect || diff;
  }

  /**
   * Expressions are copied for the new context, while names and codes are shared; the new instance
   * starts with empty caches and builds its own index tables when first used.
   */
  public Operation duplicate(Context ctx) {
    Expression [] exps = dupExpressions(this.exps, ctx);
    Expression [] timeExps = dupExpressions(this.timeExps, ctx);
    return new Switch(function, fkNames, this.getTimeFkNames(), codes, exps, timeExps, opt);
  }

  /**
   * The first call builds entries for every code, not just the one asked for, and reuses an index
   * table the code already holds before making a new one.
   */
  public IndexTable getIndexTable(int index, Context ctx) {
    if (indexTables == null) {
      int count = codes.length;
      indexTables = new IndexTable[count];
      if (single) {
    	  dataStructs = new DataStruct[count];
          keySeqs = new int[count];
      }
      for (int i = 0; i < count; ++i) {
        Sequence code = codes[i];
        if (code != null) {
          Expression exp = null;
          if (exps != null && exps.length > i) {
            exp = exps[i];
          }
          Expression timeExp = null;
          if (timeExps != null && timeExps.length > i) {
            timeExp = timeExps[i];
          }
          // With a time key, the index is composite: a row matches on the pair of its key and time
          // values.
          if (timeExp != null) {
        	  Expression[] curExps = {exp, timeExp};
              indexTables[i] = code.getIndexTable(curExps, ctx);
              if (indexTables[i] == null) {
                indexTables[i] = code.newIndexTable(curExps, ctx);
              }
          } else if (exp == null || !(exp.getHome() instanceof CurrentSeq)) {
            indexTables[i] = code.getIndexTable(exp, ctx);
            if (indexTables[i] == null) {
              indexTables[i] = code.newIndexTable(exp, ctx);
            }
          }
          if (single) {
        	  dataStructs[i] = code.dataStruct();
              if (dataStructs[i] == null) {
            	  MessageManager mm = EngineMessage.get();
            	  throw new RQException(mm.getMessage("engine.needPurePmt"));
              }
              // The key field comes from the expression's identifier name; if that fails it is the
              // code's only primary key field. If neither applies, keySeqs[i] keeps its initial
              // value 0.
              int key = -1;
              if (exp != null) {
            	  key = dataStructs[i].getFieldIndex(exp.getIdentifierName());
              }
              if (key == -1) {
            	  int []pks = dataStructs[i].getPKIndex();
            	  if (pks != null && pks.length == 1) {
            		  key = pks[0];
            	  }
              }
              if (key != -1) {
            	  keySeqs[i] = key;
              }
          }
        }
      }
    }

    return indexTables[index];
  }

  /**
   * In the intersect and difference modes an empty result is returned as null rather than an empty
   * table.
   */
  public Sequence process(Sequence seq, Context ctx) {
    if (seq instanceof PureTable) {
      if (isect) {
        processIsect(seq, ctx);
        if (seq.length() == 0)return null;
      } else if (diff) {
        processDiff(seq, ctx);
        if (seq.length() == 0)return null;
      } else {
        processNormal(seq, ctx);
      }
      return seq;
    } else {
      return super.process(seq, ctx);
    }
  }

  /**
   * The row count does not change in this mode, so each column keeps its length while its values
   * are replaced.
   */
  private void processNormal(Sequence data, Context ctx) {
    int fkCount = fkNames.length;
    IArray []mems = ((PureTable)data).getColDatas();
    Sequence []codes = this.codes;

    for (int f = 0; f < fkCount; ++f) {
      int len = mems[0].size();
      IndexTable indexTable = getIndexTable(f, ctx);
      String fkName = fkNames[f];
      String timeName = getTimeFkNames() == null ? null : getTimeFkNames()[f];
      int col = data.dataStruct().getFieldIndex(fkName);
      int timeCol = -1;
      if (indexTable != null) {
        if (single) {
          DataStruct ds = dataStructs[f];
          int keySeq = keySeqs[f];
          if (timeName == null) {
        	IArray key = mems[col];
  		    // posArray is read from index 1, and a 0 means no match; result is sized len + 1
  		    // because the arrays count from 1.
  		    int[] posArray = indexTable.findAllPos(key);
  		    Object []result = new Object[len + 1];
  		    for (int i = 1; i <= len; ++i) {
			  int pos = posArray[i];
			  if (pos != 0) {
			    result[i] = codes[f].getMem(pos);
			  } else {
			    // With option '1', an unmatched key gets a new record of the code's structure that
			    // holds only the original key value, so the column never contains null.
			    Record record = new Record(ds);
			    record.setNormalFieldValue(keySeq, key.get(i));
			    result[i] = record;
			  }
  		    }
  		    mems[col] = new ObjectArray(result, len);
          } else {
        	Object []result = new Object[len + 1];  
            timeCol = data.dataStruct().getFieldIndex(timeName);
            // The two columns together form the lookup key. Only the foreign-key column is
            // replaced; the time column stays as it was.
            IArray[] key = {mems[col], mems[timeCol]};
  		    int[] posArray = indexTable.findAllPos(key);
  		    for (int i = 1; i <= len; ++i) {
				int pos = posArray[i];
				if (pos != 0) {
				  result[i] = codes[f].getMem(pos);
				} else {
				  Record record = new Record(ds);
				  record.setNormalFieldValue(keySeq, key[0].get(i));
				  result[i] = record;
				}
  	  		}
  	  		mems[col] = new ObjectArray(result, len);
          }
        } else {
          // Without option '1', unmatched rows are left null in the replaced column.
          if (timeName == null) {
            IArray key = mems[col];
  		    int[] posArray = indexTable.findAllPos(key);
  		    Object []result = new Object[len + 1];
  		    for (int i = 1; i <= len; ++i) {
  			  int pos = posArray[i];
  			  if (pos != 0) {
  			    result[i] = codes[f].getMem(pos);
  			  }
  		    }
  		    mems[col] = new ObjectArray(result, len);
          } else {
            Object []result = new Object[len + 1];
            timeCol = data.dataStruct().getFieldIndex(timeName);
            IArray[] key = {mems[col], mems[timeCol]};
  		    int[] posArray = indexTable.findAllPos(key);
  		    for (int i = 1; i <= len; ++i) {
  			  int pos = posArray[i];
  			  if (pos != 0) {
  				result[i] = codes[f].getMem(pos);
  			  }
  		    }
  		    mems[col] = new ObjectArray(result, len);
          }
        }
      } else if (codes[f] == null) {
        IArray fkArray = mems[col];
        Object val = fkArray.get(1);
        if (!(val instanceof PureRecord)) {
      	  MessageManager mm = EngineMessage.get();
      	  throw new RQException(mm.getMessage("engine.needPmt"));
        }

        IArray pkArray = ((PureRecord)val).getTable().getPKArrays()[0];
        // The new array is created from the table's first primary-key array, so it takes that
        // array's type; push appends from index 1, and setSize fixes the length at len.
        IArray resultArray = pkArray.newInstance(len);
        for (int i = 1; i <= len; ++i) {
          val = fkArray.get(i);
          Object obj = ((PureRecord)val).getPKValue();
          resultArray.push(obj);
        }
        resultArray.setSize(len);
        mems[col] = resultArray;
      } else {
        Sequence code = codes[f];
        int codeLen = code.length();
        IArray key = mems[col];
        if (key.isNumberArray()) {
      	  Object []result = new Object[len + 1];
      	  for (int i = 1; i <= len; ++i) {
            int seq = key.getInt(i);
            if (seq > 0 && seq <= codeLen) {
              result[i] = codes[f].getMem(seq);
            }
      	  }
      	  mems[col] = new ObjectArray(result, len);
        }
      }
    }
    ((PureTable)data).setColDatas(mems);
  }

  /**
   * Rows are filtered once per foreign key, so a row survives only if every key that uses index or
   * position lookup found a match; the no-code branch drops nothing.
   */
  private void processIsect(Sequence data, Context ctx) {
    int fkCount = fkNames.length;
    IArray []mems = ((PureTable)data).getColDatas();
    Sequence []codes = this.codes;
    int fcount = mems.length;

    for (int f = 0; f < fkCount; ++f) {
      // len is read again for each key because filtering on an earlier key may have shortened the
      // columns.
      int len = mems[0].size();
      IndexTable indexTable = getIndexTable(f, ctx);
      String fkName = fkNames[f];
      String timeName = getTimeFkNames() == null ? null : getTimeFkNames()[f];
      int col = data.dataStruct().getFieldIndex(fkName);
      int timeCol = -1;
      if (indexTable != null) {
        if (timeName == null) {
          IArray key = mems[col];
          int[] posArray = indexTable.findAllPos(key);
          Object []result = new Object[len + 1];
          boolean []match = new boolean[len + 1];
          for (int i = 1; i <= len; ++i) {
            int pos = posArray[i];
            if (pos != 0) {
              result[i] = codes[f].getMem(pos);
              match[i] = true;
            }
          }
          mems[col] = new ObjectArray(result, len);
          BoolArray matchArray = new BoolArray(match, len);
          // The same match mask is applied to every column, including the just-replaced one, so
          // all columns keep the same length and row order.
          for (int i = 0; i < fcount; ++i) {
            mems[i] = mems[i].select(matchArray);
          }
        } else {
          Object []result = new Object[len + 1];
          boolean []match = new boolean[len + 1];
          timeCol = data.dataStruct().getFieldIndex(timeName);
          IArray[] key = {mems[col], mems[timeCol]};
          int[] posArray = indexTable.findAllPos(key);
          for (int i = 1; i <= len; ++i) {
            int pos = posArray[i];
            if (pos != 0) {
              result[i] = codes[f].getMem(pos);
              match[i] = true;
            }
          }
          mems[col] = new ObjectArray(result, len);
          BoolArray matchArray = new BoolArray(match, len);
          for (int i = 0; i < fcount; ++i) {
            mems[i] = mems[i].select(matchArray);
          }
        }
      } else if (codes[f] == null) {
        IArray fkArray = mems[col];
        Object val = fkArray.get(1);
        if (!(val instanceof PureRecord)) {
        	  MessageManager mm = EngineMessage.get();
        	  throw new RQException(mm.getMessage("engine.needPmt"));
          }

        IArray pkArray = ((PureRecord)val).getTable().getPKArrays()[0];
        IArray resultArray = pkArray.newInstance(len);
        for (int i = 1; i <= len; ++i) {
          val = fkArray.get(i);
          Object obj = ((PureRecord)val).getPKValue();
          resultArray.push(obj);
        }
        resultArray.setSize(len);
        mems[col] = resultArray;
      } else {
        Sequence code = codes[f];
        int codeLen = code.length();
        IArray key = mems[col];
        // A non-numeric key cannot match any position, so no row can survive; the table is
        // cleared, which makes process return null.
        if (!key.isNumberArray()) {
          data.clear();
          return;
        }

        Object []result = new Object[len + 1];
        boolean []match = new boolean[len + 1];
        for (int i = 1; i <= len; ++i) {
          int seq = key.getInt(i);
          if (seq > 0 && seq <= codeLen) {
            result[i] = codes[f].getMem(seq);
            match[i] = true;
          }
        }

        mems[col] = new ObjectArray(result, len);
        BoolArray matchArray = new BoolArray(match, len);
        for (int i = 0; i < fcount; ++i) {
          mems[i] = mems[i].select(matchArray);
        }
      }
    }

    ((PureTable)data).setColDatas(mems);
  }

  /**
   * Keeps only the rows whose key finds no match. The foreign-key columns keep their original
   * values, because the kept rows have nothing to switch to.
   */
  private void processDiff(Sequence data, Context ctx) {
    int fkCount = fkNames.length;
    IArray []mems = ((PureTable)data).getColDatas();
    Sequence []codes = this.codes;
    int fcount = mems.length;

    for (int f = 0; f < fkCount; ++f) {
      int len = mems[0].size();
      IndexTable indexTable = getIndexTable(f, ctx);
      String fkName = fkNames[f];
      String timeName = getTimeFkNames() == null ? null : getTimeFkNames()[f];
      int col = data.dataStruct().getFieldIndex(fkName);
      int timeCol = -1;
      if (indexTable != null) {
        if (timeName == null) {
          IArray key = mems[col];
          int[] posArray = indexTable.findAllPos(key);
          boolean []match = new boolean[len + 1];
          for (int i = 1; i <= len; ++i) {
            int pos = posArray[i];
            // A row is kept only when its lookup position is 0, which is the reverse of the
            // intersect mode.
            if (pos == 0) {
              match[i] = true;
            }
          }
          BoolArray matchArray = new BoolArray(match, len);
          for (int i = 0; i < fcount; ++i) {
            mems[i] = mems[i].select(matchArray);
          }
        } else {
          boolean []match = new boolean[len + 1];
          timeCol = data.dataStruct().getFieldIndex(timeName);
          IArray[] key = {mems[col], mems[timeCol]};
          int[] posArray = indexTable.findAllPos(key);
          for (int i = 1; i <= len; ++i) {
            int pos = posArray[i];
            if (pos == 0) {
              match[i] = true;
            }
          }
          BoolArray matchArray = new BoolArray(match, len);
          for (int i = 0; i < fcount; ++i) {
            mems[i] = mems[i].select(matchArray);
          }
        }
      } else if (codes[f] == null) {
        // This branch only converts records to primary keys and removes no rows, as in the other
        // modes.
        IArray fkArray = mems[col];
        Object val = fkArray.get(1);
        if (!(val instanceof PureRecord)) {
        	  MessageManager mm = EngineMessage.get();
        	  throw new RQException(mm.getMessage("engine.needPmt"));
          }

        IArray pkArray = ((PureRecord)val).getTable().getPKArrays()[0];
        IArray resultArray = pkArray.newInstance(len);
        for (int i = 1; i <= len; ++i) {
          val = fkArray.get(i);
          Object obj = ((PureRecord)val).getPKValue();
          resultArray.push(obj);
        }
        resultArray.setSize(len);
        mems[col] = resultArray;
      } else {
        Sequence code = codes[f];
        int codeLen = code.length();
        IArray key = mems[col];
        // A non-numeric key cannot index the code by position, so under diff no row could have
        // matched and every row is kept.
        if (!key.isNumberArray()) {
          continue;
        }

        boolean []match = new boolean[len + 1];
        for (int i = 1; i <= len; ++i) {
          int seq = key.getInt(i);
          // A row is kept when its position falls outside the code. For example, with codeLen 5,
          // keys 0 and 6 are kept and key 3 is dropped.
          if (seq < 1 || seq > codeLen) {
            match[i] = true;
          }
        }

        BoolArray matchArray = new BoolArray(match, len);
        for (int i = 0; i < fcount; ++i) {
          mems[i] = mems[i].select(matchArray);
        }
      }
    }

    ((PureTable)data).setColDatas(mems);
  }

}
