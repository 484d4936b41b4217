/*
 * Wraps a PanelTables in a scroll pane and passes listener and data calls through to it.
 * setAttaches installs the panel as the viewport view and rebuilds it, so layout and the selection
 * callback follow at once. Scrolling moves 50 pixels a step, and resizing the scroll pane repaints
 * the panel.
 */
package com.quatafen.ide.btx.ctx;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ScrollPanelTable extends JPanel {
	private static final long serialVersionUID = 1L;

	private JScrollPane jSPView = new JScrollPane();

	private PanelTables panelTables = new PanelTables(jSPView);

	public ScrollPanelTable() {
		init();
	}

	public void setSelectionListener(SelectionListener sl) {
		panelTables.setSelectionListener(sl);
	}

	public void refresh() {
		panelTables.refresh();
	}

	public void setAttaches(ArrayList<Attach> attaches) {
		panelTables.setAttaches(attaches);
		jSPView.getViewport().setView(panelTables);
		panelTables.refresh();
	}

	public ArrayList<Attach> getAttaches() {
		return panelTables.getAttaches();
	}

	private void init() {
		jSPView.getViewport().setView(panelTables);
		this.setLayout(new BorderLayout());
		this.add(jSPView, BorderLayout.CENTER);

		jSPView.getVerticalScrollBar().setUnitIncrement(50);
		jSPView.getHorizontalScrollBar().setUnitIncrement(50);
		// Simple scroll mode repaints the whole visible area on every scroll instead of copying
		// pixels.
		jSPView.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		jSPView.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent e) {

			}

			public void componentMoved(ComponentEvent e) {

			}

			public void componentResized(ComponentEvent e) {
				panelTables.resizePanel();
				panelTables.repaint();
			}

			public void componentShown(ComponentEvent e) {

			}
		});
	}

	public void edit() {
	}

	public void delete() {
	}
}
