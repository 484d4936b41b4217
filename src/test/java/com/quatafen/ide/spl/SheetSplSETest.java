/*
 * Drives the script window through its menu commands on the event thread, and answers each modal
 * dialog with a handler registered just before the command that shows it. The first test sets a
 * password, has the chooser write the script to a second file and reopens that file. It then
 * checks that the execute-only flag, the editable flag of the content panel and the label of
 * command 2141 change together as a wrong and then the right password is entered. The second test
 * gives two unreadable files to command 10 and keeps the text of each message dialog.
 */
package com.quatafen.ide.spl;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.dialog.DialogPassword;

/**
 * The password of a script (Tool > Password of SheetSplSE): a script saved with one opens locked,
 * a wrong password leaves it locked, the right one unlocks it; files that are no script are
 * refused with the program's messages.
 */
public class SheetSplSETest {
	/**
	 * A temporary home made fresh for each test by newHome and removed by closeAll in tearDown.
	 */
	private File home;

	@Before
	public void setUp() throws Exception {
		home = newHome();
		// The window is built and shown on the event thread, like every later step here that
		// touches Swing.
		onEdt(new Step() {
			public void run() {
				show(new RalbetixSE(""));
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		closeAll(home);
	}

	@Test(timeout = 60000)
	public void passwordLocksTheScript() throws Exception {
		final File locked = new File(home, "locked.splx");
		onEdt(new Step() {
			public void run() throws Exception {
				GV.appFrame.openSheetFile(new File(home, "calc.splx").getPath());
				// The handler is registered before the command, so it is already waiting when the
				// modal dialog blocks executeCmd; every whenShown below follows this order.
				whenShown(DialogPassword.class, password("pw1"));
				GV.appMenu.executeCmd((short) 2141);
				assertEquals("Password...", GV.appMenu.getMenuItem((short) 2141).getText());
				// The chooser that the next commands show is answered with locked.splx, so the
				// file reopened below is the one those commands produced.
				whenShown(JDialog.class, choose(locked));
				GV.appMenu.executeCmd((short) 55);
				GV.appMenu.executeCmd((short) 25);

				GV.appFrame.openSheetFile(locked.getPath());
				assertTrue(cellSet().isExecuteOnly());
				assertFalse(sheet().splControl.getContentPanel().isEditable());
				assertEquals("Enter Password...", GV.appMenu.getMenuItem((short) 2141).getText());
				// A wrong password, so none of the flags checked next may change.
				whenShown(DialogInputPassword.class, password("pw2"));
				GV.appMenu.executeCmd((short) 2141);
				assertTrue(cellSet().isExecuteOnly());
				assertFalse(sheet().splControl.getContentPanel().isEditable());
				whenShown(DialogInputPassword.class, password("pw1"));
				GV.appMenu.executeCmd((short) 2141);
				assertFalse(cellSet().isExecuteOnly());
				assertTrue(sheet().splControl.getContentPanel().isEditable());
				assertEquals("Password...", GV.appMenu.getMenuItem((short) 2141).getText());
			}
		});
	}

	@Test(timeout = 60000)
	public void filesThatAreNoScript() throws Exception {
		final File bin = new File(home, "image.splx");
		// Bytes that cannot be read as a script, written under the script extension, so the
		// message expected for this file differs from the one for orders.txt.
		Files.write(bin.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 13 });
		final List<String> messages = new ArrayList<String>();
		onEdt(new Step() {
			public void run() throws Exception {
				for (File f : new File[] { bin, new File(home, "orders.txt") }) {
					// The inner handler is registered from inside the outer one, so it starts
					// looking only once the chooser has been found, and it then catches the
					// message that follows the choice.
					whenShown(JDialog.class, new Answer() {
						public void answer(Window w) throws Exception {
							whenShown(JDialog.class, new Answer() {
								public void answer(Window w) {
									messages.add(texts(w));
									w.dispose();
								}
							});
							choose(f).answer(w);
						}
					});
					GV.appMenu.executeCmd((short) 10);
				}
			}
		});
		// No sheet is left open after both refusals.
		assertEquals(null, GV.appSheet);
		assertTrue(messages.get(0), messages.get(0).contains("The file is not a script."));
		assertTrue(messages.get(1), messages.get(1).contains("This window cannot open " + new File(home, "orders.txt").getPath() + "."));
	}
}
