/*
 * Opens a table file as a named variable in its own calculation context, lists its fields in a
 * table panel and shows one page of rows at a time in the shared value panel. Each Attach keeps
 * its own cursor and page index. showPage and getPageCount create that cursor on first use and
 * rewind it afterwards, and reloadAttach closes it so the next read opens a fresh one. Menu and
 * toolbar commands reach executeCmd: paging and refresh work without a selection, while the other
 * commands open a dialog on the selected table and reload or redraw it on OK.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.DataCtx;
import com.quatafen.ide.spl.GVSpl;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 组表浏览窗口：显示表的字段，分页浏览数据，建索引、预汇总，修改结构和数据
 *
 */
public class SheetCtx extends IPrjxSheet implements IEditSheet, SelectionListener {
	private static final long serialVersionUID = 1L;

	static MessageManager mm = DftMessage.get();

	/**
	 * 组表文件
	 */
	String filePath;

	/**
	 * 计算上下文，组表以表名作为变量
	 */
	transient Context context = new Context();

	/**
	 * 表的视图
	 */
	ScrollPanelTable panelTables = new ScrollPanelTable();

	/**
	 * 当前选中的表
	 */
	transient Attach selectedAttach = null;

	/**
	 * 索引类型的显示名称
	 * 
	 * @param type
	 *            0哈希，1排序，2全文
	 */
	public static String dispIndex(int type) {
		return mm.getMessage("SheetCtx.index" + type);
	}

