/*
 * Lets the user pick tables, their fields and dimension names to delete, in a modal dialog with
 * two tabs. The table tab pairs a table list with a field list for the current table row.
 * selectedTableMap records the chosen fields per table name and starts as a copy of tableMap, so
 * everything begins selected. Listener overrides on tableSelect and fieldSelect keep that map and
 * both lists in step, and they are silenced by initializing while the constructor fills them. On
 * OK the current table's fields are saved and unchecked tables are dropped, and callers then read
 * getSelectedTableMap and getSelectedDims.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.base.TableSelectName;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DialogDeleteSelect extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private TableSelectName tableSelect = new TableSelectName(this) {
		private static final long serialVersionUID = 1L;
		public void rowChanged(int oldRow, int newRow) {
			// Saves the previous row's checked fields into selectedTableMap before the new row's
			// fields replace the list.
			if (initializing)
				return;
			saveFields(oldRow);// 保存上一表的已选列
			loadFields(newRow);// 读取当前表的所有列，并选上已选列
		}

		public void rowSelectedChanged(int row, boolean selected) {
			if (initializing)
				return;

			// Column 1 holds the table name, which is the key in both maps.
			String tableName = (String) tableSelect.getValueAt(row, 1);
			// Checking a table selects all its fields from tableMap. Unchecking stores null rather
			// than removing the entry; the entry is dropped on OK.
			if (selected) {
				selectedTableMap.put(tableName, tableMap.get(tableName));
			} else {
				selectedTableMap.put(tableName, null);
			}
			// Reloads only when the toggled row is the one whose fields are on show, so the field
			// list reflects the new state.
			if (lastSelectedRow == row) {//如果修改的是当前行，则重新读取列
				loadFields(row);
			}
		}

		public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
			if (initializing)
				return;
			// Select-all copies tableMap, giving every table all its fields; deselect-all empties
			// the map. Either way the current table's fields are reloaded.
			if (allSelected) {
				selectedTableMap = (LinkedHashMap<String, String[]>)tableMap.clone();
			} else {
				selectedTableMap.clear();
			}
			loadFields(tableSelect.getSelectedRow());
		}
	};

	private TableSelectName fieldSelect = new TableSelectName(this) {
		private static final long serialVersionUID = 1L;
		public void rowSelectedChanged(int row, boolean selected) {
			if (initializing)
				return;

			// Checking any field also checks the table row whose fields are shown, because
			// saveFields ignores unchecked rows.
			if (selected) {
				int tableRow = tableSelect.getSelectedRow();
				if(!tableSelect.isRowSelected(tableRow)){
					tableSelect.setRowSelected(tableRow, true);
				}
			}
		}

		public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
			if (initializing)
				return;
			
			// Only a header click propagates. The table row is checked or unchecked to match, and
			// rowSelectedChanged is called so selectedTableMap and the field list follow.
			if(isHeaderClicked){
				int row = tableSelect.getSelectedRow();
				tableSelect.setRowSelected(row, allSelected);
				tableSelect.rowSelectedChanged(row, allSelected);
			}
		}
	};
	
	private TableSelectName dimSelect = new TableSelectName(this);
	private JTabbedPane tabbedPane = new JTabbedPane();

	private int option = -1;

	private LinkedHashMap<String, String[]> tableMap = null;
	private Map<String, String[]> selectedTableMap = new HashMap<String, String[]>();

	/**
	 * Stays true until the constructor's finally block; every listener override returns early
	 * while it is set.
	 */
	private boolean initializing = true;
	private MessageManager messageManager = IdeMessage.get();

	public DialogDeleteSelect(LinkedHashMap<String, String[]> tableMap, Vector<String> dimNames){
		// This literal title is replaced by the localized title set below.
		super(GVQuery.appFrame, "选择要删除的内容", true);
		this.tableMap = tableMap;
		try {
			initializing = true;
			initComponents();
			
			dimSelect.setExistNames(dimNames);
			dimSelect.setNames(dimNames, false, true);

			this.setSize(600, 450);
			this.setTitle(messageManager.getMessage("dialogdeleteselect.title"));
			GMQuery.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMQuery.showException(this, ex);
		} finally{
			// Cleared in finally, even when setup fails, so the listeners respond afterwards.
			initializing = false;
		}
	}

	/**
	 * 返回按钮
	 * 
	 * @return
	 */
	public int getOption() {
		return option;
	}
	
	/**
	 * 已选的表和列
	 * @return 
	 */
	public Map<String, String[]> getSelectedTableMap(){
		return selectedTableMap;
	}
	
	/**
	 * 已选的维
	 * @return 
	 */
	public String[] getSelectedDims(){
		return dimSelect.getSelectedNames();
	}
	
	/**
	 * 初始化界面
	 */
	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(VFlowLayout.TOP);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(messageManager.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(messageManager.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');
		getContentPane().add(panelEast, BorderLayout.EAST);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		JPanel panelTable = new JPanel(new GridLayout(1, 2));
		JPanel panelTableLeft = new JPanel(new GridBagLayout());
		JPanel panelTableRight = new JPanel(new GridBagLayout());
		panelTableLeft.add(tableSelect, GMQuery.getGBC(2, 1, true, true));
		panelTableLeft.add(new JLabel(GCQuery.TITLE_TABLE_WORD), GMQuery.getGBC(1, 1));
		panelTableRight.add(fieldSelect, GMQuery.getGBC(2, 1, true, true));
		panelTableRight.add(new JLabel(GCQuery.TITLE_FIELD_WORD), GMQuery.getGBC(1, 1));
		panelTable.add(panelTableLeft);
		panelTable.add(panelTableRight);
		tabbedPane.addTab(GCQuery.TITLE_TABLE_WORD, panelTable);
		
		JPanel panelDim = new JPanel(new BorderLayout());
		panelDim.add(dimSelect, BorderLayout.CENTER);
		tabbedPane.addTab(GCQuery.TITLE_DIM_WORD, panelDim);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		
		tableSelect.setExistColor(false);
		fieldSelect.setExistColor(false);
		dimSelect.setExistColor(false);
		
		if (tableMap != null && !tableMap.isEmpty()) {
			// The clone is shallow, so the field arrays are shared with the caller's tableMap.
			// This class only replaces entries and never writes into the arrays.
			selectedTableMap = (Map<String, String[]>) tableMap.clone();
			
			Vector<String> tns = new Vector<String>();
			Iterator<String> it = tableMap.keySet().iterator();
			while(it.hasNext()){
				tns.add(it.next());
			}
			tableSelect.setExistNames(tns);
			tableSelect.setNames(tns, false, true);
		}
		
		// loadFields clears the field list when the reported row is negative.
		loadFields(tableSelect.getSelectedRow());
	}
	
	/**
	 * 保存已选的列
	 * @param row  表所在的行
	 */
	private void saveFields(int row){
		// A negative or unchecked row saves nothing. A checked row for orders with id and date
		// checked stores [id, date]; with no field checked it stores null.
		if (row < 0) return;
		if(!tableSelect.isRowSelected(row)) return;
		
		String tableName = (String)tableSelect.getValueAt(row, 1);
		String[] fields = fieldSelect.getSelectedNames();
		if(fields == null || fields.length == 0){
			selectedTableMap.put(tableName, null);
			return;
		}
		selectedTableMap.put(tableName, fields);
	}
	
	/**
	 * 读取表的所有列，并选上已选列
	 * @param row
	 */
	private void loadFields(int row){
		if (row < 0) {
			fieldSelect.setNames(null);
			return;
		}
		
		Object tableName = tableSelect.getValueAt(row, 1);
		// A table with no field array in tableMap clears the field list.
		String[] fields = tableMap.get(tableName);
		if (fields == null) {
			fieldSelect.setNames(null);
			return;
		}
		
		Vector<String> vFields = new Vector<String>();
		for(int i = 0; i < fields.length; i++){
			vFields.add(fields[i]);
		}
		
		String[] selectedFields = selectedTableMap.get(tableName);
		// With no saved choice the full list is set plainly. Otherwise the saved fields are passed
		// as existing names before the full list is set.
		if(selectedFields == null || selectedFields.length == 0){
			fieldSelect.setNames(vFields);	
		}else{
			Vector<String> existNames = new Vector<String>();
			for(int i = 0; i < selectedFields.length; i++){
				existNames.add(selectedFields[i]);	
			}
			fieldSelect.setExistNames(existNames);
			fieldSelect.setNames(vFields, false, true);
		}
	}
	
	/**
	 * 关闭窗口，保存窗口大小调整，资源释放
	 */
	private void closeWindow() {
		GMQuery.setWindowDimension(this);
		dispose();
	}

	/**
	 * 按钮监听
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(okButton)) {
			// The current table's field choice is only saved on a row change, so it is saved here
			// before the result is built.
			saveFields(tableSelect.getSelectedRow());
			
			int count = tableSelect.getRowCount();
			// Afterwards the map holds only tables whose rows are checked, and a null value marks
			// one with no field chosen.
			for(int i = 0; i < count; i++){
				if(!tableSelect.isRowSelected(i)){
					selectedTableMap.remove(tableSelect.getValueAt(i, 1));
				}
			}
			
			// 0 means OK and 2 means cancel; a title-bar close leaves option at -1.
			option = 0;
			closeWindow();

		} else if (c.equals(cancelButton)) {
			option = 2;
			closeWindow();
		}
	}

}
