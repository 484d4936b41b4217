/*
 * Builds the richest menu bar of this group. File adds an export entry. Edit covers tables, pseudo
 * and other table kinds, duplication, node moves, a table-sort submenu and row operations. System
 * shows or hides its items by the feature flags in GVDql and by whether the active sheet is a
 * cluster sheet. The AIO menu appears when GVSplEE.isAIOEnabled is set, followed by the window and
 * help menus. resetMenuText renames a built item by its ID.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuMetaData extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuMetaData() {
		JMenu menu, menuSort;
		// 文件
		menu = getMenu("file", 'F', true);
		menu.add(newMenuItem(GCDql.iNEW, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iOPEN, "file.open", 'O', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iCLOSE, "file.close", 'W', Boolean.TRUE));
		menu.add(newMenuItem(GCDql.iCLOSE_ALL, "file.closeall", 'C', Boolean.FALSE));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iSAVE, "file.save", 'S', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iSAVEAS, "file.saveas",
				'A', Boolean.FALSE, true));
		menu.add(newMenuItem(GCDql.iEXPORT_SPL, "file.exportspl",
				 'E', Boolean.FALSE, true));
		menu.add(getRecentFile());
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iQUIT, "file.quit", 'Q', Boolean.FALSE,true));
		add(menu);
		
		//编辑
		menu = getMenu("edit", 'E', true);
		menu.add(newMenuItem(GCDql.iADD_PSEUDO_TABLE, "edit.addpseudotable", 'O', Boolean.FALSE,true));
		menu.add(newMenuItem(GCDql.iADD_TABLE, "edit.addtable", 'T', Boolean.FALSE, true));
		menu.add(newMenuItem(GCDql.iADD_PTABLE, "edit.addptable", 'E', Boolean.FALSE,true));
		menu.add(newMenuItem(GCDql.iREMOVE_TABLE, "edit.removetable", 'D', Boolean.TRUE,true));
		menu.add(newMenuItem(GCDql.iDUPLICATE, "edit.duplicate", 'P', Boolean.TRUE,true));		
		menu.addSeparator();
		
		menu.add(newMenuItem(GCDql.iMOVE_NODE_UP, "edit.nodeup", 'U', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_NODE_DOWN, "edit.nodedown", 'W', Boolean.TRUE, true));
		
		// The sort submenu offers ascending and descending and is nested under Edit instead of
		// added to the bar.
		menuSort = getMenu("edit.tablesort", 'S', false);
		menuSort.add(newMenuItem(GCDql.iTABLE_ASC, "edit.tableasc", 'A', Boolean.FALSE,true));
		menuSort.add(newMenuItem(GCDql.iTABLE_DESC, "edit.tabledesc", 'D', Boolean.FALSE));
		menu.add(menuSort);
		
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iADD_ROW, "edit.addrow", 'I', Boolean.TRUE,true));
		menu.add(newMenuItem(GCDql.iREMOVE_ROW, "edit.removerow", 'R', Boolean.TRUE,true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_UP, "edit.rowup", 'V', Boolean.FALSE,true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_DOWN, "edit.rowdown", 'N', Boolean.FALSE,true));
		add(menu);

		// 系统
		menu = getMenu("system", 'T', true);
		// Database loading is shown and enabled only when GVDql.isDBEnabled is set.
		JMenuItem miLoad = newMenuItem(GCDql.iLOAD_DB, "system.loaddb", 'L', Boolean.FALSE,true);
		miLoad.setVisible(GVDql.isDBEnabled);
		miLoad.setEnabled(GVDql.isDBEnabled);
		menu.add(miLoad);
		menu.add(newMenuItem(GCDql.iLOAD_TABLE, "system.loadtable", 'P', Boolean.FALSE,true));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iEDIT_DICT, "system.editdict", 'D', Boolean.FALSE,true));
		
		JMenuItem mi = newMenuItem(GCDql.iEDIT_VISIBLE, "system.editvisible",'V', Boolean.FALSE, true);
		// The visibility editor and the lexicon editor below are both hidden and disabled when
		// their GVDql flags are off.
		if(!GVDql.isVisiblityEnabled) {
			mi.setVisible(false);
			mi.setEnabled(false);
		}
		menu.add(mi);
		
		JMenuItem menuTemp = newMenuItem(GCDql.iEDIT_LEXICON, "system.editlexicon",
				'X', Boolean.FALSE, true);
		if (!GVDql.isLexiconEnabled) {
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
		}
		menu.add(menuTemp);
		
		// The merge item is always hidden and disabled here.
		mi = newMenuItem(GCDql.iMERGE_LMD, "system.mergelmd", 'G',
				Boolean.FALSE, false);
		mi.setVisible(false);
		mi.setEnabled(false);
		menu.add(mi);

		menu.addSeparator();
		//测试查询，如果是集群，则隐藏
		ISheetDql sheet = GVDql.activeSheet;
		boolean isCloudSheet = (sheet!=null)?(sheet.getType()==ISheetDql.TYPE_CLOUD):false;
		mi = newMenuItem(GCDql.iDQL_QUERY, "system.dqlquery",'Q', Boolean.FALSE, true);
		mi.setVisible(!isCloudSheet);
		mi.setEnabled(!isCloudSheet);
		menu.add(mi);
		// The separator is added only when the query item is visible. Adding it for a cluster
		// sheet would put two separators next to each other around the hidden item.
		if(!isCloudSheet){
			menu.addSeparator();
		}
		menu.add(newMenuItem(GCDql.iSHOW_WINLIST, "window.showwinlist", 'W', Boolean.FALSE, false));

		menu.add(newMenuItem(GCDql.iSHOW_ERROR, "window.showerror",
				'A', Boolean.FALSE, false));//显示或隐藏检查结果
		
		menu.addSeparator();
		// The data-source item follows the same GVDql.isDBEnabled flag as database loading, so the
		// two appear or vanish together.
		mi = newMenuItem(GCDql.iDATA_SOURCE, "system.datasource",'S',
				Boolean.FALSE, true);
		mi.setVisible(GVDql.isDBEnabled);
		mi.setEnabled(GVDql.isDBEnabled);
		menu.add(mi);
		menu.add(newMenuItem(GCDql.iOPTIONS, "system.options",
				'O', Boolean.FALSE, true));
		add(menu);

		if(GVSplEE.isAIOEnabled) {
			add(getAIOMenu());
		}
		// 窗口
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		// 帮助
		menu = getHelperMenu();
		add(menu);

		resetLiveMenu();
	}
	
	/**
	 * 改变菜单Text文本动态设置
	 */
	public void resetMenuText(short menuId, String newText) {
		// An ID with no entry in menuItems leaves the menu unchanged.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if(mi != null) {
			mi.setText(newText);
		}
	}

}
