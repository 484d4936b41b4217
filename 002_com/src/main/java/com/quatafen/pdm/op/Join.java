/*
 * Joins batches of rows against one or more code tables and adds fields taken from the matching
 * code members. PureTable batches take a column-array path; anything else goes to the inherited
 * path. The constructor reads the options and fills in default field names. prepare runs once, on
 * the first PureTable batch, and builds the result layout, the per-code value columns and the
 * lookup index tables. process then sends each batch to joinMulti, or with 'i' to joinDecrease,
 * which hands single-group joins to joinSingleKey.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.IndexTable;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

/**
 * The constructor fixes the join definition; resultDs, dataDs, indexTables, keyIndexs,
 * targetIndexs and newValues are filled by prepare and reused for every later batch.
 */
public class Join extends com.quatafen.dm.op.Join {
	private String fileName;
	/**
	 * One array of key expressions per code table, evaluated on the input rows; keyExps[i] pairs
	 * with codes[i], dataExps[i], newExps[i] and newNames[i].
	 */
	private Expression[][] keyExps;
	private Sequence[] codes;
	private Expression[][] dataExps;
	private Expression[][] newExps;
	/**
	 * newValues[i][f] is newExps[i][f] computed over all members of codes[i], so its position p
	 * holds the value for code member p.
	 */
	private IArray[][] newValues;
	private String[][] newNames;

	private String opt;
	private DataStruct dataDs;
	private DataStruct resultDs;

	private IndexTable[] indexTables;
	private int[][] keyIndexs;
	/**
	 * targetIndexs[i][f] is the result column that receives new field f of key group i.
	 */
	private int[][] targetIndexs;

	private boolean decrease;
	private boolean withFileField;
	/**
	 * Set when any code is null or empty without an index table; with 'i' this makes every
	 * PureTable batch yield null.
	 */
	private boolean hasNullCode;
	private boolean merge;

	public Join(String fname, Expression[][] exps, Sequence[] codes,
				Expression[][] dataExps, Expression[][] newExps,
				String[][] newNames, String opt) {
		this(null, fname, exps, codes, dataExps, newExps, newNames, opt);
	}

	public Join(Function function, String fname, Expression[][] exps, Sequence[] codes,
				Expression[][] dataExps, Expression[][] newExps,
				String[][] newNames, String opt) {
		super(function, fname, exps, codes, dataExps, newExps, newNames, opt);
		
		this.fileName = fname;
		this.keyExps = exps;
		this.codes = codes;
		this.dataExps = dataExps;
		this.newExps = newExps;
		this.opt = opt;

		// 'i' keeps only rows matched in every group, 'o' puts the input rows into one leading
		// column instead of copying their fields, and 'm' builds merge index tables.
		if (opt != null) {
			if (opt.indexOf('i') != -1) {
				decrease = true;
			}

			if (opt.indexOf('o') != -1) {
				withFileField = true;
			}

			if (opt.indexOf('m') != -1) {
				merge = true;
			}
		}

		ArrayList<String[]> srcFieldsList = new ArrayList<String[]>();
		ArrayList<String> refFieldList = new ArrayList<String>();
		int count = newExps.length;
		if (newNames == null) {
			newNames = new String[count][];
		}

		for (int i = 0; i < count; ++i) {
			// An empty code with no index table is treated like a missing one; the caller's codes
			// array is changed in place, and duplicates share that array.
			if (codes[i] == null) {
				hasNullCode = true;
			} else if (codes[i].length() == 0 && codes[i].getIndexTable() == null) {
				codes[i] = null;
				hasNullCode = true;
			}

			Expression []curExps = newExps[i];
			int curLen = curExps.length;
			// Missing or empty names default to the new expression's field name, written into the
			// passed newNames array.
			if (newNames[i] == null) {
				newNames[i] = new String[curLen];
			}

			String[] curNames = newNames[i];
			for (int j = 0; j < curLen; ++j) {
				if (curNames[j] == null || curNames[j].length() == 0) {
					curNames[j] = curExps[j].getFieldName();
				}
			}

			if (curLen == 1 && curExps[0].getHome() instanceof CurrentElement) {
				Expression []srcExps = exps[i];
				int srcCount = srcExps.length;
				String[] srcFields = new String[srcCount];
				for (int f = 0; f < srcCount; ++f) {
					srcFields[f] = srcExps[f].getFieldName();
				}

				srcFieldsList.add(srcFields);
				refFieldList.add(curNames[0]);
			}
		}

		this.newNames = newNames;
	}

