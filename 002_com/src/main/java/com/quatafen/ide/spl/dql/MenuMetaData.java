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
		menu.add(newMenuItem((short) 4001, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 4003, "file.open", 'O', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 4021, "file.close", 'W', Boolean.TRUE));
		menu.add(newMenuItem((short) 4023, "file.closeall", 'C', Boolean.FALSE));
		menu.addSeparator();
		menu.add(newMenuItem((short) 4011, "file.save", 'S', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 4013, "file.saveas",
				'A', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 4015, "file.exportspl",
				 'E', Boolean.FALSE, true));
		menu.add(getRecentFile());
		menu.addSeparator();
		menu.add(newMenuItem((short) 4051, "file.quit", 'Q', Boolean.FALSE,true));
		add(menu);
		
		//编辑
		menu = getMenu("edit", 'E', true);
		menu.add(newMenuItem((short) 4111, "edit.addpseudotable", 'O', Boolean.FALSE,true));
		menu.add(newMenuItem((short) 4113, "edit.addtable", 'T', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 4114, "edit.addptable", 'E', Boolean.FALSE,true));
		menu.add(newMenuItem((short) 4115, "edit.removetable", 'D', Boolean.TRUE,true));
		menu.add(newMenuItem((short) 4116, "edit.duplicate", 'P', Boolean.TRUE,true));		
		menu.addSeparator();
		
		menu.add(newMenuItem((short) 4119, "edit.nodeup", 'U', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 4120, "edit.nodedown", 'W', Boolean.TRUE, true));
		
		// Sort is a submenu whose items use ids 4117 and 4118, which lie between nodeup and the
		// table items.
		menuSort = getMenu("edit.tablesort", 'S', false);
		menuSort.add(newMenuItem((short) 4117, "edit.tableasc", 'A', Boolean.FALSE,true));
		menuSort.add(newMenuItem((short) 4118, "edit.tabledesc", 'D', Boolean.FALSE));
		menu.add(menuSort);
		
		menu.addSeparator();
		menu.add(newMenuItem((short) 4121, "edit.addrow", 'I', Boolean.TRUE,true));
		menu.add(newMenuItem((short) 4123, "edit.removerow", 'R', Boolean.TRUE,true));
		menu.add(newMenuItem((short) 4125, "edit.rowup", 'V', Boolean.FALSE,true));
		menu.add(newMenuItem((short) 4127, "edit.rowdown", 'N', Boolean.FALSE,true));
		add(menu);

		// 系统
		menu = getMenu("system", 'T', true);
		JMenuItem miLoad = newMenuItem((short) 4410, "system.loaddb", 'L', Boolean.FALSE,true);
		// Database items follow GVDql.isDBEnabled, and visibility and enabled state are always set
		// together.
		miLoad.setVisible(GVDql.isDBEnabled);
		miLoad.setEnabled(GVDql.isDBEnabled);
		menu.add(miLoad);
		menu.add(newMenuItem((short) 4430, "system.loadtable", 'P', Boolean.FALSE,true));
		menu.addSeparator();
		menu.add(newMenuItem((short) 4411, "system.editdict", 'D', Boolean.FALSE,true));
		
		JMenuItem mi = newMenuItem((short) 4412, "system.editvisible",'V', Boolean.FALSE, true);
		// Visibility and lexicon editing stay enabled unless their feature flags are off.
		if(!GVDql.isVisiblityEnabled) {
			mi.setVisible(false);
			mi.setEnabled(false);
		}
		menu.add(mi);
		
		JMenuItem menuTemp = newMenuItem((short) 4413, "system.editlexicon",
				'X', Boolean.FALSE, true);
		if (!GVDql.isLexiconEnabled) {
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
		}
		menu.add(menuTemp);
		
		mi = newMenuItem((short) 4421, "system.mergelmd", 'G',
				Boolean.FALSE, false);
		mi.setVisible(false);
		mi.setEnabled(false);
		menu.add(mi);

		menu.addSeparator();
		//测试查询，如果是集群，则隐藏
		ISheetDql sheet = GVDql.activeSheet;
		// Cloud state is taken from the active sheet when the menu is built; with none, it is
		// treated as local.
		boolean isCloudSheet = (sheet!=null)?(sheet.getType()==ISheetDql.TYPE_CLOUD):false;
		mi = newMenuItem((short) 4445, "system.dqlquery",'Q', Boolean.FALSE, true);
		mi.setVisible(!isCloudSheet);
		mi.setEnabled(!isCloudSheet);
		menu.add(mi);
		// The separator is skipped when the query item is hidden, so two separators do not end up
		// next to each other.
		if(!isCloudSheet){
			menu.addSeparator();
		}
		menu.add(newMenuItem((short) 4503, "window.showwinlist", 'W', Boolean.FALSE, false));

		menu.add(newMenuItem((short) 4501, "window.showerror",
				'A', Boolean.FALSE, false));//显示或隐藏检查结果
		
		menu.addSeparator();
		mi = newMenuItem((short) 4435, "system.datasource",'S',
				Boolean.FALSE, true);
		mi.setVisible(GVDql.isDBEnabled);
		mi.setEnabled(GVDql.isDBEnabled);
		menu.add(mi);
		menu.add(newMenuItem((short) 4433, "system.options",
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

		// Must run last, after the window menu has been stored in tmpLiveMenu.
		resetLiveMenu();
	}
	
	/**
	 * 改变菜单Text文本动态设置
	 */
	public void resetMenuText(short menuId, String newText) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if(mi != null) {
			mi.setText(newText);
		}
	}

}
