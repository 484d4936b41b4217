/*
 * Merges the rows of three cursors into one stream ordered by one field, reading each input in
 * blocks of up to FETCHCOUNT rows. The output is ascending by that field when each input is
 * already ordered that way. fuzzyGet drives the work: fillBuffers loads a first block per input,
 * the merge loop repeatedly takes the rows at the smallest key from whichever inputs hold it, and
 * the per-input positions are saved in fields so the next call resumes inside the current blocks.
 * get and skipOver keep the overshoot of fuzzyGet in the pending field, which the next fuzzyGet
 * hands back first. Segment, block, cache and append operations are unsupported and throw.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.IDWCursor;
import com.quatafen.dw.PhyTable;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureTable;

/**
 * The three inputs must yield tables laid out like dataStruct, because the same field count
 * indexes the column arrays of all three.
 */
public class MergeConjCursor3 extends IPureCursor {
  private ICursor cursor1;
  private ICursor cursor2;
  private ICursor cursor3;
  /**
   * Zero-based field index, matching getFieldValueArray(f) with f from 0, whose values are
   * compared to choose which input supplies the next rows.
   */
  private int mergeIndex;

  // 备份当前正在归并处理的段序表
  private IArray[] arrays1;
  /**
   * Each array holds one IArray per field of dataStruct, and fuzzyGet reads the block length from
   * the first field's array; fuzzyGet sets the field to null once its cursor returns no more rows.
   */
  private IArray[] arrays2;
  private IArray[] arrays3;
  // 各路当前处理到的位置，0表示该路数据已取完
  private int savedPos1 = 0;
  /**
   * Positions are 1-based: a block starts at 1 and is used up once the position passes the block
   * size, which fuzzyGet tests with p > len.
   */
  private int savedPos2 = 0;
  private int savedPos3 = 0;

  /**
   * Merged rows beyond what the caller asked for, set by get or skipOver from the tail of an
   * oversized result; fuzzyGet returns them whole before merging anything new.
   */
  private Sequence pending;
  /**
   * fillBuffers sets this when none of the three cursors returns rows, which makes fuzzyGet return
   * null; close sets it, and reset clears it only when all three inputs reset.
   */
  private boolean ended = false; // 是否已没有数据可取

  /**
   * Uses the first cursor's data structure for the merged result, so its fields must describe the
   * rows of all three inputs.
   */
  public MergeConjCursor3(ICursor cs1, ICursor cs2, ICursor cs3, int mergeField, String opt) {
    this(cs1, cs2, cs3, mergeField, cs1.getDataStruct(), opt);
  }

  /**
   * Nothing is fetched here; the first fuzzyGet calls fillBuffers to load the inputs.
   */
  public MergeConjCursor3(ICursor cs1, ICursor cs2, ICursor cs3, int mergeField, DataStruct ds, String opt) {
    cursor1 = cs1;
    cursor2 = cs2;
    cursor3 = cs3;
    this.mergeIndex = mergeField;

    this.dataStruct = ds;
  }

  /**
   * Segment start values come only from the first input; the other two are not consulted.
   */
  public Object[] getSegmentStartValues(String exp) {
    return cursor1.getSegmentStartValues(exp);
  }

  /**
   * Appending data is not supported by the merged cursor; the method always throws.
   */
  public void setAppendData(Sequence data) {
    throw new RuntimeException();
  }

  /**
   * Segmenting is not supported; the method always throws.
   */
  public void setSegment(int start, int end) {
    throw new RuntimeException();
  }

  /**
   * Returns the metadata of the first input, in the order 1, 2, 3, that is an IDWCursor, or null
   * when none is.
   */
  public PhyTable getTableMetaData() {
    if (cursor1 instanceof IDWCursor) {
      return ((IDWCursor) cursor1).getTableMetaData();
    } else if (cursor2 instanceof IDWCursor) {
      return ((IDWCursor) cursor2).getTableMetaData();
    } else if (cursor3 instanceof IDWCursor) {
      return ((IDWCursor) cursor3).getTableMetaData();
    } else {
      return null;
    }
  }

  /**
   * Block access is not supported on the merged stream; this and the block and cache methods below
   * always throw.
   */
  protected Sequence getStartBlockData(int blockIndex) {
    throw new RuntimeException();
  }