	public boolean isDecrease() {
		return decrease;
	}

	/**
	 * Copies the expressions for the given context but shares codes, newNames and opt; the copy
	 * builds its own layout and index tables on its first batch.
	 */
	public Operation duplicate(Context ctx) {
		Expression[][] exps = dupExpressions(keyExps, ctx);
		Expression[][] dataExps = dupExpressions(this.dataExps, ctx);
		Expression[][] newExps = dupExpressions(this.newExps, ctx);
		return new Join(function, fileName, exps, codes, dataExps, newExps, newNames, opt);
	}

	/**
	 * Runs only once, on the first PureTable batch. Later batches must have the same structure,
	 * because the result layout and index tables are reused.
	 */
	private void prepare(Sequence data, Context ctx) {
		if (resultDs != null) {
			return;
		}

		IndexTable indexTable;
		Sequence seq = new Sequence();
		String[] oldKey = null;

		// With 'o' the layout is the file name followed by every new name in order, e.g. fileName
		// f and newNames {{a,b},{c}} give fields f,a,b,c and targetIndexs {{1,2},{3}}.
		if (withFileField) {
			seq.add(fileName);
			int dcount = newNames.length;
			targetIndexs = new int[dcount][];

			for (int i = 0; i < newNames.length; ++i) {
				int curLen = newNames[i].length;
				int []tmp = new int[curLen];
				targetIndexs[i] = tmp;
				int index = seq.length();
				for (int f = 0; f < curLen; ++f) {
					tmp[f] = index++;
				}

				seq.addAll(newNames[i]);
			}
		} else {
			// Without 'o' the input fields come first; a new name equal to an input field reuses
			// that column and others are appended, e.g. fields x,y with newNames {{y,z}} give
			// x,y,z and targetIndexs {{1,2}}.
			dataDs = data.dataStruct();
			if (dataDs == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.needPurePmt"));
			}

			oldKey = dataDs.getPrimary();
			seq.addAll(dataDs.getFieldNames());
			int dcount = newNames.length;
			targetIndexs = new int[dcount][];
			for (int i = 0; i < dcount; ++i) {
				String []curNames = newNames[i];
				int curLen = curNames.length;
				int []tmp = new int[curLen];
				targetIndexs[i] = tmp;
				for (int f = 0; f < curLen; ++f) {
					int index = dataDs.getFieldIndex(curNames[f]);
					if (index == -1) {
						tmp[f] = seq.length();
						seq.add(curNames[f]);
					} else {
						tmp[f] = index;
					}
				}
			}
		}

		String[] names = new String[seq.length()];
		seq.toArray(names);
		resultDs = new DataStruct(names);
		// Only the plain layout keeps the input's primary key, since oldKey stays null with 'o'.
		if (oldKey != null) {
			resultDs.setPrimary(oldKey);
		}

		int count = codes.length;
		indexTables = new IndexTable[count];
		keyIndexs = new int[count][];
		newValues = new IArray[count][];

		for (int i = 0; i < count; ++i) {
			if (codes[i] != null) {
				int valCount = newExps[i].length;
				newValues[i] = new IArray[valCount];
				// New expressions are evaluated once against the whole code table, so per-row work
				// later is only a position lookup and a copy.
				ComputeStack stack = ctx.getComputeStack();
				Current current = new Current(codes[i]);
				stack.push(current);
				try {
					for (int f = 0; f < valCount; ++f) {
						newValues[i][f] = newExps[i][f].calculateAll(ctx);
					}
				} finally {
					stack.pop();
				}

				// keyIndexs[i] holds the input field index of each key identifier, or becomes null
				// as soon as one key is not an input field.
				valCount = keyExps[i].length;
				keyIndexs[i] = new int[valCount];
				DataStruct ds = data.dataStruct();
				for (int f = 0; f < valCount; ++f) {
					int idx = ds.getFieldIndex(keyExps[i][f].getIdentifierName());
					if (idx < 0) {
						keyIndexs[i] = null;
						break;
					} else {
						keyIndexs[i][f] = idx;
					}
				}
			}
		}

		for (int i = 0; i < count; ++i) {
			Sequence code = codes[i];
			if (code != null) {
				Expression[] curExps = dataExps[i];
				// With 'm' a merge index table is always built; without data expressions, the
				// primary key of the first code record supplies them, and its field count must
				// equal the number of join keys.
				if (merge) {
					if (curExps == null) {
						Object obj = code.getMem(1);
						if (obj instanceof BaseRecord) {
							String[] pks = ((BaseRecord) obj).dataStruct().getPrimary();
							if (pks == null) {
								MessageManager mm = EngineMessage.get();
								throw new RQException(mm.getMessage("ds.lessKey"));
							}

							int pkCount = pks.length;
							if (keyExps[i].length != pkCount) {
								MessageManager mm = EngineMessage.get();
								throw new RQException("join" + mm.getMessage("function.invalidParam"));
							}

							curExps = new Expression[pkCount];
							dataExps[i] = curExps;
							for (int k = 0; k < pkCount; ++k) {
								curExps[k] = new Expression(ctx, pks[k]);
							}

							indexTable = code.newMergeIndexTable(curExps, ctx);
						} else {
							indexTable = code.newMergeIndexTable(null, ctx);
						}
					} else {
						if (keyExps[i].length != curExps.length) {
							MessageManager mm = EngineMessage.get();
							throw new RQException("join" + mm.getMessage("function.invalidParam"));
						}

						indexTable = code.newMergeIndexTable(curExps, ctx);
					}
				} else {
					// With no data expressions, an index table the code already holds is reused;
					// otherwise one is built on the primary key of the first record, throwing if
					// that record has no key.
					if (curExps == null) {
						indexTable = code.getIndexTable();
						if (indexTable == null) {
							Object obj = code.getMem(1);
							if (obj instanceof BaseRecord) {
								DataStruct ds = ((BaseRecord) obj).dataStruct();
								String[] pks = ds.getPrimary();
								if (pks == null) {
									MessageManager mm = EngineMessage.get();
									throw new RQException(mm.getMessage("ds.lessKey"));
								}

								int pkCount = pks.length;

								// The key count check is skipped when the code has time keys, so a
								// differing count is then accepted; with a single primary key
								// field curExps stays null and the index is built without explicit
								// expressions.
								if (ds.getTimeKeyCount() == 0 && keyExps[i].length != pkCount) {
									MessageManager mm = EngineMessage.get();
									throw new RQException("join" + mm.getMessage("function.invalidParam"));
								} else if (pkCount > 1) {
									curExps = new Expression[pkCount];
									dataExps[i] = curExps;
									for (int k = 0; k < pkCount; ++k) {
										curExps[k] = new Expression(ctx, pks[k]);
									}
								}
							}

							indexTable = code.newIndexTable(curExps, ctx);
						}
					} else {
						int fcount = keyExps[i].length;
						if (fcount != curExps.length) {
							MessageManager mm = EngineMessage.get();
							throw new RQException("join" + mm.getMessage("function.invalidParam"));
						}

						// #_1 a.q(#_1)
						if (fcount == 1 && curExps[0].getHome() instanceof CurrentSeq) {
							indexTable = null;
						} else {
							// An index the code already has for these expressions is preferred
							// over building a new one.
							indexTable = code.getIndexTable(curExps, ctx);
							if (indexTable == null) {
								indexTable = code.newIndexTable(curExps, ctx);
							}
						}
					}
				}

				indexTables[i] = indexTable;
			}
		}
	}

