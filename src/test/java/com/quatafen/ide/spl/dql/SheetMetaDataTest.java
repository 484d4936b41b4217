/*
 * Drives one metadata sheet per test: each test starts the designer, opens a file with open, and
 * reaches the sheet's panels and tables by field name through part. Edits made in the panels are
 * checked against the sheet's logicMetaData, where they are stored. Queries and merges are checked
 * against the dialogs their commands open, which are answered by handlers set up just before each
 * command. tables gives a compact listing, each table's name followed by its field count, which
 * most assertions compare.
 */
package com.quatafen.ide.spl.dql;

import static com.quatafen.ide.spl.dql.DesignerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.ide.common.dialog.DialogSelectDataSource;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.JTableEx;
import com.quatafen.ide.spl.dql.base.PanelField;
import com.quatafen.ide.spl.dql.base.PanelFK;
import com.quatafen.ide.spl.dql.base.PanelPseudoTable;
import com.quatafen.ide.spl.dql.base.PanelTable;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.dialog.DialogDQLQuery;
import com.quatafen.ide.spl.dql.dialog.DialogLoadDB;
import com.quatafen.ide.spl.dql.dialog.DialogMergeOption;

/**
 * The metadata sheet behind the menu commands: tables, fields, keys and pseudo tables made by
 * hand and queried with DQL; the table name rules; tables loaded from the H2 database of
 * examples/designer; a second metadata file merged in.
 */
public class SheetMetaDataTest {
	/**
	 * The window from start(), made again for each test.
	 */
	private DQL dql;
	/**
	 * Set by open to whichever sheet is active after the file opens.
	 */
	private SheetMetaData sheet;

