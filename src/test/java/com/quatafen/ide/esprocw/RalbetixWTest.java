package com.quatafen.ide.esprocw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.control.SequenceControl;

/**
 * The command window as main builds it once the licence check has passed (in this free edition
 * main stops at the check), on a copy of examples/esprocw/config in a temporary start.home.
 */
public class RalbetixWTest {
	static final String DIR = "examples/esprocw";
	static final String CMD = "T=file(\"orders.csv\").import@tc()";
	// the same command but for the case of a letter (the history does not tell them apart)
	static final String CMD2 = "t" + CMD.substring(1);
	static final String ROWS = "1,Alice,100.5,2024-01-05|2,Bob,200,2024-01-09|3,Alice,35,2024-02-11|"
			+ "4,Carol,75,2024-02-20|5,Bob,60,2024-03-02";

	private String oldHome;
	private Path home;
	private RalbetixW w;

	@Before
	public void newHome() throws Exception {
		oldHome = System.getProperty("start.home");
		home = Files.createTempDirectory("esprocw");
		Files.createDirectories(home.resolve("config"));
		Files.copy(new File(DIR, "config/brirotecConfig.xml").toPath(), home.resolve("config/brirotecConfig.xml"));
		System.setProperty("start.home", home.toString());
	}

	@After
	public void close() throws Exception {
		if (w != null) {
			onEdt(() -> {
				w.dispose();
				return null;
			});
		}
		for (Window win : Window.getWindows()) {
			win.dispose();
		}
		try (java.util.stream.Stream<Path> files = Files.walk(home)) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		if (oldHome == null) {
			System.clearProperty("start.home");
		} else {
			System.setProperty("start.home", oldHome);
		}
	}

	/** The first session of the job test, in a process of its own: closing the window ends it. */
	public static void main(String[] args) throws Exception {
		RalbetixW w = open();
		onEdt(() -> {
			w.workdirField.setText(DIR);
			w.workdirField.postActionEvent();
			for (String cmd : new String[] { CMD, "1+2", CMD2 }) {
				w.commandText.setText(cmd);
				w.executeButton.doClick();
			}
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	@Test
	public void aCommandShowsItsRowsAndComesBackFromTheHistoryAfterARestart() throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dstart.home=" + home, RalbetixWTest.class.getName()).inheritIO().start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		assertEquals(0, p.exitValue());
		// a command run again moves to the end of the history, whatever its case
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(home.resolve("config/esprocwConfig.xml").toFile())) {
			saved.loadFromXML(in);
		}
		assertEquals(DIR + ";1+2", saved.getProperty("splPathList.1"));
		assertEquals(DIR + ";" + CMD2, saved.getProperty("splPathList.2"));
		assertEquals(DIR, saved.getProperty("mainPath"));

		w = open();
		assertEquals(Arrays.asList("1+2", CMD2), onEdt(() -> {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < w.historyList.data.getSize(); i++) {
				list.add(w.historyList.data.getElementAt(i));
			}
			return list;
		}));
		assertEquals(DIR, w.workdirField.getText());
		// the working folder in the file tree
		FileNode folder = onEdt(() -> {
			w.historyList.setSelectedIndex(1);
			w.workdirField.postActionEvent();
			return find(w, FileTree.class).getSelectedNode();
		});
		assertEquals(new File(DIR).getAbsoluteFile(), folder.getFile());
		assertTrue(folder.toString(), names(folder).containsAll(Arrays.asList("orders.csv", "demo.sql", "config")));
		// the command of the history runs again and shows its table as rows
		assertEquals(CMD2, w.commandText.getText());
		onEdt(() -> {
			w.executeButton.doClick();
			return null;
		});
		assertEquals("oid,customer,amount,odate|" + ROWS, rows(tab("t").scData));
		// the next command reads the tab's table; its result is the unnamed first tab
		onEdt(() -> {
			w.commandText.setText("t.groups(customer;sum(amount):total)");
			w.executeButton.doClick();
			return null;
		});
		assertEquals(2, w.resultTabs.getTabCount());
		assertEquals("customer,total|Alice,135.5|Bob,260|Carol,75",
				rows(((PanelValue) w.resultTabs.getComponentAt(0)).tableValue));
	}

