/*
 * Abstract two-column panel for editing one table's field clusters: a table of clusters with add,
 * delete, up and down buttons on the left, and an editor for the selected cluster's field view
 * names and mark fields on the right. Each row keeps the id in column 1 and, in hidden columns,
 * the field list (2), the id as loaded (3) and the mark list (4). Changing the selected row saves
 * the editor into the old row with saveRow and shows the new row with loadRow; if the save fails,
 * the old row is selected again. While ignoreChanges is set, programmatic edits are not reported
 * to the subclass's setDataChanged.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * 字段群编辑面板
 */
public abstract class PanelFieldCluster extends JPanel{
    private static final long serialVersionUID = 1L;
    // 消息管理器
    private MessageManager messages = IdeMessage.get();
    // 忽略数据修改事件
    boolean ignoreChanges = false;
    // 表名
	private String tableName;
	// 已有的字段字段群编号列表
    private Vector<String> fkIds;
	// 字段视图名称列表
	private Vector<String> fieldViewIDs;
    // 标题
    private JLabel titleLabel = new JLabel(GCQuery.TITLE_FIELD_CLUSTER);
    private JButton addButton = GMQuery.getIconButton((byte) 1);
    private JButton deleteButton = GMQuery.getIconButton((byte) 2);
    private JButton upButton = GMQuery.getIconButton((byte) 3);
    private JButton downButton = GMQuery.getIconButton((byte) 4);
    private final int ICON_ADD = 1;
    private final int ICON_DELETE = 2;
    private final int ICON_UP = 3;
    private final int ICON_DOWN = 4;
    private final String indexTitle = messages.getMessage("tableselectname.index");
    private final String idTitle = messages.getMessage("paneltableconfig.id");
    /**
     * Titles of the three hidden data columns. initUI hides these columns by the same strings.
     */
    private final String fieldListTitle = "TITLE_FIELD_LIST";
    private final String oldIdTitle = "TITLE_OLD_ID";
    private final String markFieldListTitle = "TITLE_MARK_FIELD_LIST";
    // 字段群列表表格
    JTableEx table = new JTableEx(new String[]{indexTitle, idTitle, fieldListTitle,
    		oldIdTitle, markFieldListTitle}) {
		private static final long serialVersionUID = 1L;

		/**
		 * 设置表格字段值
		 */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            // An unchanged value is neither stored nor reported, so a repeated edit does not mark
            // the data as changed.
            if (!isItemDataChanged(row, column, aValue)) {
                return;
            }
            super.setValueAt(aValue, row, column);
            // The value is still stored while ignoreChanges is set; only the change notice is
            // skipped.
            if (ignoreChanges) {
                return;
            }
            setDataChanged();
        }

