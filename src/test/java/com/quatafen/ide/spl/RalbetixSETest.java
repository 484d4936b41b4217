/*
 * This test covers an SE-window session from start to finish. It checks the built window, then
 * creates a sheet, types three cells, runs it and checks the values. It saves the sheet through
 * Save As, closes it, reopens it and runs it again. Last, it opens and runs a text-form script.
 * Each GUI step runs inside onEdt, while runAndWait runs off the event thread and polls until the
 * target cell has a value.
 */
package com.quatafen.ide.spl;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.common.GV;

/**
 * The SE window, built as RalbetixSE.main builds it after the licence check: a new sheet, typed
 * cells run and shown, saved through the menu and opened back.
 */
public class RalbetixSETest {
	/**
	 * Temporary copy of examples/ide for each test; tearDown deletes it.
	 */
	private File home;

	@Before
	public void setUp() throws Exception {
		home = newHome();
	}

	@After
	public void tearDown() throws Exception {
		closeAll(home);
	}

	@Test(timeout = 60000)
	public void newSheetRunsSavesAndOpens() throws Exception {
		final File saved = new File(home, "mine.splx");
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixSE(""));
				assertTrue(GV.appMenu instanceof MenuBaseSE);
				assertNotNull(GV.appMenu.getMenuItem((short) 2321)); // SQL generator
				// The tool bar has components and the file tree lists calc.splx from the copied
				// home.
				assertTrue(GVSpl.appTool.getComponentCount() > 0);
				assertTrue(treeFiles().contains("calc.splx"));
				GV.appMenu.executeCmd((short) 5); // new
				assertTrue(sheet() instanceof SheetSplSE);
				assertTrue(GV.appMenu instanceof MenuSplSE);
				// Cells are typed as a user would: A1=12, B1=A1*3=36, A2=B1-A1/4=36-3=33.
				type(1, 1, "12");
				type(1, 2, "=A1*3");
				type(2, 1, "=B1-A1/4");
			}
		});
		// This waits for A2, the last cell to compute.
		runAndWait(2, 1);
		onEdt(new Step() {
			public void run() throws Exception {
				// Clicking B1 makes it the active cell, so the value panel shows its id and value.
				click(1, 2);
				assertEquals("B1", GVSpl.panelValue.tableValue.getCellId());
				assertEquals(36, ((Number) GVSpl.panelValue.tableValue.getValue()).intValue());
				assertEquals(33.0, ((Number) cellSet().getCell(2, 1).getValue()).doubleValue(), 0);
				// The chosen name has no extension; the test expects the save to write mine.splx.
				whenShown(java.awt.Dialog.class, choose(new File(home, "mine")));
				GV.appMenu.executeCmd((short) 55); // save as
				GV.appMenu.executeCmd((short) 25); // close
			}
		});
		// The saved file holds one line per row, with cells separated by tabs.
		String[] lines = new String(Files.readAllBytes(saved.toPath()), "UTF-8").split("\n");
		assertTrue(lines[0], lines[0].startsWith("12\t=A1*3\t"));
		assertTrue(lines[1], lines[1].startsWith("=B1-A1/4\t"));
		onEdt(new Step() {
			public void run() throws Exception {
				// After Close no sheet is active.
				assertEquals(null, GV.appSheet);
				whenShown(java.awt.Dialog.class, choose(saved));
				GV.appMenu.executeCmd((short) 10); // open
				assertEquals(saved.getAbsolutePath(), sheet().getSheetTitle());
				assertEquals("=A1*3", cellSet().getCell(1, 2).getExpString());
			}
		});
		runAndWait(2, 1);
		assertEquals(33.0, ((Number) cellSet().getCell(2, 1).getValue()).doubleValue(), 0);

		// a script in text form
		onEdt(new Step() {
			public void run() throws Exception {
				GV.appFrame.openSheetFile(new File(home, "sums.spl").getPath());
			}
		});
		runAndWait(2, 3);
		// sums.spl must compute 30 in C2.
		assertEquals(30, ((Number) cellSet().getCell(2, 3).getValue()).intValue());
	}

	/** The names of the files the tree shows under its main path. */
	private static java.util.List<String> treeFiles() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Every tree node is walked and the last part of its path is kept, so folders appear as
		// well as files.
		java.util.Enumeration<?> e = GV.fileTree.getRoot().depthFirstEnumeration();
		while (e.hasMoreElements()) {
			names.add(new File(String.valueOf(((javax.swing.tree.DefaultMutableTreeNode) e.nextElement()).getUserObject())).getName());
		}
		return names;
	}
}
