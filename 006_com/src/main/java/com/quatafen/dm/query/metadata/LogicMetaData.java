/*
 * Holds the logical data model as a list of tables and a list of pseudo tables, links it into an
 * object graph, and runs queries against it. Either prepare or prepareForSearch must run before
 * querying: both bind fields and primary and foreign keys to their tables, collect dimension
 * tables, move level functions onto dimension fields, group same-dimension tables, record
 * master/detail links and foreign-key paths, and then pick the date and time dimensions that the
 * two toString methods use. prepare gathers problems as ErrorData and clears the ready flag, while
 * prepareForSearch throws on the first problem. JSON, serialization and deepClone carry only the
 * table and pseudo-table lists, so the derived state has to be rebuilt by preparing again.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.ICloneable;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.IQueryable;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.dql.LogicList;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogicMetaData implements IJSONObject, ICloneable, Externalizable, IQueryable {
	private static final long serialVersionUID = 1L;
	/**
	 * The persisted model, read from and written to JSON under the key tableList and carried by
	 * serialization and deepClone.
	 */
	private TableList tableList = new TableList();
	private List<PseudoTable> pseudoTableList = new ArrayList<PseudoTable>();
	/**
	 * Derived state filled in by the prepare methods; being transient, a deserialized instance
	 * starts with an empty dimList and ready false until it is prepared again.
	 */
	private transient Context context = null;
	private transient TableList dimList = new TableList();
	private transient boolean ready = false;
	/**
	 * Set by resolveDimTables from dimList and not written by writeExternal.
	 */
	private Table timeDimTable;
	private Table dateDimTable;
	/**
	 * Case-insensitive comparison; src must not be null or the call throws.
	 */
	public static boolean equalSymbol(String src, String dest) {
		return src.equalsIgnoreCase(dest);
	}

	public TableList getTableList() {
		return tableList;
	}

	public void setTableList(TableList list) {
		this.tableList = list;
	}

	public List<PseudoTable> getPseudoTableList() {
		return pseudoTableList;
	}

	public void setPseudoTableList(List<PseudoTable> pseudoTableList) {
		this.pseudoTableList = pseudoTableList;
	}

	// Prepare internal list
	public List<ErrorData> prepare(Context ctx) {
		// Starts optimistic: ready is set true here and every failed check below sets it false, so
		// it ends true only if no step reported a problem. Every step still runs, so one call
		// returns all the problems it finds.
		this.context = ctx;
		this.ready = true;

		// Cleared so that preparing again does not add the dimension tables twice.
		this.dimList.clear();

		List<ErrorData> result = new ArrayList<ErrorData>();
		try {
			// Pseudo tables are prepared before tables are reset, and each step appends its own
			// errors to result.
			for (PseudoTable pseudoTable : pseudoTableList) {
				if (!pseudoTable.prepare(result, ctx)) {
					this.ready = false;
				}
			}

			for (Table table : tableList) {
				if (!table.reset(this, result)) {
					this.ready = false;
				}
			}

			// Points each field back to its table and turns the name-based primary-key and
			// foreign-key definitions into Field lists. A name that is not found adds an error
			// (code 1 for keys, code 2 for foreign keys) and is left out of the resolved list.
			for (Table table : tableList) {
				for (Field field : table.getFieldList()) {
					field.setTable(table);
				}

				FieldList pkFieldList = new FieldList();
				for (String pkName : table.getPK()) {
					Field field = table.getFieldByName(pkName);
					if (field != null) {
						field.setPrimary(true);
						pkFieldList.add(field);
					} else {
						this.ready = false;

						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.keyNotFound", table.getName(), pkName);
						ErrorData error = new ErrorData((byte) 1, table, msg);
						result.add(error);
					}
				}
				table.setPKFieldList(pkFieldList);

				// Links are kept in both directions: the fk goes onto each local field, and onto
				// the referenced table and its fields as a back-reference. The contains checks
				// stop a repeated preparation from adding duplicates.
				for (ForeignKey fk : table.getForeignKeyList()) {
					fk.setTable(table);

					FieldList fkFieldList = new FieldList();
					for (String fkFieldName : fk.getFieldNameList()) {
						Field field = table.getFieldByName(fkFieldName);
						if (field != null) {
							if (!field.getForeignKeyList().contains(fk)) {
								field.getForeignKeyList().add(fk);
							}
							if (!fkFieldList.contains(field)) {
								fkFieldList.add(field);
							}
						} else {
							this.ready = false;

							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.fkFieldError", table.getName(), fk.getName(), fkFieldName);
							ErrorData error = new ErrorData((byte) 2, table, msg);
							result.add(error);
						}
					}
					fk.setFieldList(fkFieldList);

					String refTableName = fk.getRefTableName();
					Table refTable = getTableByName(refTableName);
					if (refTable != null) {
						fk.setRefTable(refTable);
						if (!refTable.getForeignKeyRefList().contains(fk)) {
							refTable.getForeignKeyRefList().add(fk);
						}

						FieldList fkRefFieldList = new FieldList();
						for (String fkRefFieldName : fk.getRefFieldNameList()) {
							Field field = refTable.getFieldByName(fkRefFieldName);
							if (field != null) {
								if (!field.getForeignKeyRefList().contains(fk)) {
									field.getForeignKeyRefList().add(fk);
								}

								if (!fkRefFieldList.contains(field)) {
									fkRefFieldList.add(field);
								}
							} else {
								this.ready = false;

								MessageManager mm = ParseMessage.get();
								String msg = mm.getMessage("config.fkRefFieldError", table.getName(), fk.getName(), fkRefFieldName);
								ErrorData error = new ErrorData((byte) 2, table, msg);
								result.add(error);
							}
						}
						fk.setRefFieldList(fkRefFieldList);
					} else {
						this.ready = false;

						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.fkRefTableError", table.getName(), fk.getName(), refTableName);
						ErrorData error = new ErrorData((byte) 2, table, msg);
						result.add(error);
					}
				}
			}

			// 检查维表及其层次关系
			for (Table table : tableList) {
				// Dimension tables are collected and every field's dimension is resolved in one
				// pass, before any code below calls getDim.
				if (table.isDim() && !dimList.contains(table)) {
					dimList.add(table);
				}

				for (Field field : table.getFieldList()) {
					field.resolveDim(result);
				}
			}
			// Moves level functions from a field onto the dimension field it resolves to and
			// clears them at the source, so afterwards only dimension fields hold them; the next
			// loop reads them from each dimension table's primary-key field.
			for (Table table : tableList) {
				for (Field field : table.getFieldList()) {
					Field dimField = field.getDim();
					if (dimField != null && dimField != field) {
						for (LevelFunction lf : field.getLevelFunctionList()) {
							if (lf != null) {
								if (!dimField.getLevelFunctionList().contains(lf)) {
									dimField.getLevelFunctionList().add(lf);
								}
							}
						}
						field.getLevelFunctionList().clear();
					}
				}
			}

			// Links each level function from its dimension to a destination dimension. The
			// destination must have exactly one key, and a non-dimension destination is redirected
			// to the table its key field resolves to, with the stored name updated to match. For
			// example, a destination fact table whose single key resolves to a field of dimension
			// table D ends up as D. Failures add code 3 errors.
			for (Table dimTable : dimList) {
				LevelFunctionList levelList = dimTable.getPKField().getLevelFunctionList();
				if (levelList != null) {
					for (LevelFunction lvf : levelList) {
						lvf.setSrcDim(dimTable.getPKField());

						String destTableName = lvf.getDestTableName();
						Table destTable = getTableByName(destTableName);

						if (destTable != null) {
							if (destTable.getPKCount() == 1) {
								if (!destTable.isDim()) {
									destTable = destTable.getPKField().getDim().getTable();
									lvf.setDestTableName(destTable.getName());
								}

								lvf.setDestDim(destTable.getPKField());
								if (!destTable.getPKField().getLevelFunctionRefList().contains(lvf)) {
									destTable.getPKField().getLevelFunctionRefList().add(lvf);
								}
							} else {
								this.ready = false;

								MessageManager mm = ParseMessage.get();
								String msg = mm.getMessage("config.levelFunctionError", dimTable.getName(), lvf.getName());
								ErrorData error = new ErrorData((byte) 3, lvf, msg);
								result.add(error);
							}
						} else {
							this.ready = false;

							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.levelFunctionError", dimTable.getName(), lvf.getName());
							ErrorData error = new ErrorData((byte) 3, lvf, msg);
							result.add(error);
						}
					}
				}
			}

			// 根据同维关系找同维表
			TableList tmpTableList = new TableList();
			// Splits all tables into same-dimension groups: each member of a group gets the same
			// shared list object, and the whole group is then removed so the loop moves on to the
			// next ungrouped table.
			tmpTableList.addAll(tableList);
			while (!tmpTableList.isEmpty()) {
				Table table = tmpTableList.get(0);
				if (table != null) {
					TableList sameDimTableList = new TableList();
					table.collectSameDimTables(sameDimTableList);
					table.setAnnexTableList(sameDimTableList);

					for (Table sameDim : sameDimTableList) {
						sameDim.setAnnexTableList(sameDimTableList);
					}
					tmpTableList.removeAll(sameDimTableList);
				}
			}

			// Records each table's masters and adds the table to each master's detail list, so
			// master/detail links run both ways.
			for (Table table : tableList) {
				TableList masterTableList = new TableList();
				table.collectMasterTables(masterTableList);
				table.setMasterTableList(masterTableList);

				for (Table master : masterTableList) {
					if (!master.getDetailTableList().contains(table)) {
						master.getDetailTableList().add(table);
					}
				}
			}

			// Must come after the links above, because the foreign tables and the generic key and
			// field paths are built from them.
			for (Table table : tableList) {
				TableList foreignKeyTableList = table.collectForeignTables();
				List<List<Object>> genericForeignKeyList = table.buildForeignKeyLinks(true, 1, 0);
				List<List<Object>> genericFieldList = table.buildGenericFieldList(1);

				table.setForeignKeyTableList(foreignKeyTableList);
				table.setGenericForeignKeyList(genericForeignKeyList);
				table.setGenericFieldList(genericFieldList);
			}

			// 检查源表中的主键设置是否正确
			checkSourceKeys(result);
		} catch (Exception e) {
			// An unexpected exception stops the remaining steps and is reported as one code 10
			// error with no source object.
			this.ready = false;

			Logger.error(e);

			ErrorData error = new ErrorData((byte) 10, null, "Exception: " + e.getMessage());
			result.add(error);
		}
		
		// Runs even after an exception, so dateDimTable and timeDimTable reflect whatever dimList
		// held before the failure.
		resolveDimTables();

		return result;
	}

	// 检查源表中的主键设置是否正确
	private void checkSourceKeys(List<ErrorData> result) {
		// Source tables are resolved for every table before any keys are applied to them.
		for (Table table : tableList) {
			table.resolveMcsTable();
		}
		for (Table table : tableList) {
			Object srcObj = table.getSourceObject();
			FieldList pkList = table.getPKFieldList();
			// Only tables whose source object is a dm Table and that have at least one resolved
			// key field get a primary key and index, named by each key field's source column.
			if (srcObj instanceof com.quatafen.dm.Table && pkList != null && pkList.size() > 0) {
				com.quatafen.dm.Table t = (com.quatafen.dm.Table) srcObj;
				int count = pkList.size();

				String[] pkNames = new String[count];
				for (int i = 0; i < count; i++) {
					Field field = pkList.get(i);
					pkNames[i] = field.getSource();
				}

				// With isSeqKey the key must have exactly one field (option n), and with
				// isHasTimeKey it must have more than one (option t); otherwise the key is set
				// with no option. For example, two key fields with isSeqKey add a code 1 error and
				// leave the source key unset; these errors do not change ready.
				if (table.isSeqKey()) {
					if (count == 1) {
						t.setPrimary(pkNames, "n");
						t.createIndexTable(null);
					} else {
						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.seqKeyError", table.getName());
						ErrorData error = new ErrorData((byte) 1, table, msg);
						result.add(error);
					}
				} else if (table.isHasTimeKey()) {
					if (count > 1) {
						t.setPrimary(pkNames, "t");
						t.createIndexTable(null);
					} else {
						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.timeKeyError", table.getName());
						ErrorData error = new ErrorData((byte) 1, table, msg);
						result.add(error);
					}
				} else {
					t.setPrimary(pkNames, null);
					t.createIndexTable(null);
				}
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public TableList getDimList() {
		return dimList;
	}

	/**
	 * Returns the first table for which Table.isEquals matches the name, or null.
	 */
	public Table getTableByName(String tableName) {
		for (Table table : tableList) {
			if (table.isEquals(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Compares the table name itself without regard to case; the first match wins, and null means
	 * none matched.
	 */
	public Table getTableIgnoreCase(String tableName) {
		for (Table table : tableList) {
			if (table.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Searches only dimList, which stays empty until a prepare method has run.
	 */
	public Table getDim(String name) {
		for (Table table : dimList) {
			if (table.isEquals(name)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Pseudo-table names match case-sensitively; a null name or an empty list gives null.
	 */
	public Object getSourceObject(String pseudoName) {
		if (pseudoName == null || pseudoTableList == null || pseudoTableList.isEmpty()) {
			return null;
		}

		for (PseudoTable pt : pseudoTableList) {
			if (pseudoName.equals(pt.getName())) {
				return pt.getSourceObject();
			}
		}
		return null;
	}
	
	public PseudoTable getPseudoTable(String name){
		if(name == null || pseudoTableList == null){
			return null;
		}
		
		for (PseudoTable pt : pseudoTableList) {
			if (name.equals(pt.getName())) {
				return pt;
			}
		}
		return null;
	}

	/**
	 * Copies only the two persisted lists; context, dimList, ready and the date and time
	 * dimensions stay at their defaults, so the copy must be prepared before use.
	 */
	public Object deepClone() {
		LogicMetaData lmd = new LogicMetaData();
		if (this.tableList != null) {
			lmd.tableList = (TableList) this.tableList.deepClone();
		}
		if (this.pseudoTableList != null) {
			List<PseudoTable> list = lmd.pseudoTableList;
			for (PseudoTable pseudoTable : this.pseudoTableList) {
				list.add((PseudoTable) pseudoTable.deepClone());
			}
		}
		return lmd;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Discards the version byte written by writeExternal, so the two methods must keep the
		// same order.
		in.readByte();
		this.tableList = (TableList) in.readObject();
		this.pseudoTableList = (List<PseudoTable>) in.readObject();

		// Restores each table's back-reference to this model; the derived state still needs a
		// prepare call.
		for (Table table : tableList) {
			if (table != null) {
				table.setLogicMetaData(this);
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading version byte, then the two lists in the order readExternal reads them.
		out.writeByte(1);
		out.writeObject(this.tableList);
		out.writeObject(this.pseudoTableList);
	}

	public void setParamsFromJson(String json) {
		// Strings that StringUtils.isValidString rejects, and text that does not parse as JSON,
		// raise RQException with the input text appended to the message.
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
		}
		setParamsFromJson(jo);
	}

	public void setParamsFromJson(JSONObject jo) {
		// Appends to the existing lists rather than replacing them. A JSONException, which
		// getJSONArray raises when the key is absent, is swallowed, so a missing list is skipped,
		// but items parsed before such an error in the same block stay added; any other failure
		// becomes an RQException.
		try {
			JSONArray ja = jo.getJSONArray("tableList");
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					Table table = new Table(this);
					table.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.tableList.add(table);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		try {
			JSONArray ja = jo.getJSONArray("pseudoTableList");
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					PseudoTable pseudoTable = new PseudoTable();
					pseudoTable.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.pseudoTableList.add(pseudoTable);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the same two keys that setParamsFromJson reads, so the output can be read back in.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		JsonUtils.setList(jo, "tableList", this.tableList);
		JsonUtils.setList(jo, "pseudoTableList", this.pseudoTableList);
		return jo.toString();
	}

	public boolean getReady() {
		return ready;
	}

	/**
	 * Maps java.sql.Types constants to this module's byte type codes; any type not listed, such as
	 * CHAR or NUMERIC, returns 0.
	 */
	public static byte getTypeBySQLType(int type) {
		switch (type) {
		case Types.BIGINT:
			return 4;
		case Types.BINARY:
			return 62;
		case Types.DECIMAL:
			return 7;
		case Types.INTEGER:
			return 1;
		case Types.SMALLINT:
			return 3;
		case Types.FLOAT:
			return 5;
		case Types.DOUBLE:
			return 6;
		case Types.VARCHAR:
			return 11;
		case Types.BOOLEAN:
			return 12;
		case Types.DATE:
			return 8;
		case Types.TIME:
			return 9;
		case Types.TIMESTAMP:
			return 10;
		default:
			return 0;
		}
	}
	
	/**
	 * 执行SQL语句
	 * @param sql 源语句
	 * @param cs cellset
	 * @param ctx Context
	 * @return 计算结果
	 */
	public Object query(String sql, Object[] params, ICellSet cs,
			Context ctx) {
		// Copies the array into a list for the list overload; a null array is passed on as null.
		ArrayList<Object> list = null;
		if (params != null){
			list = new ArrayList<Object>(params.length);
			for (Object obj : params) {
				list.add(obj);
			}
		}
		return query(sql, list, cs, ctx);
	}
	public Object query(String sql, ArrayList<Object> params, ICellSet cs,
			Context ctx) {
		// Picks the statement kind from the first non-whitespace character: s or S runs DQL, and l
		// or L builds a LogicList table. An empty string leaves chr as a space and an
		// all-whitespace string leaves its last character, so both end in the syntax error.
		char chr = ' ';
		for (int i = 0; i < sql.length(); i++) {
			chr = sql.charAt(i);
			if (Character.isWhitespace(chr)) {
				continue;
			}
			break;
		}

		if (chr == 's' || chr == 'S') {
			DQL dql = new DQL(this, ctx, sql, params);
			Object val = dql.execute();
			// A cursor result is fetched in full before returning, so the caller gets the data
			// rather than an open cursor.
			if (val instanceof ICursor) {
				return ((ICursor) val).fetch();
			} else {
				return val;
			}
		} else if (chr == 'l' || chr == 'L') {
			LogicList logicList = new LogicList(sql, this);
			return logicList.toTable();
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + 0);
		}
	}

	public void prepareForSearch(Context ctx) {
		// Does the same linking as prepare, but resets tables with resetForSearch, skips pseudo
		// tables and checkSourceKeys, and throws RQException on the first problem instead of
		// collecting errors.
		this.context = ctx;

		this.dimList.clear();

		for (Table table : tableList) {
			table.resetForSearch(this);
		}

		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				field.setTable(table);
			}

			FieldList pkFieldList = new FieldList();
			for (String pkName : table.getPK()) {
				Field field = table.getFieldByName(pkName);
				if (field != null) {
					field.setPrimary(true);
					pkFieldList.add(field);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.keyNotFound", table.getName(), pkName));
				}
			}
			table.setPKFieldList(pkFieldList);

			for (ForeignKey fk : table.getForeignKeyList()) {
				fk.setTable(table);

				FieldList fkFieldList = new FieldList();
				for (String fkFieldName : fk.getFieldNameList()) {
					Field field = table.getFieldByName(fkFieldName);
					if (field != null) {
						if (!field.getForeignKeyList().contains(fk)) {
							field.getForeignKeyList().add(fk);
						}
						if (!fkFieldList.contains(field)) {
							fkFieldList.add(field);
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("config.fkFieldError", table.getName(), fk.getName(), fkFieldName));
					}
				}
				fk.setFieldList(fkFieldList);

				String refTableName = fk.getRefTableName();
				Table refTable = getTableByName(refTableName);
				if (refTable != null) {
					fk.setRefTable(refTable);
					if (!refTable.getForeignKeyRefList().contains(fk)) {
						refTable.getForeignKeyRefList().add(fk);
					}

					FieldList fkRefFieldList = new FieldList();
					for (String fkRefFieldName : fk.getRefFieldNameList()) {
						Field field = refTable.getFieldByName(fkRefFieldName);
						if (field != null) {
							if (!field.getForeignKeyRefList().contains(fk)) {
								field.getForeignKeyRefList().add(fk);
							}

							if (!fkRefFieldList.contains(field)) {
								fkRefFieldList.add(field);
							}
						} else {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("config.fkRefFieldError", table.getName(), fk.getName(), fkRefFieldName));
						}
					}
					fk.setRefFieldList(fkRefFieldList);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.fkRefTableError", table.getName(), fk.getName(), refTableName));
				}
			}
		}

		// 检查维表及其层次关系
		for (Table table : tableList) {
			if (table.isDim() && !dimList.contains(table)) {
				dimList.add(table);
			}

			for (Field field : table.getFieldList()) {
				// resolveDim reports through a list, so each field gets a fresh list and the first
				// error in it is thrown.
				List<ErrorData> errors = new ArrayList<ErrorData>();
				field.resolveDim(errors);
				if (errors.size() > 0) {
					throw new RQException(errors.get(0).getErrMsg());
				}
			}
		}

		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				Field dimField = field.getDim();
				if (dimField != null && dimField != field) {
					for (LevelFunction lf : field.getLevelFunctionList()) {
						if (lf != null) {
							if (!dimField.getLevelFunctionList().contains(lf)) {
								dimField.getLevelFunctionList().add(lf);
							}
						}
					}
					field.getLevelFunctionList().clear();
				}
			}
		}

		for (Table dimTable : dimList) {
			LevelFunctionList levelList = dimTable.getPKField().getLevelFunctionList();
			if (levelList == null) {
				continue;
			}

			for (LevelFunction lvf : levelList) {
				lvf.setSrcDim(dimTable.getPKField());

				String destTableName = lvf.getDestTableName();
				Table destTable = getTableByName(destTableName);

				// A missing destination and one without exactly one key raise the same error.
				if (destTable != null && destTable.getPKCount() == 1) {
					if (!destTable.isDim()) {
						destTable = destTable.getPKField().getDim().getTable();
						lvf.setDestTableName(destTable.getName());
					}

					lvf.setDestDim(destTable.getPKField());
					if (!destTable.getPKField().getLevelFunctionRefList().contains(lvf)) {
						destTable.getPKField().getLevelFunctionRefList().add(lvf);
					}
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.levelFunctionError", dimTable.getName(), lvf.getName()));
				}
			}
		}

		// 根据同维关系找同维表
		TableList tmpTableList = new TableList();
		tmpTableList.addAll(tableList);
		while (!tmpTableList.isEmpty()) {
			Table table = tmpTableList.get(0);
			if (table != null) {
				TableList sameDimTableList = new TableList();
				table.collectSameDimTables(sameDimTableList);
				table.setAnnexTableList(sameDimTableList);

				for (Table sameDim : sameDimTableList) {
					sameDim.setAnnexTableList(sameDimTableList);
				}
				tmpTableList.removeAll(sameDimTableList);
			}
		}

		for (Table table : tableList) {
			TableList masterTableList = new TableList();
			table.collectMasterTables(masterTableList);
			table.setMasterTableList(masterTableList);

			for (Table master : masterTableList) {
				if (!master.getDetailTableList().contains(table)) {
					master.getDetailTableList().add(table);
				}
			}
		}

		for (Table table : tableList) {
			TableList foreignKeyTableList = table.collectForeignTables();
			List<List<Object>> genericForeignKeyList = table.buildForeignKeyLinks(true, 1, 0);
			List<List<Object>> genericFieldList = table.buildGenericFieldList(1);

			table.setForeignKeyTableList(foreignKeyTableList);
			table.setGenericForeignKeyList(genericForeignKeyList);
			table.setGenericFieldList(genericFieldList);
		}

		resolveDimTables();
		
		// Set only after every step has passed, so a thrown exception leaves ready as it was.
		this.ready = true;
	}

	// Picks the date dimension (type 5) and time dimension (type 6) from the dimension list
	private void resolveDimTables() {
		// When several dimension tables share a type, the last one in dimList wins; other types
		// are ignored.
		TableList dimList = this.dimList;
		int size = dimList.size();
		for (int i = 0; i < size; i++) {
			Table dimTable = dimList.get(i);
			int type = dimTable.getDimType();
			
			switch (type) {
				case Table.DIM_YMD:
					this.dateDimTable = dimTable;
					break;
				case Table.DIM_YMD_HMIS:
					this.timeDimTable = dimTable;
					break;
				default:
					break;
			}
		}
	}
	
	public String toString(Timestamp date){
	    // Fills the time dimension's format expression: ?1 to ?6 become year, month, day, hour,
	    // minute and second, read by a Calendar in the default time zone. Month is 1-based and
	    // nothing is zero-padded, so Calendar month 2 and day 5 turn ?2 into 3 and ?3 into 5.
	    // Throws if preparation found no time dimension or it has no format expression.
	    if (timeDimTable == null || timeDimTable.getDimFormatExp() == null) {
		      MessageManager mm = ParseMessage.get();
		      throw new RQException(mm.getMessage("search.lessDateDimFormatExp"));
	    }
	    String exp = timeDimTable.getDimFormatExp();
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH)+1;
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    int hour = calendar.get(Calendar.HOUR_OF_DAY);
	    int minute = calendar.get(Calendar.MINUTE);
	    int second = calendar.get(Calendar.SECOND);

	    exp = Tokenizer.replace(exp, "?1", Integer.toString(year), true);
	    exp = Tokenizer.replace(exp, "?2", Integer.toString(month), true);
	    exp = Tokenizer.replace(exp, "?3", Integer.toString(day), true);
	    exp = Tokenizer.replace(exp, "?4", Integer.toString(hour), true);
	    exp = Tokenizer.replace(exp, "?5", Integer.toString(minute), true);
	    exp = Tokenizer.replace(exp, "?6", Integer.toString(second), true);

	    return exp;
	}
	
	public String toString(Date date){
	    // Same substitution for the date dimension, using only ?1 to ?3, and the same exception
	    // when no date format is available.
	    if (dateDimTable == null || dateDimTable.getDimFormatExp() == null) {
		      MessageManager mm = ParseMessage.get();
		      throw new RQException(mm.getMessage("search.lessDateDimFormatExp"));
	    }
	    String exp = dateDimTable.getDimFormatExp();
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH)+1;
	    int day = calendar.get(Calendar.DAY_OF_MONTH);

	    exp = Tokenizer.replace(exp, "?1", Integer.toString(year), true);
	    exp = Tokenizer.replace(exp, "?2", Integer.toString(month), true);
	    exp = Tokenizer.replace(exp, "?3", Integer.toString(day), true);

	    return exp;
	}
}