  public void setCache(Sequence cache) {
    throw new RuntimeException();
  }

  public int getStartBlock() {
    throw new RuntimeException();
  }

  public int getEndBlock() {
    throw new RuntimeException();
  }

  public void setEndBlock(int endBlockIndex) {
    throw new RuntimeException();
  }

  /**
   * Closes all three inputs and drops the buffered blocks, positions and pending rows, so the next
   * read starts again from fillBuffers.
   */
  public synchronized void close() {
    super.close();
    cursor1.close();
    cursor2.close();
    cursor3.close();

    arrays1 = null;
    arrays2 = null;
    arrays3 = null;
    savedPos1 = 0;
    savedPos2 = 0;
    savedPos3 = 0;
    pending = null;
    ended = true;
  }

  /**
   * close runs first so no half-merged block survives. Because of &&, a failed reset on one input
   * stops the later inputs from being reset, and ended then stays true from close.
   */
  public boolean reset() {
    close();
    if (cursor1.reset() && cursor2.reset() && cursor3.reset()) {
      ended = false;
      return true;
    } else {
      return false;
    }
  }

  protected long skipOver(long count) {
    // The fast path applies only when skipping everything with nothing buffered; since all rows
    // are discarded, order does not matter, so each input is skipped directly and the counts are
    // summed instead of merging.
    if (count == Long.MAX_VALUE && !ended &&
        savedPos1 == 0 && savedPos2 == 0 && savedPos3 == 0 && pending == null) {
      ended = true;
      return cursor1.skip() + cursor2.skip() + cursor3.skip();
    } else {
      // Otherwise rows are merged in chunks of FETCHCOUNT and discarded; a chunk can hold more
      // rows than that, because whole key groups and whole blocks are appended.
      long skipped = 0;
      while (skipped < count) {
        Sequence seq = fuzzyGet(FETCHCOUNT);
        if (seq == null) {
          break;
        } else {
          int len = seq.length();
          // When the chunk overshoots, the surplus is kept in pending for the next read. Example:
          // count 100, skipped 80, chunk of 50 rows: the split at 21 moves rows 21 to 50 (30 rows)
          // into pending, 20 rows count as skipped, and 100 is returned.
          if (skipped + len > count) {
            pending = seq.split((int)(count - skipped) + 1);
            return count;
          } else {
            skipped += len;
          }
        }
      }

      // Fewer than count rows are skipped only when fuzzyGet runs out of data.
      return skipped;
    }
  }

  /**
   * fuzzyGet can return more than count rows because it never splits a key group or a block it
   * copies whole; get trims the result to count rows and keeps the rest. Example: count 1000,
   * merge returns 1030 rows: the split at 1001 returns 1000 rows and leaves 30 in pending.
   */
  protected Sequence get(int count) {
    Sequence table = fuzzyGet(count);
    if (table == null) {
      return null;
    } else if (table.length() > count) {
      pending = table.split(count + 1);
    }

    return table;
  }

  // 各路数列取一个段表
  private void fillBuffers() {
    // 上次取出的数据还没处理完，不需要再取
    if (savedPos1 > 0 || savedPos2 > 0 || savedPos3 > 0) {
      return;
    }

    int fcount = dataStruct.getFieldCount();
    // ended starts true and each input that yields rows clears it, so it stays true only when all
    // three inputs return nothing.
    ended = true;

    // Each input's table is unpacked into one column array per field. An input with no rows gets
    // position 0 and is left out of the merge until the next fillBuffers, which runs only after
    // all three positions reach 0.
    Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
    if (table != null && table.length() > 0) {
      arrays1 = new IArray[fcount];
      savedPos1 = 1;
      ended = false;

      for (int f = 0; f < fcount; ++f) {
        arrays1[f] = table.getFieldValueArray(f);
      }
    } else {
      savedPos1 = 0;
    }

    table = cursor2.fuzzyFetch(FETCHCOUNT);
    if (table != null && table.length() > 0) {
      arrays2 = new IArray[fcount];
      savedPos2 = 1;
      ended = false;

      for (int f = 0; f < fcount; ++f) {
        arrays2[f] = table.getFieldValueArray(f);
      }
    } else {
      savedPos2 = 0;
    }

    table = cursor3.fuzzyFetch(FETCHCOUNT);
    if (table != null && table.length() > 0) {
      arrays3 = new IArray[fcount];
      savedPos3 = 1;
      ended = false;

      for (int f = 0; f < fcount; ++f) {
        arrays3[f] = table.getFieldValueArray(f);
      }
    } else {
      savedPos3 = 0;
    }
  }

