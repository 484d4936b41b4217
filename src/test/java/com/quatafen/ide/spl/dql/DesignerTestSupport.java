package com.quatafen.ide.spl.dql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import com.quatafen.app.common.Section;
import com.quatafen.dm.Env;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;

/**
 * Starts the DQL designer as DQL.main does after its licence check (SPL.check, which offline ends
 * the program), on a copy of examples/designer whose paths (main path, database script, data path
 * of orders.json) are made absolute; modal dialogs are answered while they show.
 */
public class DesignerTestSupport {
	public interface Step {
		void run() throws Exception;
	}

	public interface Answer {
		void answer(Window w) throws Exception;
	}

	public static final String CONF = "examples/dql/ralbetix-services/sales/conf/";

	public static File home;

	private static String oldHome, oldMainPath;

	private static com.quatafen.app.config.BrirotecConfig oldConfig;

	/** The designer window on a new copy of examples/designer. */
	public static DQL start() throws Exception {
		home = Files.createTempDirectory("dql-home").toFile();
		copy(new File("examples/designer"), home);
		for (String name : new String[] { "config/brirotecConfig.xml", "orders.json" }) {
			File f = new File(home, name);
			String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			text = text.replace("../dql/data", new File("examples/dql/data").getAbsolutePath()).replace("'shop.sql'",
					"'" + new File("examples/designer/shop.sql").getAbsolutePath() + "'");
			Files.write(f.toPath(), text.getBytes("UTF-8"));
		}
		oldHome = System.getProperty("start.home");
		oldMainPath = Env.getMainPath();
		oldConfig = GV.config;
		System.setProperty("start.home", home.getPath());
		ConfigFile.setFileName(null);
		com.quatafen.ide.common.ConfigFile.setFileName(null);
		// what DQL.main does before the check
		GMDql.setOptionLocale();
		GV.config = ConfigUtilIde.loadConfig(true);
		try {
			ConfigOptions.load(false);
		} catch (Throwable t) {
			throw new Exception(t);
		}
		Env.setMainPath(GV.config.getMainPath());
		ConfigFile sys = ConfigFile.getSystemConfigFile();
		GVDql.isVisiblityEnabled = Boolean.parseBoolean(sys.getAttrValue("isVisiblityEnabled"));
		GVDql.isLexiconEnabled = Boolean.parseBoolean(sys.getAttrValue("isLexiconEnabled"));
		GVDql.isDataMaintenanceEnabled = Boolean.parseBoolean(sys.getAttrValue("isDataMaintenanceEnabled"));
		GVDql.fileExtNames = new Section(GMDql.getFileExts());
		final DQL[] frame = new DQL[1];
		onEdt(new Step() {
			public void run() throws Exception {
				try {
					frame[0] = DQL.main0(new String[0]);
				} catch (Exception e) {
					throw e;
				} catch (Throwable t) {
					throw new Exception(t);
				}
				frame[0].setVisible(true);
			}
		});
		return frame[0];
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

	private static final List<Timer> WATCHERS = new ArrayList<Timer>();

	/** Closes the windows and forgets the designer's global state. */
	public static void closeAll() throws Exception {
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
		GVDql.appFrame = null;
		GVDql.activeSheet = null;
		GVDql.appMenu = null;
		GVDql.appTool = null;
		GVDql.toolWin = null;
		GVDql.fileTree = null;
		GVDql.allFrames.clear();
		GV.dsModel = null;
		GV.config = oldConfig;
		GMDql.gmldfile = null;
		ConfigFile.setFileName(null);
		com.quatafen.ide.common.ConfigFile.setFileName(null);
		Env.setMainPath(oldMainPath);
		if (oldHome == null) {
			System.clearProperty("start.home");
		} else {
			System.setProperty("start.home", oldHome);
		}
		if (home != null) {
			delete(home);
			home = null;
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

	/** Runs the step on the event thread, as menu commands run. */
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

	/** A command of the menus and tool bars, on the event thread. */
	public static void cmd(final short id) throws Exception {
		onEdt(new Step() {
			public void run() throws Exception {
				GMDql.executeCmd(id);
			}
		});
	}

	/** Answers the next window of the type that shows (a modal dialog of the command that follows). */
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

	/** Answers a file chooser with the file. */
	public static Answer choose(final File f) {
		return new Answer() {
			public void answer(Window w) {
				JFileChooser fc = findAll(w, JFileChooser.class).get(0);
				if (fc.isMultiSelectionEnabled()) {
					fc.setSelectedFiles(new File[] { f });
				} else {
					fc.setSelectedFile(f);
				}
				fc.approveSelection();
			}
		};
	}

	/** Keeps the texts of a message or question and presses its first button (OK, Yes). */
	public static Answer first(final List<String> texts) {
		return new Answer() {
			public void answer(Window w) {
				texts.add(texts(w));
				findAll(w, javax.swing.JButton.class).get(0).doClick();
			}
		};
	}

	/** The texts of the labels, fields and buttons of a window. */
	public static String texts(Container w) {
		StringBuilder sb = new StringBuilder();
		for (Component c : findAll(w, Component.class)) {
			String s = c instanceof JLabel ? ((JLabel) c).getText()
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

	/** A part of a window or panel, by the name of its field. */
	@SuppressWarnings("unchecked")
	public static <T> T part(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Clicks a node of a designer tree, as the mouse does. */
	public static void click(JTree tree, DqlTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		tree.expandPath(path.getParentPath());
		Rectangle r = tree.getPathBounds(path);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
				r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
	}
}
