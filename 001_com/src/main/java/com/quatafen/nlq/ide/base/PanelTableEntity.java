/*
 * A two-part editor for table entities. The top table holds one row per entity: its name, field
 * cluster, filter and word names, plus a hidden column that carries its display-field list. The
 * bottom selector edits the display fields of the selected row. setTableEntityList fills the rows,
 * and getTableEntityList rebuilds TableEntity objects from them. The shared updating flag blocks
 * dataChange while the panel writes cells itself. Before focus leaves a row, a row is added or the
 * data is validated, the selector's choices are stored back into that row and must not be empty.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.TableEntity;
import com.quatafen.nlq.lexicon.TableEntityWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * 表实体面板
 */
abstract public class PanelTableEntity extends JSplitPane implements  IPanelQuery {
	private static final long serialVersionUID = 1L;
	private MessageManager messages = IdeMessage.get();
	
	/**
	 * Column indexes into table.data. Column 0 is the index column, so entity data starts at 1.
	 */
	private final int COL_NAME = 1;
	private final int COL_CLUSTER = 2;
	private final int COL_FILTER = 3;
	private final int COL_WORD_NAMES = 4;
	private final int COL_DISPLAY_FIELDS = 5;

	final private String indexTitle = messages.getMessage("tableselectname.index");
	final private String nameTitle = messages.getMessage("paneltableentity.tableentityname");
	final private String clusterTitle = GCQuery.TITLE_FIELD_CLUSTER;
	final private String filterTitle = messages.getMessage("paneltableentity.filter");
	final private String wordTitle = GCQuery.TITLE_TABLE_ENTITY_WORD;
	/**
	 * This literal title is used to find the display-field column when initUI hides it.
	 */
	final private String dispFieldTitle = "TITLE_DISP_FIELD_LIST";
	private JTableEx table = new JTableEx(new String[] { indexTitle, nameTitle,
			clusterTitle, filterTitle, wordTitle, dispFieldTitle }) {
		private static final long serialVersionUID = 1L;

		/**
		 * Event handler for the setValueAt event
		 *
		 * @param aValue Value
		 * @param row int
		 * @param column int
		 * @see JTableEx#setValueAt(Object, int, int)
		 */
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value is dropped, so setting the same text again fires no dataChange.
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			// Writes made by the panel itself while updating are stored but not reported.
			if( updating ){
				return;
			}
			dataChange();
		}

