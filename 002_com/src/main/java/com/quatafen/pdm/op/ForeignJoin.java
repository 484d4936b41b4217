/*
 * Adds fields to a table by evaluating one dimension expression at a time and deriving extra
 * fields from each dimension value. On its first call, prepare builds a working structure that has
 * a scratch slot at position 0, then the source fields, then the new fields, then any alias
 * fields, and it maps each new field to a slot. normalJoin and filterJoin evaluate every
 * expression against this working table, kept as the current object on the compute stack. The
 * result keeps only the source and new fields, not the scratch slot or the aliases. With option i,
 * only rows where every dimension value is true are kept.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.Relation;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

/**
 * 依次对每一个维字段作附加字段的运算形成新表
 * 
 */
public class ForeignJoin extends Operation {
	private Expression[] dimExps; // 维字段的表达式
	private String[] aliasNames;// 维字段的别名，可为null
	private Expression[][] newExps; // 附加字段表达式
	private String[][] newNames; // 附加字段名
	private String opt; // 过滤选项，i表示可以过滤掉不满足主表连接字段的记录

	// 根据参数计算结果生成
	private DataStruct srcStruct; // 源表的结构
	private DataStruct newStruct; // 结果表的结构
	private DataStruct tempStruct; // 计算用的中间表结构
	private int[][] tgtIndexs; // [键字段序号][附加字段相对于维字段生成的相对序号:从1计]
	private boolean decrease;

	/**
	 * 构建依次作维字段的运算形成附加字段的运算
	 * 
	 * @param dimExps
	 *            维字段表达式数组
	 * @param aliasNames
	 *            维字段的别名数组，可为null
	 * @param newExps
	 *            附加字段表达式
	 * @param newNames
	 *            附加字段名
	 * @param opt
	 *            过滤选项
	 */
	public ForeignJoin(Expression []dimExps, String []aliasNames, Expression[][] newExps, String[][] newNames,
			String opt) {
		this(null, dimExps, aliasNames, newExps, newNames, opt);
	}

	/**
	 * Blank or null names for extra fields are filled from each expression's field name, writing
	 * into the caller's name arrays when they are supplied. A null newNames gets a fresh outer
	 * array, and a null inner entry stays null.
	 */
	public ForeignJoin(Function function, Expression []dimExps, String []aliasNames, Expression[][] newExps, String[][] newNames,
			String opt) {
		super(function);
		this.dimExps = dimExps;
		this.aliasNames = aliasNames;
		this.newExps = newExps;
		this.opt = opt;

		int count = newExps.length;
		if (newNames == null) {
			newNames = new String[count][];
		}

		this.newNames = newNames;
		decrease = opt != null && opt.indexOf('i') != -1;

		for (int i = 0; i < count; i++) {
			Expression []curExps = newExps[i];
			if (curExps != null) {
				int curLen = curExps.length;
				if (newNames[i] == null) {
					newNames[i] = new String[curLen];
				}

				String []curNames = newNames[i];
				for (int j = 0; j < curLen; ++j) {
					if (curNames[j] == null || curNames[j].length() == 0) {
						curNames[j] = curExps[j].getFieldName();
					}
				}
			}
		}
	}

	/**
	 * @return the decrease
	 */
	public boolean isDecrease() {
		return decrease;
	}

	/**
	 * The expressions are duplicated for the new context, but the alias and name arrays are passed
	 * on as they are, so the copy and this object share them.
	 */
	public Operation duplicate(Context ctx) {
		Expression []dimExps1 = dupExpressions(dimExps, ctx);
		Expression [][]newExps1 = dupExpressions(newExps, ctx);
		return new ForeignJoin(function, dimExps1, aliasNames, newExps1, newNames, opt);
	}

