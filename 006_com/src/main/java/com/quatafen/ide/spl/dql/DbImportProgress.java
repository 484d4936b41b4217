/*
 * Imports chosen database tables into a metadata sheet while showing progress. runItem reads one
 * table by index through JDBC DatabaseMetaData, turning its columns, primary key and imported
 * foreign keys into a Table. itemFailed records the error and returns true unless stopOnError is
 * set. Tables collect in loaded and are added to the sheet only in finish, which renames tables
 * whose names clash, points foreign keys at the new names, adds tree nodes, refreshes the tree and
 * shows all recorded errors in one message.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.spl.dql.base.ListUtils;
import com.quatafen.ide.spl.dql.dialog.DialogDBProgressBar;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

/**
 * Loads tables of a database into a metadata sheet: the columns become fields with their types,
 * the primary key becomes the key and the foreign keys among the tables become foreign keys. A
 * table whose name the metadata has already is added under a new name.
 */
class DbImportProgress extends DialogDBProgressBar {
	private static final long serialVersionUID = 1L;

	private SheetMetaData sheet;

	private DataSource ds;

	private String schema;

	private String[] tables;

	private boolean stopOnError;

	private List<Table> loaded = new ArrayList<Table>();

	private List<String> errors = new ArrayList<String>();

	DbImportProgress(SheetMetaData sheet, DataSource ds, String schema, String[] tables, boolean stopOnError) {
		// A null array gives a count of zero and is replaced by an empty array, so indexing into
		// tables never meets null.
		super(IdeDqlMessage.get().getMessage("dbimportprogress.title", ds.getName()), tables == null ? 0 : tables.length);
		this.sheet = sheet;
		this.ds = ds;
		this.schema = schema;
		this.tables = tables == null ? new String[0] : tables;
		this.stopOnError = stopOnError;
	}

	protected String getItemName(int i) {
		return tables[i];
	}

	protected void runItem(int i) throws Exception {
		Connection con = (Connection) ds.getDBSession().getSession();
		loaded.add(readTable(con.getMetaData(), tables[i]));
	}

	protected boolean itemFailed(int i, Throwable t) {
		errors.add(tables[i] + ": " + t.getMessage());
		return !stopOnError;
	}

	private Table readTable(DatabaseMetaData dmd, String tableName) throws Exception {
		LogicMetaData lmd = sheet.logicMetaData;
		Table table = new Table(lmd);
		table.setName(tableName);
		table.setType(0);
		// When a schema is given, the source carries it as a prefix: schema "sales" and table
		// "orders" give "sales.orders".
		table.setSource(StringUtils.isValidString(schema) ? schema + "." + tableName : tableName);
		FieldList fl = new FieldList();
		// A null catalog and the "%" column pattern ask for every column of the table; in JDBC the
		// schema and table arguments are name patterns too.
		ResultSet rs = dmd.getColumns(null, schema, tableName, "%");
		try {
			while (rs.next()) {
				Field f = new Field(lmd);
				String col = rs.getString("COLUMN_NAME");
				f.setName(col);
				f.setSource(col);
				// The java.sql.Types code from the driver is mapped to the metadata's own data
				// type.
				f.setDataType(LogicMetaData.getTypeBySQLType(rs.getInt("DATA_TYPE")));
				fl.add(f);
			}
		} finally {
			rs.close();
		}
		table.setFieldList(fl);
		List<String> pks = new ArrayList<String>();
		// JDBC returns primary key rows ordered by column name, so a TreeMap keyed on KEY_SEQ
		// restores key order; rows (2,b) and (1,a) give [a, b].
		Map<Short, String> pkSeq = new java.util.TreeMap<Short, String>();
		rs = dmd.getPrimaryKeys(null, schema, tableName);
		try {
			while (rs.next()) {
				pkSeq.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		pks.addAll(pkSeq.values());
		table.setPK(pks);
		ForeignKeyList fkl = new ForeignKeyList();
		Map<String, ForeignKey> fks = new LinkedHashMap<String, ForeignKey>();
		Map<String, List<String>> fkFields = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> fkRefFields = new LinkedHashMap<String, List<String>>();
		rs = dmd.getImportedKeys(null, schema, tableName);
		try {
			while (rs.next()) {
				String fkName = rs.getString("FK_NAME");
				String refTable = rs.getString("PKTABLE_NAME");
				// When the driver reports no key name, the referenced table's name is used, so
				// that table's columns group under one key.
				if (!StringUtils.isValidString(fkName)) {
					fkName = refTable;
				}
				ForeignKey fk = fks.get(fkName);
				if (fk == null) {
					fk = new ForeignKey(lmd);
					fk.setName(fkName);
					fk.setRefTableName(refTable);
					fks.put(fkName, fk);
					fkFields.put(fkName, new ArrayList<String>());
					fkRefFields.put(fkName, new ArrayList<String>());
					fkl.add(fk);
				}
				// Each row is one column pair of a key, and the rows of a multi-column key share a
				// name and append to the same lists in row order.
				fkFields.get(fkName).add(rs.getString("FKCOLUMN_NAME"));
				fkRefFields.get(fkName).add(rs.getString("PKCOLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		// The column lists are attached only after every row has been read, because one key's
		// pairs can span several rows.
		for (Map.Entry<String, ForeignKey> e : fks.entrySet()) {
			e.getValue().setFieldNameList(fkFields.get(e.getKey()));
			e.getValue().setRefFieldNameList(fkRefFields.get(e.getKey()));
		}
		table.setForeignKeyList(fkl);
		return table;
	}

	/**
	 * Adds the loaded tables to the sheet.
	 */
	protected void finish() {
		LogicMetaData lmd = sheet.logicMetaData;
		TableList tl = lmd.getTableList();
		if (tl == null) {
			tl = new TableList();
			lmd.setTableList(tl);
		}
		Map<String, String> renamed = new HashMap<String, String>();
		for (int i = 0; i < loaded.size(); i++) {
			Table t = loaded.get(i);
			// A name already in the list, including a table added earlier in this loop, is
			// replaced through newTableName, and renamed records old name to new for the
			// foreign-key pass.
			if (ListUtils.getListItemByName(tl, t.getName()) != null) {
				String oldName = t.getName();
				t.setName(sheet.newTableName(tl, t.getName()));
				renamed.put(oldName, t.getName());
			}
			tl.add(t);
		}
		// Foreign keys are pointed at the renamed tables before a node shows them in the panel.
		for (int i = 0; i < loaded.size(); i++) {
			Table t = loaded.get(i);
			ForeignKeyList fkl = t.getForeignKeyList();
			for (int j = 0; j < fkl.size(); j++) {
				ForeignKey fk = fkl.get(j);
				String newName = renamed.get(fk.getRefTableName());
				if (newName != null) {
					fk.setRefTableName(newName);
				}
			}
			sheet.addTableNode(t);
		}
		// The tree refresh, the change flag and the error reload happen only when at least one
		// table was added.
		if (!loaded.isEmpty()) {
			((DefaultTreeModel) sheet.tableTree.getModel()).nodeStructureChanged(sheet.tableTree.getRoot());
			sheet.setChanged(true);
			sheet.reloadErrors();
		}
		if (!errors.isEmpty()) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < errors.size(); i++) {
				buf.append(errors.get(i)).append('\n');
			}
			GMDql.showException(GVDql.appFrame, buf.toString());
		}
	}
}