	@Test
	public void aNameAssignedOnceATabExistsGetsATabOfItsOwn() throws Exception {
		w = open();
		onEdt(() -> {
			w.workdirField.setText(DIR);
			w.workdirField.postActionEvent();
			return null;
		});
		for (String cmd : new String[] { CMD, "S=file(\"orders.csv\").import@tc()", "B=S.select(amount>70)", "B.len()" }) {
			// clicked in an event of its own, so an error dialog does not hold the test
			onEdt(() -> {
				w.commandText.setText(cmd);
				SwingUtilities.invokeLater(() -> w.executeButton.doClick());
				return null;
			});
		}
		assertEquals("oid,customer,amount,odate|" + ROWS, rows(tab("S").scData));
		assertEquals("oid,customer,amount,odate|1,Alice,100.5,2024-01-05|2,Bob,200,2024-01-09|4,Carol,75,2024-02-20",
				rows(tab("B").scData));
		// the unnamed first tab with the count, then T, S and B
		assertEquals(4, w.resultTabs.getTabCount());
		assertEquals(3, ((PanelValue) w.resultTabs.getComponentAt(0)).tableValue.getValue());
	}

	/** Opens the window and runs CMD in the example folder: its table T. */
	PanelSequence runCommand() throws Exception {
		w = open();
		onEdt(() -> {
			w.workdirField.setText(DIR);
			w.workdirField.postActionEvent();
			w.commandText.setText(CMD);
			w.executeButton.doClick();
			return null;
		});
		return tab("T");
	}

	@Test
	public void aGroupByTheColumnComesAsATabAndANumberSetOnACellIsKept() throws Exception {
		PanelSequence t = runCommand();
		// a number (not text) set on a cell that holds a value
		onEdt(() -> {
			t.scData.setValueAt(Double.valueOf(99), 1, 3);
			return null;
		});
		assertEquals(99.0, ((Number) onEdt(() -> t.scData.getValueAt(1, 3))).doubleValue(), 0);
		// the group-by-field command of the column's menu shows its step in a tab of its own
		onEdt(() -> {
			t.scData.changeSelection(1, 2, false, false);
			t.executeCmd((short) 1288);
			return null;
		});
		String groups = rows(tab("group").scData);
		assertTrue(groups, groups.startsWith("customer,Details|Alice,") && groups.contains("|Bob,") && groups.contains("|Carol,"));
	}

	@Test
	public void theEditCommandOpensAStepMadeFromTheTableOfAnotherTab() throws Exception {
		PanelSequence t = runCommand();
		onEdt(() -> {
			t.scData.changeSelection(1, 2, false, false);
			t.executeCmd((short) 1288);
			return null;
		});
		PanelSequence g = tab("group");
		String groups = rows(g.scData);
		// the group step is edited against the step set of the tabs, which holds T
		SwingUtilities.invokeLater(() -> {
			try {
				g.executeCmd((short) 1210);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Window editor = waitForWindow();
		onEdt(() -> {
			click(editor, "OK");
			return null;
		});
		assertEquals(groups, rows(tab("group").scData));
	}

	@Test
	public void aRowPastedOnTheLastRowTakesItsPlace() throws Exception {
		PanelSequence t = runCommand();
		onEdt(() -> {
			t.scData.changeSelection(1, 1, false, false);
			t.executeCmd((short) 1220);
			t.scData.changeSelection(5, 1, false, false);
			t.executeCmd((short) 1224);
			return null;
		});
		assertEquals("oid,customer,amount,odate|" + ROWS.substring(0, ROWS.lastIndexOf('|')) + "|1,Alice,100.5,2024-01-05",
				rows(t.scData));
	}

	@Test
	public void aDatabaseTableAndAFileComeInAsSteps() throws Exception {
		w = open();
		// the data source of the settings' auto-connect list is the active connection
		onEdt(() -> {
			w.refreshButton.doClick();
			return null;
		});
		assertTrue(w.getTitle(), w.getTitle().endsWith(" - [demo]"));
		assertTrue(w.tableButton.isShowing() && w.tableButton.isEnabled());
		Window dlg = clickForWindow(w.tableButton);
		onEdt(() -> {
			find(dlg, JList.class).setSelectedValue("CUSTOMER", true);
			click(dlg, "OK");
			return null;
		});
		assertEquals("CID,NAME,CITY|1,Alice,Paris|2,Bob,Rome|3,Carol,Paris", rows(tab("CUSTOMER").scData));

		// a double click on a file of the tree opens it through its step editor
		FileTree tree = find(w, FileTree.class);
		Rectangle r = onEdt(() -> {
			w.workdirField.setText(DIR);
			w.workdirField.postActionEvent();
			FileNode folder = tree.getSelectedNode();
			for (int i = 0; i < folder.getChildCount(); i++) {
				FileNode n = (FileNode) folder.getChildAt(i);
				if (n.getName().equals("orders.csv")) {
					tree.selectNode(n);
					tree.scrollPathToVisible(new TreePath(n.getPath()));
					return tree.getPathBounds(new TreePath(n.getPath()));
				}
			}
			return null;
		});
		assertNotNull(r);
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, r.x + 5, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1)));
		Window editor = waitForWindow();
		assertTrue(onEdt(() -> texts(editor)).containsAll(Arrays.asList("orders", new File(DIR, "orders.csv").getAbsolutePath())));
		onEdt(() -> {
			click(editor, "OK");
			return null;
		});
		assertEquals("oid,customer,amount,odate|" + ROWS, rows(tab("orders").scData));
	}