	/**
	 * 打开组表文件
	 * 
	 * @param filePath
	 *            组表文件
	 * @param pwd
	 *            密码，没有时为空串
	 */
	public SheetCtx(String filePath, String pwd) throws Exception {
		super(filePath);
		this.filePath = filePath;
		Image pImage = GV.appFrame.getIconImage();
		if (pImage != null) {
			int size = 18;
			setFrameIcon(new ImageIcon(pImage.getScaledInstance(size, size, Image.SCALE_DEFAULT)));
		}
		// open runs before the panel is added and the listeners are set, so a file that cannot be
		// opened makes the constructor throw before those steps.
		open(pwd);
		getContentPane().add(panelTables, BorderLayout.CENTER);
		panelTables.setSelectionListener(this);
		addInternalFrameListener(new CtxListener());
		// Closing is routed through CtxListener to GV.appFrame.closeSheet instead of letting the
		// frame close itself.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * 基表以文件名为变量名打开，读出字段
	 */
	private void open(String pwd) throws Exception {
		// The base table name is passed through IdeUtil.getLegalName to form the variable name.
		// The expression becomes name=file(<quoted path>).open(), with the quoted password inside
		// the parentheses only when pwd is a valid string.
		String name = IdeUtil.getLegalName(DataCtx.getBaseTableName(filePath));
		StringBuffer exp = new StringBuffer();
		exp.append(name + "=file(" + Escape.addEscAndQuote(filePath) + ").open(");
		if (StringUtils.isValidString(pwd)) {
			exp.append(Escape.addEscAndQuote(pwd));
		}
		exp.append(")");
		IdeUtil.calculate(context, exp.toString());

		Attach attach = new Attach();
		attach.setName(name);
		attach.setIsKey(true);
		attach.setFields(loadFields(name));
		ArrayList<Attach> attaches = new ArrayList<Attach>();
		attaches.add(attach);
		panelTables.setAttaches(attaches);
	}

	/**
	 * 读出表的字段名
	 */
	private ArrayList<Field> loadFields(String name) throws Exception {
		// fname() yields a Sequence indexed from 1; a null result gives an empty list, and every
		// field starts as non-dimension.
		Sequence names = (Sequence) IdeUtil.calculate(context, name + ".fname()");
		ArrayList<Field> fields = new ArrayList<Field>();
		if (names != null) {
			for (int i = 1; i <= names.length(); i++) {
				fields.add(new Field((String) names.get(i), false));
			}
		}
		return fields;
	}

	/**
	 * 修改结构后重新读出字段，关闭原来的游标
	 */
	private void reloadAttach(Attach attach) throws Exception {
		// The old cursor is closed first so showPage opens a new one over the changed structure.
		// The page goes back to 1 because the row count may have changed.
		closeCursor(attach);
		attach.setFields(loadFields(attach.getName()));
		attach.setPageIndex(1);
		panelTables.refresh();
		showPage(attach);
	}

	private void closeCursor(Attach attach) {
		ICursor cursor = attach.getCursor();
		if (cursor != null) {
			cursor.close();
			attach.setCursor(null);
		}
	}

	/**
	 * 显示表当前页的数据
	 */
	private void showPage(Attach attach) throws Exception {
		// With no table selected the value panel is cleared.
		if (attach == null) {
			GVSpl.panelValue.tableValue.setValue(null, false);
			return;
		}
		ICursor cursor = attach.getCursor();
		if (cursor == null) {
			cursor = (ICursor) IdeUtil.calculate(context, attach.getName() + ".cursor()");
			attach.setCursor(cursor);
		} else {
			// An existing cursor is rewound and then skipped forward, so every page read counts
			// from the first row.
			cursor.reset();
		}
		int pageRows = ConfigOptions.iRowCount.intValue();
		// The cast to long comes before the multiply, so a large page index cannot overflow int;
		// page 3 with 100 rows per page skips 200 rows.
		long skip = (long) (attach.getPageIndex() - 1) * pageRows;
		if (skip > 0) {
			cursor.skip(skip);
		}
		Sequence data = cursor.fetch(pageRows);
		GVSpl.panelValue.tableValue.setValue(data, false);
	}

	/**
	 * 翻页，到末页时总行数由游标跳到末尾得出
	 */
	private void gotoPage(short cmd) throws Exception {
		Attach attach = selectedAttach;
		if (attach == null) {
			return;
		}
		// Next only increments here; the clamp below keeps the page within 1..pageCount, so next
		// on the last page stays put.
		int page = attach.getPageIndex();
		switch (cmd) {
		case MenuBase.iFIRST_PAGE:
			page = 1;
			break;
		case MenuBase.iPREVIOUS_PAGE:
			if (page > 1) {
				page--;
			}
			break;
		case MenuBase.iNEXT_PAGE:
			page++;
			break;
		case MenuBase.iLAST_PAGE:
			page = getPageCount(attach);
			break;
		}
		int pageCount = getPageCount(attach);
		if (page > pageCount) {
			page = pageCount;
		}
		if (page < 1) {
			page = 1;
		}
		attach.setPageIndex(page);
		showPage(attach);
	}

	private int getPageCount(Attach attach) throws Exception {
		ICursor cursor = attach.getCursor();
		if (cursor == null) {
			cursor = (ICursor) IdeUtil.calculate(context, attach.getName() + ".cursor()");
			attach.setCursor(cursor);
		}
		cursor.reset();
		// After the reset, the count returned by skip() is taken as the total row count.
		long total = cursor.skip();
		int pageRows = ConfigOptions.iRowCount.intValue();
		// Partial pages round up and an empty table still counts as one page: 250 rows at 100 per
		// page give 3 pages, and 0 rows give 1.
		long pages = total / pageRows;
		if (total % pageRows > 0) {
			pages++;
		}
		return (int) Math.max(pages, 1);
	}

	public void selectionChanged(Attach attach) {
		selectedAttach = attach;
		// A failed page read is reported, and refresh still runs so the menus follow the new
		// selection.
		try {
			showPage(attach);
		} catch (Exception x) {
			GM.showException(x);
		}
		refresh();
	}

	public void executeCmd(short cmd) throws Exception {
		switch (cmd) {
		case MenuBase.iFIRST_PAGE:
		case MenuBase.iPREVIOUS_PAGE:
		case MenuBase.iNEXT_PAGE:
		case MenuBase.iLAST_PAGE:
			gotoPage(cmd);
			return;
		// Refresh reloads every table, not just the selected one, closing each cursor and
		// redrawing from page 1.
		case MenuCtx.iREFRESH:
			ArrayList<Attach> attaches = panelTables.getAttaches();
			if (attaches != null) {
				for (Attach a : attaches) {
					reloadAttach(a);
				}
			}
			return;
		}
		Attach attach = selectedAttach;
		if (attach == null) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("SheetCtx.selecttable"));
			return;
		}
		switch (cmd) {
		case MenuCtx.iINDEX:
			DialogIndex di = new DialogIndex(context, attach, filePath);
			di.setVisible(true);
			// Index and cuboid only add metadata to the Attach and redraw the panel. The alter,
			// rename, delete-column and data commands below reload the fields and the first page.
			if (di.getOption() == JOptionPane.OK_OPTION) {
				attach.addIndex(di.getIndex());
				panelTables.refresh();
			}
			return;
		case MenuCtx.iCUBOID:
			DialogCuboid dc = new DialogCuboid(context, attach, filePath);
			dc.setVisible(true);
			if (dc.getOption() == JOptionPane.OK_OPTION) {
				attach.addCuboid(dc.getCuboid());
				panelTables.refresh();
			}
			return;
		case MenuCtx.iALTER:
			DialogAlter da = new DialogAlter(context, attach);
			da.setVisible(true);
			if (da.getOption() == JOptionPane.OK_OPTION) {
				reloadAttach(attach);
			}
			return;
		case MenuCtx.iRENAME:
			DialogRename dr = new DialogRename(context, attach);
			dr.setVisible(true);
			if (dr.getOption() == JOptionPane.OK_OPTION) {
				reloadAttach(attach);
			}
			return;
		case MenuCtx.iDELETE_COL:
			DialogDeleteCol ddc = new DialogDeleteCol(mm.getMessage("menu." + MenuCtx.DELETE_COL),
					context, attach);
			ddc.setVisible(true);
			if (ddc.getOption() == JOptionPane.OK_OPTION) {
				reloadAttach(attach);
			}
			return;
		case MenuCtx.iDATA:
			DialogData dd = new DialogData(context, attach);
			dd.setVisible(true);
			if (dd.getOption() == JOptionPane.OK_OPTION) {
				reloadAttach(attach);
			}
			return;
		}
	}

	public void refresh() {
		// Another sheet's menu may be active, and the casts below would then fail, so nothing is
		// changed.
		if (!(GV.appMenu instanceof MenuCtx)) {
			return;
		}
		// Page and maintenance commands are enabled exactly when a table is selected.
		boolean en = selectedAttach != null;
		((MenuCtx) GV.appMenu).setTableEnabled(en);
		if (GV.appTool instanceof ToolBarCtx) {
			((ToolBarCtx) GV.appTool).setBarEnabled(en);
		}
		GV.appFrame.resetTitle();
	}

	/**
	 * 组表的修改直接写入文件，无需保存
	 */
	public boolean save() {
		// Returns true without writing anything; isDataChanged likewise always reports false.
		return true;
	}

	public boolean saveAs() {
		return true;
	}

	public boolean close() {
		ArrayList<Attach> attaches = panelTables.getAttaches();
		if (attaches != null) {
			// Each table's cursor and table are closed. A failure on one table is printed and the
			// loop moves on, and the frame is disposed regardless.
			for (Attach a : attaches) {
				closeCursor(a);
				try {
					IdeUtil.calculate(context, a.getName() + ".close()");
				} catch (Exception x) {
					GM.outputMessage(x);
				}
			}
		}
		dispose();
		return true;
	}

	public boolean isDataChanged() {
		return false;
	}

	public String getFileName() {
		return filePath;
	}

	public String getSheetTitle() {
		return getFileName();
	}

	public void changeFileName(String newName) {
		filePath = newName;
	}

	public void setSheetTitle(String title) {
	}

	public ICellSet getCellSet() {
		return null;
	}

	public void setCellSet(Object cellSet) {
	}

	public void setChanged(boolean isChanged) {
	}

	public boolean submitEditor() {
		return true;
	}

	public ImageIcon getSheetImageIcon() {
		return GM.getImageIcon(Consts.IMAGE_SRC + "ctx.png");
	}

	/**
	 * 激活时换成组表的菜单和工具栏
	 */
	class CtxListener extends InternalFrameAdapter {
		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GV.appSheet = SheetCtx.this;
					// A fresh menu and toolbar are built on every activation, so their enabled
					// state comes only from the refresh call below.
					GV.appFrame.changeMenuAndToolBar(new MenuCtx(), new ToolBarCtx());
					// The frame may be one of three frame classes; each branch makes this the
					// current sheet and turns the status on, and any other frame type skips that
					// step.
					if (GV.appFrame instanceof DFT) {
						DFT dft = (DFT) GV.appFrame;
						dft.setCurrentSheet(SheetCtx.this);
						dft.setStatus(true);
					} else if (GV.appFrame instanceof com.quatafen.ide.btx.DFT) {
						com.quatafen.ide.btx.DFT dft = (com.quatafen.ide.btx.DFT) GV.appFrame;
						dft.setCurrentSheet(SheetCtx.this);
						dft.setStatus(true);
					} else if (GV.appFrame instanceof com.quatafen.ide.btx.AbstractBtx) {
						com.quatafen.ide.btx.AbstractBtx btx = (com.quatafen.ide.btx.AbstractBtx) GV.appFrame;
						btx.setCurrentSheet(SheetCtx.this);
						btx.setStatus(true);
					}
					refresh();
					GV.appFrame.validate();
					GV.appFrame.repaint();
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			GV.appFrame.closeSheet(SheetCtx.this);
		}
	}
}