		/**
		 * 单元格双击事件
		 * 
		 * @param xpos int
		 * @param ypos int
		 * @param row int
		 * @param col int
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Only the name, filter and word-name columns open the text dialog. The cluster column
			// uses the drop-down set in resetFieldViewNames, and the display-field column is
			// hidden.
			switch (col) {
			case COL_NAME: // 名称
			case COL_FILTER: // 过滤条件
			case COL_WORD_NAMES: // 表单词
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
				break;

			default:
				break;
			}
		}

		/**
		 * 切换焦点事件处理方法
		 * 
		 * @param oldRow
		 * @param newRow
		 */
		public void rowfocusChanged(int oldRow, int newRow) {
			if( updating ){
				return;
			}
			// If the row being left has no valid display fields, selection is moved back to it in
			// invokeLater, after this focus change is over. The updating flag stops the re-entrant
			// rowfocusChanged that this move triggers.
			if (!validateRow(oldRow)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try{
							updating = true;
							table.acceptText();
							table.setRowSelectionInterval(oldRow, oldRow);
							table.setEditingRow(oldRow);
						}finally{
							updating = false;
						}
					}
				});
				
				return;
			}
			refreshDispFields(newRow);
		}
	};
	
	//显示字段
	private TableSelectName displayFieldSelect = new TableSelectName(GVQuery.appFrame, GCQuery.TITLE_FIELD_VIEW_ID) {
		private static final long serialVersionUID = 1L;
		// Edits in the selector mark the panel changed, unless the panel is filling the selector
		// itself.
		public void setDataChanged() {
			if( updating ){
				return;
			}
			dataChange();
		}
	};
	
	/**
	 * Candidate names for the display-field selector, kept so refreshDispFields can reload them on
	 * each row change.
	 */
	private Vector<String> fieldViewNames;

	private boolean updating = false;
	/**
	 * initUI runs with updating set, so building the UI raises no dataChange.
	 */
	public PanelTableEntity() {
		try{
			updating = true;
			initUI();
		}finally{
			updating = false;
		}
	}
	
	/**
	 * 数据变化
	 */
	public abstract void dataChange();

	/**
	 * 设置表实体
	 * @param entityList
	 */
	public void setTableEntityList(List<TableEntity> entityList,
			Vector<String> fieldViewNames, Vector<String> fieldClusterNames) {
		// The whole reload runs under updating, and cells are written through table.data, so no
		// dataChange fires. A null entityList leaves the table empty.
		try {
			this.fieldViewNames = fieldViewNames;
			updating = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (entityList != null) {
				for (TableEntity te : entityList) {
					int row = table.addRow();
					table.data.setValueAt(te.getName(), row, COL_NAME);
					table.data.setValueAt(te.getFieldClusterName(), row, COL_CLUSTER);
					table.data.setValueAt(te.getFilter(), row, COL_FILTER);
					table.data.setValueAt(te.getTableEntityWordNames(), row,COL_WORD_NAMES);
					table.data.setValueAt(te.getDisplayFieldList(), row, COL_DISPLAY_FIELDS);
				}
			}

			if (table.getRowCount() > 0) {
				// Selecting row 0 lets the selector show the first entity's display fields.
				table.selectRow(0);
			}
			// Sets the cluster drop-down and refreshes the selector for the selected row, or
			// clears it when the table is empty (row -1).
			resetFieldViewNames(fieldViewNames, fieldClusterNames);
		} finally {
			updating = false;
		}
	}

	/**
	 * 取得表实体集合
	 * @return
	 */
	public List<TableEntity> getTableEntityList() {
		// Name, cluster and word-name cells pass through GMQuery.trimName, and a filter that fails
		// isValidString becomes null. Display fields come only from what was last written to the
		// hidden column, so selector choices not yet stored are left out.
		List<TableEntity> list = new ArrayList<TableEntity>();
		int rc = table.getRowCount();
		for (int r = 0; r < rc; r++) {
			TableEntity te = new TableEntity();
			Object tmp;

			// 名称
			tmp = table.data.getValueAt(r, COL_NAME);
			te.setName(GMQuery.trimName(tmp));

			// 字段分类
			tmp = table.data.getValueAt(r, COL_CLUSTER);
			te.setFieldClusterName(GMQuery.trimName(tmp));
			
			// 过滤条件
			tmp = table.data.getValueAt(r, COL_FILTER);
			te.setFilter(StringUtils.isValidString(tmp) ? (String)tmp : null);
			
			// 表实体词名称列表
			tmp = table.data.getValueAt(r, COL_WORD_NAMES);
			te.setTableEntityWordNames(GMQuery.trimName(tmp));
			
			tmp = table.data.getValueAt(r, COL_DISPLAY_FIELDS);
			if( tmp != null ){
				// The list object held in the cell is handed to the entity as is.
				te.setDisplayFieldList((List<String>)tmp);
			}else{
				te.setDisplayFieldList(null);
			}
			list.add(te);
		}
		return list;
	}

	/**
	 * 重置字段视图名称列表
	 * 
	 * @param fieldViewNames
	 * @param fieldClusterNames
	 */
	public void resetFieldViewNames(Vector<String> fieldViewNames, Vector<String> fieldClusterNames) {
		this.fieldViewNames = fieldViewNames;
		// The same vector serves as both the values and the labels of the cluster drop-down.
		table.setColumnDropDown(COL_CLUSTER, fieldClusterNames, fieldClusterNames, true);
		refreshDispFields(table.getSelectedRow());
	}
	
	/**
	 * 上移一行
	 * 
	 * @return
	 */
	public boolean rowUp() {
		table.requestFocusInWindow();
		// shiftUp returns -1 when no row moved, and only a real move counts as a change.
		if (table.shiftUp() > -1) {
			dataChange();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 下移一行
	 * 
	 * @return
	 */
	public boolean rowDown() {
		table.requestFocusInWindow();
		if (table.shiftDown() > -1) {
			dataChange();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 添加一行
	 * 
	 * @return
	 */
	public boolean addRow() {
		// The current row's display fields must be stored first. On failure the message has
		// already been shown, and no row is added.
		if( !validateRow(table.getSelectedRow()) ){
			return false;
		}
		try {
			updating = true;
			table.acceptText();
			table.requestFocusInWindow();
			int row = table.addRow();

			String newName = newEntityName();

			table.data.setValueAt(newName, row, COL_NAME);
			table.selectRow(row);
			GMQuery.scrollTableRowToVisible(table, row);
			refreshDispFields(row);
			// Called directly, because updating suppresses the setValueAt path.
			dataChange();
			
			return true;
		} finally {
			updating = false;
		}
	}

	/**
	 * 删除一行
	 * 
	 * @return
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				messages.getMessage("paneltableentity.querydeletetableentity"),
				messages.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
		// Any answer other than Yes, including closing the dialog, cancels the delete.
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		table.requestFocusInWindow();
		boolean isDelete = table.deleteSelectedRows();
		if (isDelete) {
			dataChange();
		}
		// Points the selector at whichever row is selected after the delete, or clears it when
		// none is.
		refreshDispFields(table.getSelectedRow());
		return isDelete;
	}

	/**
	 * 校验数据是否合法
	 * 
	 * @return
	 */
	public boolean isValidData() {
		boolean result = true;
		// 保存变更数据
		table.acceptText();

		String message;
		// The name column is checked first. After that, the selected row's display fields must
		// store cleanly.
		message = table.getVerifyColumnMessage(COL_NAME, nameTitle, true);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		
		if( !validateRow(table.getSelectedRow(), true) ){
			return false;
		}
		
		return result;
	}

	/**
	 * 定位到单词
	 * @param word
	 * @return true - 成功,false - 失败
	 */
	public boolean selectWord(Word word){
		if (word == null) {
			return false;
		}
		if (!(word instanceof TableEntityWord)) {
			return false;
		}
		for (int i = 0; i < table.getRowCount(); i++) {
			// Column 4 is COL_WORD_NAMES. Each trimmed name is compared case-sensitively with the
			// word's name, and the first matching row is selected.
			String wordNames = (String) table.data.getValueAt(i, 4);
			String[] names = LexiconConfig.splitWordNames(wordNames);
			for (String wordName : names) {
				if (GMQuery.trimName(wordName).equals(word.getName())) {
					table.selectRow(i);
					GMQuery.scrollTableRowToVisible(table, i);
					return true;
				}
			}
		}
		return false;
	}
	
	private void refreshDispFields(int row){
		// A negative row means nothing is selected, so the selector is emptied.
		if( row < 0 ){
			displayFieldSelect.setExistNames(null);
			displayFieldSelect.setAlreadySelectedNames(null);
			displayFieldSelect.setNames(null, false, false);
			return;
		}
		// The row's stored fields mark existing names, and the candidates come from
		// fieldViewNames.
		List<String> list = (List<String>)table.data.getValueAt(row, COL_DISPLAY_FIELDS);
		if( list != null ){
			Vector<String> existNames = new Vector<String>();
			existNames.addAll(list);
			displayFieldSelect.setExistNames(existNames);
		}else{
			displayFieldSelect.setExistNames(null);
		}
		displayFieldSelect.setNames(fieldViewNames, false, true);
	}
	
	private boolean validateRow(int row){
		return validateRow(row, true);
	}
	
	private boolean validateRow(int row, boolean showException) {
		if( !storeNames(row, showException, displayFieldSelect, COL_DISPLAY_FIELDS) ){
			return false;
		}
		return true;
	}

	/**
	 * Returns true when there is no row. It returns false when the selector is invalid or nothing
	 * is chosen. Otherwise it copies the chosen names into a new list in the row's hidden column.
	 * showException only controls the dialog.
	 */
	private boolean storeNames(int row, boolean showException, TableSelectName jTable, int listCol) {
		if (row < 0) {
			return true;
		}
		if( !jTable.isValidData() ){
			return false;
		}
		String[] names = jTable.getSelectedNames();
		if (names == null || names.length == 0) {
			if( showException ){
				JOptionPane.showMessageDialog(GVQuery.appFrame, messages.getMessage("paneltableentity.emptyfieldlist"));
			}
			return false;
		}else{
			List<String> list = new ArrayList<String>();
			for( String name : names ){
				list.add(name);
			}
			
			// Written through table.data, so it bypasses setValueAt and raises no dataChange.
			table.data.setValueAt(list, row, listCol);
			return true;
		}
	}

	private String newEntityName() {
		int index = 1;
		String preName = GMQuery.trimNameBlank(GCQuery.TITLE_TABLE_ENTITY);
		// Counts up from 1 and compares without regard to case. For example, with the prefix P and
		// rows P1 and p2 present, the result is P3.
		while (nameExists(preName + index)) {
			index++;
		}
		return preName + index;
	}

	private boolean nameExists(String newName) {
		for (int i = 0; i < table.getRowCount(); i++) {
			Object tmp = table.data.getValueAt(i, 1);
			if (StringUtils.isValidString(tmp)) {
				if (newName.equalsIgnoreCase((String) tmp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// Places the divider at 40% of the frame's height; an 800-pixel frame gives 320.
		int split_pos = new Double(0.4 * GVQuery.appFrame.getHeight()).intValue(); 
		
		setDividerLocation(split_pos);
		
		JPanel panelNorth =  new JPanel(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(table);
		panelNorth.add(scroll, GMQuery.getGBC(0,0, true, true));
		
		JPanel panelSouth =  new JPanel(new GridBagLayout());
		panelSouth.add(new JLabel(messages.getMessage("paneltableentity.dispfield")), GMQuery.getGBC(0, 0));
		panelSouth.add(displayFieldSelect, GMQuery.getGBC(1, 0, true, true));
		
		add(panelNorth, JSplitPane.TOP);
		add(panelSouth, JSplitPane.BOTTOM);
		
		
		GMQuery.initTable(table);
		// The display-field column stays in the model but is hidden, so it is edited only through
		// the bottom selector.
		table.setColumnVisible(dispFieldTitle, false);
		displayFieldSelect.setExistColor(false);
	}
}