	/**
	 * 根据待操作序列生成各字段的序号，该方法只生成一次
	 * 
	 * @param data
	 *            待操作的序列
	 * @param ctx
	 *            计算上下文
	 */
	private void prepare(Sequence data, Context ctx) {
		// 第一次调用生成tgtIndexs
		if (newStruct != null) {
			return;
		}

		// The structures are built from the first sequence only, and later calls reuse them
		// whatever the structure of their data.
		srcStruct = data.dataStruct();
		if (srcStruct == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		Sequence seq = new Sequence();
		seq.add("~"); // 预留一个临时字段，维字段运行之后会修改它的值
		seq.addAll(srcStruct.getFieldNames());
		int dcount = newNames.length;
		tgtIndexs = new int[dcount][];

		// 取得附加字段在临时表中的序号，如果附加字段同源表字段重名则使用源表字段的位置
		for (int i = 0; i < dcount; ++i) {
			String []curNames = newNames[i];
			if (curNames != null) {
				int curLen = curNames.length;
				int []tmp = new int[curLen];
				tgtIndexs[i] = tmp;
				
				for (int f = 0; f < curLen; ++f) {
					// A new field whose name matches a source field reuses that source slot,
					// shifted by one for the scratch slot, so the source column is overwritten.
					// For example, with source fields a,b and new names c,b, the working fields
					// become ~,a,b,c and tgtIndexs is {3,2}.
					int index = srcStruct.getFieldIndex(curNames[f]);
					if (index == -1) {
						tmp[f] = seq.length();
						seq.add(curNames[f]);
					} else {
						tmp[f] = index + 1;
					}
				}
			}
		}

		// The count excludes the scratch slot and stops before the aliases, so aliases exist only
		// in the working structure and are never copied to the result.
		int newFieldCount = seq.length() - 1;
		// 如果有维字段别名加入到临时表字段里
		if (aliasNames != null) {
			for (String aliasName : aliasNames) {
				// Only non-null aliases get a slot, which matches how aliasIndex advances in the
				// join methods, so the nth non-null alias lands in the nth alias slot.
				if (aliasName != null) {
					seq.add(aliasName);
				}
			}
		}
		
		String []tempFieldNames = new String[seq.length()];
		seq.toArray(tempFieldNames);
		tempStruct = new DataStruct(tempFieldNames);
		
		String []names = new String[newFieldCount];
		System.arraycopy(tempFieldNames, 1, names, 0, newFieldCount);
		newStruct = new DataStruct(names);
		
		String []oldKey = srcStruct.getPrimary();
		if (oldKey != null) {
			newStruct.setPrimary(oldKey);
		}
	}

	/**
	 * 对序列作依次作维字段的运算形成附加字段的运算
	 * @param seq 处理的数据
	 * @param ctx 计算上下文
	 * @return Sequence
	 */
	public Sequence process(Sequence seq, Context ctx) {
		PureTable table;
		if (seq instanceof PureTable) {
			table = (PureTable)seq;
		} else {
			table = new PureTable(seq);
		}
		
		prepare((Sequence)table, ctx);
		if (decrease) {
			return filterJoin(table, ctx);
		} else {
			return normalJoin(table, ctx);
		}
	}
	
	/**
	 * 生成的结果和源表的记录是一对一的关系
	 * @param table
	 * @param ctx
	 * @return
	 */
	private Sequence normalJoin(PureTable table, Context ctx) {
		// 计算结果
		int newFieldCount = newStruct.getFieldCount();
		int tempFieldCount = tempStruct.getFieldCount();
		
		IArray []tempArrays = new IArray[tempFieldCount];
		IArray []srcArrays = table.getColDatas();
		System.arraycopy(srcArrays, 0, tempArrays, 1, srcArrays.length);
		// The scratch slot starts as a copy of the first source column so that no slot is null
		// when the working table is built. Each dimension overwrites it before use.
		tempArrays[0] = srcArrays[0];
		PureTable result = new PureTable(tempStruct, tempArrays);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(result);
		// The working table is pushed as the current object so that the dimension and new-field
		// expressions evaluate against its columns. It is popped in finally even if an expression
		// throws.
		stack.push(current);
		
		try {
			int fkCount = dimExps.length;
			int aliasIndex = newFieldCount;
			
			for (int fk = 0; fk < fkCount; ++fk) {
				// 取外键字段值，查找维表，生成附加字段
				tempArrays[0] = dimExps[fk].calculateAll(ctx);
				
				if (aliasNames != null && aliasNames[fk] != null) {
					aliasIndex++;
					tempArrays[aliasIndex] = tempArrays[0];
				}

				int []tgtIndexs = this.tgtIndexs[fk];
				if (tgtIndexs != null) {
					Expression []curNewExps = newExps[fk];
					int newCount = curNewExps.length;
					for (int f = 0; f < newCount; ++f) {
						// Each new-field column is stored at the slot prepare mapped it to, which
						// is either a new field or an overwritten source field.
						tempArrays[tgtIndexs[f]] = curNewExps[f].calculateAll(ctx);
					}
				}
			}
		} finally {
			stack.pop();
		}
		
		IArray []newArrays = new IArray[newFieldCount];
		// The result drops slot 0 and the alias slots, keeping slots 1 to newFieldCount in the
		// order of newStruct.
		System.arraycopy(tempArrays, 1, newArrays, 0, newFieldCount);
		return new PureTable(newStruct, newArrays);
	}
	
	/**
	 * 生成的结果和源表的记录不是一一对应的关系，可能会有一些满足不了连接条件的记录被去掉
	 * @param table
	 * @param ctx
	 * @return
	 */
	private Table filterJoin(PureTable table, Context ctx) {
		// 计算结果
		int newFieldCount = newStruct.getFieldCount();
		int tempFieldCount = tempStruct.getFieldCount();
		
		IArray []tempArrays = new IArray[tempFieldCount];
		IArray []srcArrays = table.getColDatas();
		System.arraycopy(srcArrays, 0, tempArrays, 1, srcArrays.length);
		tempArrays[0] = srcArrays[0];
		PureTable result = new PureTable(tempStruct, tempArrays);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(result);
		stack.push(current);
		
		try {
			int aliasIndex = newFieldCount;
			// 第一个维字段
			tempArrays[0] = dimExps[0].calculateAll(ctx);
			
			if (aliasNames != null && aliasNames[0] != null) {
				aliasIndex++;
				tempArrays[aliasIndex] = tempArrays[0];
			}
			
			// signArray marks the rows whose first dimension value is true. The expressions after
			// it are evaluated with this mask, so only marked rows are computed.
			BoolArray signArray = tempArrays[0].isTrue();
			int []tgtIndexs = this.tgtIndexs[0];
			if (tgtIndexs != null) {
				Expression []curNewExps = newExps[0];
				int newCount = curNewExps.length;
				for (int f = 0; f < newCount; ++f) {
					tempArrays[tgtIndexs[f]] = curNewExps[f].calculateAll(ctx, signArray, true);
				}
			}
			
			int fkCount = dimExps.length;
			for (int fk = 1; fk < fkCount; ++fk) {
				// 计算维字段，对于维字段的计算，已通过前面的运算过滤掉一些记录
				tempArrays[0] = dimExps[fk].calculateAll(ctx, signArray, true);
				
				if (aliasNames != null && aliasNames[fk] != null) {
					aliasIndex++;
					tempArrays[aliasIndex] = tempArrays[0];
				}
				
				// A row stays marked only while every dimension so far is true. This dimension's
				// new fields use the narrowed mask, while the dimension itself was evaluated under
				// the previous mask.
				signArray = signArray.calcRelation(tempArrays[0], Relation.AND);
				
				tgtIndexs = this.tgtIndexs[fk];
				if (tgtIndexs != null) {
					Expression []curNewExps = newExps[fk];
					int newCount = curNewExps.length;
					for (int f = 0; f < newCount; ++f) {
						tempArrays[tgtIndexs[f]] = curNewExps[f].calculateAll(ctx, signArray, true);
					}
				}
			}
			
			IArray []newArrays = new IArray[newFieldCount];
			System.arraycopy(tempArrays, 1, newArrays, 0, newFieldCount);
			result = new PureTable(newStruct, newArrays);
			// The rows are filtered by the final mask, so the row count can be lower than in the
			// source table.
			return result.select(signArray);
		} finally {
			stack.pop();
		}
	}
}
