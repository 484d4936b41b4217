/*
 * Wraps a PanelSteps canvas in a scroll pane and passes step operations (add, edit, delete,
 * refresh, listener setup and current-step lookup) straight through to it. PanelSteps is built
 * with the scroll pane itself, and each resize of the scroll pane makes PanelSteps recompute its
 * size and repaint, so the scrollable area follows the visible area.
 */
package com.quatafen.ide.dft.etl.control;

import com.quatafen.ide.common.EditListener;
import com.quatafen.ide.dft.etl.SelectionListener;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * 面板尺寸可拖动变化，上下左右可拖动滚动的步骤容器
 */
public class ScrollPanelView extends JPanel {
	private static final long serialVersionUID = 1L;
	private JScrollPane jSPView = new JScrollPane();

	/**
	 * PanelSteps is given jSPView at construction, so jSPView must already exist; field
	 * initializers run in order, and jSPView is declared first.
	 */
	private PanelSteps panelSteps = new PanelSteps(jSPView);

	public ScrollPanelView() {
		init();
	}

	public void setEditListener(EditListener el) {
		panelSteps.setEditListener(el);
	}

	public void setSelectionListener(SelectionListener sl) {
		panelSteps.setSelectionListener(sl);
	}

	public void refresh() {
		panelSteps.refresh();
	}

	public String currentStepName() {
		return panelSteps.currentStepName();
	}

	/**
	 * The new steps are installed first, then panelSteps is set again as the viewport view and
	 * refreshed so the new content is laid out and drawn.
	 */
	public void setSteps(EtlSteps es) {
		panelSteps.setEtlSteps(es);
		jSPView.getViewport().setView(panelSteps);
		panelSteps.refresh();
	}

	private void init() {
		jSPView.getViewport().setView(panelSteps);
		this.setLayout(new BorderLayout());
		this.add(jSPView, BorderLayout.CENTER);
		// A unit increment of 50 pixels makes arrow and wheel scrolling move in larger steps than
		// the Swing default.
		jSPView.getVerticalScrollBar().setUnitIncrement(50);
		jSPView.getHorizontalScrollBar().setUnitIncrement(50);
		// SIMPLE_SCROLL_MODE repaints the whole view on each scroll instead of copying pixels.
		jSPView.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		this.jSPView.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			// Only resizing matters here: panelSteps resizes itself to the new viewport and then
			// repaints.
			public void componentResized(ComponentEvent e) {
				panelSteps.resizePanel();
				panelSteps.repaint();
			}

			public void componentShown(ComponentEvent e) {
			}
		});
	}

	public void add(Step step) {
		panelSteps.add(step);
	}

	public void edit() {
		panelSteps.edit();
	}

	public void delete() {
		panelSteps.delete();
	}
}
