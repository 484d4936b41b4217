/*
 * A popup window lists the application's open sheets, with a text field on top that narrows the
 * list as the user types. The constructor reads all sheets from the application frame once. It
 * keeps full paths and short file names in parallel vectors, all* for every sheet and shown* for
 * the current filter, plus an icon name per path. The renderer and the mouse handler both look up
 * shownPaths and shownNames by row index, so these two vectors must match the data given to
 * sheetList in length and order. Subclasses decide what a click does through showSheet, and
 * through isClickButton whether losing focus keeps the window open.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.ISheetDql;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;

/**
 * 过滤窗口列表
 */
public abstract class JWindowList extends JWindow {
	// 串选窗口顶上的输入框
	private JTextField filterField = new JTextField();
	// 左键选中后显示面板列表
	private JListEx sheetList = new JListEx();
	// 全部表
	private Vector<String> allPaths = new Vector<String>();
	// 全部表名
	private Vector<String> allNames = new Vector<String>();
	// 过滤后文件路径
	private Vector<String> shownPaths = new Vector<String>();
	// 过滤后的表名
	private Vector<String> shownNames = new Vector<String>();

	/**
	 * Holds the paths of the first buttonSize sheets; the renderer draws every other entry in a
	 * larger bold font.
	 */
	private HashSet<String> buttonPaths = new HashSet<String>(); // 顶部按钮对应的sheet路径

	/**
	 * Filled in the constructor from GMDql.getSheetIcon. The renderer appends the icon name to the
	 * images folder path to load the icon.
	 */
	private Map<String, String> iconNames = new HashMap<String, String>();// 图标名字，key为文件路径

	/**
	 * Pale yellow background applied to the window, the filter field, the list and the text of
	 * each rendered entry.
	 */
	private final Color bgColor = new Color(255, 255, 214);
	private final Color listBackground = new JList<String>().getBackground();
	private final Color selectionBackground = new JList<String>() .getSelectionBackground();

	/**
	 * 抽象函数，表面被点中后的反应
	 * 
	 * @param path 路径
	 * @return 点中后是否后续处理
	 */
	public abstract boolean showSheet(String path);
	
	/**
	 * 返回是否点中了按钮
	 * 
	 * @return 是否点中了按钮
	 */
	public abstract boolean isClickButton();

