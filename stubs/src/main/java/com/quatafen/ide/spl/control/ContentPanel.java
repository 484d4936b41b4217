// Stand-in for the missing IDE framework: draws the cells of a script grid and edits them: a click selects, typing or a double click opens the cell editor, Enter stores the text.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTextPaneSE;
import com.quatafen.ide.spl.SPL;
import com.quatafen.ide.spl.SheetSpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class ContentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int ROW_HEIGHT = 20;
	public static final int COL_WIDTH = 100;

	/** Editor modes of initEditor. */
	public static final byte MODE_HIDE = 0;
	public static final byte MODE_SHOW = 1;
	public static final byte MODE_PASTE = 2;

	protected CellSet cellSet;
	protected SplControl control;
	protected SheetSpl sheet;
	protected CellSetParser parser;
	protected int startRow, endRow, startCol, endCol;

	/** Left and top of each cell, by row and column (1-based). */
	protected int[][] cellX, cellY, cellW, cellH;

	/** The cell editor. */
	protected JTextPaneSE multiEditor;
	/** While set, edits of the editor are not reported. */
	protected boolean preventChange = false;
	protected boolean editable = true;

	/** The selected block of cells, and how it was chosen (cells 1, rows 3, columns 4). */
	protected Area selectedArea;
	protected byte selectState = 0;
	private int anchorRow = 1, anchorCol = 1;

	public ContentPanel(CellSet cs, int startRow, int endRow, int startCol, int endCol, boolean onlyShow,
			boolean drawInWin, JScrollPane jsp, SheetSpl sheet) {
		this.cellSet = cs;
		this.startRow = startRow;
		this.endRow = endRow;
		this.startCol = startCol;
		this.endCol = endCol;
		this.sheet = sheet;
		if (jsp instanceof SplControl) {
			control = (SplControl) jsp;
		}
		parser = newCellSetParser(cs);
		setLayout(null);
		setBackground(Color.white);
		setFocusable(true);
		resetSize();
		newEditor();
		multiEditor.setVisible(false);
		multiEditor.setBorder(javax.swing.BorderFactory.createLineBorder(Color.blue));
		add(multiEditor);
		if (control != null) {
			addCellEditingListener(control, multiEditor);
		}
		addEditorFocusListener(multiEditor);
		multiEditor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isAltDown()) {
					e.consume();
					submitEditor();
					moveActive(1, 0, false);
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					initEditor(MODE_HIDE);
					stopMatch();
				}
			}
		});
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				int r = rowAt(e.getY());
				int c = colAt(e.getX());
				if (r < 1 || c < 1) {
					return;
				}
				submitEditor();
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
					if (selectedArea == null || !selectedArea.contains(r, c)) {
						setActive(r, c);
					}
					if (GV.appFrame instanceof SPL) {
						((SPL) GV.appFrame).newPopupSpl().getSplPop(selectState).show(ContentPanel.this, e.getX(), e.getY());
					}
					return;
				}
				if (e.isShiftDown()) {
					selectArea(anchorRow, anchorCol, r, c);
				} else {
					setActive(r, c);
				}
				if (e.getClickCount() == 2 && editable) {
					initEditor(MODE_SHOW);
				}
			}

			public void mouseDragged(MouseEvent e) {
				int r = rowAt(e.getY());
				int c = colAt(e.getX());
				if (r >= 1 && c >= 1) {
					selectArea(anchorRow, anchorCol, r, c);
				}
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				boolean shift = e.isShiftDown();
				if (code == KeyEvent.VK_UP) {
					moveActive(-1, 0, shift);
				} else if (code == KeyEvent.VK_DOWN) {
					moveActive(1, 0, shift);
				} else if (code == KeyEvent.VK_LEFT) {
					moveActive(0, -1, shift);
				} else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_TAB) {
					moveActive(0, 1, shift);
				} else if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_F2) {
					if (editable) {
						initEditor(MODE_SHOW);
					}
				} else if (e.isAltDown() && (code == KeyEvent.VK_C || code == KeyEvent.VK_V) && control != null
						&& control.editor != null) {
					// Alt+C and Alt+V: the editor's own copy and paste (the Excel ones of SE)
					if (code == KeyEvent.VK_C) {
						control.editor.altC();
					} else {
						control.editor.altV();
					}
				} else {
					return;
				}
				e.consume();
			}

			public void keyTyped(KeyEvent e) {
				char ch = e.getKeyChar();
				if (!editable || e.isControlDown() || e.isAltDown() || e.isMetaDown() || ch < ' ' || ch == 127) {
					return;
				}
				if (control != null && control.getActiveCell() != null) {
					initEditor(MODE_SHOW);
					multiEditor.setText(String.valueOf(ch));
					e.consume();
				}
			}
		});
	}

	protected CellSetParser newCellSetParser(CellSet cs) {
		return new CellSetParser(cs);
	}

	protected void newEditor() {
		multiEditor = new JTextPaneSE();
	}

	/**
	 * Adds the key listeners of cell editing to the editor.
	 */
	protected void addCellEditingListener(SplControl control, JTextComponent jt) {
	}

	protected void addEditorFocusListener(JTextComponent jt) {
	}

	/**
	 * Ends the matching of names in the editor.
	 */
	protected void stopMatch() {
	}

	/**
	 * Recomputes the cell places after the cell set changed its shape.
	 */
	public void resetSize() {
		endRow = cellSet.getRowCount();
		endCol = cellSet.getColCount();
		int rows = endRow + 1;
		int cols = endCol + 1;
		cellX = new int[rows][cols];
		cellY = new int[rows][cols];
		cellW = new int[rows][cols];
		cellH = new int[rows][cols];
		for (int r = 1; r < rows; r++) {
			for (int c = 1; c < cols; c++) {
				cellX[r][c] = (c - 1) * COL_WIDTH;
				cellY[r][c] = (r - 1) * ROW_HEIGHT;
				cellW[r][c] = COL_WIDTH;
				cellH[r][c] = ROW_HEIGHT;
			}
		}
		setPreferredSize(new Dimension(endCol * COL_WIDTH, endRow * ROW_HEIGHT));
		revalidate();
		repaint();
	}

	protected int rowAt(int y) {
		int r = y / ROW_HEIGHT + 1;
		return r > cellSet.getRowCount() ? -1 : r;
	}

	protected int colAt(int x) {
		int c = x / COL_WIDTH + 1;
		return c > cellSet.getColCount() ? -1 : c;
	}

	/**
	 * Where a tip of the cell at x, y (panel coordinates) is shown.
	 */
	public Point getTipPos(int x, int y) {
		return new Point(x, y + ROW_HEIGHT);
	}

	// ---------------------------------------------------------------- selection

	public Area getSelectedArea() {
		return selectedArea;
	}

	protected void setActive(int r, int c) {
		anchorRow = r;
		anchorCol = c;
		selectedArea = new Area(r, c, r, c);
		selectState = 1;
		if (control != null) {
			control.setActiveCell(new CellLocation(r, c));
		}
		scrollRectToVisible(new java.awt.Rectangle(cellX[r][c], cellY[r][c], COL_WIDTH, ROW_HEIGHT));
		fireSelection();
	}

	protected void selectArea(int r1, int c1, int r2, int c2) {
		selectedArea = new Area(Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
		selectState = 1;
		fireSelection();
	}

	public void selectRows(int r, boolean extend) {
		if (r < 1 || r > cellSet.getRowCount()) {
			return;
		}
		submitEditor();
		int from = extend && selectState == 3 && selectedArea != null ? selectedArea.getBeginRow() : r;
		selectedArea = new Area(Math.min(from, r), 1, Math.max(from, r), cellSet.getColCount());
		selectState = 3;
		if (control != null) {
			control.setActiveCell(new CellLocation(r, 1));
		}
		fireSelection();
	}

	public void selectCols(int c, boolean extend) {
		if (c < 1 || c > cellSet.getColCount()) {
			return;
		}
		submitEditor();
		int from = extend && selectState == 4 && selectedArea != null ? selectedArea.getBeginCol() : c;
		selectedArea = new Area(1, Math.min(from, c), cellSet.getRowCount(), Math.max(from, c));
		selectState = 4;
		if (control != null) {
			control.setActiveCell(new CellLocation(1, c));
		}
		fireSelection();
	}

	private void moveActive(int dr, int dc, boolean extend) {
		if (control == null || control.getActiveCell() == null) {
			setActive(1, 1);
			return;
		}
		CellLocation cl = control.getActiveCell();
		int r = Math.max(1, Math.min(cellSet.getRowCount(), cl.getRow() + dr));
		int c = Math.max(1, Math.min(cellSet.getColCount(), cl.getCol() + dc));
		if (extend) {
			control.setActiveCell(new CellLocation(r, c));
			selectArea(anchorRow, anchorCol, r, c);
		} else {
			setActive(r, c);
		}
	}

	private void fireSelection() {
		repaint();
		if (control != null && control.editor != null) {
			control.editor.selectionChanged(selectState, selectedArea);
		}
	}

	// ---------------------------------------------------------------- editing

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (!editable) {
			initEditor(MODE_HIDE);
		}
	}

	/**
	 * MODE_SHOW puts the editor on the active cell with its text; MODE_HIDE hides it; other
	 * modes refresh the view after the cells changed.
	 */
	public void initEditor(byte mode) {
		if (mode == MODE_SHOW && editable && control != null && control.getActiveCell() != null) {
			CellLocation cl = control.getActiveCell();
			preventChange = true;
			try {
				multiEditor.setText(parser.getDispText(cl.getRow(), cl.getCol()));
			} finally {
				preventChange = false;
			}
			resetEditorBounds();
			multiEditor.setVisible(true);
			multiEditor.requestFocusInWindow();
		} else {
			multiEditor.setVisible(false);
			if (mode != MODE_HIDE) {
				resetSize();
			}
			requestFocusInWindow();
		}
		repaint();
	}

	/**
	 * Places the editor over the active cell, as wide as its text needs.
	 */
	public void resetEditorBounds() {
		if (control == null || control.getActiveCell() == null) {
			return;
		}
		CellLocation cl = control.getActiveCell();
		int r = cl.getRow();
		int c = cl.getCol();
		if (r >= cellX.length || c >= cellX[0].length) {
			return;
		}
		int w = Math.max(COL_WIDTH, multiEditor.getPreferredSize().width + 4);
		int h = Math.max(ROW_HEIGHT, multiEditor.getPreferredSize().height);
		multiEditor.setBounds(cellX[r][c], cellY[r][c], w, h);
	}

	/**
	 * Stores the text of a shown editor into the active cell; false when nothing was edited.
	 */
	public boolean submitEditor() {
		if (!multiEditor.isVisible() || control == null || control.getActiveCell() == null) {
			return false;
		}
		CellLocation cl = control.getActiveCell();
		String text = multiEditor.getText();
		multiEditor.setVisible(false);
		String old = parser.getDispText(cl.getRow(), cl.getCol());
		if (!old.equals(text) && control.editor != null) {
			control.editor.cellTextInput(cl.getRow(), cl.getCol(), text);
		}
		requestFocusInWindow();
		repaint();
		return true;
	}

	// ---------------------------------------------------------------- drawing

	private Color typeColor(byte type) {
		switch (type) {
		case CellSetParser.TYPE_NOTE:
			return new Color(0, 128, 0);
		case CellSetParser.TYPE_CONST:
			return Color.black;
		case CellSetParser.TYPE_COMMAND:
			return new Color(0, 0, 192);
		case CellSetParser.TYPE_EXEC:
			return new Color(128, 0, 128);
		default:
			return new Color(0, 0, 128);
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setFont(GC.font);
		int rows = cellSet.getRowCount();
		int cols = cellSet.getColCount();
		CellLocation active = control == null ? null : control.getActiveCell();
		for (int r = 1; r <= rows && r < cellX.length; r++) {
			for (int c = 1; c <= cols && c < cellX[r].length; c++) {
				int x = cellX[r][c];
				int y = cellY[r][c];
				if (selectedArea != null && selectedArea.contains(r, c)) {
					g.setColor(new Color(220, 230, 250));
					g.fillRect(x, y, COL_WIDTH, ROW_HEIGHT);
				}
				if (control != null && control.isBreakPoint(r, c)) {
					g.setColor(new Color(250, 200, 200));
					g.fillRect(x, y, COL_WIDTH, ROW_HEIGHT);
				}
				g.setColor(new Color(220, 220, 220));
				g.drawRect(x, y, COL_WIDTH - 1, ROW_HEIGHT - 1);
				String text = parser.getDispText(r, c);
				if (text.length() > 0) {
					Graphics cg = g.create();
					cg.setColor(typeColor(parser.getCellDispType(r, c)));
					cg.clipRect(x + 2, y, COL_WIDTH - 4, ROW_HEIGHT);
					cg.drawString(text.replace('\n', ' '), x + 3, y + ROW_HEIGHT - 6);
					cg.dispose();
				}
			}
		}
		if (active != null && active.getRow() <= rows && active.getCol() <= cols) {
			g.setColor(Color.blue);
			int x = (active.getCol() - 1) * COL_WIDTH;
			int y = (active.getRow() - 1) * ROW_HEIGHT;
			g.drawRect(x, y, COL_WIDTH - 1, ROW_HEIGHT - 1);
			g.drawRect(x + 1, y + 1, COL_WIDTH - 3, ROW_HEIGHT - 3);
		}
	}
}
