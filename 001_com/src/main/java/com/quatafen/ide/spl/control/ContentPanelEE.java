/*
 * Specializes the cell-set content panel by supplying its own parser, text editor and focus
 * listeners for cell editing. Editor focus sets the shared GVSpl.isCellEditing flag, and losing
 * focus ends name matching in JWindowNames unless focus moved into that window. Edits to the
 * editor's document are copied to the toolbar text and resize the editor.
 */
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTextPaneSE;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SheetSpl;
import com.quatafen.ide.spl.SheetSplEE;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class ContentPanelEE extends ContentPanelSE {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造方法
	 * @param cs CellSet
	 * @param startRow int
	 * @param endRow int
	 * @param startCol int
	 * @param endCol int
	 * @param onlyShow boolean
	 * @param drawInWin boolean
	 * @param jsp JScrollPane
	 * @param sheet SheetSpl
	 */
	public ContentPanelEE(CellSet cs, int startRow, int endRow, int startCol,
			int endCol, boolean onlyShow, boolean drawInWin, JScrollPane jsp,
			SheetSpl sheet) {
		super(cs, startRow, endRow, startCol, endCol, onlyShow, drawInWin,
				jsp, sheet);
	}

	protected CellSetParser newCellSetParser(CellSet cs) {
		// The cast requires the panel's sheet to be a SheetSplEE.
		return new CellSetParserEE(cs, (SheetSplEE) sheet);
	}

	protected void addCellEditingListener(SplControl control, JTextComponent jt) {
		CellEditingListenerSE listener = new CellEditingListenerSE(control, this);
		jt.addKeyListener(listener);

		jt.addKeyListener(new FuncListenerIDE(jt));

		// This focus listener is registered on multiEditor, not on jt.
		multiEditor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (JWindowNames.isMatching()) {
					try {
						// Keep matching only if focus moved into the names window
						Component src = e.getOppositeComponent();
						if (src != null) {
							// Walks up the parent chain until it reaches a JWindowNames or runs
							// out of parents.
							while ((src instanceof JWindowNames) == false) {
								src = src.getParent();
								if (src == null) {
									break;
								}
							}

							if ((src instanceof JWindowNames) == false) {
								JWindowNames.stopMatch();
							}
						} else {
							// A null opposite component means focus went nowhere inside this
							// application, so matching stops.
							JWindowNames.stopMatch();
						}
					} catch (Throwable t) {
					}
				}
			}

			public void focusGained(FocusEvent e) {
				GVSpl.isCellEditing = true;
			}
		});
	}

	protected void addEditorFocusListener(JTextComponent jt) {
		jt.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				GVSpl.isCellEditing = true;
			}
		});
	}

	protected void newEditor() {
		multiEditor = new JTextPaneSE() {
			private static final long serialVersionUID = 1L;

			public Point getToolTipLocation(MouseEvent e) {
				if (control.getActiveCell() == null) {
					// A far off-screen point keeps the tooltip out of view when no cell is active.
					return new Point(-9999, -9999);
				}

				int r = control.getActiveCell().getRow();
				int c = control.getActiveCell().getCol();
				// The tip position is taken one pixel inside the cell, then made relative to the
				// cell origin. For example, a cell at (100,40) and a tip at (120,60) give (20,20).
				Point p = getTipPos(1 + cellX[r][c], 1 + cellY[r][c]);
				return new Point(p.x - cellX[r][c], p.y - cellY[r][c]);
			}

			protected void docUpdate() {
				if (preventChange || super.preventChanged) {
					return;
				}
				super.docUpdate();
				// A hidden editor skips the toolbar update and the resizing.
				if (isVisible() == false) {
					return;
				}

				try {
					// Toolbar errors are ignored so that resizing still runs.
					GV.toolBarProperty.setTextEditorText(multiEditor.getText());
				} catch (Throwable e) {
				}

				try {
					resetEditorBounds();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
	}

	protected void stopMatch() {
		JWindowNames.stopMatch();
	}
}