	/**
	 * 构造函数
	 * 
	 * @param buttonSize 面板按钮个数
	 */
	public JWindowList(int buttonSize) {
		// The window is owned by the application frame; buttonSize only limits how many leading
		// sheets count as button sheets.
		super(GVDql.appFrame);
		getContentPane().add(filterField, BorderLayout.NORTH);// 输入框
		JScrollPane jSPWin = new JScrollPane(sheetList);
		getContentPane().add(jSPWin, BorderLayout.CENTER);// 选中面板列表
		addWindowFocusListener(new WindowAdapter() {// 失去焦点后消失
					public void windowLostFocus(WindowEvent e) {
						// Focus loss closes the window unless the subclass reports a button click,
						// so clicking a button leaves the list open.
						if (isClickButton())
							return;
						dispose();
					}
				});
		setFocusable(true);
		GVDql.appFrame.getAllSheets();
		JInternalFrame[] sheets = GVDql.appFrame.getAllSheets();
		if (sheets != null) {
			for (int i = 0; i < sheets.length; i++) {
				// 路径
				String filePath = ((ISheetDql) sheets[i]).getSheetTitle();
				// 表名
				String fileName = filePath;
				// File.getName keeps the last path segment, so the title "dir/a.dql" gives
				// "a.dql". If that throws, the full title is kept as the name.
				try {
					File f = new File(filePath);
					fileName = f.getName();
				} catch (Exception ex) {
				}
				
				allNames.add(fileName);
				allPaths.add(filePath);
				// Sheets are taken in frame order, so the first buttonSize of them are the ones
				// marked.
				if(i < buttonSize){
					buttonPaths.add(filePath);
				}
				// The shown vectors start unfiltered, holding the same entries as the full ones.
				shownNames.add(fileName);
				shownPaths.add(filePath);
				iconNames.put(filePath, GMDql.getSheetIcon((ISheetDql) sheets[i]));
			}
		}
		sheetList.x_setData(shownPaths, shownNames);
		sheetList.setCellRenderer(new ListCellRenderer() {

					public Component getListCellRendererComponent(final JList list, Object value,
							final int index, boolean isSelected, boolean cellHasFocus) {
						final JPanel panel = new JPanel(new BorderLayout());
						// Path and name are looked up by index in shownPaths and shownNames rather
						// than taken from value. This is why updateFilter rebuilds both vectors
						// together before resetting the list data.
						String filePath = shownPaths.get(index);
						String iconName = iconNames.get(filePath);
						JLabel label = new JLabel(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/" + iconName));
						panel.add(label, BorderLayout.WEST);
						
						final JTextField text = new JTextField(shownNames.get(index));
						text.setBackground(bgColor);
						if(!buttonPaths.contains(filePath)){
							Font font = text.getFont();
							text.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize() + 2));
						}
						text.setBorder(null);
						panel.add(text, BorderLayout.CENTER);
						panel.setToolTipText(filePath);
						text.setToolTipText(filePath);
						label.setToolTipText(filePath);
						// Each entry is a fixed 20 pixels tall, the same per-row height that
						// setPos uses.
						panel.setMinimumSize(new Dimension(0, 20));
						panel.setPreferredSize(new Dimension(0, 20));
						new MouseAdapter() {
							public void mouseEntered(
									java.awt.event.MouseEvent e) {
								panel.setBackground(selectionBackground);
								text.setBackground(selectionBackground);
							}

							public void mouseExited(java.awt.event.MouseEvent e) {
								 panel.setBackground(listBackground);
								 text.setBackground(listBackground);
							}
						};
						return panel;
					}
				});
		sheetList.addMouseListener(new MouseAdapter() {

					public void mousePressed(MouseEvent e) {
						// Only the left button opens a sheet. The window is disposed only when
						// showSheet returns true; any exception is shown to the user and the
						// window stays open.
						if (e.getButton() != MouseEvent.BUTTON1)
							return;
						int index = sheetList.getSelectedIndex();
						try {
							if(showSheet(shownPaths.get(index)))
								dispose();
						} catch (Exception e1) {
							GMDql.showException(e1);
						}
					}
				});
		filterField.addKeyListener(new KeyAdapter() {

					public void keyReleased(KeyEvent e) {
						updateFilter();
					}
				});
		
		// Focus starts in the filter field so that typing filters at once.
		filterField.requestFocusInWindow();
		setBackground(bgColor);
		filterField.setBackground(bgColor);
		sheetList.setBackground(bgColor);
		jSPWin.setBackground(bgColor);
	}

	/**
	 * 设置列表窗口位置
	 * 
	 * @param x 左上角横坐标
	 * @param y 左上角纵坐标
	 */
	public void setPos(int x,int y) {
		// 计算窗口高度
		int height = (allPaths.size() + 1) * 20 + 10;
		// Height allows 20 pixels per sheet plus one extra row and 10 pixels, then is capped at
		// half the frame height. Five sheets give (5 + 1) * 20 + 10 = 130; the width is always
		// 200.
		height = Math.min((int) (GVDql.appFrame.getHeight() * 0.5), height);
		setBounds(x, y, 200, height);
	}

	/**
	 * 过滤列表框
	 */
	private void updateFilter() {
		// Keeps entries whose file name starts with the typed text, ignoring case, so "ab" matches
		// "Abc.dql" but not "xab.dql". An empty field keeps every entry. The shown vectors are
		// replaced with new ones and then handed to the list.
		String filter = filterField.getText();
		if (filter == null) {
			shownPaths = new Vector<String>();
			shownNames = new Vector<String>();
			shownPaths.addAll(allPaths);
			shownNames.addAll(allNames);
		} else {
			filter = filter.toLowerCase();
			shownPaths = new Vector<String>();
			shownNames = new Vector<String>();
			for (int i = 0; i < allNames.size(); i++) {
				String fileName = allNames.get(i);
				if (fileName.toLowerCase().startsWith(filter)) {
					shownPaths.add(allPaths.get(i));
					shownNames.add(allNames.get(i));
				}
			}
		}
		sheetList.x_setData(shownPaths, shownNames);
	}

}