	/**
	 * prepare must run before either join method, because they read resultDs, targetIndexs,
	 * newValues and indexTables.
	 */
	public Sequence process(Sequence seq, Context ctx) {
		if (seq instanceof PureTable) {
			prepare(seq, ctx);
			if (decrease) {
				return joinDecrease((PureTable) seq, ctx);
			} else {
				return joinMulti((PureTable) seq, ctx);
			}
		} else {
			return super.process(seq, ctx);
		}
	}

	/**
	 * Left join: every input row is kept, and rows without a match get null in the new fields.
	 */
	private Sequence joinMulti(PureTable data, Context ctx) {
		int len = data.length();

		// 结果字段
		int colCount = resultDs.getFieldCount();
		IArray[] resultDatas = new IArray[colCount];
		PureTable result = new PureTable(resultDs, resultDatas);
		ComputeStack stack = ctx.getComputeStack();

		// The result shares the input's column arrays. When a new field reuses an input column,
		// that array is overwritten in place. With 'o' the file-name column holds the input records.
		if (withFileField) {
			resultDatas[0] = data.getMems();
		} else {
			System.arraycopy(data.getColDatas(), 0, resultDatas, 0, data.getFieldCount());
		}
		// Key expressions are evaluated against the result, so a later key can use fields filled
		// by an earlier key; with 'o' they are evaluated against the input.
		Current current = new Current(withFileField ? data : result);
		stack.push(current);

		try {
			int fkCount = keyExps.length;
			for (int fk = 0; fk < fkCount; ++fk) {
				IndexTable indexTable = indexTables[fk];
				Expression[] curExps = keyExps[fk];
				Expression[] curNewExps = newExps[fk];
				IArray[] curNewDatas = newValues[fk];
				int newCount = curNewExps.length;
				int []tgtIndexs = targetIndexs[fk];

				// A missing code gives all-null new columns, which replace any input column of the
				// same name.
				if (codes[fk] == null) {
					for (int f = 0; f < newCount; ++f) {
						resultDatas[tgtIndexs[f]] = new ObjectArray(len);
						resultDatas[tgtIndexs[f]].setSize(len);
					}
				} else if (indexTable != null) {
					// 创建结果数组
					for (int f = 0; f < newCount; ++f) {
						// A target column that is still null is an appended field; it gets an
						// array of the code value's type sized to the batch.
						if (resultDatas[tgtIndexs[f]] == null) {
							resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
							resultDatas[tgtIndexs[f]].setSize(len);
						}
					}

					int pkCount = curExps.length;
					int []posArr;
					if (pkCount == 1) {
						IArray pkValue = curExps[0].calculateAll(ctx);
						// posArr is indexed from 1 like the rows; a value above zero is the
						// matching code member, and zero means no match.
						posArr = indexTable.findAllPos(pkValue);
					} else {
						IArray []pkValues = new IArray[pkCount];
						for (int f = 0; f < pkCount; ++f) {
							pkValues[f] = curExps[f].calculateAll(ctx);
						}

						// 多字段组
						posArr = indexTable.findAllPos(pkValues);
					}

					//取结果
					for (int f = 0; f < newCount; ++f) {
						IArray curData = resultDatas[tgtIndexs[f]];
						IArray curNewData = curNewDatas[f];

						for (int i = 1; i <= len; ++i) {
							int pos = posArr[i];
							if (pos > 0) {
								curData.set(i, curNewData, pos);
							} else {
								curData.set(i, null);
							}
						}
					}
				} else {
					// 创建结果数组
					for (int f = 0; f < newCount; ++f) {
						if (resultDatas[tgtIndexs[f]] == null) {
							resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
							resultDatas[tgtIndexs[f]].setSize(len);
						}
					}

					// Positional lookup: numeric key values from 1 to the code length pick that
					// member, e.g. with 3 code members, keys 2, 5 and null give positions 2, 0 and
					// 0, so only the first row gets values.
					Expression exp = curExps[0];
					IArray valArr = exp.calculateAll(ctx);
					if (valArr.isNumberArray()) {
						int codeLen = codes[fk].getMems().size();
						int []posArr = new int[len + 1];
						for (int i = 1; i <= len; ++i) {
							if (!valArr.isNull(i)) {
								int pos = valArr.getInt(i);
								if (pos > 0 && pos <= codeLen) {
									posArr[i] = pos;
								}
							}
						}

						for (int f = 0; f < newCount; ++f) {
							IArray curData = resultDatas[tgtIndexs[f]];
							IArray curNewData = curNewDatas[f];

							for (int i = 1; i <= len; ++i) {
								int pos = posArr[i];
								if (pos > 0) {
									curData.set(i, curNewData, pos);
								} else {
									curData.set(i, null);
								}
							}
						}
					} else {
						// Non-numeric keys cannot be positions, so every new field of this group
						// is set to null.
						for (int f = 0; f < newCount; ++f) {
							IArray curData = resultDatas[tgtIndexs[f]];
							for (int i = 1; i <= len; ++i) {
								curData.set(i, null);
							}
						}
					}
				}
			}
		} finally {
			// Popping in finally keeps the compute stack balanced when an expression throws.
			stack.pop();
		}

		return result;
	}