  /**
   * Returns merged rows, or null when fillBuffers finds no rows in any input. The result may
   * exceed count, because key groups and trailing blocks are copied whole.
   */
  protected Sequence fuzzyGet(int count) {
    // 先返回上次多取的数据
    if (pending != null) {
      // pending is returned on its own, whatever its size relative to count, and is cleared so it
      // is returned only once.
      Sequence table = pending;
      pending = null;
      return table;
    }

    fillBuffers();
    if (ended) {
      return null;
    }

    // The locals point at the same arrays as the fields, so refills below that write into
    // arrays1[f] also update the buffer seen on the next call.
    IArray []arrays1 = this.arrays1;
    IArray []arrays2 = this.arrays2;
    IArray []arrays3 = this.arrays3;

    int p1 = this.savedPos1;
    int p2 = this.savedPos2;
    int p3 = this.savedPos3;
    int index1 = mergeIndex;
    int fcount = dataStruct.getFieldCount();

    // A null buffer means the input is exhausted; its length is then 0 and its position is 0 too,
    // so it is never read.
    int len1 = arrays1 != null ? arrays1[0].size() : 0;
    int len2 = arrays2 != null ? arrays2[0].size() : 0;
    int len3 = arrays3 != null ? arrays3[0].size() : 0;
    int resultLen = 0;
    // Filled lazily: the first group copied sets the IArray type through newInstance, or the
    // block's own arrays are taken over directly.
    IArray [] destArrays = new IArray[fcount];

    // 按归并字段依次取出各路中值最小的组，直到取够count行或数据取完
    while (resultLen < count) {
      // The branches cover each combination of live inputs. With two or three live, one iteration
      // takes only the rows at the smallest key; with one live, it takes that input's whole
      // remaining block.
      if(p1 != 0) {
        if(p2 != 0) {
          // Compares the merge-field value at p1 with the value at p2 in the other input's column.
          int cmp = arrays1[index1].compareTo(p1, arrays2[index1], p2);
          if(p3 != 0) {
            // The flags mark which inputs hold the current minimum key. Marked inputs contribute
            // in input order, so equal keys come out as rows from input 1, then 2, then 3.
            // Example: head keys 5, 5, 7 mark inputs 1 and 2, and both groups of 5 are emitted
            // before the 7.
            boolean sign1 = false;
            boolean sign2 = false;
            boolean sign3 = false;
            if (cmp == 0) {
              cmp = arrays1[index1].compareTo(p1, arrays3[index1], p3);
              if (cmp == 0) {
                sign3 = sign2 = sign1 =true;
              } else if (cmp < 0) {
                sign2 = sign1 = true;
              } else {
                sign3 = true;
              }
            } else if (cmp < 0) {
              cmp = arrays1[index1].compareTo(p1, arrays3[index1], p3);
              if (cmp == 0) {
                sign3 = sign1 = true;
              } else if (cmp < 0) {
                sign1 = true;
              } else {
                sign3 = true;
              }
            } else {
              // Input 2 is below input 1 here, so only inputs 2 and 3 can hold the minimum.
              cmp = arrays2[index1].compareTo(p2, arrays3[index1], p3);
              if (cmp == 0) {
                sign3 = sign2 = true;
              } else if (cmp < 0) {
                sign2 = true;
              } else {
                sign3 = true;
              }
            }
            if (sign1) {
              // nexp is the row count getNextEqualCount reports from p1; those rows are copied for
              // every field and the position moves past them.
              int nexp = arrays1[index1].getNextEqualCount(p1);
              if (resultLen == 0) {
                // The first copy allocates each output column with 128 slots beyond count, because
                // the last group copied can carry resultLen past count.
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays1[f].newInstance(capacity);
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              }
              p1 += nexp;
              resultLen += nexp;
              // Once the position passes the block end, the next block is fetched into the same
              // arrays and the position restarts at 1. An empty fetch marks the input exhausted:
              // position 0 and a null buffer field, while the local array is no longer read
              // because p1 is 0.
              if(p1 > len1) {
                Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p1 = 0;
                  this.arrays1 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays1[f] = table.getFieldValueArray(f);
                  }
                  p1 = 1;
                  len1 = arrays1[0].size();
                }
              }
            }
            // Uses p2 as it stood before input 1's group was taken; the refill of input 1 above
            // does not change which rows input 2 contributes.
            if (sign2) {
              int nexp = arrays2[index1].getNextEqualCount(p2);
              if (resultLen == 0) {
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays2[f].newInstance(capacity);
                  destArrays[f].addAll(arrays2[f], p2, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays2[f], p2, nexp);
                }
              }
              p2 += nexp;
              resultLen += nexp;
              if(p2 > len2) {
                Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p2 = 0;
                  this.arrays2 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays2[f] = table.getFieldValueArray(f);
                  }
                  p2 = 1;
                  len2 = arrays2[0].size();
                }
              }
            }
            if (sign3) {
              int nexp = arrays3[index1].getNextEqualCount(p3);
              if (resultLen == 0) {
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays3[f].newInstance(capacity);
                  destArrays[f].addAll(arrays3[f], p3, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays3[f], p3, nexp);
                }
              }
              p3 += nexp;
              resultLen += nexp;
              if(p3 > len3) {
                Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p3 = 0;
                  this.arrays3 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays3[f] = table.getFieldValueArray(f);
                  }
                  p3 = 1;
                  len3 = arrays3[0].size();
                }
              }
            }
          } else {
            // Only inputs 1 and 2 are live here. On a tie, input 1's group goes first and
            // allocates destArrays, so appending input 2's group needs no resultLen check.
            if (cmp == 0) {
              int nexp = arrays1[index1].getNextEqualCount(p1);
              if (resultLen == 0) {
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays1[f].newInstance(capacity);
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              }
              p1 += nexp;
              resultLen += nexp;
              if(p1 > len1) {
                Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p1 = 0;
                  this.arrays1 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays1[f] = table.getFieldValueArray(f);
                  }
                  p1 = 1;
                  len1 = arrays1[0].size();
                }
              }
              // p2 is still valid here; only input 1 may have been refilled.
              nexp = arrays2[index1].getNextEqualCount(p2);
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays2[f], p2, nexp);
              }
              p2 += nexp;
              resultLen += nexp;
              if(p2 > len2) {
                Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p2 = 0;
                  this.arrays2 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays2[f] = table.getFieldValueArray(f);
                  }
                  p2 = 1;
                  len2 = arrays2[0].size();
                }
              }
            } else if (cmp < 0) {
              int nexp = arrays1[index1].getNextEqualCount(p1);
              if (resultLen == 0) {
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays1[f].newInstance(capacity);
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays1[f], p1, nexp);
                }
              }
              p1 += nexp;
              resultLen += nexp;
              if(p1 > len1) {
                Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p1 = 0;
                  this.arrays1 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays1[f] = table.getFieldValueArray(f);
                  }
                  p1 = 1;
                  len1 = arrays1[0].size();
                }
              }
            } else {
              int nexp = arrays2[index1].getNextEqualCount(p2);
              if (resultLen == 0) {
                int capacity = count + 128;
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f] = arrays2[f].newInstance(capacity);
                  destArrays[f].addAll(arrays2[f], p2, nexp);
                }
              } else {
                for (int f = 0; f < fcount; ++f) {
                  destArrays[f].addAll(arrays2[f], p2, nexp);
                }
              }
              p2 += nexp;
              resultLen += nexp;
              if(p2 > len2) {
                Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
                if (table == null || table.length() == 0) {
                  p2 = 0;
                  this.arrays2 = null;
                } else {
                  for (int f = 0; f < fcount; ++f) {
                    arrays2[f] = table.getFieldValueArray(f);
                  }
                  p2 = 1;
                  len2 = arrays2[0].size();
                }
              }
            }
          }
        } else if(p3 != 0){
          // The same two-way merge as above, for inputs 1 and 3 while input 2 is exhausted.
          int cmp = arrays1[index1].compareTo(p1, arrays3[index1], p3);
          if (cmp == 0) {
            int nexp = arrays1[index1].getNextEqualCount(p1);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays1[f].newInstance(capacity);
                destArrays[f].addAll(arrays1[f], p1, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays1[f], p1, nexp);
              }
            }
            p1 += nexp;
            resultLen += nexp;
            if(p1 > len1) {
              Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p1 = 0;
                this.arrays1 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays1[f] = table.getFieldValueArray(f);
                }
                p1 = 1;
                len1 = arrays1[0].size();
              }
            }
            nexp = arrays3[index1].getNextEqualCount(p3);
            for (int f = 0; f < fcount; ++f) {
              destArrays[f].addAll(arrays3[f], p3, nexp);
            }
            p3 += nexp;
            resultLen += nexp;
            if(p3 > len3) {
              Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p3 = 0;
                this.arrays3 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays3[f] = table.getFieldValueArray(f);
                }
                p3 = 1;
                len3 = arrays3[0].size();
              }
            }
          } else if (cmp < 0) {
            int nexp = arrays1[index1].getNextEqualCount(p1);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays1[f].newInstance(capacity);
                destArrays[f].addAll(arrays1[f], p1, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays1[f], p1, nexp);
              }
            }
            p1 += nexp;
            resultLen += nexp;
            if(p1 > len1) {
              Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p1 = 0;
                this.arrays1 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays1[f] = table.getFieldValueArray(f);
                }
                p1 = 1;
                len1 = arrays1[0].size();
              }
            }
          } else {
            int nexp = arrays3[index1].getNextEqualCount(p3);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays3[f].newInstance(capacity);
                destArrays[f].addAll(arrays3[f], p3, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays3[f], p3, nexp);
              }
            }
            p3 += nexp;
            resultLen += nexp;
            if(p3 > len3) {
              Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p3 = 0;
                this.arrays3 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays3[f] = table.getFieldValueArray(f);
                }
                p3 = 1;
                len3 = arrays3[0].size();
              }
            }
          }
        } else {
          // Input 1 is the only live input, so no comparison is needed and everything left in its
          // block is taken. Example: a 500-row block at position 201 gives nexp = 300.
          int nexp = len1 - p1 + 1;

          if (resultLen == 0) {
            // At position 1 the block's column arrays are taken over as output without copying;
            // otherwise get(p1, size + 1) takes the rows from p1 to the block's last row.
            if (p1 == 1) {
              System.arraycopy(arrays1, 0, destArrays, 0, fcount);
            } else {
              int end = arrays1[0].size() + 1;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays1[f].get(p1, end);
              }
            }
          } else {
            for (int f = 0; f < fcount; ++f) {
              destArrays[f].addAll(arrays1[f], p1, nexp);
            }
          }

          resultLen += nexp;
          // The next block is fetched at once, because the whole block was consumed. An empty
          // fetch sets ended, and the loop then stops at the next iteration in the all-exhausted
          // branch, or when count is reached.
          Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
          if (table == null || table.length() == 0) {
            p1 = 0;
            this.arrays1 = null;
            this.ended = true;
          } else {
            p1 = 1;
            len1 = table.length();
            // Replacing the entries of arrays1 leaves destArrays holding the previous block's
            // column arrays.
            for (int f = 0; f < fcount; ++f) {
              arrays1[f] = table.getFieldValueArray(f);
            }
          }
        }
      } else if(p2 != 0) {
        // Input 1 is exhausted; the same pattern merges inputs 2 and 3, with input 2 first on
        // ties.
        if(p3 != 0) {
          int cmp = arrays2[index1].compareTo(p2, arrays3[index1], p3);
          if (cmp == 0) {
            int nexp = arrays2[index1].getNextEqualCount(p2);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays2[f].newInstance(capacity);
                destArrays[f].addAll(arrays2[f], p2, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays2[f], p2, nexp);
              }
            }
            p2 += nexp;
            resultLen += nexp;
            if(p2 > len2) {
              Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p2 = 0;
                this.arrays2 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays2[f] = table.getFieldValueArray(f);
                }
                p2 = 1;
                len2 = arrays2[0].size();
              }
            }
            nexp = arrays3[index1].getNextEqualCount(p3);
            for (int f = 0; f < fcount; ++f) {
              destArrays[f].addAll(arrays3[f], p3, nexp);
            }
            p3 += nexp;
            resultLen += nexp;
            if(p3 > len3) {
              Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p3 = 0;
                this.arrays3 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays3[f] = table.getFieldValueArray(f);
                }
                p3 = 1;
                len3 = arrays3[0].size();
              }
            }
          } else if (cmp < 0) {
            int nexp = arrays2[index1].getNextEqualCount(p2);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays2[f].newInstance(capacity);
                destArrays[f].addAll(arrays2[f], p2, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays2[f], p2, nexp);
              }
            }
            p2 += nexp;
            resultLen += nexp;
            if(p2 > len2) {
              Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p2 = 0;
                this.arrays2 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays2[f] = table.getFieldValueArray(f);
                }
                p2 = 1;
                len2 = arrays2[0].size();
              }
            }
          } else {
            int nexp = arrays3[index1].getNextEqualCount(p3);
            if (resultLen == 0) {
              int capacity = count + 128;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays3[f].newInstance(capacity);
                destArrays[f].addAll(arrays3[f], p3, nexp);
              }
            } else {
              for (int f = 0; f < fcount; ++f) {
                destArrays[f].addAll(arrays3[f], p3, nexp);
              }
            }
            p3 += nexp;
            resultLen += nexp;
            if(p3 > len3) {
              Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
              if (table == null || table.length() == 0) {
                p3 = 0;
                this.arrays3 = null;
              } else {
                for (int f = 0; f < fcount; ++f) {
                  arrays3[f] = table.getFieldValueArray(f);
                }
                p3 = 1;
                len3 = arrays3[0].size();
              }
            }
          }
        } else {
          // Input 2 alone remains; its remaining block is taken whole, as for input 1 above.
          int nexp = len2 - p2 + 1;

          if (resultLen == 0) {
            if (p2 == 1) {
              System.arraycopy(arrays2, 0, destArrays, 0, fcount);
            } else {
              int end = arrays2[0].size() + 1;
              for (int f = 0; f < fcount; ++f) {
                destArrays[f] = arrays2[f].get(p2, end);
              }
            }
          } else {
            for (int f = 0; f < fcount; ++f) {
              destArrays[f].addAll(arrays2[f], p2, nexp);
            }
          }

          resultLen += nexp;
          Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
          if (table == null || table.length() == 0) {
            p2 = 0;
            this.arrays2 = null;
            this.ended = true;
          } else {
            p2 = 1;
            len2 = table.length();
            for (int f = 0; f < fcount; ++f) {
              arrays2[f] = table.getFieldValueArray(f);
            }
          }
        }
      } else if(p3 != 0) {
        // Input 3 alone remains; its remaining block is taken whole, as for input 1 above.
        int nexp = len3 - p3 + 1;

        if (resultLen == 0) {
          if (p3 == 1) {
            System.arraycopy(arrays3, 0, destArrays, 0, fcount);
          } else {
            int end = len3 + 1;
            for (int f = 0; f < fcount; ++f) {
              destArrays[f] = arrays3[f].get(p3, end);
            }
          }
        } else {
          for (int f = 0; f < fcount; ++f) {
            destArrays[f].addAll(arrays3[f], p3, nexp);
          }
        }

        resultLen += nexp;
        Sequence table = cursor3.fuzzyFetch(FETCHCOUNT);
        if (table == null || table.length() == 0) {
          p3 = 0;
          this.arrays3 = null;
          this.ended = true;
        } else {
          p3 = 1;
          len3 = table.length();
          for (int f = 0; f < fcount; ++f) {
            arrays3[f] = table.getFieldValueArray(f);
          }
        }
      } else {
        // No input has rows left. The rows gathered so far are returned, and the next call goes
        // through fillBuffers, which tries all three inputs again.
        this.ended = true;
        break;
      }
    }

    // 备份分段归并的进度
    this.savedPos1 = p1;
    // The positions are saved so the next call resumes inside the current blocks; fillBuffers
    // skips fetching while any of them is nonzero.
    this.savedPos2 = p2;
    this.savedPos3 = p3;
    // Builds the result table over the output columns with the merged structure; when a block was
    // taken over whole, the table shares those column arrays.
    return new PureTable(dataStruct, destArrays);
  }
}
