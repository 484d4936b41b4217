/*
 * Exercises the NLQ lexicon editor end to end against a temporary start.home directory. setUp
 * fills that directory with a copy of examples/dql, and tearDown deletes it and restores the
 * previous property. The edt helper runs a Callable on the event dispatch thread, returns its
 * result and rethrows its exception on the test thread, so tests interleave Swing steps with
 * ordinary assertions. Modal dialogs are opened with invokeLater and then found by polling
 * Window.getWindows. The frame field lets tearDown dispose whatever frame a test built. Static
 * editor state such as GVQuery.dsActive, ConfigOptions.bTrimName and MenuFactory.helpMenu is set
 * directly by tests.
 */
package com.quatafen.nlq.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.common.DBConfig;
import com.quatafen.common.RQException;
import com.quatafen.ide.common.ConfigMenuAction;
import com.quatafen.ide.common.DataSource;
import com.quatafen.nlq.ide.base.PanelFieldView;
import com.quatafen.nlq.ide.base.PanelWordList;
import com.quatafen.nlq.ide.dialog.DialogOptions;
import com.quatafen.nlq.ide.dialog.DialogSearchTest;
import com.quatafen.nlq.ide.dialog.DialogTableField;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.resources.IdeMessage;
import com.ralbetix.dql.jdbc.DQLClient;

/**
 * The lexicon editor after its licence check (NLQ.main refuses to start without the licence
 * point): the frame opens examples/nlq/sales.nlq, makes a new lexicon, imports the tables and
 * fields of the DQL example service (examples/dql, on a free port) through the editor's
 * connection, saves it, and runs the options and search-test dialogs.
 */
