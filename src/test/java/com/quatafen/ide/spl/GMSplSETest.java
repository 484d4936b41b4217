/*
 * Each test opens the SE window on a fresh copy of the example home, then runs one menu command on
 * the event thread. It then checks what the dialog left behind: the saved user config, the
 * clipboard, a licence message, or a script's output. Where a command opens a modal dialog,
 * whenShown must be registered before executeCmd, because that call blocks until the dialog closes
 * and only the watcher's timer, still firing inside the modal loop, can answer it. tearDown stops
 * the watchers, disposes every window, resets the IDE globals and deletes the home, so tests share
 * no state.
 */
package com.quatafen.ide.spl;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogSQLEditor;
import com.quatafen.ide.common.dialog.DialogSelectDataSource;
import com.quatafen.ide.spl.dialog.DialogExecCmd;
import com.quatafen.ide.spl.dialog.DialogOptionsSE;

/**
 * The SE commands of the menus (GMSplSE) in the SE window: options, the SQL generator on the
 * example's H2 data source, encryption (refused by the free edition's licence) and the run
 * command dialog.
 */
public class GMSplSETest {
	/**
	 * Temporary copy of examples/ide made for each test; closeAll deletes it afterwards.
	 */
	private File home;

	@Before
	public void setUp() throws Exception {
		home = newHome();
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
	public void optionsAreSaved() throws Exception {
		// The option must start on, as read from the copied config, or unchecking it would prove
		// nothing.
		assertTrue(ConfigOptions.bFuncNotice);
		onEdt(new Step() {
			public void run() {
				whenShown(DialogOptionsSE.class, new Answer() {
					public void answer(Window w) {
						for (JCheckBox cb : findAll((DialogOptionsSE) w, JCheckBox.class)) {
							// The checkbox is matched by its visible label, so renaming the label
							// breaks this test without a compile error.
							if (cb.getText().equals("Show function hints")) {
								cb.setSelected(false);
							}
						}
						button(w, "OK").doClick();
					}
				});
				// This call blocks while the modal dialog is open and returns only after OK is
				// clicked.
				GV.appMenu.executeCmd((short) 110);
			}
		});
		assertFalse(ConfigOptions.bFuncNotice);
		String conf = new String(Files.readAllBytes(new File(home, "config/userconfig.xml").toPath()), "UTF-8");
		assertTrue(conf, conf.contains("bFuncNotice=\"false\""));
		// ConfigOptions is static and closeAll does not reset it, so later tests in the same JVM
		// would otherwise see the option off.
		ConfigOptions.bFuncNotice = Boolean.TRUE;
	}

	@Test(timeout = 60000)
	public void sqlGeneratorOnTheDataSource() throws Exception {
		// A one-element array lets the Answer hand its result back to the test after onEdt
		// returns.
		final String[] sql = new String[1];
		onEdt(new Step() {
			public void run() {
				whenShown(DialogSelectDataSource.class, new Answer() {
					public void answer(Window w) {
						// The editor watcher is registered only once the data source dialog shows,
						// because the editor opens after that dialog's OK.
						whenShown(DialogSQLEditor.class, new Answer() {
							public void answer(Window w) {
								JList<?> tables = find((DialogSQLEditor) w, JList.class, 0);
								int i = 0;
								// This loop has no bound of its own, so it depends on the example
								// data source listing PUBLIC.ORDERS.
								while (!"PUBLIC.ORDERS".equals(tables.getModel().getElementAt(i))) {
									i++;
								}
								tables.setSelectedIndex(i);
								// A double click (click count 2) at (5,5) on the selected table
								// fills the text area, which is read right after.
								tables.dispatchEvent(new MouseEvent(tables, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
								sql[0] = find((DialogSQLEditor) w, JTextArea.class, 0).getText();
								button(w, "Copy").doClick();
							}
						});
						find((DialogSelectDataSource) w, JList.class, 0).setSelectedIndex(0);
						button(w, "OK").doClick();
					}
				});
				GV.appMenu.executeCmd((short) 2321);
			}
		});
		assertEquals("select * from PUBLIC.ORDERS", sql[0]);
		// The clipboard holding the same text shows that Copy worked.
		assertEquals(sql[0], GM.clipBoard(false));
	}

	@Test(timeout = 60000)
	public void encryptionNeedsALicence() throws Exception {
		final List<String> messages = new ArrayList<String>();
		onEdt(new Step() {
			public void run() {
				// The item is hidden from the menu, but executeCmd still runs the command
				// directly.
				assertFalse(GV.appMenu.getMenuItem((short) 2341).isVisible());
				// Any JDialog matches, so the first dialog to show (the message box) is captured,
				// and disposing it ends the modal wait.
				whenShown(JDialog.class, new Answer() {
					public void answer(Window w) {
						messages.add(texts(w));
						w.dispose();
					}
				});
				GV.appMenu.executeCmd((short) 2341);
			}
		});
		assertTrue(messages.toString(), messages.get(0).contains("The serial number does not allow encryption."));
	}

	@Test(timeout = 60000)
	public void runCommandRunsTheScript() throws Exception {
		final DialogExecCmd[] dialog = new DialogExecCmd[1];
		onEdt(new Step() {
			public void run() throws Exception {
				GV.appFrame.openSheetFile(new File(home, "calc.splx").getPath());
				// executeCmd returns while this dialog is still showing, so it is found by
				// scanning the windows rather than with whenShown.
				GV.appMenu.executeCmd((short) 2313);
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof DialogExecCmd) {
						dialog[0] = (DialogExecCmd) w;
					}
				}
				assertTrue(texts(dialog[0]).contains(new File(home, "calc.splx").getPath()));
				button(dialog[0], "Run").doClick();
			}
		});
		// The output arrives after Run returns, so it is polled off the event thread: at most 200
		// × 50 ms = 10 s until "exit" appears.
		JTextArea out = find(dialog[0], JTextArea.class, 0);
		for (int i = 0; i < 200 && !out.getText().contains("exit"); i++) {
			Thread.sleep(50);
		}
		// The exact text is the script's printed value followed by the exit line.
		assertEquals("74.0\nexit 0\n", out.getText());
	}
}