	@Test
	public void anExpressionThatDoesNotParseShowsTheError() throws Exception {
		w = open();
		w.commandText.setText("T=(1+");
		Window dlg = clickForWindow(w.executeButton);
		assertEquals(Arrays.asList("\"(\" is not closed at position 3 in expression: T=(1+"), onEdt(() -> texts(dlg)));
		onEdt(() -> {
			dlg.dispose();
			return null;
		});
		assertEquals(0, w.resultTabs.getTabCount());
	}

	@Test
	public void theToolButtonsOpenTheirDialogs() throws Exception {
		w = open();
		for (AbstractButton b : new AbstractButton[] { w.optionsButton, w.aboutButton, w.memoryButton, w.consoleButton }) {
			Window win = clickForWindow(b);
			List<String> texts = onEdt(() -> texts(win));
			if (b == w.aboutButton) {
				assertTrue(texts.toString(), texts.containsAll(Arrays.asList("ralbeTix Command Window", w.getReleaseDate())));
			}
			onEdt(() -> {
				win.dispose();
				return null;
			});
		}
	}

	/** What main does once the licence check has passed. */
	static RalbetixW open() throws Exception {
		return onEdt(() -> {
			GV.config = ConfigUtil.load(GM.getAbsolutePath("config/brirotecConfig.xml"));
			try {
				ConfigOptions.load();
			} catch (Throwable t) {
				GM.outputMessage(t);
			}
			IdeUtil.initLNF();
			System.setProperty("brirotec.home", System.getProperty("start.home"));
			RalbetixW cmd = new RalbetixW();
			GV.appFrame = cmd;
			cmd.setVisible(true);
			return cmd;
		});
	}

	/** The panel of the result tab, once it is there. */
	PanelSequence tab(String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			PanelSequence ps = onEdt(() -> {
				int index = w.resultTabs.indexOfTab(name);
				return index < 0 ? null : (PanelSequence) w.resultTabs.getComponentAt(index);
			});
			if (ps != null) {
				return ps;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no tab " + name);
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] res = new Object[1];
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				res[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) {
			throw err[0];
		}
		// the panels fill their grids in events of their own
		SwingUtilities.invokeAndWait(() -> {
		});
		@SuppressWarnings("unchecked")
		T t = (T) res[0];
		return t;
	}

	/** Clicks the button in an event of its own and returns the window (modal dialog) it opens. */
	static Window clickForWindow(AbstractButton b) throws Exception {
		SwingUtilities.invokeLater(() -> b.doClick());
		return waitForWindow();
	}

	static Window waitForWindow() throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			Window found = onEdt(() -> {
				for (Window win : Window.getWindows()) {
					if (win.isShowing() && !(win instanceof RalbetixW)) {
						return win;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no window opened");
	}

	static <T> T find(Component c, Class<T> cls) {
		if (cls.isInstance(c)) {
			return cls.cast(c);
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static boolean click(Component c, String prefix) {
		if (c instanceof AbstractButton && ((AbstractButton) c).getText().startsWith(prefix)) {
			((AbstractButton) c).doClick();
			return true;
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				if (click(k, prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	static List<String> texts(Component c) {
		List<String> list = new ArrayList<String>();
		if (c instanceof javax.swing.JLabel) {
			list.add(((javax.swing.JLabel) c).getText());
		} else if (c instanceof JTextComponent) {
			list.add(((JTextComponent) c).getText());
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				list.addAll(texts(k));
			}
		}
		list.removeIf(s -> s == null || s.isEmpty());
		return list;
	}

	static List<String> names(FileNode folder) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < folder.getChildCount(); i++) {
			list.add(folder.getChildAt(i).toString());
		}
		return list;
	}

	/** The column names and the rows that the grid shows. */
	static String rows(SequenceControl grid) throws Exception {
		return onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			int cols = grid.getColumnCount();
			for (int c = 1; c <= cols; c++) {
				sb.append(c > 1 ? "," : "").append(grid.getColumnName(c));
			}
			for (int r = 1; r <= grid.getRowCount(); r++) {
				sb.append('|');
				for (int c = 1; c <= cols; c++) {
					sb.append(c > 1 ? "," : "").append(grid.getValueAt(r, c));
				}
			}
			return sb.toString();
		});
	}
}
