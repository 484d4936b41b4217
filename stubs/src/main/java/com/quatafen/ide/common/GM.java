// Stand-in for the missing IDE framework: helper methods of the IDE screens (messages, file dialogs, layout, clipboard, database lists).
package com.quatafen.ide.common;

import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GM {
	private static MessageManager mm = IdeCommonMessage.get();

	// ---------------------------------------------------------------- layout

	public static GridBagConstraints getGBC(int row, int col) {
		return getGBC(row, col, false, false);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return getGBC(row, col, hFill, false);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill) {
		return getGBC(row, col, hFill, vFill, 3, 3);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap) {
		return getGBC(row, col, hFill, vFill, hGap, 3);
	}

	/**
	 * Constraints of the cell at row, col. A filled direction takes the spare room (weight 1); a
	 * vertical fill fills the cell's width too, so a caller that sets weightx itself gets it used.
	 */
	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap, int vGap) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.gridx = col;
		if (vFill) {
			gbc.fill = GridBagConstraints.BOTH;
		} else if (hFill) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
		} else {
			gbc.fill = GridBagConstraints.NONE;
		}
		gbc.weightx = hFill ? 1.0 : 0.0;
		gbc.weighty = vFill ? 1.0 : 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(vGap, hGap, vGap, hGap);
		return gbc;
	}

	// ---------------------------------------------------------------- windows

	/**
	 * Sets the dialog's size from the config file (if stored) and centers it on the screen.
	 */
	public static void setWindowDimension(Window w) {
		loadWindowSize(w);
		centerWindow(w);
	}

	/**
	 * Stores the window's size in the config file, under the window's class name.
	 */
	public static void setWindowDimension(Window w, boolean store) {
		if (store) {
			saveWindowSize(w);
		} else {
			setWindowDimension(w);
		}
	}

	private static String sizeKey(Object w) {
		return "size_" + w.getClass().getName().replace('$', '_');
	}

	public static boolean loadWindowSize(Component w) {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String old = cf.getConfigNode();
			cf.setConfigNode(ConfigFile.NODE_DIMENSION);
			String val = cf.getAttrValue(sizeKey(w));
			cf.setConfigNode(old);
			if (!StringUtils.isValidString(val)) {
				return false;
			}
			String[] wh = val.split(",");
			if (wh.length < 2) {
				return false;
			}
			int width = Integer.parseInt(wh[0].trim());
			int height = Integer.parseInt(wh[1].trim());
			if (width <= 0 || height <= 0) {
				return false;
			}
			w.setSize(width, height);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean loadWindowSize(JInternalFrame sheet) {
		return loadWindowSize((Component) sheet);
	}

	public static void saveWindowSize(Component w) {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String old = cf.getConfigNode();
			cf.setConfigNode(ConfigFile.NODE_DIMENSION);
			cf.setAttrValue(sizeKey(w), w.getWidth() + "," + w.getHeight());
			cf.setConfigNode(old);
			cf.save();
		} catch (Throwable t) {
			outputMessage(t);
		}
	}

	public static void centerWindow(Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = w.getSize();
		if (d.width > screen.width) {
			d.width = screen.width;
		}
		if (d.height > screen.height) {
			d.height = screen.height;
		}
		w.setLocation((screen.width - d.width) / 2, (screen.height - d.height) / 2);
	}

	/**
	 * Absolute screen position of a component: x when isX, else y.
	 */
	public static int getAbsolutePos(Component c, boolean isX) {
		if (c == null) {
			return 0;
		}
		try {
			Point p = c.getLocationOnScreen();
			return isX ? p.x : p.y;
		} catch (Exception e) {
			int pos = 0;
			Component comp = c;
			while (comp != null) {
				pos += isX ? comp.getX() : comp.getY();
				comp = comp.getParent();
			}
			return pos;
		}
	}

	/**
	 * Enter presses the OK button, Escape presses the cancel button; a dialog that has its size
	 * already is centred on the screen.
	 */
	public static void setDialogDefaultButton(final JDialog dialog, final JButton ok, final JButton cancel) {
		if (dialog.getWidth() > 0) {
			centerWindow(dialog);
		}
		JRootPane root = dialog.getRootPane();
		if (ok != null) {
			root.setDefaultButton(ok);
		}
		if (cancel != null) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					"GM.cancel");
			root.getActionMap().put("GM.cancel", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					cancel.doClick();
				}
			});
		}
	}

	/**
	 * Enter presses the OK button, Escape presses the cancel button, for a frame.
	 */
	public static void setDialogDefaultButton(final javax.swing.JFrame frame, final JButton ok, final JButton cancel) {
		JRootPane root = frame.getRootPane();
		if (ok != null) {
			root.setDefaultButton(ok);
		}
		if (cancel != null) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					"GM.cancel");
			root.getActionMap().put("GM.cancel", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					cancel.doClick();
				}
			});
		}
	}

	public static void followSystemResolution(Component c) {
		int dpi = 96;
		try {
			dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (Throwable t) {
		}
		Font f = c.getFont();
		if (f != null && dpi > 96) {
			c.setFont(f.deriveFont(f.getSize2D() * dpi / 96f));
		}
	}

	// ---------------------------------------------------------------- messages

	public static void showException(Object e) {
		showException(GV.appFrame, e);
	}

	public static void showException(Component parent, Object e) {
		showException(parent, e, true, null);
	}

	public static void showException(Component parent, Object e, boolean log, ImageIcon icon) {
		showException(parent, e, log, icon, null);
	}

	/**
	 * Shows the message of an exception (or a text) in a dialog; the stack trace goes to the
	 * console when log is set.
	 */
	public static void showException(Component parent, Object e, boolean log, ImageIcon icon, String title) {
		String msg;
		if (e instanceof Throwable) {
			Throwable t = (Throwable) e;
			msg = getExceptionMessage(t);
			if (log) {
				t.printStackTrace();
			}
		} else {
			msg = e == null ? "" : e.toString();
		}
		if (title == null) {
			title = mm.getMessage("public.note");
		}
		if (GraphicsHelper.isHeadless()) {
			System.err.println(title + ": " + msg);
			return;
		}
		JTextArea ta = new JTextArea(msg);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setBackground(new Color(240, 240, 240));
		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(420, Math.min(300, 40 + 18 * countLines(msg))));
		JOptionPane.showMessageDialog(parent, sp, title, JOptionPane.ERROR_MESSAGE, icon);
	}

	private static int countLines(String s) {
		int n = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				n++;
			}
		}
		return n + s.length() / 60;
	}

	public static String getExceptionMessage(Throwable t) {
		Throwable c = t;
		String msg = null;
		while (c != null) {
			if (StringUtils.isValidString(c.getMessage())) {
				msg = c.getMessage();
				break;
			}
			c = c.getCause();
		}
		if (msg == null) {
			msg = t.toString();
		}
		return msg;
	}

	/**
	 * Writes a message (or an exception with its trace) to the console without a dialog.
	 */
	public static void outputMessage(Object msg) {
		if (msg instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) msg).printStackTrace(new PrintWriter(sw));
			System.err.println(sw.toString());
		} else {
			System.out.println(msg);
		}
	}

	public static void messageDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, mm.getMessage("public.note"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void messageDialog(Component parent, String message, String title, int type) {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}

	public static int optionDialog(Component parent, String message, String title, int optionType) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
	}

	public static int optionDialog(Component parent, String message, String title, int optionType, int messageType) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, null, null, null);
	}

	public static void addText(JTextArea ta, String text) {
		if (ta == null || text == null) {
			return;
		}
		int pos = ta.getCaretPosition();
		ta.insert(text, pos);
		ta.setCaretPosition(pos + text.length());
		ta.requestFocus();
	}

	// ---------------------------------------------------------------- files

	private static JFileChooser newChooser(String dir) {
		return new JFileChooser(StringUtils.isValidString(dir) ? dir : GV.lastDirectory);
	}

	/**
	 * exts is a comma list, quoted ("\"txt,csv\"") for one filter holding all of them, else one
	 * filter per extension plus one for all.
	 */
	private static void addFilters(JFileChooser fc, String exts) {
		if (!StringUtils.isValidString(exts)) {
			return;
		}
		String s = exts.trim();
		boolean one = s.startsWith("\"");
		s = s.replace("\"", "");
		String[] es = s.split(",");
		ArrayList<String> list = new ArrayList<String>();
		for (String e : es) {
			e = e.trim();
			if (e.startsWith("*.")) {
				e = e.substring(2);
			} else if (e.startsWith(".")) {
				e = e.substring(1);
			}
			if (e.length() > 0 && !e.equals("*")) {
				list.add(e);
			}
		}
		if (list.isEmpty()) {
			return;
		}
		String[] arr = list.toArray(new String[list.size()]);
		FileNameExtensionFilter all = new FileNameExtensionFilter("*." + join(arr, ",*."), arr);
		if (!one && arr.length > 1) {
			for (String e : arr) {
				fc.addChoosableFileFilter(new FileNameExtensionFilter("*." + e, e));
			}
		}
		fc.addChoosableFileFilter(all);
		fc.setFileFilter(all);
	}

	private static String join(String[] arr, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	private static String firstExt(String exts) {
		if (!StringUtils.isValidString(exts)) {
			return null;
		}
		String s = exts.replace("\"", "").split(",")[0].trim();
		if (s.startsWith("*.")) {
			s = s.substring(2);
		}
		return s.length() == 0 || s.equals("*") ? null : s;
	}

	public static File dialogSelectFile(String exts) {
		return dialogSelectFile(GV.appFrame, exts, GV.lastDirectory, null, null);
	}

	public static File dialogSelectFile(Component parent, String exts) {
		return dialogSelectFile(parent, exts, GV.lastDirectory, null, null);
	}

	/**
	 * Open dialog when isSave is false, save dialog otherwise.
	 */
	public static File dialogSelectFile(Component parent, String exts, boolean isSave) {
		return isSave ? dialogSelectFile(parent, exts, GV.lastDirectory, mm.getMessage("public.save"), "")
				: dialogSelectFile(parent, exts, GV.lastDirectory, null, null);
	}

	public static File dialogSelectFile(String exts, String dir, String title, String fileName, Component parent) {
		return dialogSelectFile(parent, exts, dir, title, fileName);
	}

	/**
	 * A file chooser: a save dialog when a title or a file name is given, an open dialog
	 * otherwise. The chosen directory becomes GV.lastDirectory. A saved name without extension
	 * gets the first extension of exts.
	 */
	public static File dialogSelectFile(Component parent, String exts, String dir, String title, String fileName) {
		JFileChooser fc = newChooser(dir);
		addFilters(fc, exts);
		boolean isSave = title != null || fileName != null;
		if (title != null) {
			fc.setDialogTitle(title);
		}
		if (StringUtils.isValidString(fileName)) {
			File f = new File(fileName);
			if (!f.isAbsolute() && StringUtils.isValidString(dir)) {
				f = new File(dir, fileName);
			}
			fc.setSelectedFile(f);
		}
		int r = isSave ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
		if (r != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = fc.getSelectedFile();
		if (f == null) {
			return null;
		}
		if (isSave) {
			String ext = firstExt(exts);
			if (ext != null && f.getName().indexOf('.') < 0) {
				f = new File(f.getParentFile(), f.getName() + "." + ext);
			}
		}
		if (f.getParentFile() != null) {
			GV.lastDirectory = f.getParentFile().getAbsolutePath();
		}
		return f;
	}

	public static File[] dialogSelectFiles(String exts) {
		return dialogSelectFiles(GV.appFrame, exts, GV.lastDirectory, null, null);
	}

	public static File[] dialogSelectFiles(Component parent, String exts, String dir, String title, File[] oldFiles) {
		JFileChooser fc = newChooser(dir);
		fc.setMultiSelectionEnabled(true);
		addFilters(fc, exts);
		if (StringUtils.isValidString(title)) {
			fc.setDialogTitle(title);
		}
		if (oldFiles != null && oldFiles.length > 0) {
			fc.setSelectedFiles(oldFiles);
		}
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] fs = fc.getSelectedFiles();
		if (fs != null && fs.length > 0 && fs[0].getParentFile() != null) {
			GV.lastDirectory = fs[0].getParentFile().getAbsolutePath();
		}
		return fs;
	}

	public static String dialogSelectDirectory(String oldPath) {
		return dialogSelectDirectory(GV.appFrame, oldPath);
	}

	public static String dialogSelectDirectory(Component parent, String oldPath) {
		JFileChooser fc = newChooser(oldPath);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (StringUtils.isValidString(oldPath)) {
			fc.setSelectedFile(new File(oldPath));
		}
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = fc.getSelectedFile();
		return f == null ? null : f.getAbsolutePath();
	}

	/**
	 * False (after asking) when the file exists and the user does not want it replaced, or
	 * when it cannot be written.
	 */
	public static boolean canSaveAsFile(String fileName) {
		File f = new File(fileName);
		if (f.exists()) {
			if (!f.canWrite()) {
				messageDialog(GV.appFrame, mm.getMessage("public.readonly", fileName));
				return false;
			}
			int option = JOptionPane.showOptionDialog(GV.appFrame, mm.getMessage("public.fileexist", fileName),
					mm.getMessage("public.note"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
					null);
			return option == JOptionPane.YES_OPTION;
		}
		return true;
	}

	/**
	 * Directories first, then files, each by name ignoring case.
	 */
	public static File[] sortFiles(File[] files) {
		if (files == null) {
			return null;
		}
		File[] fs = files.clone();
		Arrays.sort(fs, new Comparator<File>() {
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		return fs;
	}

	/**
	 * A path relative to the start directory (the start.home property, else the working
	 * directory); an absolute path is returned as it is.
	 */
	public static String getAbsolutePath(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (f.isAbsolute()) {
			return path;
		}
		String home = System.getProperty("start.home");
		if (!StringUtils.isValidString(home)) {
			home = System.getProperty("user.dir");
		}
		return new File(home, path).getAbsolutePath();
	}

	public static void setCurrentPath(String path) {
		if (!StringUtils.isValidString(path)) {
			return;
		}
		File f = new File(path);
		File dir = f.isDirectory() ? f : f.getParentFile();
		if (dir != null && dir.exists()) {
			GV.lastDirectory = dir.getAbsolutePath();
		}
	}

	public static void browse(String url) throws Exception {
		if (Desktop.isDesktopSupported()) {
			Desktop.getDesktop().browse(new URI(url));
		} else {
			throw new RQException(mm.getMessage("gm.nobrowser", url));
		}
	}

	// ---------------------------------------------------------------- images

	private static ImageIcon blankIcon(int w, int h) {
		return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * An image from the class path; a blank 16x16 image when it is missing.
	 */
	public static ImageIcon getImageIcon(String path) {
		return getImageIcon(path, true);
	}

	/**
	 * isResource: path is a class path resource; else a file path (relative to the start
	 * directory).
	 */
	public static ImageIcon getImageIcon(String path, boolean isResource) {
		if (path == null) {
			return blankIcon(16, 16);
		}
		try {
			if (isResource) {
				URL url = GM.class.getResource(path.startsWith("/") ? path : "/" + path);
				if (url != null) {
					return new ImageIcon(url);
				}
			} else {
				File f = new File(getAbsolutePath(path));
				if (f.exists()) {
					return new ImageIcon(f.getAbsolutePath());
				}
			}
		} catch (Throwable t) {
		}
		return blankIcon(16, 16);
	}

	public static ImageIcon getImageIcon(Component c, String path) {
		return getImageIcon(path);
	}

	public static ImageIcon getMenuImageIcon(String menuId) {
		return getImageIcon(GC.MENU_IMAGES_PATH + "m_" + menuId + ".gif");
	}

	public static ImageIcon getLogoImage(boolean isSmall) {
		return getImageIcon(GC.IMAGES_PATH + (isSmall ? "logo_small.png" : "logo.png"));
	}

	public static ImageIcon getLogoImage(Component c, boolean isSmall) {
		return getLogoImage(isSmall);
	}

	public static void setMacOSDockIcon(Image image) {
		if (!isMacOS() || image == null) {
			return;
		}
		try {
			Class<?> tb = Class.forName("java.awt.Taskbar");
			Object taskbar = tb.getMethod("getTaskbar").invoke(null);
			Method m = tb.getMethod("setIconImage", Image.class);
			m.invoke(taskbar, image);
		} catch (Throwable t) {
		}
	}

	// ---------------------------------------------------------------- colors, platform

	public static Color getBlueColor() {
		return new Color(0, 0, 192);
	}

	public static Color getRedColor() {
		return new Color(192, 0, 0);
	}

	public static Color getForeColor() {
		return new Color(64, 64, 64);
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase().indexOf("mac") >= 0;
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isChineseLanguage() {
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	// ---------------------------------------------------------------- clipboard

	public static void clipBoard(String text) {
		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection ss = new StringSelection(text == null ? "" : text);
			cb.setContents(ss, ss);
		} catch (Throwable t) {
			outputMessage(t);
		}
	}

	/**
	 * The text on the system clipboard, or null. The flag is kept by the callers' form; the
	 * text is returned as it is either way.
	 */
	/**
	 * The text on the system clipboard, or null.
	 */
	public static String clipBoard() {
		return clipBoard(true);
	}

	public static String clipBoard(boolean flag) {
		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return (String) t.getTransferData(DataFlavor.stringFlavor);
			}
		} catch (Throwable e) {
			outputMessage(e);
		}
		return null;
	}

	/**
	 * Rows split on line ends, columns on tabs (the layout of copied table cells). parseValue:
	 * numbers and booleans become values, else the texts stay.
	 */
	public static Matrix string2Matrix(String str, boolean parseValue) {
		if (str == null) {
			return new Matrix(0, 0);
		}
		String s = str;
		if (s.endsWith("\r\n")) {
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("\n")) {
			s = s.substring(0, s.length() - 1);
		}
		String[] rows = s.split("\r\n|\n|\r", -1);
		int cols = 0;
		String[][] cells = new String[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			cells[r] = rows[r].split("\t", -1);
			cols = Math.max(cols, cells[r].length);
		}
		Matrix m = new Matrix(rows.length, cols);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				String v = cells[r][c];
				m.set(r, c, parseValue ? parse(v) : v);
			}
		}
		return m;
	}

	private static Object parse(String v) {
		if (v == null) {
			return null;
		}
		String t = v.trim();
		if (t.length() == 0) {
			return null;
		}
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
			return Boolean.valueOf(t);
		}
		try {
			return Integer.valueOf(t);
		} catch (NumberFormatException e) {
		}
		try {
			return Long.valueOf(t);
		} catch (NumberFormatException e) {
		}
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
		}
		return v;
	}

	// ---------------------------------------------------------------- database lists

	private static Connection connectionOf(DataSource ds) throws Exception {
		if (ds == null) {
			throw new RQException(mm.getMessage("gm.nods"));
		}
		Object o = ds.getDBSession().getSession();
		if (!(o instanceof Connection)) {
			throw new RQException(mm.getMessage("gm.nojdbc", ds.getName()));
		}
		return (Connection) o;
	}

	/**
	 * Table names of the data source (schema.table when withSchema), read from the JDBC
	 * metadata; schema null lists every schema.
	 */
	public static Vector<String> listSchemaTables(DataSource ds, String schema, boolean withSchema) {
		try {
			Connection con = connectionOf(ds);
			DatabaseMetaData md = con.getMetaData();
			Vector<String> names = new Vector<String>();
			ResultSet rs = md.getTables(null, schema, "%", new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					String s = rs.getString("TABLE_SCHEM");
					String t = rs.getString("TABLE_NAME");
					names.add(withSchema && StringUtils.isValidString(s) ? s + "." + t : t);
				}
			} finally {
				rs.close();
			}
			return names;
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public static String[] listColumnNames(DataSource ds, String schema, String table) throws Exception {
		Connection con = connectionOf(ds);
		DatabaseMetaData md = con.getMetaData();
		String t = table;
		String s = schema;
		int dot = t == null ? -1 : t.lastIndexOf('.');
		if (dot > 0 && s == null) {
			s = t.substring(0, dot);
			t = t.substring(dot + 1);
		}
		Vector<String> names = new Vector<String>();
		ResultSet rs = md.getColumns(null, s, t, "%");
		try {
			while (rs.next()) {
				names.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Primary key columns of a table of the named data source; an empty array when it has none.
	 */
	public static String[] getPrimaryKeys(String dsName, String table) {
		try {
			if (GV.dsModel == null) {
				throw new RQException(mm.getMessage("gm.nods"));
			}
			DataSource ds = GV.dsModel.getDataSource(dsName);
			Connection con = connectionOf(ds);
			String s = null;
			String t = table;
			int dot = t.lastIndexOf('.');
			if (dot > 0) {
				s = t.substring(0, dot);
				t = t.substring(dot + 1);
			}
			ArrayList<String> keys = new ArrayList<String>();
			ResultSet rs = con.getMetaData().getPrimaryKeys(null, s, t);
			try {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			} finally {
				rs.close();
			}
			return keys.toArray(new String[keys.size()]);
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * A new calculation context for a job run from the IDE.
	 */
	public static Context prepareParentContext() {
		return new Context();
	}

	static class GraphicsHelper {
		static boolean isHeadless() {
			return java.awt.GraphicsEnvironment.isHeadless();
		}
	}
}
