package com.quatafen.ide.spl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.control.ContentPanel;

/**
 * Drives the IDE windows in tests: the windows start behind the licence check (SPL.check, which
 * offline ends the program), from a copy of examples/ide as start.home; modal dialogs are
 * answered while they show.
 */
public class IdeTestSupport {
	public interface Step {
		void run() throws Exception;
	}

	public interface Answer {
		void answer(Window w) throws Exception;
	}

	/** A copy of examples/ide, the start.home of the window; its settings are read anew. */
	public static File newHome() throws IOException {
		File home = Files.createTempDirectory("ide-home").toFile();
		copy(new File("examples/ide"), home);
		System.setProperty("start.home", home.getPath());
		ConfigFile.setFileName(null);
		GV.config = null;
		GV.dsModel = null;
		GV.fileTree = null;
		GV.lastDirectory = home.getPath();
		SPL.mainInit();
		return home;
	}

	private static void copy(File from, File to) throws IOException {
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdirs();
				copy(f, t);
			} else {
				Files.copy(f.toPath(), t.toPath());
			}
		}
	}

	/** Shows the frame as the start after the check does. */
	public static <T extends SPL> T show(T frame) {
		IDEBase.initLNF();
		IDEBase.showFrame(frame);
		return frame;
	}

	private static final List<Timer> WATCHERS = new ArrayList<Timer>();

	/** Closes the windows and forgets the global state of the IDE. */
	public static void closeAll(File home) throws Exception {
		onEdt(new Step() {
			public void run() {
				for (Timer t : WATCHERS) {
					t.stop();
				}
				WATCHERS.clear();
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
		GV.appFrame = null;
		GV.appSheet = null;
		GV.appMenu = null;
		GV.fileTree = null;
		GV.toolWin = null;
		GV.toolBarProperty = null;
		GV.dsModel = null;
		GV.config = null;
		System.clearProperty("start.home");
		GV.allFrames.clear();
		GVSpl.cellSelection = null;
		GVSplSE.isDesktop = false;
		GVSplSE.isOfficeAddinEnabled = Boolean.FALSE;
		GVSplSE.isExcelXllEnabled = Boolean.FALSE;
		GVSplEE.isAIOEnabled = Boolean.FALSE;
		ConfigFile.setFileName(null);
		if (home != null) {
			delete(home);
		}
	}

	private static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null) {
			for (File c : fs) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Runs the step on the event thread (menu commands run there). */
	public static void onEdt(final Step step) throws Exception {
		final Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					step.run();
				} catch (Exception e) {
					err[0] = e;
				}
			}
		});
		if (err[0] != null) {
			throw err[0];
		}
	}

	/**
	 * Answers the next window of the type that shows (a modal dialog opened by the command that
	 * follows); what it found is kept in the returned list.
	 */
	public static List<Window> whenShown(final Class<? extends Window> type, final Answer answer) {
		final List<Window> seen = new ArrayList<Window>();
		final Timer t = new Timer(50, null);
		WATCHERS.add(t);
		t.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && type.isInstance(w) && !seen.contains(w)) {
						t.stop();
						seen.add(w);
						try {
							answer.answer(w);
						} catch (Exception x) {
							x.printStackTrace();
							w.dispose();
						}
						return;
					}
				}
			}
		});
		t.start();
		return seen;
	}

	/** Answers a file chooser (open or save) with the file. */
	public static Answer choose(final File f) {
		return new Answer() {
			public void answer(Window w) {
				JFileChooser fc = find(w, JFileChooser.class, 0);
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		};
	}

	/** Answers a password dialog with the password. */
	public static Answer password(final String psw) {
		return new Answer() {
			public void answer(Window w) {
				for (JPasswordField pf : findAll(w, JPasswordField.class)) {
					pf.setText(psw);
				}
				button(w, "OK").doClick();
			}
		};
	}

	/** The texts of the labels, fields and buttons of a window. */
	public static String texts(Container w) {
		StringBuilder sb = new StringBuilder();
		for (Component c : findAll(w, Component.class)) {
			String s = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText()
					: c instanceof JTextComponent ? ((JTextComponent) c).getText()
							: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
			if (s != null && s.length() > 0) {
				sb.append(s).append('\n');
			}
		}
		return sb.toString();
	}

	public static AbstractButton button(Container w, String text) {
		for (AbstractButton b : findAll(w, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text + " in\n" + texts(w));
	}

	public static <T> T find(Container c, Class<T> type, int index) {
		List<T> l = findAll(c, type);
		if (l.size() <= index) {
			throw new AssertionError("no " + type.getSimpleName() + " " + index + " in\n" + texts(c));
		}
		return l.get(index);
	}

	public static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		collect(c, type, list);
		return list;
	}

	private static <T> void collect(Container c, Class<T> type, List<T> list) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				list.add(type.cast(x));
			}
			if (x instanceof Container) {
				collect((Container) x, type, list);
			}
		}
	}

	/** The active sheet. */
	public static SheetSpl sheet() {
		return (SheetSpl) GV.appSheet;
	}

	public static PgmCellSet cellSet() {
		return (PgmCellSet) sheet().getCellSet();
	}

	/** Clicks the cell of the active sheet's grid (it becomes the active cell). */
	public static void click(int row, int col) {
		ContentPanel cp = sheet().splControl.getContentPanel();
		cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				(col - 1) * ContentPanel.COL_WIDTH + 5, (row - 1) * ContentPanel.ROW_HEIGHT + 5, 1, false,
				MouseEvent.BUTTON1));
	}

	/** Types the text into the cell as a user does: a click, the keys, Enter. */
	public static void type(int row, int col, String text) {
		click(row, col);
		ContentPanel cp = sheet().splControl.getContentPanel();
		Component target = cp;
		for (char ch : text.toCharArray()) {
			target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, ch));
			target = find(cp, JTextComponent.class, 0);
		}
		target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_ENTER, '\n'));
	}

	/** Runs the active sheet from the menu and waits until the cell has a value. */
	public static void runAndWait(int row, int col) throws Exception {
		onEdt(new Step() {
			public void run() {
				GV.appMenu.executeCmd((short) 1221);
			}
		});
		for (int i = 0; i < 100 && cellSet().getCell(row, col).getValue() == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
	}
}
