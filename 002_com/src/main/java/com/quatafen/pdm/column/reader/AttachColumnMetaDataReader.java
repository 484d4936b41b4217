/*
 * Reads one column of an attached table and reshapes each block into base-table row order.
 * newInstance parses an expression such as t.f, t.agg(f) or a Moves field list, and finds the
 * attached table. It then reuses or creates the shared attached row-count reader and picks a
 * gatherer for the expression form. Each read first fetches the guide array for the base reader's
 * current block, then reads the attached column through the inherited reader. Finally the gatherer
 * folds the column into an array with one entry per base row of that block.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.dw.PhyTable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Moves;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.pdm.column.gather.AttachColumnAvg;
import com.quatafen.pdm.column.gather.AttachColumnCount;
import com.quatafen.pdm.column.gather.AttachColumnField;
import com.quatafen.pdm.column.gather.AttachColumnGather;
import com.quatafen.pdm.column.gather.AttachColumnMax;
import com.quatafen.pdm.column.gather.AttachColumnMin;
import com.quatafen.pdm.column.gather.AttachColumnSum;
import com.quatafen.resources.EngineMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取附表组件的数据字段
 *
 */
public class AttachColumnMetaDataReader extends ColumnMetaDataReader {
	// 基表的块读取器
	private RowCountReader baseRowCountReader;
	// 是附表才有的块读取器和组件处理器
	private AttachRowCountReader attachRowCountReader;
	/**
	 * Folds attached values into base order; newInstance chooses it from the expression form
	 * (plain field, sum, count, max, min or avg).
	 */
	private AttachColumnGather gather;
	
	/**
	 * Set only through setColumnName; the constructor leaves it unassigned.
	 */
	private String columnName;

	/**
	 * The inherited reader is built on the attached row-count reader, so the column data follows
	 * the attached table's blocks. baseRowCountReader supplies the block number and the base row
	 * count used for gathering.
	 */
	public AttachColumnMetaDataReader(ColumnMetaData column, RowCountReader baseRowCountReader,
			AttachRowCountReader attachRowCountReader, AttachColumnGather gather, Context ctx) {
		super(column, attachRowCountReader);
		this.attachRowCountReader = attachRowCountReader;
		this.baseRowCountReader = baseRowCountReader;
		this.gather = gather;
	}

