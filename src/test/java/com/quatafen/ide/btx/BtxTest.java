/*
 * Drives the DFT and BTX frames through one scenario each on the Swing event thread, in a
 * temporary start.home holding copies of the two example config files. Before each test the static
 * non-final public fields of ConfigOptions are saved by reflection and start.home is pointed at
 * the temporary folder; after it IdeTestSupport.closeAll runs, GV.config is set to null and the
 * fields and property are put back, so tests do not see each other's settings. work opens
 * orders.txt, filters it through an answered DialogSelect, groups the result into a new sheet and
 * opens a new ETL sheet. Each UI action runs through onEdt followed by flush before its result is
 * read.
 */
package com.quatafen.ide.btx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.IdeJsonObject;
import com.quatafen.ide.IdeJsonUtil;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.dft.etl.MenuEtlSteps;
import com.quatafen.ide.dft.step.dialog.DialogSelect;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.btx.etl.SheetCalculator;
import com.quatafen.ide.spl.IdeTestSupport;

/**
 * The older-name starts of the DFT designer, DFT and BTX, as their main builds them once the
 * licence check has passed, on a copy of examples/dft/config: a text file in their calculator
 * sheet, a filter from the toolbar, a group into a new sheet, a new ETL sheet with its menus.
 */
public class BtxTest {
	File home;
	String oldHome;
	/**
	 * Keyed by the reflected field, so stop can write each saved value back with Field.set.
	 */
	Map<Field, Object> oldOptions = new HashMap<Field, Object>();

	@Before
	public void newHome() throws Exception {
		// getFields returns public fields only; the static non-final ones are those a frame can
		// change between tests.
		for (Field f : ConfigOptions.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				oldOptions.put(f, f.get(null));
			}
		}
		home = Files.createTempDirectory("btx-home").toFile();
		new File(home, "config").mkdirs();
		for (String name : new String[] { "brirotecConfig.xml", "dftconfig.xml" }) {
			Files.copy(new File("examples/dft/config", name).toPath(), new File(home, "config/" + name).toPath());
		}
		// May be null when the property was unset; stop then clears it rather than setting null.
		oldHome = System.getProperty("start.home");
		System.setProperty("start.home", home.getPath());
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
	public void dft() throws Exception {
		// mainInit is called before the frame is built, in every test here.
		DFT.mainInit();
		work(new DFT(""));
	}

	@Test
	public void btx() throws Exception {
		BTX.mainInit();
		work(new BTX(""));
	}

	@Test
	public void insertColumnKeepsTheOthers() throws Exception {
		DFT.mainInit();
		final DFT frame = new DFT("");
		final SheetCalculator sc = openOrders(frame);
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				JTableEx t = sc.getTableData();
				t.clearSelection();
				t.setColumnSelectionInterval(2, 2);
			}
		});
		cmd(sc, MenuCalculator.iINSERT_COL);
		StringBuilder names = new StringBuilder();
		for (int c = 1; c < sc.getTableData().getColumnCount(); c++) {
			names.append(c > 1 ? "," : "").append(sc.getTableData().getColumnName(c));
		}
		assertEquals("OrderID,Field,Client,Product,Quantity,Price,OrderDate", names.toString());
	}

	/** Fields of the kinds a step of the flow may hold, written as JSON and read back. */
	public static class JsonFields extends IdeJsonObject {
		// a type the writer does not know, left null: the fields after it are still written
		Date day;
		Integer count;
		Boolean on;
		Long size;
		List<String> words;
		byte[] bytes;
		Long[] sizes;
	}

	@Test
	public void jsonKeepsEveryField() throws Exception {
		JsonFields o = new JsonFields();
		o.count = 3;
		o.on = Boolean.TRUE;
		o.words = Arrays.asList("a", "b");
		o.bytes = new byte[] { 1, -1 };
		o.sizes = new Long[] { 4L, null };
		// parseObject gets only the JSON string, and its result is cast back to JsonFields, so
		// every field has to come back from the text alone.
		JsonFields back = (JsonFields) IdeJsonUtil.parseObject(o.getJsonString());
		assertEquals(Integer.valueOf(3), back.count);
		assertEquals(Boolean.TRUE, back.on);
		// size was never set and must come back as null, and the null element of sizes must stay
		// null inside the array.
		assertEquals(null, back.size);
		assertEquals(Arrays.asList("a", "b"), back.words);
		assertEquals("[1, -1] [4, null]", Arrays.toString(back.bytes) + " " + Arrays.toString(back.sizes));
	}

	/** Shows the frame with examples/dft/orders.txt in its calculator sheet. */
	static SheetCalculator openOrders(final AppFrame frame) throws Exception {
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				frame.setSize(1200, 800);
				frame.setVisible(true);
				frame.openSheetFile(new File("examples/dft/orders.txt").getAbsolutePath());
			}
		});
		// flush lets the opening settle before GV.appSheet, the sheet just opened, is read.
		flush();
		return (SheetCalculator) GV.appSheet;
	}

	void work(final AppFrame frame) throws Exception {
		final SheetCalculator sc = openOrders(frame);
		assertTrue(GV.appMenu instanceof MenuCalculator);
		// orders.txt has eight data rows.
		assertEquals(8, sc.getTableData().getRowCount());

		// The answer is registered before the command that shows the dialog; it types the
		// condition and clicks each button whose text starts with OK.
		IdeTestSupport.whenShown(DialogSelect.class, new IdeTestSupport.Answer() {
			public void answer(Window w) {
				IdeTestSupport.find(w, JTextArea.class, 0).setText("Quantity>=5");
				for (AbstractButton b : IdeTestSupport.findAll(w, AbstractButton.class)) {
					if (b.getText() != null && b.getText().startsWith("OK")) {
						b.doClick();
					}
				}
			}
		});
		cmd(sc, Step.iFILTER);
		// Of the quantities 10, 4, 12, 7, 2, 9, 5, 3 five are at least 5.
		assertEquals(5, sc.getTableData().getRowCount());

		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() {
				JTableEx t = sc.getTableData();
				t.clearSelection();
				t.setColumnSelectionInterval(2, 2);
			}
		});
		// The group on column 2, Client, of the filtered rows (C01, C01, C03, C04, C03) gives
		// three groups, opened as a new current sheet.
		cmd(sc, MenuCalculator.iPOP_GROUP);
		SheetCalculator group = (SheetCalculator) GV.appSheet;
		assertTrue(group != sc);
		assertEquals(3, group.getTableData().getRowCount());

		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				// A null path opens a new ETL sheet, after which the menu bar is the ETL one.
				frame.openSheetFile((String) null);
			}
		});
		flush();
		assertTrue(GV.appMenu instanceof MenuEtlSteps);
		assertTrue(((MenuEtlSteps) GV.appMenu).getMenuCount() > 0);
	}

	/**
	 * Runs the command on the event thread, then flushes so its queued work is done before the
	 * caller reads the sheet.
	 */
	static void cmd(final SheetCalculator sc, final short cmd) throws Exception {
		IdeTestSupport.onEdt(new IdeTestSupport.Step() {
			public void run() throws Exception {
				sc.executeCmd(cmd);
			}
		});
		flush();
	}

	/**
	 * Each empty step runs after whatever was queued before it, so three in a row let work the
	 * sheets queued while handling a command finish.
	 */
	static void flush() throws Exception {
		for (int i = 0; i < 3; i++) {
			IdeTestSupport.onEdt(new IdeTestSupport.Step() {
				public void run() {
				}
			});
		}
	}
}
