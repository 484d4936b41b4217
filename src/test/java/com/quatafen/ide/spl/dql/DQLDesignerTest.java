/*
 * Drives the designer window through menu commands and modal dialogs with the shared support
 * class, which builds the window on a fresh copy of the examples and resets its global state after
 * each test. The file tests match each kind of file to its sheet class by index, write it with
 * Save As, read it back through the library's readers and compare the JSON text. The word-analysis
 * tests run the dialog against a named pipe that the test writes to, so reading can be paused,
 * resumed or stopped at a known point; they are skipped where mkfifo cannot make the pipe.
 */
package com.quatafen.ide.spl.dql;

import static com.quatafen.ide.spl.dql.DesignerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.spl.dql.dialog.DialogNew;
import com.quatafen.ide.spl.dql.dialog.DialogNewWordAnalyze;

/**
 * The designer window, built as DQL.main builds it after the licence check: File > New makes each
 * kind of file in its sheet; the example files open, are saved under new names and read back the
 * same.
 */
public class DQLDesignerTest {
	@After
	public void tearDown() throws Exception {
		// The global designer state and the temporary home must be reset, or the next start()
		// would see this test's frame and config.
		closeAll();
	}

	@Test(timeout = 60000)
	public void newOpenSaveReopen() throws Exception {
		final DQL dql = start();
		JMenuBar mb = dql.getJMenuBar();
		assertEquals("File(F) Tools(T) Window(W) Help(H)", mb.getMenu(0).getText() + " " + mb.getMenu(1).getText() + " "
				+ mb.getMenu(2).getText() + " " + mb.getMenu(3).getText());
		// The tool bar has components, and the first child of the file tree's root names data.
		assertTrue(GVDql.appTool.getComponentCount() > 0);
		assertTrue(dql.fileTree.getModel().getChild(dql.fileTree.getModel().getRoot(), 0).toString().contains("data"));

		// Index i is the position of the radio button in DialogNew and also the kind of file at
		// files[i] below, so these arrays must keep the same order.
		Class<?>[] sheets = { SheetMetaData.class, SheetDictionary.class, SheetVisibility.class, SheetLexicon.class,
				SheetDataMaintenance.class };
		for (int i = 0; i < sheets.length; i++) {
			final int type = i;
			// The handler selects the i-th radio button before pressing OK, so each pass makes one
			// kind of sheet.
			whenShown(DialogNew.class, new Answer() {
				public void answer(Window w) {
					findAll(w, JRadioButton.class).get(type).setSelected(true);
					button(w, "OK(O)").doClick();
				}
			});
			cmd(GCDql.iNEW);
			assertEquals(sheets[i], dql.getActiveSheet().getClass());
		}

		// The last entry is the copy of orders.json in the temporary home, whose data path start()
		// made absolute.
		String[] files = { CONF + "logicmetadata.glmd", CONF + "dictionary.gdct", CONF + "demo.gvsb",
				CONF + "lexicon.glxc", new File(home, "orders.json").getPath() };
		// One piece of JSON text per file that must survive a save, matched to files by index.
		String[] parts = { "\"refTableName\":\"customer\"", "\"name\":\"Customer name\"", "\"name\":\"orders\"",
				"\"expression\":\"?1>?2\"", "\"TimeField\":\"odate\"" };
		for (int i = 0; i < files.length; i++) {
			File src = new File(files[i]).getAbsoluteFile();
			whenShown(JDialog.class, choose(src));
			cmd(GCDql.iOPEN);
			assertEquals(sheets[i], dql.getActiveSheet().getClass());
			// saveAs also checks the sheet title, and the second save below then compares two
			// files that the program itself wrote.
			File saved = saveAs(dql, "saved_" + src.getName());
			assertTrue(json(saved), json(saved).contains(parts[i]));
			cmd(GCDql.iCLOSE);
			whenShown(JDialog.class, choose(saved));
			cmd(GCDql.iOPEN);
			assertEquals(saved.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
			// Reopening and saving again must give the same JSON, so nothing is lost on the round
			// trip.
			assertEquals(json(saved), json(saveAs(dql, "again_" + src.getName())));
		}
	}

	@Test(timeout = 60000)
	public void aDataMaintenanceTableSavedAsADottedNameGetsItsExtension() throws Exception {
		final DQL dql = start();
		whenShown(JDialog.class, choose(new File(home, "orders.json")));
		cmd(GCDql.iOPEN);
		// The chosen name has a dot but not the json extension; the sheet title and the file on
		// disk then end in orders.v2.json.
		whenShown(JDialog.class, choose(new File(home, "orders.v2")));
		cmd(GCDql.iSAVEAS);
		File saved = new File(home, "orders.v2.json");
		assertEquals(saved.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
		assertTrue(json(saved), json(saved).contains("\"TimeField\":\"odate\""));
	}

	/** Save as of a sheet read from a cloud writes the local file chosen, and the sheet is local from then on. */
	@Test(timeout = 60000)
	public void aCloudSheetSavedAsIsWrittenLocally() throws Exception {
		final DQL dql = start();
		// This list has no lexicon file, so parts has four entries here, matched by index.
		String[] files = { CONF + "logicmetadata.glmd", CONF + "dictionary.gdct", CONF + "demo.gvsb",
				new File(home, "orders.json").getPath() };
		String[] parts = { "\"refTableName\":\"customer\"", "\"name\":\"Customer name\"", "\"name\":\"orders\"",
				"\"TimeField\":\"odate\"" };
		for (int i = 0; i < files.length; i++) {
			File src = new File(files[i]).getAbsoluteFile();
			whenShown(JDialog.class, choose(src));
			cmd(GCDql.iOPEN);
			ISheetDql sheet = (ISheetDql) dql.getActiveSheet();
			// The sheet is set to the cloud type by hand just before Save As.
			sheet.setType(ISheetDql.TYPE_CLOUD);
			File saved = saveAs(dql, "local_" + src.getName());
			assertEquals(ISheetDql.TYPE_LOCAL, sheet.getType());
			assertTrue(json(saved), json(saved).contains(parts[i]));
		}
	}

	/** Pause stops reading the query log (a pipe fed here); Run goes on from there, in one thread. */
	@Test(timeout = 60000)
	public void aPausedNewWordAnalysisGoesOnWhereItStopped() throws Exception {
		// One-element arrays let the anonymous subclass in runAnalysis hand back the dialog and
		// the map of counts.
		final Map<?, ?>[] counts = new Map[1];
		final DialogNewWordAnalyze[] d = new DialogNewWordAnalyze[1];
		Writer w = runAnalysis(d, counts, new JProgressBar());
		// The thread is read before the pause so its end can be checked; after Run the field is
		// read again for the new one.
		Thread first = part(d[0], "analyzeThread");
		press(d[0], "pauseButton");
		// A word written after the pause must still be counted, which shows the paused reading
		// lost nothing.
		w.write("client\n");
		w.flush();
		// The join waits at most five seconds, and the thread must have ended by then.
		first.join(5000);
		assertFalse(first.isAlive());
		press(d[0], "runButton");
		w.write("revenue\n");
		// Closing the pipe ends its input, so the reading thread can finish and the join below
		// returns.
		w.close();
		((Thread) part(d[0], "analyzeThread")).join(5000);
		// A TreeMap sorts the keys so the string is stable: sales twice from runAnalysis, then
		// client and revenue once each.
		assertEquals("{client=1, revenue=1, sales=2}", String.valueOf(new TreeMap<Object, Object>(counts[0])));
	}

	/**
	 * Stop ends the run, and its progress bar stops and is cleared; a Run after it that an empty
	 * date refuses leaves Run enabled and the timer stopped.
	 */
	@Test(timeout = 60000)
	public void aStoppedNewWordAnalysisStopsItsProgressBar() throws Exception {
		final DialogNewWordAnalyze[] d = new DialogNewWordAnalyze[1];
		JProgressBar bar = new JProgressBar();
		Writer w = runAnalysis(d, new Map[1], bar);
		Thread worker = part(d[0], "analyzeThread");
		// Stop comes after two words have been read, while the reader is waiting on the pipe.
		press(d[0], "stopButton");
		w.write("client\n");
		w.close();
		worker.join(5000);
		assertFalse(worker.isAlive());
		// A short wait for the event thread to run the timer and progress bar updates that follow
		// the thread's end.
		Thread.sleep(300);
		assertFalse(((javax.swing.Timer) part(d[0], "refreshTimer")).isRunning());
		assertEquals(0, bar.getValue());
		assertEquals("", bar.getString());
		((javax.swing.JTextField) part(d[0], "endDateField")).setText("");
		// The end date was just cleared, so the next Run shows one message, which is answered with
		// its first button.
		List<String> msgs = new java.util.ArrayList<String>();
		whenShown(JDialog.class, first(msgs));
		press(d[0], "runButton");
		((Thread) part(d[0], "analyzeThread")).join(5000);
		assertEquals(1, msgs.size());
		assertEquals("true false false", ((JButton) part(d[0], "runButton")).isEnabled() + " "
				+ ((JButton) part(d[0], "pauseButton")).isEnabled() + " "
				+ ((javax.swing.Timer) part(d[0], "refreshTimer")).isRunning());
	}

	/** Runs the analysis of a pipe (the dialog not shown, so the bar given moves) until two words are read. */
	private static Writer runAnalysis(final DialogNewWordAnalyze[] d, final Map<?, ?>[] counts,
			final JProgressBar bar) throws Exception {
		// start() sets home, which the pipe path below needs.
		start();
		final File log = new File(home, "query.pipe");
		// The test is skipped, not failed, where mkfifo cannot make the pipe.
		Assume.assumeTrue(new ProcessBuilder("mkfifo", log.getPath()).start().waitFor() == 0);
		onEdt(new Step() {
			public void run() throws Exception {
				// The subclass keeps the map passed to showNewWords and does nothing in
				// setBarVisible and saveConfig, so the run needs no shown dialog.
				d[0] = new DialogNewWordAnalyze(bar) {
					private static final long serialVersionUID = 1L;

					public void showNewWords(Map c) {
						counts[0] = c;
					}

					public void setBarVisible(boolean visible) {
					}

					public void saveConfig(List files, String fromDate, String toDate) {
					}
				};
				// The only log file is the pipe; the date range covers the dated line written
				// below.
				d[0].setConfig(Arrays.asList(log.getPath()), "2024-01-01", "2024-12-31");
				((JButton) part(d[0], "runButton")).doClick();
			}
		});
		// Opening a FIFO for writing blocks until a reader opens it, so this must come after the
		// Run click that starts the reading thread.
		Writer w = new OutputStreamWriter(new FileOutputStream(log), "UTF-8");
		w.write("20240115\nsales\nsales\n");
		w.flush();
		// Polls off the event thread until the counter reaches two, for the two sales lines.
		while ((Integer) part(d[0], "wordCount") < 2) {
			Thread.sleep(10);
		}
		return w;
	}

	private static void press(final Object dialog, final String button) throws Exception {
		onEdt(new Step() {
			public void run() throws Exception {
				((JButton) part(dialog, button)).doClick();
			}
		});
	}

	/**
	 * Answers the chooser with a file in home and checks that the sheet now carries its path.
	 */
	private static File saveAs(DQL dql, String name) throws Exception {
		File f = new File(home, name);
		whenShown(JDialog.class, choose(f));
		cmd(GCDql.iSAVEAS);
		assertEquals(f.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
		return f;
	}

	/** The file as the program reads it. */
	private static String json(File f) throws Exception {
		// The reader is chosen by extension; any other name, such as the orders.json files, is
		// read as a data maintenance table.
		String p = f.getPath();
		if (p.endsWith(".glmd")) {
			return IOUtil.readLogicMetaData(p).toJsonString();
		} else if (p.endsWith(".gdct")) {
			return IOUtil.readDictionary(p).toJsonString();
		} else if (p.endsWith(".gvsb")) {
			return IOUtil.readVisibility(p).toJsonString();
		} else if (p.endsWith(".glxc")) {
			// The lexicon is written back through IOUtil into bytes and decoded as UTF-8, so it
			// can be compared as text like the others.
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			IOUtil.writeLexiconConfig(out, IOUtil.readLexiconConfig(p));
			return out.toString("UTF-8");
		}
		return IOUtil.readDataMaintenanceTable(p).toJsonString();
	}
}