public class NLQTest {
	/**
	 * Null when start.home was unset, in which case tearDown clears the property instead of
	 * setting it.
	 */
	private String oldHome;
	private Path home;
	private NLQ frame;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("start.home");
		// A fresh directory per test, so files one test writes there (server.xml, menu config,
		// imported.nlq) never reach another.
		home = Files.createTempDirectory("nlqhome");
		Path src = Paths.get("examples/dql");
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk yields each directory before its contents, so the directory exists before
			// any file inside it is copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dest = home.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		System.setProperty("start.home", home.toString());
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test failed before building a frame.
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order puts children before their parents, so each directory is empty when
			// deleted; delete results are ignored.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		if (oldHome == null) {
			System.clearProperty("start.home");
		} else {
			System.setProperty("start.home", oldHome);
		}
	}

	/**
	 * A null result is allowed, e.g. for callables that only perform Swing steps.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> x = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				x.set(e);
			}
		});
		if (x.get() != null) {
			throw x.get();
		}
		return r.get();
	}

	/**
	 * Depth-first search like the one in the dialog tests, but it returns null when no button has
	 * the text.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			}
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void opensMakesImportsAndSavesALexicon() throws Exception {
		try {
			// fail throws an AssertionError, which the RQException catch does not take, so a
			// missing refusal fails the test.
			NLQ.checkLicense();
			fail("the editor started without the licence point");
		} catch (RQException e) {
			assertEquals("The licence does not grant natural language query.", e.getMessage());
		}
		String example = new File("examples/nlq/sales.nlq").getAbsolutePath();
		JInternalFrame opened = edt(() -> {
			frame = new NLQ();
			frame.setSize(1000, 700);
			frame.setVisible(true);
			// The opened sheet is titled with the absolute path it was given.
			return frame.openSheetFile(example);
		});
		assertEquals(example, opened.getTitle());
		JInternalFrame created = edt(() -> {
			// The new-lexicon command adds a second sheet, Lexicon1, and makes it active.
			GMQuery.executeCmd(GCQuery.iNEW);
			return frame.getActiveSheet();
		});
		assertEquals("Lexicon1", created.getTitle());
		assertEquals(2, frame.getAllSheets().length);

		// The DQL server of the example, on a free port and in its own process, is the editor's
		// active connection.
		int port;
		// Port 0 lets the system choose a free port; the socket is closed again so the server
		// process can bind it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Path serverXml = home.resolve("ralbetix-services/server.xml");
		String xml = new String(Files.readAllBytes(serverXml), "UTF-8");
		// Only the literal port="3366" in the copied server.xml is replaced, pointing the server
		// at the chosen port.
		Files.write(serverXml, xml.replace("port=\"3366\"", "port=\"" + port + "\"").getBytes("UTF-8"));
		// The server runs in its own JVM on the test class path with start.home set to the copy;
		// its output goes to server.log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dstart.home=" + home, "com.ralbetix.dql.server.Server")
				.redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
		DataSource ds = null;
		try {
			// Waits up to 100 times 100 ms for the server to answer before connecting.
			for (int i = 0; i < 100 && !DQLClient.isAlive("127.0.0.1", port); i++) {
				Thread.sleep(100);
			}
			DBConfig db = new DBConfig();
			db.setName("sales");
			db.setDriver("com.ralbetix.dql.jdbc.DQLDriver");
			db.setUrl("jdbc:ralbetix:dql://127.0.0.1:" + port + "/sales");
			db.setUser("demo");
			db.setPassword("demo123");
			ds = new DataSource(db);
			ds.connect();
			// Metadata loading uses this static active data source.
			GVQuery.dsActive = ds;

			// Load metadata shows the modal table/field dialog: load and update, all selected.
			SwingUtilities.invokeLater(() -> GMQuery.executeCmd(GCQuery.iLOAD_METADATA));
			DialogTableField dialog = null;
			// Polls for up to about ten seconds for a visible DialogTableField.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof DialogTableField && w.isVisible()) {
						dialog = (DialogTableField) w;
					}
				}
			}
			// An effectively final copy for the lambda below.
			DialogTableField dtf = dialog;
			edt(() -> {
				// Load-and-update followed by OK closes the dialog and lets the queued command
				// finish importing.
				button(dtf, IdeMessage.get().getMessage("dialogloadlexicon.loadandupdate")).doClick();
				button(dtf, IdeMessage.get().getMessage("button.ok")).doClick();
				return null;
			});
		} finally {
			// The connection is closed and the server stopped even when a step fails; waitFor
			// ensures the process has ended before tearDown deletes home.
			if (ds != null) {
				ds.close();
			}
			server.destroy();
			server.waitFor();
		}

		File saved = home.resolve("imported.nlq").toFile();
		boolean ok = edt(() -> {
			SheetLexicon sheet = (SheetLexicon) created;
			// Gives the new sheet a file in home before saving; save reports success.
			sheet.changeFileName(sheet.getTitle(), saved.getAbsolutePath());
			return sheet.save();
		});
		assertTrue(ok);
		// The saved file read back must hold two table views, customer first, with amount as the
		// third field of the second.
		LexiconConfig lc = QueryUtils.readLexiconConfig(saved.getAbsolutePath());
		assertEquals(2, lc.getTableViewList().size());
		assertEquals("customer", lc.getTableViewList().get(0).getTableName());
		assertEquals("amount", lc.getTableViewList().get(1).getFieldViewList().get(2).getName());
	}

	@Test
	public void optionsAndSearchTest() throws Throwable {
		LexiconConfig lc = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq");
		LogicMetaData lmd = new LogicMetaData();
		lmd.setParamsFromJson(new String(Files.readAllBytes(Paths.get("examples/nlq/sales.glmd")), "UTF-8"));
		edt(() -> {
			frame = new NLQ();
			frame.setSize(1000, 700);
			frame.setVisible(true);
			return null;
		});
		// Starts from true so the click on the trim-name box is seen to switch it off.
		ConfigOptions.bTrimName = Boolean.TRUE;
		DialogOptions options = edt(() -> {
			DialogOptions d = new DialogOptions();
			button(d, IdeMessage.get().getMessage("dialogoptions.trimname")).doClick();
			button(d, IdeMessage.get().getMessage("button.ok")).doClick();
			return d;
		});
		assertEquals(0, options.getOption());
		assertFalse(ConfigOptions.bTrimName);

		// The subclass supplies word names straight from the read lexicon.
		DialogSearchTest search = edt(() -> new DialogSearchTest(lc, "total sales") {
			private static final long serialVersionUID = 1L;

			public List<String> getWordNames() {
				return lc.getWordNames();
			}
		});
		search.setLogicMetaData(lmd);
		// Prepared with the editor's shared context before the search runs.
		lmd.prepareForSearch(GVQuery.context);
		try {
			// The search must be refused with the licence message; the dialog is disposed on the
			// event thread either way.
			search.searchTest(search.getSearch());
			fail("the search ran without the licence point");
		} catch (RQException e) {
			assertEquals("The licence does not grant natural language query.", e.getMessage());
		} finally {
			edt(() -> {
				search.dispose();
				return null;
			});
		}
	}
	/** The action of a help menu entry of the menu config file. */
	public static class HelpAction extends ConfigMenuAction {
		/**
		 * Does nothing; the menu config only needs a loadable action class to name.
		 */
		public void actionPerformed(ActionEvent e) {
		}
	}

	@Test
	public void helpMenuKeepsAConfiguredItemWithoutHotKey() throws Exception {
		Files.createDirectories(home.resolve("config"));
		String xml = "<menus><help><menuitem text=\"Manual\"><commonderClass>" + HelpAction.class.getName()
				+ "</commonderClass><commonderArgs>manual.pdf</commonderArgs></menuitem></help></menus>";
		// The file name carries the language suffix, so it is the config read for the current
		// language.
		Files.write(home.resolve("config/nlqmenuconfig" + GMQuery.getLanguageSuffix() + ".xml"), xml.getBytes("UTF-8"));
		// helpMenu is static, so it is reset here and afterwards so the NLQ constructor rebuilds
		// it from this file and no other test sees it.
		MenuFactory.helpMenu = null;
		try {
			String first = edt(() -> {
				frame = new NLQ();
				// The item has no hot-key setting and must still be the first help entry, showing
				// its text.
				return MenuFactory.helpMenu.getItem(0).getText();
			});
			assertEquals("Manual", first);
		} finally {
			MenuFactory.helpMenu = null;
		}
	}

	/** The texts of the entries shown in the recent-files menu. */
	private static List<String> shownRecentFiles(Container popup) {
		List<String> shown = new ArrayList<String>();
		for (Component c : popup.getComponents()) {
			// Hidden items are skipped, so the list holds only the files the menu shows; the cast
			// assumes every child is a JMenuItem.
			if (c.isVisible()) {
				shown.add(((JMenuItem) c).getText());
			}
		}
		return shown;
	}

	/** Clicks a recent file that is gone and closes the message that it does not exist. */
	private static void openGoneRecentFile(Container popup, String path) throws Exception {
		JMenuItem item = edt(() -> {
			for (Component c : popup.getComponents()) {
				if (path.equals(((JMenuItem) c).getText())) {
					return (JMenuItem) c;
				}
			}
			return null;
		});
		// invokeLater because clicking a missing file raises a modal message that would block
		// invokeAndWait.
		SwingUtilities.invokeLater(() -> item.doClick());
		JDialog message = null;
		// Any visible JDialog found within about ten seconds is taken to be that message.
		for (int i = 0; i < 100 && message == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					message = (JDialog) w;
				}
			}
		}
		JDialog m = message;
		edt(() -> {
			m.dispose();
			return null;
		});
		// An empty call on the event thread lets events queued by the dispose run before the
		// caller checks the menu.
		edt(() -> null);
	}

	@Test
	public void goneRecentFilesLeaveTheMenu() throws Exception {
		String gone1 = home.resolve("gone1.nlq").toString();
		String gone2 = home.resolve("gone2.nlq").toString();
		Container popup = edt(() -> {
			frame = new NLQ();
			// Each refresh puts its path on top, so gone2 ends up listed before gone1.
			GVQuery.appMenu.refreshRecentFile(gone1);
			GVQuery.appMenu.refreshRecentFile(gone2);
			// The parent of the first file item is the popup that holds every recent-file item.
			return GVQuery.appMenu.fileItem[0].getParent();
		});
		assertEquals(gone2, shownRecentFiles(popup).get(0));
		assertEquals(gone1, shownRecentFiles(popup).get(1));
		openGoneRecentFile(popup, gone2);
		// Clicking gone2 removes it from the shown list and gone1 moves up to first place.
		assertEquals(gone1, edt(() -> shownRecentFiles(popup)).get(0));
		openGoneRecentFile(popup, gone1);
		assertFalse(edt(() -> shownRecentFiles(popup)).contains(gone1));
		// The popup still has 20 children, so the gone entries are hidden rather than removed.
		assertEquals(20, popup.getComponentCount());
	}

	@Test
	public void keepsTheFieldViewsWhenATableRenameRewritesTheExpressions() throws Exception {
		LexiconConfig lc = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq");
		// The second table view of the example; its field count is taken before the panel edits
		// it.
		TableView tv = lc.getTableViewList().get(1);
		int fields = tv.getFieldViewList().size();
		List<FieldView> saved = edt(() -> {
			PanelFieldView panel = new PanelFieldView() {
				private static final long serialVersionUID = 1L;

				public void dataChange() {
				}
			};
			panel.setTableView(tv);
			panel.save(tv.getTableName());
			// Between the two saves the expressions are rewritten from the table name; the field
			// list must keep its size and order through both saves.
			panel.resetExpString();
			panel.save(tv.getTableName());
			return tv.getFieldViewList();
		});
		assertEquals(fields, saved.size());
		assertEquals("amount", saved.get(2).getName());
	}

	@Test
	public void wordListIsFilledOnTheEventThread() throws Exception {
		List<Word> words = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq").getWordList();
		List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		JTable table = edt(() -> {
			PanelWordList panel = new PanelWordList() {
				private static final long serialVersionUID = 1L;

				public void switch2Word(Word word) {
				}
			};
			// The word table is read from the panel's third child, a scroll pane, so this depends
			// on the panel's layout.
			JTable t = (JTable) ((JScrollPane) panel.getComponent(2)).getViewport().getView();
			t.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			panel.setWordList(words);
			return t;
		});
		// Rows may arrive after edt returns, so this polls up to 100 times 50 ms.
		for (int i = 0; i < 100 && table.getModel().getRowCount() < words.size(); i++) {
			Thread.sleep(50);
		}
		assertEquals(words.size(), table.getRowCount());
		assertFalse(onEventThread.contains(Boolean.FALSE));
	}
}
