/*
 * Exercises the DFT designer on the Swing event thread: the calculator sheet's filter, compute,
 * undo, redo, sort, save, group and join; save-as with an uppercase extension; data trees and an
 * ETL flow saved, reopened and written as SPLX; data path aliases; name checks and filter errors;
 * and two step editors. Each test gets a fresh temporary start.home with the example configs, the
 * ConfigOptions statics saved and a visible frame built in start, and stop puts everything back.
 * Dialogs are answered by handlers registered with IdeTestSupport.whenShown before the command
 * that shows them, and each command goes through onEdt then flush so the sheet is settled before
 * assertions read it. The read helpers count grid rows and columns from 1.
 */
package com.quatafen.ide.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.dft.control.DataNode;
import com.quatafen.ide.dft.control.DataTree;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.etl.SheetEtlSteps;
import com.quatafen.ide.dft.etl.control.FieldNode;
import com.quatafen.ide.dft.etl.dialog.DialogEtlExport;
import com.quatafen.ide.dft.etl.dialog.DialogDataPath;
import com.quatafen.ide.dft.step.dialog.DialogCompute;
import com.quatafen.ide.dft.step.dialog.DialogGroup;
import com.quatafen.ide.dft.step.dialog.DialogJoin;
import com.quatafen.ide.dft.step.dialog.DialogSelect;
import com.quatafen.ide.dft.step.dialog.DialogSelectTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.DataTextField;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Join;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.spl.IdeTestSupport;
import com.quatafen.ide.spl.control.SequenceControl;

/**
 * The DFT designer as main builds it once the licence check has passed (in this free edition main
 * stops at the check), on the examples of examples/dft with a copy of its config in a temporary
 * start.home; the dialogs are answered while they show.
 */
public class DFTTest {
	/**
	 * The first five columns of the eight rows of orders.txt, fields joined by commas and rows by
	 * |, as rows(sc, 5) gives them; OrderDate is left out.
	 */
	static final String ORDERS = "1,C01,Apple,10,2.5|2,C02,Pear,4,3.0|3,C01,Banana,12,1.2|4,C03,Apple,7,2.5|"
			+ "5,C02,Cherry,2,8.0|6,C04,Pear,9,3.0|7,C03,Banana,5,1.2|8,C01,Cherry,3,8.0";

	File home;
	/**
	 * May be null when start.home was unset; stop then clears the property.
	 */
	String oldHome;
	/**
	 * Keyed by the reflected field so stop can write each value back with Field.set.
	 */
	Map<Field, Object> oldOptions = new HashMap<Field, Object>();
	/**
	 * Built in start on the event thread and used by open, tree and the menu commands.
	 */
	DFT frame;

