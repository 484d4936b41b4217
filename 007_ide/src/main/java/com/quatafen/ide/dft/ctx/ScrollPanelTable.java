package com.quatafen.ide.dft.ctx;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * 
 * Scrollable class to display table views
 *
 *
 */
public class ScrollPanelTable extends JPanel {
	private static final long serialVersionUID = 1L;

	private JScrollPane jSPView = new JScrollPane();

	/**
	 * The table panel gets this scroll pane so it can read its viewport while painting and
	 * scrolling.
	 */
	private PanelTables panelTables = new PanelTables(jSPView);

	/**
	 * Constructor
	 */
	public ScrollPanelTable() {
		init();
	}
	
	public void setSelectionListener(SelectionListener sl) {
		panelTables.setSelectionListener(sl);
	}

	/**
	 * Refresh view panel
	 */
	public void refresh() {
		panelTables.refresh();
	}

	/**
	 * Set the table attach list and refresh the panel.
	 * 
	 * @param attaches
	 *            Table attach list
	 */
	public void setAttaches(ArrayList<Attach> attaches) {
		panelTables.setAttaches(attaches);
		// Resetting the view makes the viewport take the panel's new preferred size before the
		// layout is rebuilt.
		jSPView.getViewport().setView(panelTables);
		panelTables.refresh();
	}

	/**
	 * Get table attach list
	 * 
	 * @return Table attach list
	 */
	public ArrayList<Attach> getAttaches() {
		return panelTables.getAttaches();
	}

	/*
	 * init
	 */
	private void init() {
		jSPView.getViewport().setView(panelTables);

		this.setLayout(new BorderLayout());
		this.add(jSPView, BorderLayout.CENTER);
		jSPView.getVerticalScrollBar().setUnitIncrement(50);
		jSPView.getHorizontalScrollBar().setUnitIncrement(50);
		// Simple scroll mode repaints the whole view on scrolling rather than blitting, since
		// paint clears and redraws everything.
		jSPView.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		jSPView.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {

			}

			public void componentMoved(ComponentEvent e) {

			}

			// Resizing changes the viewport size used in the preferred size, so the panel is
			// repainted.
			public void componentResized(ComponentEvent e) {
				panelTables.resizePanel();
				panelTables.repaint();
			}

			public void componentShown(ComponentEvent e) {

			}
		});
	}

	/**
	 * Does nothing.
	 */
	public void edit() {
	}

	/**
	 * Does nothing.
	 */
	public void delete() {
	}
}