	/**
	 * Inner join over all groups: a row missing in any group is dropped, and null is returned
	 * instead of an empty table when no row is left.
	 */
	private Sequence joinDecrease(PureTable data, Context ctx) {
		// A missing code can match no row, so the whole batch is dropped.
		if (hasNullCode) {
			return null;
		}

		int len = data.length();

		// 结果字段
		int colCount = resultDs.getFieldCount();
		Expression[][] exps = keyExps;
		int fkCount = exps.length;
		
		// One key group goes to joinSingleKey, which builds the mask up from matches instead of
		// narrowing it.
		if (fkCount == 1) {
			return joinSingleKey(data, ctx);
		}
		
		IArray[] resultDatas = new IArray[colCount];
		PureTable result = new PureTable(resultDs, resultDatas);
		ComputeStack stack = ctx.getComputeStack();

		if (withFileField) {
			resultDatas[0] = data.getMems();
		} else {
			System.arraycopy(data.getColDatas(), 0, resultDatas, 0, data.getFieldCount());
		}
		Current current = new Current(withFileField ? data : result);
		stack.push(current);

		// 初始化全1
		BoolArray match = new BoolArray(true, len);
		
		try {
			for (int fk = 0; fk < fkCount; ++fk) {
				IndexTable indexTable = indexTables[fk];
				Expression[] curExps = exps[fk];
				Expression[] curNewExps = newExps[fk];
				IArray[] curNewDatas = newValues[fk];
				int newCount = curNewExps.length;
				int []tgtIndexs = targetIndexs[fk];

				if (codes[fk] != null) {
					if (indexTable != null) {
						// 创建结果数组
						for (int f = 0; f < newCount; ++f) {
							if (resultDatas[tgtIndexs[f]] == null) {
								resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
								resultDatas[tgtIndexs[f]].setSize(len);
							}
						}

						int pkCount = curExps.length;
						int []posArr;
						if (pkCount == 1) {
							IArray pkValue = curExps[0].calculateAll(ctx);
							posArr = indexTable.findAllPos(pkValue, match);
						} else {
							IArray []pkValues = new IArray[pkCount];
							for (int f = 0; f < pkCount; ++f) {
								pkValues[f] = curExps[f].calculateAll(ctx);
							}
							// 多字段组
							posArr = indexTable.findAllPos(pkValues, match);
						}

						// 没找到的设置成false
						for (int i = 1; i <= len; ++i) {
							// A row still true but with position zero found no member in this
							// group and is turned off, so later groups and the copies skip it.
							if (!match.isFalse(i) && posArr[i] == 0) {
								match.set(i, false);
							}
						}

						//取结果
						for (int f = 0; f < newCount; ++f) {
							IArray curData = resultDatas[tgtIndexs[f]];
							IArray curNewData = curNewDatas[f];

							for (int i = 1; i <= len; ++i) {
								if (match.isFalse(i)) {
									// 当前行匹配失败的，跳过
									continue;
								} else {
									// Rows already off are not written; select drops them at the
									// end, so their values are never read.
									curData.set(i, curNewData, posArr[i]);
								}
							}
						}
					} else {
						// 创建结果数组
						for (int f = 0; f < newCount; ++f) {
							if (resultDatas[tgtIndexs[f]] == null) {
								resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
								resultDatas[tgtIndexs[f]].setSize(len);
							}
						}

						Expression exp = curExps[0];
						IArray valArr = exp.calculateAll(ctx);
						if (valArr.isNumberArray()) {
							int codeLen = codes[fk].getMems().size();
							int []posArr = new int[len + 1];
							for (int i = 1; i <= len; ++i) {
								// Null or out-of-range positions turn the row off, where joinMulti
								// would write null instead.
								if (match.isFalse(i)) {
									continue;
								}

								if (!valArr.isNull(i)) {
									int pos = valArr.getInt(i);
									if (pos > 0 && pos <= codeLen) {
										posArr[i] = pos;
									} else {
										match.set(i, false);
									}
								} else {
									match.set(i, false);
								}
							}

							for (int f = 0; f < newCount; ++f) {
								IArray curData = resultDatas[tgtIndexs[f]];
								IArray curNewData = curNewDatas[f];

								for (int i = 1; i <= len; ++i) {
									if (match.isFalse(i)) {
										// 当前行匹配失败的，跳过
										continue;
									} else {
										int pos = posArr[i];
										curData.set(i, curNewData, pos);
									}
								}
							}
						} else {
							// Non-numeric keys match nothing, so the batch yields null; the
							// finally block still pops the stack.
							return null;
						}
					}
				}

				// Stops at the first group that leaves no row, skipping the remaining lookups.
				if (match.count() == 0) {
					return null;
				}
			}
		} finally {
			stack.pop();
		}

		// When every row matched, the full result is returned without copying it through select.
		if (match.count() == len) {
			return result;
		} else {
			return result.select(match);
		}
	}
	