	/**
	 * 生成读取器
	 * 
	 * @param baseTable
	 * @param baseRowCountReader
	 * @param AttachRowCountReaderList	默认是没有的，当前查询里已经读取过的附表读取器会在后面的循环中共用
	 * @param exp
	 * @param ctx
	 * @return
	 */
	public static IColumnMetaDataReader newInstance(PhyTable baseTable, RowCountReader baseRowCountReader,
			List<RowCountReader> AttachRowCountReaderList, Expression exp, Context ctx) {
		// 取exp的前部分，例如xxx.id，返回xxx
		Node home = exp.getHome();
		// Only a dotted or Moves expression names an attached table; anything else is reported as
		// a missing field.
		if (!(home instanceof DotOperator || home instanceof Moves)) {
			// fieldNotExist:字段\n{0}
			MessageManager mm = EngineMessage.get();
			throw new RQException(exp.getIdentifierName() + mm.getMessage("ds.fieldNotExist"));
		}
		Node tmp = home.getLeft();
		String tableName = ((UnknownSymbol) tmp).getName();
		ColPhyTable table = (ColPhyTable) baseTable.getAnnexTable(tableName);
		if (table == null) {
			// 表\n{0}
			MessageManager mm = EngineMessage.get();
			throw new RQException(tableName + mm.getMessage("dw.tableNotExist"));
		}
		try {
			// The attached table's cache is appended before any reader is built; an IOException is
			// rethrown unchecked as RQException.
			table.appendCache();
		} catch (IOException e) {
			throw new RQException(e);
		}
		AttachRowCountReader attachRowCountReader = null;
		// Attached row-count readers are shared by table name through the caller's list. The first
		// reader for a table creates one and adds it to the list, and later readers for that table
		// reuse it, so the guide block state is kept once per table.
		if (AttachRowCountReaderList.size() != 0) {
			for (RowCountReader reader : AttachRowCountReaderList) {
				if (tableName.equals(reader.getTableName())) {
					attachRowCountReader = (AttachRowCountReader) reader;
					break;
				}
			}
		}
		if (attachRowCountReader == null) {
			ColumnMetaData guideColumn = table.getGuideColumn();
			GuideColumnReader guideReader = new GuideColumnReader(guideColumn);
			attachRowCountReader = new AttachRowCountReader(table.getSegmentReader(), guideReader);
			attachRowCountReader.setTableName(tableName);
			AttachRowCountReaderList.add(attachRowCountReader);
		}

		ColumnMetaData column;
		// 取exp的后部分，例如xxx.id，返回id
		tmp = exp.getHome().getRight();
		String field = null;
		// A Moves expression yields a multi-column reader. With no field list, every column of the
		// attached table is read. Otherwise each empty name falls back to its field expression,
		// and a field with neither a name nor an expression is an invalid cursor parameter.
		if (home instanceof Moves) {
			IParam fieldParam = ((Moves) home).getParam();
			ParamInfo2 pi = ParamInfo2.parse(fieldParam, "cursor", false, false);
			String[] subFields = pi.getExpressionStrs1();
			String[] subNames = pi.getExpressionStrs2();
			if (subFields == null) {
				subFields = table.getColNames();
				subNames = subFields;
			} else {
				int colCount = subNames.length;
				for (int i = 0; i < colCount; ++i) {
					if (subNames[i] == null || subNames[i].length() == 0) {
						if (subFields[i] == null) {
							// cursor函数参数错误
							MessageManager mm = EngineMessage.get();
							throw new RQException("cursor" + mm.getMessage("function.invalidParam"));
						}
						subNames[i] = subFields[i];
					}
				}
			}

			List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();
			for (int i = 0; i < subFields.length; ++i) {
				// Columns are looked up by the field expressions; an entry without one uses its name.
				columns.add(table.getColumn(subFields[i] != null ? subFields[i] : subNames[i]));
			}
			IColumnMetaDataReader reader = new AttachColumnsMetaDataReader(columns, baseRowCountReader,
					attachRowCountReader);
			return reader;
		} else if (tmp instanceof FieldRef) {
			field = ((FieldRef) tmp).getName();
			column = table.getColumn(field);
			return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
					new AttachColumnField(), ctx);
		} else if (tmp instanceof Function) {
			// For an aggregate call the parameter string is taken as the column name; for example,
			// t.sum(amount) reads column amount and gathers it with AttachColumnSum.
			field = ((Function) tmp).getParamString();
			column = table.getColumn(field);
			String fname = ((Function) tmp).getFunctionName();
			// 按聚合函数名选择组件处理器
			if (fname.equals("sum")) {
				return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
						new AttachColumnSum(), ctx);
			} else if (fname.equals("count")) {
				return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
						new AttachColumnCount(), ctx);
			} else if (fname.equals("max")) {
				return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
						new AttachColumnMax(), ctx);
			} else if (fname.equals("min")) {
				return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
						new AttachColumnMin(), ctx);
			} else if (fname.equals("avg")) {
				return new AttachColumnMetaDataReader(column, baseRowCountReader, attachRowCountReader,
						new AttachColumnAvg(), ctx);
			}
		}
		// Any other form, including an aggregate name not matched above, yields null.
		return null;
	}
	
	/*
	 * 将数据聚合成基表的顺序
	 */
	private IArray gatherArray(int baseRecordCount, IArray attachArray, IntArray guideArray) throws IOException {
		return gather.gather(baseRecordCount, attachArray, guideArray);
	}

	public IArray readNextArray() throws IOException {
		// readGuideArray moves the shared attached row-count reader to the base reader's current
		// block, so it is called before the column data is read. The gathered array then has one
		// entry per base row of that block.
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		IArray arr = super.readNextArray();
		return gatherArray(baseRowCountReader.getCurBlockRowCount(), arr, guideArray);
	}

	public IArray readArray() throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		IArray arr = super.readArray();
		return gatherArray(baseRowCountReader.getCurBlockRowCount(), arr, guideArray);
	}

	public IArray readArray(IArray match) throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		// The base match is mapped onto attached rows, so only attached rows whose base row
		// matches are read; the gathered result still spans the whole base block.
		IArray attachMatch = AttachColumnsMetaDataReader.toAttachMatch(guideArray, match);
		IArray arr = super.readArray(attachMatch);
		return gatherArray(baseRowCountReader.getCurBlockRowCount(), arr, guideArray);
	}

	public IArray readSkipArray(IArray match, int matchCount) throws IOException {
		// 读所有，再进聚合的方式
		// AttachColumnsMetaDataReader是读所有、聚合后再过滤的方式
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		IArray attachMatch = AttachColumnsMetaDataReader.toAttachMatch(guideArray, match);
		IArray arr = super.readArray(attachMatch);
		arr = gatherArray(baseRowCountReader.getCurBlockRowCount(), arr, guideArray);
		// The result is gathered over the whole block first; select then keeps only the base rows
		// that are true in match.
		return arr.select(match);
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * The base row-count reader is closed after the inherited reader and is set to null in
	 * finally, even on failure, so a later close skips it. Any error is rethrown as RQException.
	 */
	public void close() {
		super.close();
		try {
			if (baseRowCountReader != null) baseRowCountReader.close();
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			baseRowCountReader = null;
		}
	}

}