        /**
         * 双击处理
         */
        public void doubleClicked(int xpos, int ypos, final int row, final int col, final MouseEvent e) {
            switch (col) {
            case 1: // 字段群编号
                GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
                break;
            }
        }
        @Override
        public void rowfocusChanged(final int oldRow, final int newRow) {
            if (ignoreChanges) return;
            // The editor's contents go into the row being left before the new row is loaded;
            // otherwise switching rows would lose them.
            if (!saveRow(oldRow)) {
                if (oldRow > -1) {
                    // Deferred to the event queue so that the reselection runs after the current
                    // selection change finishes. The flag makes any rowfocusChanged call this
                    // triggers return at once.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ignoreChanges = true;
                            try {
                                table.acceptText();
                                table.setRowSelectionInterval(oldRow, oldRow);
                                table.setEditingRow(oldRow);
                            } finally {
                                ignoreChanges = false;
                            }
                        }
                    });
                }
                return;
            }
            loadRow(newRow);
        }
    };
    /**
     * Right-hand editor for the selected row. Its change notices reach the panel's setDataChanged
     * only while ignoreChanges is false.
     */
    private TableFieldCluster fieldClusterView = new TableFieldCluster(
    		GVQuery.appFrame, GCQuery.TITLE_FIELD_VIEW_ID, false, true, GCQuery.TITLE_MARK_FIELD) {
    	public void setDataChanged() {
            if (ignoreChanges) return;
            PanelFieldCluster.this.setDataChanged();
    	}
    };
    
	/**
     * 构造函数
     */
    public PanelFieldCluster() {
		// Two equal cells: initUI adds the list panel to the first and the editor panel to the
		// second.
		super(new GridLayout(1, 2));
		initUI();
	}
    
	/**
	 * 标记数据有修改的处理
	 */
	public abstract void setDataChanged();
	
	/**
	 * 设置字段群列表
	 * @param fieldViewIDs 字段列表
	 * @param fcList 字段群列表
	 * @param fkIds 已有的字段群编号列表
	 */
    public void setFieldClusterList(String tableName, Vector<String> fieldViewIDs, 
    		List<FieldCluster>fcList, Vector<String>fkIds) {
    	try {
            this.tableName = tableName;
			this.fieldViewIDs = fieldViewIDs;
			// Set before rows are removed and reselected, so that these steps neither save into
			// old rows nor report changes.
			ignoreChanges = true;
	        table.acceptText();
	        table.removeAllRows();
	        table.clearSelection();
	        if (fcList != null) {
	            for (FieldCluster fc : fcList) {
	                int r = table.addRow();
	                // The id goes into both column 1 and hidden column 3. Column 3 keeps the
	                // loaded id so getChangedClusterIds can detect renames.
	                table.data.setValueAt(fc.getId(), r, 1);
	                table.data.setValueAt(fc.getId(), r, 3);
	                table.data.setValueAt(fc.getFieldViewNameList(), r, 2);
	                table.data.setValueAt(fc.getMarkFieldViewNames(), r, 4);
	            }
	        }
	        if (table.getRowCount() > 0) {
	            table.selectRow(0);
	        }
            setFkIds(fkIds);
            // With an empty list no row is selected, so loadRow gets -1 and clears the editor.
            loadRow(table.getSelectedRow());
	        updateButtons();
    	} finally {
    		// The flag is reset to false here, even if it was true before the call.
    		ignoreChanges = false;
    	}
    }

    /**
     * 获取字段群列表
     * @return 字段群列表
     */
    public List<FieldCluster>getFieldClusterList() {
        // Reads table data only. Edits still in the right-hand editor reach the selected row only
        // after saveRow has run, for example through isValidData.
        List<FieldCluster>fccList = new ArrayList<FieldCluster>();
        int rc = table.getRowCount();
        for (int r=0; r<rc; r++) {
        	FieldCluster fc = new FieldCluster();
        	Object tmp = table.data.getValueAt(r, 1);
        	fc.setTableName(tableName);
        	// Only the id is trimmed; the two lists are passed on as stored in the row.
        	fc.setId(GMQuery.trimName(tmp));
        	tmp = table.data.getValueAt(r, 3);
        	tmp = table.data.getValueAt(r, 2);
        	fc.setFieldViewNameList((List)tmp);
        	tmp = table.data.getValueAt(r, 4);
        	fc.setMarkFieldViewNames((List)tmp);
        	fccList.add(fc);
        }
        return fccList;
    }

    /**
     * 设置已有的字段群编号，检查新字段群编号是不是和已有的重名
     * @param fkIds 已有的字段群编号
     */
    public void setFkIds(Vector<String>fkIds) {
    	this.fkIds = fkIds;
    }
    
    /**
     * 获取修改的字段群编号
     * @return  修改的字段群编号
     */
    public Map<String, String>getChangedClusterIds() {
    	// Maps each loaded id to its current id when the two differ and both are valid strings;
    	// for example, a row loaded as A and now named B gives A mapped to B. Ids are compared
    	// untrimmed. This class fills column 3 only in setFieldClusterList, so rows from the add
    	// button normally give no entry.
    	Map<String, String>changedIds = new HashMap<String, String>();
        int rc = table.getRowCount();
        for (int r=0; r<rc; r++) {
            Object id = table.data.getValueAt(r, 1);
            Object oldId = table.data.getValueAt(r, 3);
            if (StringUtils.isValidString(id)) {
				if (StringUtils.isValidString(oldId)
						&& !id.equals(oldId)) {
					changedIds.put((String)oldId, (String)id);
				}
            }else if (StringUtils.isValidString(oldId)) {
            }
        }
    	return changedIds;
        
    }
    
    /**
     * 获取字段群编号列表
     * @return 字段群编号列表
     */
    public Vector<String>getFieldClusterIds() {
        // Current ids in row order, untrimmed; cells that fail isValidString are skipped.
        Vector<String> ids = new Vector<String>();
        int rc = table.getRowCount();
        for (int r=0; r<rc; r++) {
            Object tmp = table.data.getValueAt(r, 1);
            if (StringUtils.isValidString(tmp)) {
                ids.add((String)tmp);
            }
        }
        return ids;
    }

    /**
     * 检测数据有效性
     * @return true 数据有效，false 数据无效
     */
    public boolean isValidData() {
        // Column 1 is checked first, by the table; any non-null message means the data is invalid.
        String message = table.getVerifyColumnMessage(1, idTitle, true);
        if (message != null) {
            table.showErrorMessage(message);
            return false;
        }
        // 将编辑数据先存入数据表
        if (!saveRow(table.getSelectedRow(), true)) {
        	return false;
        }
        int rc = table.getRowCount();
        for (int r=0; r<rc; r++) {
        	String id = GMQuery.trimName(table.data.getValueAt(r, 1));
        	// fkIds must be set beforehand through setFkIds or setFieldClusterList, since contains
        	// is called on it directly. The match is exact and case-sensitive on the trimmed id.
        	if (fkIds.contains(id)) {
                JOptionPane.showMessageDialog(GVQuery.appFrame, 
                		messages.getMessage("panelfieldcluster.existid", id));
                return false;
        	}
        }
        return true;
    }

	/**
	 * 设置字段视图ID列表
	 * @param fieldViewIDs 字段视图ID列表
	 * @param oldName 变更前的字段名
	 * @param newName 变更后的字段名
	 */
    public void setFieldViewIDs(Vector<String> fieldViewIDs, String oldName, String newName) {
        // The list is stored even while the editor is disabled, so the next loadRow uses it.
        this.fieldViewIDs = fieldViewIDs;
        if (!fieldClusterView.isComEnabled()) {
            return;
        }
        try {
            ignoreChanges = true;
            // Saves without messages and ignores the result; if the save fails, the row keeps its
            // earlier lists.
            saveRow(table.getSelectedRow(), false);
            if (oldName != null && newName != null) {
                for (int i=0; i<table.getRowCount(); i++) {
                    // Visits only columns 2 and 4, the field list and the mark list. Matches are
                    // replaced in place; for example, [a, b] with oldName a and newName x becomes
                    // [x, b].
                    for (int c = 2; c <= 4; c += 2) {
                        List<String>list = (List<String>)table.data.getValueAt(i, c);
                        if (list != null) {
                            for (int j=0; j<list.size(); j++) {
                                if (oldName.equals(list.get(j))) {
                                    list.set(j, newName);
                                }
                            }
                        }
                    }
                }
            }
            // Reloads the editor so it shows the new ID list and any renamed selections.
            loadRow(table.getSelectedRow());
        } finally {
            ignoreChanges = false;
        }
    }

    /**
     * 保存字段群编辑面板切换行前的数据
     * @param row 行号
     * @return true 数据保存成功，false 数据保存失败
     */
    boolean saveRow(int row) {
        // Shows messages on failure; used for row changes and before adding a row.
        return saveRow(row, true);
    }

    /**
     * 保存字段群编辑面板切换行前的数据
     * @param row 行号
     * @param showException 是否显示异常提示
     * @return true 数据保存成功，false 数据保存失败
     */
    private boolean saveRow(int row, boolean showException) {
        // With no selected row there is nothing to store, so the caller may go on.
        if (row < 0) {
            return true;
        }
        // 判断数据是否有效
        if (!fieldClusterView.isValidData()) {
            return false;
        }
        String[] names = fieldClusterView.getSelectedNames();
        // A cluster must contain at least one field, so an empty selection fails and the row keeps
        // its old lists.
        if (names == null || names.length == 0) {
        	if (showException) {
	            JOptionPane.showMessageDialog(GVQuery.appFrame, 
	            		messages.getMessage("panelfieldcluster.emptyfieldlist"));
        	}
            return false;
        }
        // 将字段视图列表名称放到表格中
        List<String>list1 = new ArrayList<String>();
        for (String name : names) {
        	list1.add(name);
        }
        table.data.setValueAt(list1, row, 2);
        // 将小字段列表放到表格中
        names = fieldClusterView.getSelectedNames2();

        List<String>list2 = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
            	list2.add(name);
            }
        }
        table.data.setValueAt(list2, row, 4);
        return true;
    }

	/**
	 * 装载字段群编辑面板数据
	 * @param row 行号
	 */
    void loadRow(int row) {
		// A negative row clears the editor, as happens when nothing is selected.
		if (row < 0) {
			fieldClusterView.setExistNames(null);
			fieldClusterView.setNames(null, null);
			return;
		}
        // The previous flag value is restored rather than forced to false, because callers such as
        // setFieldClusterList and the add button have already set it and clear it in their own
        // finally blocks.
        boolean oldPrevent = ignoreChanges;
        try {
    		ignoreChanges = true;
	        // 设置已有的字段名称列表
	        List<String>list = (List<String>)table.data.getValueAt(row, 2);
	        if (list != null) {
		        Vector<String> existNames = new Vector<String>();
		        existNames.addAll(list);
		        fieldClusterView.setExistNames(existNames);
	        } else {
	        	fieldClusterView.setExistNames(null);
	        }
	        // 设置小字段
	        List<String> markFields = (List<String>)table.data.getValueAt(row, 4);
	        // Offers every field view ID with the row's marks. fieldViewIDs stays null until
	        // setFieldClusterList or setFieldViewIDs is called.
	        fieldClusterView.setNames(fieldViewIDs, markFields);
	    } finally {
	        ignoreChanges = oldPrevent;
	    }
    }

    /**
     * 根据表格数据更新按钮
     */
    private void updateButtons() {
        // Only the right-hand editor is toggled: it is enabled while a row is selected.
        // setFieldViewIDs does no work while the editor is disabled.
        int row = table.getSelectedRow();
        // 当前有选中的数据行
        boolean enabled = row > -1;
        fieldClusterView.setComEnabled(enabled);
    }

    /**
     * 生成新字段群编号
     * @return 新字段群编号
     */
    private String newClusterName() {
        // Tries suffixes 1, 2, 3 and so on after the prefix until one is unused; if rows hold
        // prefix1 and PREFIX2, the result is prefix3. The loop ends because the table has a finite
        // number of rows.
        int index = 1;
        String preName = GMQuery.trimNameBlank(GCQuery.TITLE_FIELD_CLUSTER);
        for (;; index++) {
            if (!isNameExists(preName + index)) {
                break;
            }
        }
        return preName + index;
    }

    /**
     * 判断字段群编号是否存在
     * @param newName 字段群编号
     * @return true 字段群编号已存在，false 不存在
     */
    private boolean isNameExists(String newName) {
        // The check is case-insensitive and covers this table's column 1 only, not fkIds.
        for (int i=0; i<table.getRowCount(); i++) {
            Object tmp = table.data.getValueAt(i, 1);
            if (StringUtils.isValidString(tmp)) {
                if (newName.equalsIgnoreCase((String)tmp)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 初始化界面控件
     */
    private void initUI() {
		// 字段群列表表格  字段群编辑面板
        JPanel panelLeft = new JPanel(new GridBagLayout());
        panelLeft.add(titleLabel, GMQuery.getGBC(0, 0, true));
        GridBagConstraints gbc = GMQuery.getGBC(0, 1);
        gbc.insets = new Insets(3, 3, 3, 3);
        panelLeft.add(addButton, gbc);
        gbc = GMQuery.getGBC(0, 2);
        gbc.insets = new Insets(3, 3, 3, 3);
        panelLeft.add(deleteButton, gbc);
        gbc = GMQuery.getGBC(0, 3);
        gbc.insets = new Insets(3, 3, 3, 3);
        panelLeft.add(upButton, gbc);
        gbc = GMQuery.getGBC(0, 4);
        gbc.insets = new Insets(3, 3, 3, 8);
        panelLeft.add(downButton, gbc);
        // 将字段群列表表格放到面板中
        gbc = GMQuery.getGBC(1, 0, true, true);
        gbc.gridwidth = 5;
        panelLeft.add(new JScrollPane(table), gbc);
        // 字段群编辑面板 
        JPanel panelRight = new JPanel(new GridBagLayout());
        gbc = GMQuery.getGBC(0, 0, true, true);
        panelRight.add(fieldClusterView, gbc);
        // 将面板放到页面中
        add(panelLeft);
        add(panelRight);
    	// 隐藏表格中的三个字段，用于保存数据
        table.setColumnVisible(fieldListTitle, false);
        table.setColumnVisible(oldIdTitle, false);
        table.setColumnVisible(markFieldListTitle, false);
        
        // 添加字段群按钮单击处理
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // If the current row cannot be saved, nothing is added, so its edits are not lost.
                if (!saveRow(table.getSelectedRow())) return;
                // Set while the row is built, so that selecting it neither saves into it nor
                // reports each cell; setDataChanged is called once, directly, below.
                ignoreChanges = true;
                try {
                    table.acceptText();
                    table.requestFocusInWindow();
                    int row = table.addRow();
                    String newName = newClusterName();
                    table.data.setValueAt(newName, row, 1);
                    table.selectRow(row);
                    GMQuery.scrollTableRowToVisible(table, row);
                    loadRow(row);
                    setDataChanged();
                    updateButtons();
                } finally {
                    ignoreChanges = false;
                }
            }
        });
        // 删除字段群按钮单击处理
        deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                int option = JOptionPane.showOptionDialog(GVQuery.appFrame, 
        			messages.getMessage("panelfieldcluster.querydeletefieldcluster"), 
        			messages.getMessage("public.delete"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    null);
                if (option != JOptionPane.YES_OPTION) {
                    return;
                }
        	    table.requestFocusInWindow();
                // The change is reported only when the table says rows were actually deleted.
                if (table.deleteSelectedRows()) {
                    setDataChanged();
                }
                // Loads whichever row is now selected, or clears the editor if none is, then
                // updates the editor's enabled state.
                loadRow(table.getSelectedRow());
                updateButtons();
			}
		});
        // 向上移动字段群按钮单击处理
        upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                table.requestFocusInWindow();
                // A result of -1 is treated as no move, so no change is reported.
                if (table.shiftUp() > -1) {
                    setDataChanged();
                }
			}
		});
        // 向下移动字段群按钮单击处理
        downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                table.requestFocusInWindow();
                if (table.shiftDown() > -1) {
                    setDataChanged();
                }
			}
		});
        // 字段群编辑面板初始化
        fieldClusterView.setExistColor(false);
		// 初始化表
		GMQuery.initTable(table);

		// No row is selected yet, so this starts with the editor disabled.
		updateButtons();
	}
}