	/**
	 * Used for 'i' with exactly one key group; codes[0] is non-null here because joinDecrease
	 * returns earlier on any null code.
	 */
	private Sequence joinSingleKey(PureTable data, Context ctx) {
		int len = data.length();

		// 结果字段
		int colCount = resultDs.getFieldCount();
		Expression[][] exps = keyExps;
		
		IArray[] resultDatas = new IArray[colCount];
		PureTable result = new PureTable(resultDs, resultDatas);
		ComputeStack stack = ctx.getComputeStack();

		if (withFileField) {
			resultDatas[0] = data.getMems();
		} else {
			System.arraycopy(data.getColDatas(), 0, resultDatas, 0, data.getFieldCount());
		}
		Current current = new Current(withFileField ? data : result);
		stack.push(current);

		// 初始化全0
		BoolArray match = new BoolArray(false, len);
		
		try {
			{
				IndexTable indexTable = indexTables[0];
				Expression[] curExps = exps[0];
				Expression[] curNewExps = newExps[0];
				IArray[] curNewDatas = newValues[0];
				int newCount = curNewExps.length;
				int []tgtIndexs = targetIndexs[0];

				if (codes[0] != null) {
					if (indexTable != null) {
						// 创建结果数组
						for (int f = 0; f < newCount; ++f) {
							if (resultDatas[tgtIndexs[f]] == null) {
								resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
								resultDatas[tgtIndexs[f]].setSize(len);
							}
						}

						int pkCount = curExps.length;
						int []posArr;
						if (pkCount == 1) {
							IArray pkValue = curExps[0].calculateAll(ctx);
							posArr = indexTable.findAllPos(pkValue);
						} else {
							IArray []pkValues = new IArray[pkCount];
							for (int f = 0; f < pkCount; ++f) {
								pkValues[f] = curExps[f].calculateAll(ctx);
							}

							// 多字段组
							posArr = indexTable.findAllPos(pkValues);
						}

						//取结果
						for (int f = 0; f < newCount; ++f) {
							IArray curData = resultDatas[tgtIndexs[f]];
							IArray curNewData = curNewDatas[f];

							for (int i = 1; i <= len; ++i) {
								int pos = posArr[i];
								if (pos > 0) {
									curData.set(i, curNewData, pos);
									// Only found rows are written; unmatched rows are dropped by
									// select below.
									match.set(i, true);
								}
							}
						}
					} else {
						// 创建结果数组
						for (int f = 0; f < newCount; ++f) {
							if (resultDatas[tgtIndexs[f]] == null) {
								resultDatas[tgtIndexs[f]] = curNewDatas[f].newInstance(len);
								resultDatas[tgtIndexs[f]].setSize(len);
							}
						}

						Expression exp = curExps[0];
						IArray valArr = exp.calculateAll(ctx);
						if (valArr.isNumberArray()) {
							int codeLen = codes[0].getMems().size();
							int []posArr = new int[len + 1];
							for (int i = 1; i <= len; ++i) {
								if (!valArr.isNull(i)) {
									int pos = valArr.getInt(i);
									if (pos > 0 && pos <= codeLen) {
										posArr[i] = pos;
										match.set(i, true);
									}
								}
							}

							for (int f = 0; f < newCount; ++f) {
								IArray curData = resultDatas[tgtIndexs[f]];
								IArray curNewData = curNewDatas[f];

								for (int i = 1; i <= len; ++i) {
									int pos = posArr[i];
									if (pos > 0 && pos <= codeLen) {
										curData.set(i, curNewData, pos);
										match.set(i, true);
									}
								}
							}
						} else {
							// Non-numeric keys give no matches, so null is returned.
							return null;
						}
					}
				}
			}
		} finally {
			stack.pop();
		}

		// For example, with 10 rows, 10 matches return the result as it is, 0 return null, and 4
		// return a 4-row selection.
		int matchCount = match.count();
		if (matchCount == len) {
			return result;
		} else if (matchCount == 0) {
			return null;
		} else {
			return result.select(match);
		}
	}
}
