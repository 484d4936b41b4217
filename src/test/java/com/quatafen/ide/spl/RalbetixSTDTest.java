package com.quatafen.ide.spl;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dialog.DialogInputPassword;

/**
 * The standard edition window, built as RalbetixSTD.main builds it after the licence check: its
 * own open asks the password of an encrypted script (examples/ide/secret.splx, password demo); a
 * wrong one is refused with the program's message.
 */
public class RalbetixSTDTest {
	private File home;

	@Before
	public void setUp() throws Exception {
		home = newHome();
		RalbetixSTD.loadSystemConfig();
	}

	@After
	public void tearDown() throws Exception {
		closeAll(home);
	}

	@Test(timeout = 60000)
	public void encryptedScriptAsksItsPassword() throws Exception {
		final File secret = new File(home, "secret.splx");
		final List<String> messages = new ArrayList<String>();
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixSTD(""));
				assertTrue(GV.appMenu instanceof MenuBaseEE);
				assertNotNull(GV.appMenu.getMenuItem((short) 2301)); // container login
				openWithPassword(secret, "nope", messages);
				assertEquals(null, GV.appSheet);
				openWithPassword(secret, "demo", messages);
				assertTrue(sheet() instanceof SheetSplEE);
				assertEquals(secret.getAbsolutePath(), sheet().getSheetTitle());
			}
		});
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("The password of the script is wrong."));
		runAndWait(2, 2);
		assertEquals(43, ((Number) cellSet().getCell(2, 2).getValue()).intValue());
	}

	/** File > Open of the file; the password dialog is answered, a message is kept. */
	private static void openWithPassword(final File f, final String psw, final List<String> messages) {
		whenShown(JDialog.class, new Answer() {
			public void answer(Window w) throws Exception {
				whenShown(DialogInputPassword.class, new Answer() {
					public void answer(Window w) throws Exception {
						whenShown(JDialog.class, new Answer() {
							public void answer(Window w) {
								if (find(w, JOptionPane.class, 0) != null) {
									messages.add(texts(w));
								}
								w.dispose();
							}
						});
						password(psw).answer(w);
					}
				});
				choose(f).answer(w);
			}
		});
		GV.appMenu.executeCmd((short) 10);
	}
}