	@Before
	public void setUp() throws Exception {
		dql = start();
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	private void open(final String file) throws Exception {
		onEdt(new Step() {
			public void run() {
				// A name that starts with a dot is passed as it is; other paths are made absolute
				// against the working directory.
				dql.openSheetFile(file.startsWith(".") ? file : new File(file).getAbsolutePath());
			}
		});
		sheet = (SheetMetaData) dql.getActiveSheet();
	}

	private void tableTab() throws Exception {
		// Index 1 of the main tabs holds the table panel and tree that the tests below use.
		onEdt(new Step() {
			public void run() throws Exception {
				((JTabbedPane) part(sheet, "mainTabs")).setSelectedIndex(1);
			}
		});
	}

	private static String tables(LogicMetaData lmd) {
		StringBuilder sb = new StringBuilder();
		for (Table t : lmd.getTableList()) {
			// Name and field count run together, so customer with three fields reads customer3.
			sb.append(t.getName()).append(t.getFieldList().size()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test(timeout = 60000)
	public void tablesKeysAndPseudoTablesMadeByHandAnswerAQuery() throws Exception {
		// The tables listed at the end are only the two made below.
		open(".glmd");
		onEdt(new Step() {
			public void run() throws Exception {
				PanelPseudoTable pp = part(sheet, "pseudoTablePanel");
				String[][] pseudo = { { "cust_p", "customer.txt" }, { "ord_p", "orders.txt" } };
				for (String[] p : pseudo) {
					// After each command the name and file fields of the pseudo table panel are
					// filled, giving cust_p on customer.txt and ord_p on orders.txt.
					sheet.executeCmd((short) 4111);
					((JTextField) part(pp, "tableNameField")).setText(p[0]);
					((JTextField) part(pp, "fileField")).setText(p[1]);
				}
				((JTabbedPane) part(sheet, "mainTabs")).setSelectedIndex(1);
				PanelTable pt = part(sheet, "tablePanel");
				JTableEx fields = part((PanelField) part(pt, "fieldPanel"), "fieldTable");
				// Each row holds a table name, its source pseudo table, then three field names
				// typed into columns 1 and 3 of the field grid.
				String[][] tables = { { "cust", "cust_p", "cid", "name", "city" }, { "ord", "ord_p", "oid", "cust", "amount" } };
				for (String[] t : tables) {
					sheet.executeCmd((short) 4113);
					((JTextField) part(pt, "tableNameField")).setText(t[0]);
					((JComboBox<?>) part(pt, "sourceCombo")).setSelectedItem(t[1]);
					// One command per field row; row i gets the same name in both columns.
					for (int i = 0; i < 3; i++) {
						sheet.executeCmd((short) 4121);
						fields.data.setValueAt(t[i + 2], i, 1);
						fields.data.setValueAt(t[i + 2], i, 3);
					}
					// Column 2 of the first row is set true; the primary key of ord is later read
					// as [oid].
					fields.data.setValueAt(Boolean.TRUE, 0, 2);
				}
				((JTabbedPane) part(pt, "tabbedPane")).setSelectedIndex(1);
				// The second tab of the table panel is now selected; the foreign key row filled
				// next belongs to ord, the last table edited.
				sheet.executeCmd((short) 4121);
				JTableEx fk = part((PanelFK) part(pt, "fkPanel"), "table");
				// Written into columns 1 to 4 of the first foreign key row; cust is later read as
				// the referenced table.
				String[] row = { "c", "cust", "cust", "cid" };
				for (int i = 0; i < row.length; i++) {
					fk.data.setValueAt(row[i], 0, i + 1);
				}
			}
		});
		final List<String> rows = new ArrayList<String>();
		whenShown(DialogDQLQuery.class, new Answer() {
			public void answer(Window w) throws Exception {
				((JTextArea) part(w, "dqlArea"))
						.setText("SELECT oid, amount, cust.name FROM ord WHERE amount>60 ORDER BY amount DESC");
				// Only rows with amount over 60 come back, highest first, with the customer name
				// reached through the key to cust.
				button(w, "Query(Q)").doClick();
				JTable t = part(w, "resultTable");
				for (int r = 0; r < t.getRowCount(); r++) {
					rows.add(t.getValueAt(r, 0) + " " + t.getValueAt(r, 1) + " " + t.getValueAt(r, 2));
				}
				((JButton) part(w, "closeButton")).doClick();
			}
		});
		cmd((short) 4445);
		// The list follows ORDER BY amount DESC.
		assertEquals("[2 200 Bob, 1 100.5 Alice, 4 75 Carol]", rows.toString());
		LogicMetaData lmd = sheet.logicMetaData;
		assertEquals("cust3 ord3", tables(lmd));
		Table ord = lmd.getTableByName("ord");
		assertEquals("[oid]", ord.getPK().toString());
		assertEquals("cust", ord.getForeignKeyList().get(0).getRefTableName());
		assertEquals("customer.txt", lmd.getPseudoTableList().get(0).getFile());
	}

	@Test(timeout = 60000)
	public void theContainPanelIsTheContentPane() throws Exception {
		open(".glmd");
		assertSame(sheet.getContentPane(), sheet.getContainPanel());
	}

	@Test(timeout = 60000)
	public void anEmptyOrTakenTableNameIsRefused() throws Exception {
		open(CONF + "logicmetadata.glmd");
		tableTab();
		cmd((short) 4113);
		final List<String> msgs = new ArrayList<String>();
		// A blank name, then an upper-case form of an existing name; each runs the same command,
		// and its message is answered with OK.
		for (final String name : new String[] { " ", "CUSTOMER" }) {
			onEdt(new Step() {
				public void run() throws Exception {
					((JTextField) part(part(sheet, "tablePanel"), "tableNameField")).setText(name);
				}
			});
			whenShown(JDialog.class, first(msgs));
			cmd((short) 4113);
		}
		// The second message names the existing table customer although CUSTOMER was typed, so the
		// check ignores case.
		assertEquals("[The table name is empty.\nOK\n, The table customer exists already.\nOK\n]", msgs.toString());
		// the name is taken as it is typed; the refusal keeps the user on the table: no new table
		assertEquals("customer3 orders4 CUSTOMER0", tables(sheet.logicMetaData));
	}

	@Test(timeout = 60000)
	public void aTableRetypedUnderANewNameKeepsTheForeignKeysToIt() throws Exception {
		open(CONF + "logicmetadata.glmd");
		tableTab();
		onEdt(new Step() {
			public void run() throws Exception {
				javax.swing.JTree tree = part(sheet, "tableTree");
				// Clicking the first table node loads it into the table panel, where its name is
				// then changed.
				click(tree, (DqlTreeNode) ((DqlTreeNode) tree.getModel().getRoot()).getChildAt(0));
				((JTextField) part(part(sheet, "tablePanel"), "tableNameField")).setText("client");
			}
		});
		// The foreign key of orders follows the new name with no further step.
		assertEquals("client", sheet.logicMetaData.getTableByName("orders").getForeignKeyList().get(0).getRefTableName());
	}

	@Test(timeout = 60000)
	public void theFieldFilterFindsNothingFromTheLastRow() throws Exception {
		open(".glmd");
		tableTab();
		final int[] selected = new int[1];
		onEdt(new Step() {
			public void run() throws Exception {
				sheet.executeCmd((short) 4113);
				PanelField pf = part(part(sheet, "tablePanel"), "fieldPanel");
				JTableEx fields = part(pf, "fieldTable");
				for (int i = 0; i < 2; i++) {
					sheet.executeCmd((short) 4121);
					// Two fields, amount and city; neither contains zz.
					fields.data.setValueAt(i == 0 ? "amount" : "city", i, 1);
				}
				// The last row is selected, so the search begins after the end of the table.
				fields.selectRow(1);
				JTextField filter = part(pf, "filterField");
				filter.setText("zz");
				// Enter: the next match after the selected last row
				for (KeyListener l : filter.getKeyListeners()) {
					// Each key listener of the field gets the Enter release directly, with no
					// focus and no shown window needed.
					l.keyReleased(new KeyEvent(filter, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				}
				selected[0] = fields.getSelectedRow();
			}
		});
		// The selection stays on row 1 when nothing matches.
		assertEquals(1, selected[0]);
	}

	@Test(timeout = 60000)
	public void aPastedFieldIsEditedApartFromTheCopiedOne() throws Exception {
		open(CONF + "logicmetadata.glmd");
		tableTab();
		final String[] names = new String[1];
		onEdt(new Step() {
			public void run() throws Exception {
				click(sheet.tableTree, (DqlTreeNode) sheet.tableTree.getRoot().getChildAt(0));
				PanelField pf = part(part(sheet, "tablePanel"), "fieldPanel");
				JTableEx fields = part(pf, "fieldTable");
				// Row 0 is the first field, cid; the paste goes after the three existing rows, as
				// row 3.
				fields.selectRow(0);
				((JButton) part(pf, "copyButton")).doClick();
				((JButton) part(pf, "pasteButton")).doClick();
				// Renaming the pasted row must leave the copied cid unchanged.
				fields.data.setValueAt("cid2", 3, 1);
				StringBuilder sb = new StringBuilder();
				for (com.quatafen.dm.query.metadata.Field f : pf.getFieldList()) {
					sb.append(f.getName()).append(' ');
				}
				names[0] = sb.toString().trim();
			}
		});
		assertEquals("cid name city cid2", names[0]);
	}

	/** Loads every table of the PUBLIC schema, choosing the data source when asked, and waits for the count. */
	private void loadAllTables(boolean choose, int count) throws Exception {
		// Only the first load in a test registers a handler for the data source dialog.
		if (choose) {
			whenShown(DialogSelectDataSource.class, new Answer() {
				public void answer(Window w) throws Exception {
					JList<?> list = findAll(w, JList.class).get(0);
					list.setSelectedIndex(0);
					button(w, "OK").doClick();
				}
			});
		}
		whenShown(DialogLoadDB.class, new Answer() {
			public void answer(Window w) throws Exception {
				((JComboBox<?>) part(w, "schemaCombo")).setSelectedItem("PUBLIC");
				JTable t = part((TableSelectName) part(w, "tableSelect"), "table");
				// Every row of the name table is ticked in column 0, so all tables of PUBLIC are
				// loaded.
				for (int i = 0; i < t.getRowCount(); i++) {
					t.setValueAt(Boolean.TRUE, i, 0);
				}
				button(w, "OK(O)").doClick();
			}
		});
		cmd((short) 4410);
		// Loading can finish after the command returns, so the table count is polled for up to
		// about five seconds, and then a short pause follows.
		for (int i = 0; i < 100 && sheet.logicMetaData.getTableList().size() < count; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	@Test(timeout = 60000)
	public void tablesAndFieldsLoadFromTheDatabase() throws Exception {
		open(".glmd");
		tableTab();
		loadAllTables(true, 2);
		LogicMetaData lmd = sheet.logicMetaData;
		// PRODUCT with three fields and SALE with four.
		assertEquals("PRODUCT3 SALE4", tables(lmd));
		Table sale = lmd.getTableByName("SALE");
		assertEquals("PUBLIC.SALE [SID] PRODUCT [PID]", sale.getSource() + " " + sale.getPK() + " "
				+ sale.getForeignKeyList().get(0).getRefTableName() + " " + sale.getForeignKeyList().get(0).getFieldNameList());
	}

	@Test(timeout = 60000)
	public void tablesLoadedAgainUnderNewNamesKeepTheirForeignKeysAmongThemselves() throws Exception {
		open(".glmd");
		tableTab();
		loadAllTables(true, 2);
		// The second load brings the same two tables again, and the names already taken get the
		// suffix _1.
		loadAllTables(false, 4);
		// another node is chosen, so the table panel is written back
		onEdt(new Step() {
			public void run() throws Exception {
				click(sheet.tableTree, (DqlTreeNode) sheet.tableTree.getRoot().getChildAt(0));
			}
		});
		LogicMetaData lmd = sheet.logicMetaData;
		assertEquals("PRODUCT3 SALE4 PRODUCT_13 SALE_14", tables(lmd));
		assertEquals("PRODUCT", lmd.getTableByName("SALE").getForeignKeyList().get(0).getRefTableName());
		// Each copy's key points to the copy loaded with it, not to the first PRODUCT.
		assertEquals("PRODUCT_1", lmd.getTableByName("SALE_1").getForeignKeyList().get(0).getRefTableName());
	}

	@Test(timeout = 60000)
	public void mergeAddsNewTablesAndAsksForTheSameNamedOnes() throws Exception {
		open(CONF + "logicmetadata.glmd");
		final List<String> asked = new ArrayList<String>();
		// The chooser is answered first, and the merge option dialog is waited for only after the
		// file has been chosen.
		whenShown(JDialog.class, new Answer() {
			public void answer(Window w) throws Exception {
				choose(new File("examples/designer/extra.glmd").getAbsoluteFile()).answer(w);
				whenShown(DialogMergeOption.class, new Answer() {
					public void answer(Window w) throws Exception {
						asked.add(texts(w));
						((javax.swing.JRadioButton) part(w, "replaceRadio")).setSelected(true);
						// Replace was selected just above, so the table found in both files is
						// replaced.
						button(w, "OK(O)").doClick();
					}
				});
			}
		});
		cmd((short) 4421);
		assertTrue(asked.toString(), asked.get(0).contains("The current Metadata has a Table customer already."));
		// customer now has two fields, orders keeps its four, and city is added.
		assertEquals("customer2 orders4 city1", tables(sheet.logicMetaData));
	}
}