	@Before
	public void start() throws Exception {
		// Only static non-final public fields are saved, the ones a frame can change between
		// tests.
		for (Field f : ConfigOptions.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				oldOptions.put(f, f.get(null));
			}
		}
		home = Files.createTempDirectory("dft-home").toFile();
		new File(home, "config").mkdirs();
		for (String name : new String[] { "brirotecConfig.xml", "dftconfig.xml" }) {
			Files.copy(new File("examples/dft/config", name).toPath(), new File(home, "config/" + name).toPath());
		}
		oldHome = System.getProperty("start.home");
		System.setProperty("start.home", home.getPath());
		// mainInit runs before the frame is built.
		DFT.mainInit();
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// The frame is built with prepareEnv of no arguments, then shown; refreshDataFiles
				// fills the data trees that tree() searches.
				frame = new DFT(DFT.prepareEnv(new String[0]));
				frame.setSize(1200, 800);
				frame.setVisible(true);
				frame.refreshDataFiles();
			}
		});
	}

	@After
	public void stop() throws Exception {
		IdeTestSupport.closeAll(home);
		GV.config = null;
		for (Map.Entry<Field, Object> e : oldOptions.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		if (oldHome == null) {
			System.clearProperty("start.home");
		} else {
			System.setProperty("start.home", oldHome);
		}
	}

	@Test
	public void calculatorSheet() throws Exception {
		final SheetCalculator sc = (SheetCalculator) open(new File("examples/dft/orders.txt").getAbsolutePath());
		// All eight rows as loaded.
		assertEquals(ORDERS, rows(sc, 5));

		// filter and compute through their dialogs
		IdeTestSupport.whenShown(DialogSelect.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JTextArea.class, 0).setText("Quantity>=5");
				ok(w).doClick();
			}
		});
		// Quantity >= 5 keeps orders 1, 3, 4, 6 and 7.
		cmd(sc, Step.iFILTER);
		assertEquals("1,C01,Apple,10,2.5|3,C01,Banana,12,1.2|4,C03,Apple,7,2.5|6,C04,Pear,9,3.0|7,C03,Banana,5,1.2",
				rows(sc, 5));
		IdeTestSupport.whenShown(DialogCompute.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				JTableEx t = IdeTestSupport.find(w, JTableEx.class, 0);
				t.addRow();
				// Row 0 of the compute table takes the expression in column 1 and the new field's
				// name in column 2.
				t.setValueAt("Quantity*Price", 0, 1);
				t.setValueAt("Amount", 0, 2);
				ok(w).doClick();
			}
		});
		cmd(sc, Step.iCOMPUTE);
		assertEquals("OrderID,Client,Product,Quantity,Price,OrderDate,Amount", header(sc));
		// Row 1 is order 1: 10 * 2.5 gives 25.0 in Amount, the seventh column.
		assertEquals("25.0", value(sc, 1, 7));
		// Undo removes Amount; the redo after it puts it back as column 7.
		cmd(sc, MenuCalculator.iUNDO);
		assertEquals("OrderID,Client,Product,Quantity,Price,OrderDate", header(sc));
		cmd(sc, MenuCalculator.iREDO);
		assertEquals("Amount", sc.getSequenceControl().getColumnName(7));

		// a click on the title of Quantity, then its popup command: descending
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				SequenceControl c = sc.getSequenceControl();
				c.clearSelection();
				// Index 4 is Quantity; descending, the quantities 12, 10, 9, 7, 5 give the order
				// ids 3, 1, 6, 4, 7.
				c.setColumnSelectionInterval(4, 4);
			}
		});
		cmd(sc, MenuCalculator.iPOP_SORT_DESCEND);
		assertEquals("3,1,6,4,7", column(sc, 1));

		// the result saved as csv
		final File out = new File(home, "big_orders.csv");
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				// The sheet takes the new name before save, so save writes to big_orders.csv.
				sc.changeFileName(out.getAbsolutePath());
				assertTrue(sc.save());
			}
		});
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("OrderID,Client,Product,Quantity,Price,OrderDate,Amount", lines.get(0));
		// Order 3's Amount is 12 * 1.2 in double arithmetic, which prints as 14.399999999999999
		// rather than 14.4.
		assertEquals("3,C01,Banana,12,1.2,2024-02-11,14.399999999999999", lines.get(1));
		// The header line plus the five filtered rows.
		assertEquals(6, lines.size());

		// grouped by Client (a new sheet), joined with the clients (a new sheet)
		IdeTestSupport.whenShown(DialogGroup.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				for (JTableEx t : IdeTestSupport.findAll(w, JTableEx.class)) {
					t.removeAllRows();
					// Of the group dialog's tables, the one with two columns takes the grouping
					// field and the other the aggregate expression and its result name.
					if (t.getColumnCount() == 2) {
						t.addRow(new Object[] { 0, "Client" });
					} else {
						t.addRow(new Object[] { 0, "sum(Amount)", "Total" });
					}
				}
				ok(w).doClick();
			}
		});
		cmd(sc, Step.iGROUP);
		SheetCalculator group = (SheetCalculator) GV.appSheet;
		assertEquals("Client,Total", header(group));
		// Sums of Amount by Client: C01 is 14.4 + 25.0 = 39.4, C03 is 7 * 2.5 + 5 * 1.2 = 23.5,
		// C04 is 9 * 3.0 = 27.0.
		assertEquals("C01,39.4|C03,23.5|C04,27.0", rows(group, 2));

		// clients.csv is opened as its own sheet so the join dialog can list it; showSheet then
		// makes the orders sheet current again, as the join's left side.
		open(new File("examples/dft/clients.csv").getAbsolutePath());
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				frame.showSheet(sc);
			}
		});
		IdeTestSupport.whenShown(DialogJoin.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				List<JTableEx> t = IdeTestSupport.findAll(w, JTableEx.class);
				// The first table lists sheet names with a tick in column 2, the second takes key
				// pairs, the third lists fields by sheet and name with a tick in column 3.
				JTableEx names = t.get(0), keys = t.get(1), fields = t.get(2);
				for (int r = 0; r < names.getRowCount(); r++) {
					if ("clients".equals(names.getValueAt(r, 1))) {
						names.setValueAt(true, r, 2);
					}
				}
				keys.addRow(new Object[] { 0, "Client", "Client" });
				for (int r = 0; r < fields.getRowCount(); r++) {
					String f = fields.getValueAt(r, 1) + "." + fields.getValueAt(r, 2);
					if (f.equals("orders.OrderID") || f.equals("clients.Name") || f.equals("clients.City")) {
						fields.setValueAt(true, r, 3);
					}
				}
				ok(w).doClick();
			}
		});
		cmd(sc, Step.iJOIN);
		SheetCalculator join = (SheetCalculator) GV.appSheet;
		assertEquals("OrderID,Name,City", header(join));
		// The rows keep the descending order of the orders sheet: 3, 1, 6, 4, 7.
		assertEquals("3,Alder Foods,Lisbon|1,Alder Foods,Lisbon|6,Dune Grocer,Faro|4,Cedar Shop,Braga|7,Cedar Shop,Braga",
				rows(join, 3));
	}

	@Test
	public void insertColumnKeepsTheOthers() throws Exception {
		// Selecting index 2, Client, before the insert puts the new Field column there.
		final SheetCalculator sc = (SheetCalculator) open(new File("examples/dft/orders.txt").getAbsolutePath());
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				SequenceControl c = sc.getSequenceControl();
				c.clearSelection();
				c.setColumnSelectionInterval(2, 2);
			}
		});
		cmd(sc, MenuCalculator.iINSERT_COL);
		assertEquals("OrderID,Field,Client,Product,Quantity,Price,OrderDate", header(sc));
		// Order 1's client C01 moved from column 2 to column 3.
		assertEquals("C01", value(sc, 1, 3));
	}

	@Test
	public void saveAsKeepsAnUppercaseExtension() throws Exception {
		// The sheet is opened from a copy with an uppercase name, and saved as another uppercase
		// name.
		File upper = new File(home, "ORDERS.TXT");
		Files.copy(new File("examples/dft/orders.txt").toPath(), upper.toPath());
		final SheetCalculator sc = (SheetCalculator) open(upper.getAbsolutePath());
		final File out = new File(home, "OUT.TXT");
		final List<String> said = new ArrayList<String>();
		// The answer sets OUT.TXT in the chooser and, before approving, registers a second answer
		// that records and closes any message shown afterwards, so saveAs can return.
		IdeTestSupport.whenShown(JDialog.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JFileChooser.class, 0).setSelectedFile(out);
				IdeTestSupport.whenShown(JDialog.class, new IdeTestSupport.Answer() {
					public void answer(Window w2) {
						said.add(IdeTestSupport.texts(w2));
						w2.dispose();
					}
				});
				IdeTestSupport.find(w, JFileChooser.class, 0).approveSelection();
			}
		});
		// A one-element array, since the anonymous step can only write into a final variable's
		// contents.
		final boolean[] saved = new boolean[1];
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				saved[0] = sc.saveAs();
			}
		});
		assertTrue(said.toString(), saved[0]);
		// The header plus the eight rows reached OUT.TXT.
		assertEquals(9, Files.readAllLines(out.toPath()).size());
	}

	@Test
	public void dataSourceAndEtlFlow() throws Exception {
		// the trees: the data paths of the config list their text files, a connected source its tables
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// The demo source is connected before the refresh so its tree can list its tables.
				GV.dsModel.getDataSource("demo").connect();
				frame.refreshDataFiles();
				frame.refresh();
			}
		});
		DataNode data = tree("examples/dft"), db = tree("demo");
		// The root for the examples/dft folder carries the alias Data as its file path.
		assertEquals("Data", data.getFilePath());
		assertTrue(children(data).containsAll(java.util.Arrays.asList("orders.txt", "clients.csv")));
		assertTrue(children(db).containsAll(java.util.Arrays.asList("PRODUCTS", "STORES")));

		// a table of the database in the calculator sheet (File > Open table)
		IdeTestSupport.whenShown(DialogSelectTable.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JList.class, 0).setSelectedValue("STORES", true);
				ok(w).doClick();
			}
		});
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// File > Open table shows DialogSelectTable, answered above with STORES.
				frame.executeCmd(MenuBase.iOPEN_TABLE);
			}
		});
		flush();
		assertEquals("1,Lisbon,Ana|2,Porto,Rui|3,Braga,Eva", rows((SheetCalculator) GV.appSheet, 3));

		// an ETL flow: a text file and a table dragged from the trees, saved, reopened, to SPLX
		final SheetEtlSteps etl = (SheetEtlSteps) open(null);
		final DataNode orders = child(data, "orders.txt"), products = child(db, "PRODUCTS");
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// The file node and the table node are added as the flow's steps, named after
				// them.
				etl.addDataNode(orders);
				etl.addDataNode(products);
			}
		});
		final File etlFile = new File(home, "flow.etl");
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// A parameter name and value are set, the flow is saved under flow.etl and closed,
				// so the reopened sheet's step names and parameters can only come from the file.
				etl.getEtlSteps().setParamNames(new ArrayList<String>(java.util.Arrays.asList("minQty")));
				etl.getEtlSteps().setParamValues(new ArrayList<String>(java.util.Arrays.asList("5")));
				etl.changeFileName(etlFile.getAbsolutePath());
				assertTrue(etl.save());
				frame.closeSheet(etl);
			}
		});
		final SheetEtlSteps again = (SheetEtlSteps) open(etlFile.getAbsolutePath());
		assertEquals("[orders, PRODUCTS]", again.getEtlSteps().listStepNames().toString());
		assertEquals("[minQty]", again.getEtlSteps().getParamNames().toString());

		File full = new File(home, "flow.splx"), inc = new File(home, "flow_New.splx");
		// TOSPLX writes the full script and TOINCREASE the incremental one; toSplx answers the
		// file chooser and expects one saved message.
		toSplx(again, MenuEtlStepsIds.TOSPLX, full);
		toSplx(again, MenuEtlStepsIds.TOINCREASE, inc);
		String fullText = new String(Files.readAllBytes(full.toPath()), "UTF-8");
		String incText = new String(Files.readAllBytes(inc.toPath()), "UTF-8");
		// The full script starts with the data folder and a connection to demo, imports orders.txt
		// with its fields and queries PRODUCTS.
		assertTrue(fullText, fullText.startsWith("=\"examples/dft/\"\t=connect(\"demo\")"));
		assertTrue(fullText, fullText.contains("\"=file(A1+\"\"orders.txt\"\").import@t(OrderID,Client,Product,Quantity,Price,OrderDate;,\"\"\t\"\")\""));
		assertTrue(fullText, fullText.contains("=B1.query(\"SELECT PID,PRODUCT,CATEGORY,PRICE FROM PRODUCTS ORDER BY PID\")"));
		// The incremental script opens PRODUCTS.ctx by its key and writes PRODUCTS_New.ctx.
		assertTrue(incText, incText.contains("=T1=file(A1+\"PRODUCTS.ctx\").open().keys@i(PID)"));
		assertTrue(incText, incText.contains("PRODUCTS_New.ctx"));
	}

	@Test
	public void treeNodesAreEmptyOnlyWithoutChildren() throws Exception {
		// the Data tree lists its text files; a file node has no children
		DataNode data = tree("examples/dft");
		assertFalse(data.isEmpty());
		assertTrue(child(data, "orders.txt").isEmpty());
		// the enum table's source tree: a table node holds its fields, a field node nothing
		FieldNode table = new FieldNode("orders", FieldNode.TYPE_TABLE);
		FieldNode field = new FieldNode("Product", FieldNode.TYPE_FIELD);
		table.add(field);
		assertFalse(table.isEmpty());
		assertTrue(field.isEmpty());
	}

	@Test
	public void exportResultFromMenu() throws Exception {
		final SheetEtlSteps etl = (SheetEtlSteps) open(null);
		final DataNode orders = child(tree("examples/dft"), "orders.txt");
		// The export dialog is answered with its default button.
		IdeTestSupport.whenShown(DialogEtlExport.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				((JDialog) w).getRootPane().getDefaultButton().doClick();
			}
		});
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				etl.addDataNode(orders);
				GV.appMenu.getMenuItem(com.quatafen.ide.dft.etl.MenuEtlSteps.iETL_EXPORT).doClick();
			}
		});
		// The export added a step orders1 after orders.
		assertEquals("[orders, orders1]", etl.getEtlSteps().listStepNames().toString());
		File splx = new File(home, "export.splx");
		toSplx(etl, MenuEtlStepsIds.TOSPLX, splx);
		String text = new String(Files.readAllBytes(splx.toPath()), "UTF-8");
		// The exported step writes orders1.ctx with create@y.
		assertTrue(text, text.contains("orders1.ctx\").create@y(OrderID,"));
	}

	@Test
	public void dataPathAliases() throws Exception {
		IdeTestSupport.whenShown(DialogDataPath.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				// Adds an alias row Temp pointing at the temporary home.
				IdeTestSupport.find(w, JTableEx.class, 0).addRow(new Object[] { 0, "Temp", home.getPath() });
				ok(w).doClick();
			}
		});
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				frame.executeCmd(MenuBase.iDATA_PATH);
			}
		});
		// The new alias resolves to its path, and a tree rooted at that path exists.
		assertEquals(home.getPath(), DFT.getPathNameDirectory("Temp"));
		assertEquals(home.getPath(), tree(home.getPath()).getName());
		// the aliases are kept in the settings and shown again
		String saved = new String(Files.readAllBytes(new File(home, "config/dftconfig.xml").toPath()), "UTF-8");
		// The aliases are written to dftconfig.xml as alias,path pairs joined by semicolons; Data
		// and Out come from the example config.
		assertTrue(saved, saved.contains("sFileTip=\"Data,examples/dft;Out,/tmp/dft-out;Temp," + home.getPath() + "\""));
		final List<String> shown = new ArrayList<String>();
		IdeTestSupport.whenShown(DialogDataPath.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				JTableEx t = IdeTestSupport.find(w, JTableEx.class, 0);
				for (int r = 0; r < t.getRowCount(); r++) {
					// Collects each row as alias=path, then closes the dialog without taking it.
					shown.add(t.getValueAt(r, 1) + "=" + t.getValueAt(r, 2));
				}
				w.dispose();
			}
		});
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				frame.executeCmd(MenuBase.iDATA_PATH);
			}
		});
		// The reopened dialog shows the two configured aliases and Temp.
		assertEquals("[Data=examples/dft, Out=/tmp/dft-out, Temp=" + home.getPath() + "]", shown.toString());
	}

	@Test
	public void stepNameAndFilterMessages() throws Exception {
		final EtlSteps es = new EtlSteps();
		DataText orders = new DataText();
		orders.setName("orders");
		es.add(orders);
		final List<String> said = new ArrayList<String>();
		// One result for each of the five cases below.
		final boolean[] ok = new boolean[5];
		// Cases: an empty new name, a name already used by the step orders, orders renamed to
		// itself, a name with an invalid character and a function name.
		final String[][] names = { { null, "" }, { null, "orders" }, { "orders", "orders" }, { null, "big-orders" },
				{ null, "sum" } };
		for (int i = 0; i < names.length; i++) {
			final int n = i;
			// Case 2 shows no message, so it is checked without a dialog answer.
			if (i == 2) { // renaming a step to its own name: no message
				ok[n] = IdeUtil.checkDupName(es, names[n][0], names[n][1]);
				continue;
			}
			IdeTestSupport.whenShown(JDialog.class, new IdeTestSupport.Answer() {
				public void answer(Window w) {
					said.add(IdeTestSupport.texts(w).trim());
					w.dispose();
				}
			});
			IdeTestSupport.onEdt(new IdeTestSupport.Step() {
				public void run() {
					ok[n] = IdeUtil.checkDupName(es, names[n][0], names[n][1]);
				}
			});
		}
		// Only the rename to its own name passes, and the other four each showed one message.
		assertEquals("[false, false, true, false, false]", java.util.Arrays.toString(ok));
		assertEquals(4, said.size());
		assertTrue(said.get(0), said.get(0).startsWith("The name cannot be empty."));
		assertTrue(said.get(1), said.get(1).startsWith("The name already exists."));
		assertTrue(said.get(2), said.get(2).startsWith("big-orders contains invalid characters."));
		assertTrue(said.get(3), said.get(3).startsWith("sum is a function name and cannot be used as a name."));

		// a filter with a syntax error is refused with the position; the sheet keeps its rows
		final SheetCalculator sc = (SheetCalculator) open(new File("examples/dft/orders.txt").getAbsolutePath());
		IdeTestSupport.whenShown(DialogSelect.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JTextArea.class, 0).setText("Quantity>=5 &&");
				ok(w).doClick();
			}
		});
		try {
			// The refused filter reaches the test as an exception from cmd, whose message ends
			// with the expression.
			cmd(sc, Step.iFILTER);
			fail("the filter was taken");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("in expression: Quantity>=5 &&"));
		}
		assertEquals(ORDERS, rows(sc, 5));
		// the filter opens again on the refused condition; emptied, it is not taken: the dialog says so
		final List<String> empty = new ArrayList<String>();
		// The dialog reopens holding the refused text; the answer records it, empties it and
		// starts message before clicking OK, so the message shown for the empty condition is
		// caught and closed.
		IdeTestSupport.whenShown(DialogSelect.class, new IdeTestSupport.Answer() {
			public void answer(final Window w) {
				JTextArea exp = IdeTestSupport.find(w, JTextArea.class, 0);
				empty.add(exp.getText());
				exp.setText("");
				message(w, empty);
				ok(w).doClick();
			}
		});
		cmd(sc, Step.iFILTER);
		assertEquals("Quantity>=5 &&", empty.get(0));
		assertTrue(empty.toString(), empty.size() == 2 && empty.get(1).startsWith("Please enter a condition."));
		// Neither the refused nor the empty filter changed the rows.
		assertEquals(ORDERS, rows(sc, 5));
	}

	@Test
	public void textStepKeepsItsFieldsWhenEditedAgain() throws Exception {
		// a text step that imports two of the six columns, opened in its dialog and taken as it is
		final DataText dt = new DataText();
		dt.setName("orders");
		dt.setFileName(new File("examples/dft/orders.txt").getAbsolutePath());
		dt.setOption("t");
		dt.setInFields(new ArrayList<DataTextField>(java.util.Arrays.asList(
				new DataTextField("OrderID", (byte) 0, ""), new DataTextField("Client", (byte) 0, ""))));
		final List<String> kept = new ArrayList<String>();
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// getEditor gives the step's dialog; after setStep, getStep returns the step as
				// the dialog now holds it.
				IStepEditor ise = dt.getEditor();
				ise.setStep(new EtlSteps(), dt);
				List<DataTextField> in = ((DataText) ise.getStep()).getInFields();
				for (int i = 0; in != null && i < in.size(); i++) {
					kept.add(in.get(i).getName());
				}
				((Window) ise).dispose();
			}
		});
		// Both chosen fields survive, not all six columns of the file.
		assertEquals("[OrderID, Client]", kept.toString());
	}

	@Test
	public void joinKeysStayWithTheirTable() throws Exception {
		// orders joined with clients and with cities (clients.csv again); with the keys entered,
		// clients is unticked: cities keeps its own key
		final EtlSteps es = new EtlSteps();
		String[][] sources = { { "orders", "orders.txt", "\t" }, { "clients", "clients.csv", "," },
				{ "cities", "clients.csv", "," } };
		for (String[] src : sources) {
			DataText dt = new DataText();
			dt.setName(src[0]);
			dt.setFileName(new File("examples/dft/" + src[1]).getAbsolutePath());
			dt.setOption("t");
			dt.setSeperator(src[2].charAt(0));
			es.add(dt);
			// calcData on each step gives it the fields the join dialog lists.
			dt.calcData(es);
		}
		final Join join = new Join();
		join.setName("join");
		join.setLastName("orders");
		final List<ArrayList<ArrayList<String>>> keys = new ArrayList<ArrayList<ArrayList<String>>>();
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				DialogJoin dj = (DialogJoin) join.getEditor();
				dj.setStep(es, join);
				List<JTableEx> t = IdeTestSupport.findAll(dj, JTableEx.class);
				JTableEx names = t.get(0);
				// clients and cities, rows 0 and 1, are ticked; one key row joins Client to Client
				// and City; clients is then unticked.
				names.setValueAt(true, 0, 2);
				names.setValueAt(true, 1, 2);
				t.get(1).addRow(new Object[] { 0, "Client", "Client", "City" });
				names.setValueAt(false, 0, 2);
				// getJoinKeys gives one key list per joined table.
				keys.add(((Join) dj.getStep()).getJoinKeys());
				dj.dispose();
			}
		});
		assertEquals("[[Client], [City]]", keys.get(0).toString());
	}

	/** Keeps the text of the next message over the dialog and closes both. */
	static void message(final Window dialog, final List<String> said) {
		// The message is modal and shows from within the OK click, so it cannot be answered
		// inline; a Swing timer fires on the event thread while the modal dialog runs, and every
		// 50 ms looks for another showing JDialog.
		final Timer t = new Timer(50, null);
		t.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window m : Window.getWindows()) {
					if (m.isShowing() && m instanceof JDialog && m != dialog) {
						// The timer stops on the first such dialog, so the text is recorded once.
						t.stop();
						said.add(IdeTestSupport.texts(m).trim());
						m.dispose();
						dialog.dispose();
						return;
					}
				}
			}
		});
		t.start();
	}

	/** The command ids of the ETL menu. */
	static class MenuEtlStepsIds {
		/**
		 * The ETL menu's command ids, passed to toSplx.
		 */
		static final short TOSPLX = com.quatafen.ide.dft.etl.MenuEtlSteps.iTOSPLX;
		static final short TOINCREASE = com.quatafen.ide.dft.etl.MenuEtlSteps.iTOINCREASE_SPLX;
	}

	/**
	 * Answers the file chooser with f, records the message shown after approval and expects
	 * exactly one that says the file is saved.
	 */
	void toSplx(final SheetEtlSteps etl, final short cmd, final File f) throws Exception {
		final List<String> said = new ArrayList<String>();
		IdeTestSupport.whenShown(JDialog.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JFileChooser.class, 0).setSelectedFile(f);
				IdeTestSupport.whenShown(JDialog.class, new IdeTestSupport.Answer() {
					public void answer(Window w2) {
						said.add(IdeTestSupport.texts(w2));
						w2.dispose();
					}
				});
				IdeTestSupport.find(w, JFileChooser.class, 0).approveSelection();
			}
		});
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				etl.executeCmd(cmd);
			}
		});
		assertTrue(said.toString(), said.size() == 1 && said.get(0).contains("is saved."));
	}

	/**
	 * Opens a file as a sheet, or a new ETL sheet when the path is null, and returns its internal
	 * frame after a flush.
	 */
	JInternalFrame open(final String path) throws Exception {
		final JInternalFrame[] o = new JInternalFrame[1];
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				o[0] = frame.openSheetFile(path);
			}
		});
		flush();
		return o[0];
	}

	static void cmd(final SheetCalculator sc, final short cmd) throws Exception {
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				sc.executeCmd(cmd);
			}
		});
		flush();
	}

	/** Runs what the sheets left for later on the event thread. */
	static void flush() throws Exception {
		for (int i = 0; i < 3; i++) {
			IdeTestSupport.onEdt(new IdeTestSupport.Step() {
				public void run() {
				}
			});
		}
	}

	/**
	 * Returns the first button whose text starts with OK; without one the AssertionError lists the
	 * window's texts.
	 */
	static AbstractButton ok(Window w) {
		for (AbstractButton b : IdeTestSupport.findAll(w, AbstractButton.class)) {
			if (b.getText() != null && b.getText().startsWith("OK")) {
				return b;
			}
		}
		throw new AssertionError("no OK in\n" + IdeTestSupport.texts(w));
	}

	/**
	 * Column names from 1 to the column count, joined by commas.
	 */
	static String header(SheetCalculator sc) {
		SequenceControl c = sc.getSequenceControl();
		StringBuilder sb = new StringBuilder();
		for (int col = 1; col <= c.getColumnCount(); col++) {
			sb.append(col > 1 ? "," : "").append(c.getColumnName(col));
		}
		return sb.toString();
	}

	static String value(SheetCalculator sc, int row, int col) {
		return String.valueOf(sc.getSequenceControl().getValueAt(row, col));
	}

	/** The rows of the grid (its first columns), rows split by |. */
	static String rows(SheetCalculator sc, int cols) {
		SequenceControl c = sc.getSequenceControl();
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r <= c.getRowCount(); r++) {
			sb.append(r > 1 ? "|" : "");
			for (int col = 1; col <= cols; col++) {
				sb.append(col > 1 ? "," : "").append(c.getValueAt(r, col));
			}
		}
		return sb.toString();
	}

	/**
	 * One column's values for every row, joined by commas.
	 */
	static String column(SheetCalculator sc, int col) {
		SequenceControl c = sc.getSequenceControl();
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r <= c.getRowCount(); r++) {
			sb.append(r > 1 ? "," : "").append(c.getValueAt(r, col));
		}
		return sb.toString();
	}

	/**
	 * Finds the data tree whose root is named root; the roots are named by their paths.
	 */
	DataNode tree(String root) {
		for (DataTree t : IdeTestSupport.findAll(frame.getContentPane(), DataTree.class)) {
			if (root.equals(t.getRoot().getName())) {
				return t.getRoot();
			}
		}
		throw new AssertionError("no tree " + root);
	}

	/**
	 * Names of the node's direct children in tree order.
	 */
	static List<String> children(DataNode node) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			names.add(((DataNode) node.getChildAt(i)).getName());
		}
		return names;
	}

	/**
	 * Throws an AssertionError naming the parent when no child has that name.
	 */
	static DataNode child(DataNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++) {
			DataNode c = (DataNode) node.getChildAt(i);
			if (name.equals(c.getName())) {
				return c;
			}
		}
		throw new AssertionError("no " + name + " under " + node.getName());
	}
}
