package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import javax.swing.JScrollPane;

/**
 * The diagram of the tables and dimensions of a metadata sheet, in a scroll pane. It passes what
 * the user does in the diagram on to the sheet.
 */
public abstract class SPView extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private ViewConfig viewConfig;

	private LogicMetaData lmd;

	private PanelView panelView = new PanelView(this) {
		private static final long serialVersionUID = 1L;

		public Table getViewTable(View view) {
			return getTable(view.name);
		}

		public void setNodeExpand(View view) {
			expandNode(view);
		}

		public void setDimTableVisible(boolean bVisible) {
			resizePanel();
			repaint();
		}

		public void exchangeView(byte type, String src, String dst) {
			exchangeNode(type, src, dst);
		}

		public void editObject(String name, byte type) {
			edit(name, type);
		}

		public void viewSelected(View view) {
			selectViewNode(view);
		}

		public void expandAllTable(boolean bExpand) {
			expandAll(bExpand);
		}
	};

	public SPView() {
		setViewportView(panelView);
		getVerticalScrollBar().setUnitIncrement(20);
		getHorizontalScrollBar().setUnitIncrement(20);
	}

	/**
	 * Opens the table (type 1) or dimension (type 2) for editing.
	 */
	public abstract void edit(String name, byte type);

	/**
	 * The user swapped two boxes of the diagram: the sheet swaps the two tables in its order.
	 */
	public abstract void exchangeNode(byte type, String from, String to);

	/**
	 * A box was expanded or collapsed.
	 */
	public abstract void expandNode(View view);

	/**
	 * A box was selected.
	 */
	public abstract void selectViewNode(View view);

	public abstract Table getTable(String name);

	public abstract void expandAll(boolean isExpand);

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	public ViewConfig getViewConfig() {
		if (viewConfig == null) {
			viewConfig = new ViewConfig();
		}
		return viewConfig;
	}

	public void setViewConfig(ViewConfig vc) {
		viewConfig = vc;
		panelView.setViewConfig(vc);
		panelView.resizePanel();
		panelView.repaint();
	}

	public void selectView(String name, byte type) {
		panelView.selectView(name, type);
	}
}
