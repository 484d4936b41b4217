/*
 * Field-cluster editor whose change notices go to the owning PanelFieldCluster's setDataChanged,
 * unless the owner is ignoring changes.
 */
package com.quatafen.nlq.ide.base;

import java.awt.Component;

class ClusterFieldView extends TableFieldCluster{
	private static final long serialVersionUID = 1L;
	
	final PanelFieldCluster owner;

	ClusterFieldView(PanelFieldCluster o, Component main, String title0, boolean back, boolean order,
			String title1) {
		super(main, title0, back, order, title1);
		owner = o;
	}
	
	/**
	* 字段群字段名称列表发生改变时执行的方法
	*/
	public void setDataChanged() {
        // The owner sets this flag during its own updates, so those edits are not reported.
        if (owner.ignoreChanges) return;
        owner.setDataChanged();
	}
}
