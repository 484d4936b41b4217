package com.quatafen.ide.spl.control;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.RalbetixDesk;
import com.quatafen.util.CellSetUtil;

/**
 * Copy to Excel and paste from Excel of the desktop window (its system settings turn the office
 * add-in commands on): the cells become one formula, quotes doubled and the text cut into parts
 * of 240 characters; pasted back they are the same cells.
 */
public class SplEditorSETest {
	private File home;

	@Before
	public void setUp() throws Exception {
		home = newHome();
		RalbetixDesk.loadSystemConfig();
	}

	@After
	public void tearDown() throws Exception {
		closeAll(home);
	}

	@Test(timeout = 60000)
	public void excelCopyAndPasteBack() throws Exception {
		final StringBuilder longExp = new StringBuilder("=1");
		for (int i = 0; i < 150; i++) {
			longExp.append("+1");
		}
		final List<String> messages = new ArrayList<String>();
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixDesk(""));
				GV.appMenu.executeCmd((short) 5);
				assertNotNull(GV.appMenu.getMenuItem((short) 2116));
				assertNotNull(GV.appMenu.getMenuItem((short) 2129));
				type(1, 1, "100");
				type(1, 3, "=\"Ro\"+\"me\"");
				type(2, 2, "=A1*2");
				type(4, 1, longExp.toString());
				GV.appMenu.executeCmd((short) 2116); // copy to Excel
			}
		});
		String formula = GM.clipBoard(false);
		String cells = "100\t\t=\"\"Ro\"\"+\"\"me\"\"\n\t=A1*2\t\n\t\t\n" + longExp + "\t\t";
		// the office add-in alone names the function SPL.X
		String quoted = "\"" + cells + "\"";
		String expected = "=SPL.X(" + quoted.substring(0, 240) + "\\\",\"" + quoted.substring(240) + ")";
		assertEquals(expected, formula);
		final PgmCellSet source = cellSet();

		onEdt(new Step() {
			public void run() throws Exception {
				GV.appMenu.executeCmd((short) 5);
				// the whole formula: its name is refused
				whenShown(JDialog.class, new Answer() {
					public void answer(Window w) {
						messages.add(texts(w));
						w.dispose();
					}
				});
				GV.appMenu.executeCmd((short) 2129);
				assertEquals(null, cellSet().getCell(1, 1).getExpString());
				// the text of the formula from its first quote
				GM.clipBoard(GM.clipBoard(false).substring(GM.clipBoard(false).indexOf('"')));
				GV.appMenu.executeCmd((short) 2129);
			}
		});
		assertTrue(messages.toString(), messages.get(0).contains("The clipboard holds no formula of SPL.X."));
		assertEquals(CellSetUtil.toString(source), CellSetUtil.toString(cellSet()));
	}

	@Test(timeout = 60000)
	public void aSwapWithATargetThatOverlapsTheCutCellsIsRefused() throws Exception {
		final List<String> messages = new ArrayList<String>();
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixDesk(""));
				GV.appMenu.executeCmd((short) 5);
				type(1, 1, "a");
				type(2, 1, "b");
				type(3, 1, "c");
				click(1, 1);
				ContentPanel cp = sheet().splControl.getContentPanel();
				cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.SHIFT_DOWN_MASK, 5, ContentPanel.ROW_HEIGHT + 5, 1, false, MouseEvent.BUTTON1));
				GV.appMenu.executeCmd((short) 1121); // cut A1:A2
				click(2, 1); // the target A2:A3 shares A2 with them
				whenShown(JDialog.class, new Answer() {
					public void answer(Window w) {
						messages.add(texts(w));
						w.dispose();
					}
				});
				((SplEditorSE) sheet().splEditor).swapCell();
			}
		});
		assertTrue(messages.toString(), messages.toString().contains("The target overlaps the cut cells."));
		PgmCellSet cs = cellSet();
		assertEquals("a b c", cs.getCell(1, 1).getExpString() + " " + cs.getCell(2, 1).getExpString() + " "
				+ cs.getCell(3, 1).getExpString());
	}
}
