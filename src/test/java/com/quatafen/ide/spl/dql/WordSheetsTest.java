/*
 * Drives the DQL designer through its dictionary, visibility and lexicon sheets and checks the
 * files they save. Each test gets a fresh designer on a temporary copy of examples/designer from
 * start(), and closeAll disposes every window, restores the globals and deletes that copy.
 * Commands run on the event thread through cmd or a sheet's executeCmd. A modal dialog that a
 * command shows is answered by a watcher armed with whenShown before the command, because the
 * command's invokeAndWait does not return while the dialog is open. Results are checked by saving
 * with Save As into the temporary home and searching the saved text.
 */
package com.quatafen.ide.spl.dql;

import static com.quatafen.ide.spl.dql.DesignerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.JTableEx;
import com.quatafen.ide.spl.dql.base.PanelNewWord;
import com.quatafen.ide.spl.dql.dialog.DialogNewWordAnalyze;

/**
 * The dictionary, visibility and lexicon sheets: items added, edited and removed are saved; the
 * new-word analysis counts the words of a query log whose date lies in the range.
 */
public class WordSheetsTest {
	private DQL dql;

	@Before
	public void setUp() throws Exception {
		dql = start();
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Returns the sheet that the open made active; onEdt has waited for the open before the cast
	 * runs. A name starting with "." (such as ".gvsb") is passed as it stands, and any other path
	 * is made absolute against the working directory.
	 */
	private ISheetDql open(final String file) throws Exception {
		onEdt(new Step() {
			public void run() {
				dql.openSheetFile(file.startsWith(".") ? file : new File(file).getAbsolutePath());
			}
		});
		return (ISheetDql) dql.getActiveSheet();
	}

	/** Clicks the node and runs the command, answering its question with Yes. */
	private static void onNode(final ISheetDql sheet, final String tree, final int child, short cmd) throws Exception {
		// The node is the child at the given index of the root of the sheet's JTree field named by
		// tree. It is clicked as the mouse does, so the sheet selects it before the command runs.
		onEdt(new Step() {
			public void run() throws Exception {
				JTree t = part(sheet, tree);
				click(t, (DqlTreeNode) ((DqlTreeNode) t.getModel().getRoot()).getChildAt(child));
			}
		});
		// Armed before cmd so the command's dialog has something to press its first button;
		// otherwise cmd would stay blocked until the test's timeout.
		whenShown(JDialog.class, first(new ArrayList<String>()));
		cmd(cmd);
	}

	/**
	 * Saves the active sheet under name in the temporary home through the Save As file chooser,
	 * then returns the written file read as UTF-8.
	 */
	private static String saveAs(String name) throws Exception {
		File f = new File(home, name);
		whenShown(JDialog.class, choose(f));
		cmd(GCDql.iSAVEAS);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test(timeout = 60000)
	public void itemsAreAddedEditedAndRemoved() throws Exception {
		final ISheetDql dict = open(CONF + "dictionary.gdct");
		cmd((short) 4113);
		onEdt(new Step() {
			public void run() throws Exception {
				Object p = part(dict, "tablePanel");
				((JTextField) part(p, "nameField")).setText("Cities");
				((JTextField) part(p, "objectField")).setText("customer");
				dict.executeCmd((short) 4121);
				((JTableEx) part(part(p, "fieldPanel"), "tableField")).data.setValueAt("Town", 0, 1);
			}
		});
		// The command runs on the second child of the table tree and is answered Yes; the check
		// below expects "Orders" gone and "Customers" kept.
		onNode(dict, "tableTree", 1, (short) 4115);
		String gdct = saveAs("d.gdct");
		assertTrue(gdct, gdct.contains("\"name\":\"Cities\",\"objectName\":\"customer\"") && gdct.contains("\"name\":\"Town\""));
		assertTrue(gdct, gdct.contains("Customers") && !gdct.contains("Orders"));

		final ISheetDql vis = open(".gvsb");
		// Both tables are added as invisible. After the command on child 1, the saved file keeps
		// only "city", with visible 0.
		for (final String name : new String[] { "city", "orders" }) {
			cmd((short) 4113);
			onEdt(new Step() {
				public void run() throws Exception {
					Object p = part(vis, "tablePanel");
					((JTextField) part(p, "tfTableName")).setText(name);
					((JRadioButton) part(p, "rbInvisible")).doClick();
				}
			});
		}
		onNode(vis, "tree", 1, (short) 4115);
		String gvsb = saveAs("v.gvsb");
		assertTrue(gvsb, gvsb.contains("[{\"invisibleFieldList\":[],\"visible\":0,\"name\":\"city\"") && !gvsb.contains("orders"));

		final ISheetDql lex = open(CONF + "lexicon.glxc");
		// Row 2 gets "please" and row 0 is selected before the command answered Yes. The saved
		// list must then be exactly "the" followed by "please".
		onEdt(new Step() {
			public void run() throws Exception {
				click((JTree) part(lex, "tree"), (DqlTreeNode) part(lex, "uselessRoot"));
				lex.executeCmd((short) 4121);
				JTableEx t = part(part(lex, "uselessPanel"), "table");
				t.data.setValueAt("please", 2, 1);
				t.selectRow(0);
			}
		});
		whenShown(JDialog.class, first(new ArrayList<String>()));
		cmd((short) 4123);
		String glxc = saveAs("l.glxc");
		assertTrue(glxc, glxc.contains("\"uselessWordList\":[{\"name\":\"the\"},{\"name\":\"please\"}]"));
	}

	@Test(timeout = 60000)
	public void aGroupWhoseWordsAreAllDeletedIsSavedWithoutThem() throws Exception {
		final ISheetDql lex = open(CONF + "lexicon.glxc");
		// Holds the measure panel across both event-thread steps, so the delete acts on the same
		// panel whose word was saved in m1.glxc.
		final Object[] panel = new Object[1];
		onEdt(new Step() {
			public void run() throws Exception {
				click((JTree) part(lex, "tree"), (DqlTreeNode) part(lex, "measureRoot"));
				lex.executeCmd((short) 4121);
				panel[0] = part(lex, "measurePanel");
				((JTableEx) part(panel[0], "tableSchema")).data.setValueAt("size", 0, 1);
				((JButton) part(panel[0], "addButton")).doClick();
				((JTableEx) part(panel[0], "tableWord")).data.setValueAt("big", 0, 1);
			}
		});
		String before = saveAs("m1.glxc");
		// Armed before the step whose deleteButton click shows the question, which is then
		// answered Yes.
		whenShown(JDialog.class, first(new ArrayList<String>()));
		onEdt(new Step() {
			public void run() throws Exception {
				((JTableEx) part(panel[0], "tableWord")).selectRow(0);
				((JButton) part(panel[0], "deleteButton")).doClick();
			}
		});
		String after = saveAs("m2.glxc");
		assertTrue(before, before.contains("\"name\":\"big\""));
		assertTrue(after, after.contains("\"type\":\"size\"") && !after.contains("\"name\":\"big\""));
	}

	@Test(timeout = 60000)
	public void newWordsAreCountedFromTheQueryLogOfTheDates() throws Exception {
		final SheetLexicon lex = (SheetLexicon) open(CONF + "lexicon.glxc");
		final PanelNewWord panel = part(lex, "newWordPanel");
		final JTableEx words = part(panel, "table");
		assertEquals("[client 1, revenue 2, sales 3]", analyze(lex, panel, words, "2024-01-01"));
		// the log is dated 2024-01-15: out of the range, it is not read
		assertEquals("[]", analyze(lex, panel, words, "2024-02-01"));
	}

	/**
	 * Runs the new-word analysis on examples/designer/query.log for the range from the given date
	 * to 2024-12-31. It returns the table rows, each as column 1, a space and column 2, for
	 * example "[client 1, revenue 2, sales 3]".
	 */
	private static String analyze(final SheetLexicon lex, final PanelNewWord panel, final JTableEx words,
			final String from) throws Exception {
		final File log = new File("examples/designer/query.log").getAbsoluteFile();
		// whenShown adds the dialog to shown before answering it, which is how its analyzeThread
		// is reached after the click.
		final List<Window> shown = whenShown(DialogNewWordAnalyze.class, new Answer() {
			public void answer(Window w) throws Exception {
				((DialogNewWordAnalyze) w).setConfig(Arrays.asList(log.getPath()), from, "2024-12-31");
				((JButton) part(w, "runButton")).doClick();
			}
		});
		// The analyzeButton click shows the dialog answered above. The join after this step waits
		// at most five seconds for the dialog's analysis thread, so the rows are read after it
		// ends or the wait runs out.
		onEdt(new Step() {
			public void run() throws Exception {
				click((JTree) part(lex, "tree"), (DqlTreeNode) part(lex, "newWordRoot"));
				((JButton) part(panel, "analyzeButton")).doClick();
			}
		});
		((Thread) part(shown.get(0), "analyzeThread")).join(5000);
		final List<String> rows = new ArrayList<String>();
		onEdt(new Step() {
			public void run() {
				// Rows are read on the event thread, like every other step that touches the table.
				for (int r = 0; r < words.getRowCount(); r++) {
					rows.add(words.data.getValueAt(r, 1) + " " + words.data.getValueAt(r, 2));
				}
			}
		});
		return rows.toString();
	}
}
