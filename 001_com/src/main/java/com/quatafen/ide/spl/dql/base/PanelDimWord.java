/*
 * Edits a list of DimConfig entries in a vertical split pane. The top table has one row per
 * dimension word: its name, its dimension name, and the DimConfig object itself in a hidden
 * column. The bottom table shows the constant words of the selected row. setDimConfigList loads
 * the data and getDimConfigList reads it back. While a row is selected, its constant words live
 * only in the bottom table, and commitConstWords writes them into that row's DimConfig before
 * selection moves, a row is added or moved, or data is validated. The updating flag is raised
 * around programmatic changes so the dimension table's handlers skip dataChanged and the
 * commit/refresh cycle.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.search.ConstWord;
import com.quatafen.dm.query.search.DimConfig;
import com.quatafen.dm.query.search.DimWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.spl.dql.ConfigOptions;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.dialog.DialogBatchAddConstWord;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 数据维单词设置页面
 *
 */
public abstract class PanelDimWord extends JSplitPane implements IPanelDql {
	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 1L;
	
	private final byte typeOne = 1;
	
	private final byte typeTwo = 2;
	
	private final byte typeThree = 3;
	
	/**
	 * 整个工程的语言处理接口
	 */
	private MessageManager messages = IdeDqlMessage.get();
	
	/**
	 * 数据单词名称字段标题
	 */
	private final String dimWordNameTitle = messages.getMessage("paneldimword.dimwordname");
	
	/**
	 * 数据维名称字段标题
	 */
	private final String dimNameTitle = messages.getMessage("paneldimitem.dimname");
	
	/**
	 * 数据维配置字段标题
	 */
	private final String dimConfigColumn = "TITLE_DIM_CONFIG";
	
	/**
	 * 序号字段标题
	 */
	private final String indexTitle = messages.getMessage("tableselectname.index");
	
	/**
	 * 记录数据维设置表
	 */
	private JTableEx dimTable = new PanelDimWordDimTable(this,new String[]{indexTitle, dimWordNameTitle, dimNameTitle, dimConfigColumn});
	
	/**
	 * 表格中名称列的位置
	 */
	private final byte columnIndex = 1;
	
	/**
	 * 表格中值列的位置
	 */
	private final byte columnValue = 2;
	
	/**
	 * 表格中表达式标题列的位置
	 */
	private final byte columnExp = 3;
	
	/**
	 * 实际值标题字段
	 */
	private final String realValueTitle = messages.getMessage("paneldimword.realvalue");
	
	/**
	 * 表达式标题字段
	 */
	private final String expValueTitle = messages.getMessage("paneldimword.expvalue");
	
	/**
	 * 常量单词名称标题字段
	 */
	private final String constWordNameTitle = messages.getMessage("paneldimword.constwordname");
	
	/**
	 * 记录常量值的表
	 */
	JTableEx constTable = new PanelDimWordConstTable(this,indexTitle+","+constWordNameTitle+","+realValueTitle+","+expValueTitle);
	
	/**
	 * 复制按钮
	 */
	private JButton btnCopy = GMDql.getIconButton((byte) 5);
	
	/**
	 * 批量增加按钮
	 */
	private JButton btnBatchAdd = GMDql.getIconButton((byte) 14);
	
	/**
	 * 增加按钮
	 */
	private JButton btnAdd = GMDql.getIconButton((byte) 1);
	
	/**
	 * 删除按钮
	 */
	private JButton btnDelete = GMDql.getIconButton((byte) 2);
	
	/**
	 * 上移按钮
	 */
	private JButton btnUp = GMDql.getIconButton((byte) 3);
	
	/**
	 * 下移按钮
	 */
	private JButton btnDown = GMDql.getIconButton((byte) 4);
	
	/**
	 * 是否处于更新状态
	 */
	private boolean updating = false;

	/**
	 * 构造函数,记录数据维中常量单词设置组件
	 */
	public PanelDimWord() {
		// The flag is raised while the tables are built so any cell or focus events fired during
		// setup are ignored by the dimension table's handlers; the finally block clears it even if
		// initUI throws.
		try {
			updating = true;
			initUI();
			//隐藏复制按钮
			btnCopy.setVisible(false);
			// updateButtons later enables this button whenever a dimension row is selected, but it
			// stays invisible.
			btnCopy.setEnabled(false);
		} finally {
			updating = false;
		}
	}

	public void resetEnv() {
	}
	
	/**
	 * Called by both tables on user edits and by each constant-table button after it changes rows,
	 * so subclasses learn of every modification made through this panel.
	 */
	public abstract void dataChanged();
	
	/**
	 * 设置数据维配置类列表
	 * @param list List<DimConfig>	数据维配置类列表
	 * @param lmdDimNames Vector<String>	数据维的数据字段名称列表
	 */
	public void setDimConfigList(List<DimConfig> list, Vector<String> lmdDimNames) {
		try {
			// With the flag raised, clearing and refilling rows neither fires dataChanged nor
			// commits the old constant table into the replaced rows.
			updating = true;
			//与表格中单元格中的元素所进行的转换
			dimTable.acceptText();
			//清除表中选择
			dimTable.clearSelection();
			//去除所有行
			dimTable.removeAllRows();
			if (list != null) {
				for (DimConfig dc : list) {
					//插入一行
					int row = dimTable.addRow();
					// Column 1 holds the word names, column 2 the dimension name, and column 3 the
					// DimConfig instance itself, so later commits update the same objects that
					// were passed in.
					dimTable.data.setValueAt(dc.getNames(), row, columnValue-1);
					dimTable.data.setValueAt(dc.getDimName(), row, columnValue);
					dimTable.data.setValueAt(dc, row, columnExp);
				}
			}
			// Dimension names become a drop-down only when a non-empty list is given; otherwise
			// the column gets a plain editor.
			if (lmdDimNames != null && !lmdDimNames.isEmpty()) {
				dimTable.setColumnDropDown(columnValue, lmdDimNames, lmdDimNames, true);
			} else {
				dimTable.setColumnDefaultEditor(columnValue);
			}
			// Because the flag suppresses the focus handler, the constant table is refreshed and
			// the buttons are updated explicitly for the selected row.
			if (dimTable.getRowCount() > 0) {
				dimTable.selectRow(0);
			}
			//表中展示每个单词
			refreshConstTable(dimTable.getSelectedRow());
			//设置按钮可用性
			updateButtons();
		} finally {
			updating = false;
		}
	}
	
	/**
	 * 获得数据维的配置类实例
	 * @return List<DimConfig> 数据维的配置类实例
	 */
	public List<DimConfig> getDimConfigList() {
		// Returns null, not an empty list, for an empty table. Each entry is the DimConfig stored
		// in the hidden column, updated in place with the edited names, or a new one if the row
		// has none. The constant table is not committed here.
		dimTable.acceptText();
		//获得记录数据维的表格的总行数
		int count = dimTable.getRowCount();
		if (count == 0) {
			return null;
		}
		List<DimConfig> dcList = new ArrayList<DimConfig>();
		//遍历循环表格
		for (int i = 0; i < count; i++) {
			DimConfig dc = (DimConfig)dimTable.data.getValueAt(i, columnExp);
			if (dc == null) {
				dc = new DimConfig();
			}
			Object tmp = dimTable.data.getValueAt(i, columnValue-1);
			// Word names go through setNames with the ConfigOptions.bTrimName switch, while the
			// dimension name is passed through GMDql.trimName.
			dc.setNames((String)tmp, ConfigOptions.bTrimName);
			tmp = dimTable.data.getValueAt(i, columnValue);
			dc.setDimName(GMDql.trimName(tmp));
			dcList.add(dc);
		}
		return dcList;
	}
	
	/**
	 * 增加表格行
	 * @return boolean 是否成功增加行
	 */
	public boolean addRow() {
		// The selected row's constant words are committed first; if they contain duplicates,
		// nothing is added and false is returned.
		if (!commitConstWords(dimTable.getSelectedRow())) {
			//提交常量单词失败
			return false;
		}
		try {
			// The new row has no DimConfig yet, so the refresh below leaves the constant table
			// empty until commitConstWords creates one.
			updating = true;
			//增加一行
			int row = dimTable.addRow();
			//得到唯一的维数据单词别名
			String newName = GMDql.getTableUniqueName(dimTable, 1, GMDql.trimNameBlank(GCDql.TITLE_DIM_WORD));
			// columnIndex is 1, the word-name column; the default name comes from
			// GCDql.TITLE_DIM_WORD, made unique within that column.
			dimTable.data.setValueAt(newName, row, columnIndex);
			//滚动使新增行可见
			GMDql.scrollTableRowToVisible(dimTable, row);
			//刷新常量单词表
			refreshConstTable(dimTable.getSelectedRow());
			updateButtons();
		} finally {
			updating = false;
		}
		return true;
	}
	
	/**
	 * 删除表格行
	 * @return boolean 是否成功删除行
	 */
	public boolean removeRow() {
		// No commit happens before deletion, because the selected rows' configs, including their
		// constant words, are discarded with them.
		int option = JOptionPane.showOptionDialog(GVDql.appFrame,
				messages.getMessage("paneldimword.querydeletedim"),
				messages.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		// The flag keeps the focus handler from committing or refreshing mid-deletion; the
		// constant table is then refreshed for whatever row is selected afterwards.
		updating = true;
		boolean removed = dimTable.deleteSelectedRows();
		updating = false;
		//刷新常量单词表
		refreshConstTable(dimTable.getSelectedRow());
		updateButtons();
		return removed;
	}
	
	/**
	 * 上移一个单位
	 * @return boolean 是否能上移
	 */
	public boolean rowUp() {
		// Committing first makes the constant words travel with the row's DimConfig when it moves;
		// a shiftUp result above -1 counts as success.
		if (!commitConstWords(dimTable.getSelectedRow())) {
			return false;
		}
		updating = true;
		boolean isUp = dimTable.shiftUp() > -1;
		updating = false;
		refreshConstTable(dimTable.getSelectedRow());
		return isUp;
	}
	
	/**
	 * 下移一个单位
	 * @return boolean 是否能下移
	 */
	public boolean rowDown() {
		if (!commitConstWords(dimTable.getSelectedRow())) {
			return false;
		}
		updating = true;
		boolean isDown = dimTable.shiftDown() > -1;
		updating = false;
		refreshConstTable(dimTable.getSelectedRow());
		return isDown;
	}
	
	/**
	 * 选择某个单词
	 * @param word Word 单词
	 */
	public void selectWord(Word word) {
		if (word == null || word.getName()==null) {
			//单词或其名称为空,则不作处理
			return;
		}
		// For a DimWord, findDimRow selects the row and refreshes the constant table; its returned
		// index is not needed.
		if(word instanceof DimWord){
			//若为数据单词
			findDimRow(((DimWord) word).getDimName());
		}else if(word instanceof ConstWord){
			//若为常量单词
			ConstWord cw = (ConstWord)word;
			String dimName = cw.getDimName();
			//寻找给定名称的行
			int row = findDimRow(dimName);
			if(row>-1){
				//获得数据维配置
				DimConfig dc = (DimConfig)dimTable.data.getValueAt(row, columnExp);
				if(dc!=null){
					//获得常量单词列表
					List<ConstWord> list = dc.getConstWordList();
					if(list!=null){
						// Table row i matches list index i because showConstWords appends rows in
						// list order; the loop does not stop, so with repeated names the last
						// match ends up selected.
						for(int i=0;i<list.size();i++){
							ConstWord tmp = list.get(i);
							//若给定常量单词的名称与该配置中的相同,则表格选择该行
							if(cw.getName().equals(tmp.getName())){
								constTable.selectRow(i);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 寻找给定名称的行
	 * @param dimName String	数据单词的名称
	 * @return int 寻找给定名称的行
	 */
	private int findDimRow(String dimName){
		// Scans column 2 top to bottom, skips cells that are not valid strings, and compares
		// case-insensitively; it returns the first matching row or -1.
		for (int i = 0; i < dimTable.getRowCount(); i++) {
			Object temp = dimTable.data.getValueAt(i, columnValue);
			//若值为有效
			if (StringUtils.isValidString(temp)) {
				// 不区分大小写
				if (dimName.equalsIgnoreCase((String) temp)) {
					// The selection is made with the flag raised so the focus handler does not
					// commit the previous row; the constant table is refreshed directly from the
					// found row's stored config.
					updating = true;
					//被选中的行
					dimTable.selectRow(i);
					updating = false;
					//刷新常量单词表格
					refreshConstTable(i);
					//记录行的标号
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 判断数据是否有效
	 * @return  boolean 判断数据是否有效
	 */
	public boolean isValidData() {
		// Checks run in order: commit the current constant words, check both table columns, then
		// each row's word name and its constant-word names. The first failure selects its row,
		// shows a message and returns false.
		if (!commitConstWords(dimTable.getSelectedRow())) {
			return false;
		}
		//校验数据单词名称字段
		if (!dimTable.verifyColumnData(columnIndex, dimWordNameTitle, false)) {
			return false;
		}
		//校验数据维字段
		if (!dimTable.verifyColumnData(columnValue, dimNameTitle, true)) {
			return false;
		}
		//循环该表格
		for (int i = 0; i < dimTable.getRowCount(); i++) {
			//数据单词名称字段值
			String dimWordName = (String) dimTable.data.getValueAt(i, columnIndex);
			//数据单词名称字段值的错误信息
			String errMsg = GMDql.checkWordName(dimWordName, dimWordNameTitle);
			// A bad word name selects that row and reloads its constant words before the message
			// is shown, so the user lands on the failing entry.
			if (errMsg != null) {
				updating = true;
				//设置行选择
				dimTable.setRowSelectionInterval(i, i);
				updating = false;
				//刷新表格,数据单词名称字段值出错
				refreshConstTable(i);
				JOptionPane.showMessageDialog(GVDql.appFrame, errMsg);
				return false;
			}
			//检查数据维配置中的常量单词
			if (errMsg == null) {
				DimConfig dc = (DimConfig)dimTable.data.getValueAt(i, columnExp);
				if(dc==null){
					continue;
				}
				//获得常量单词列表
				List<ConstWord> cwList = dc.getConstWordList();
				if(cwList!=null){
					for(int j=0;j<cwList.size();j++){
						ConstWord cw = cwList.get(j);
						//若常量单词的名称为无效值
						if(!StringUtils.isValidString(cw.getName())){
							String dimName = (String)dimTable.data.getValueAt(i, columnValue);
							//常量单词名称不可以为空
							errMsg = messages.getMessage("paneldimword.emptyconstwordname", dimName);
							break;
						}
						//检查常量单词的名称
						errMsg = GMDql.checkWordName(cw.getName(), constWordNameTitle);
						if(errMsg!=null){
							break;
						}
					}
				}				
				
			}
			// The row is scrolled into view as well, since the offending constant words belong to
			// it and appear below once refreshed.
			if (errMsg != null) {
				updating = true;
				//记录被选中的行
				dimTable.selectRow(i);
				//移动滚动条到可见位置
				GMDql.scrollTableRowToVisible(dimTable, i);
				updating = false;
				//刷新常量表
				refreshConstTable(i);
				JOptionPane.showMessageDialog(GVDql.appFrame, errMsg);
				return false;
			}
		}
		//数据有效
		return true;
	}
	
	/**
	 * 刷新常量单词表
	 * @param row	字段行序号			
	 */
	private void refreshConstTable(int row) {
		// acceptText ends any cell edit before the rows are cleared. Rows not yet committed are
		// lost here, which is why callers commit first. With no row or no DimConfig, the table
		// stays empty.
		constTable.acceptText();
		//去除所有行
		constTable.removeAllRows();
		//清除表中单元格中所选的数据
		constTable.clearSelection();
		//没有选中行则返回
		if (row < 0) {
			return;
		}
		//数据维配置
		DimConfig dc = (DimConfig)dimTable.data.getValueAt(row, columnExp);
		if(dc==null){
			return;
		}
		//展示常量单词数据
		showConstWords(dc);
	}
	
	/**
	 * 常量单词表提交
	 * 若表格中没有被选中行,则表提交无意义
	 * @param row	字段行序号
	 * @return boolean 常量单词表提交是否成功
	 */
	private boolean commitConstWords(int row) {
		//获得被选中行,若小于0,结束程序
		if (row < 0) {
			// With no selected dimension row there is nothing to commit, so this counts as
			// success.
			return true;
		}
		//读取数据维配置
		DimConfig dc = (DimConfig)dimTable.data.getValueAt(row, columnExp);
		//数据维配置为空
		if (dc == null) {
			// Rows created by addRow get their DimConfig here on the first commit, stored in the
			// hidden column.
			dc = new DimConfig();
			//设置数据维配置
			dimTable.data.setValueAt(dc, row, columnExp);
		}
		return commitConstWords(row, dc);
	}
	
	/**
	 * 常量单词提交
	 * @param row	字段行序号			
	 * @param dc 数据维配置类实例
	 * @return boolean	常量单词提交是否成功
	 */
	private boolean commitConstWords(int row, DimConfig dc) {
		// Builds a fresh ConstWord list from the table: column 1 is the trimmed name, column 3 the
		// expression flag (null means false) and column 2 the value string. An empty table stores
		// a null list.
		constTable.acceptText();
		//获得常量表的行数
		int count = constTable.getRowCount();
		if (count == 0) {
			dc.setConstWordList(null);
			return true;
		}
		ArrayList<ConstWord> list = new ArrayList<ConstWord>();
		//循环常量单词表
		for (int i = 0; i < count; i++) {
			ConstWord cw = new ConstWord();
			Object tmp = constTable.data.getValueAt(i, columnValue-1);
			cw.setName(GMDql.trimName(tmp));
			tmp = constTable.data.getValueAt(i, columnExp);
			cw.setExpression(tmp == null ? false : (Boolean)tmp);
			tmp = constTable.data.getValueAt(i, columnValue);
			//若值为空,则相应的常量单词的值字符串为null,否则为相对应的常量单词的值字符串
			cw.setValueStr(tmp == null ? null : (String)tmp);
			//常量单词添加到列表中
			list.add(cw);
		}
		// Duplicate rows leave the config unchanged and return false; add, move and validate then
		// stop, and the focus handler reselects the old row.
		updating = true;
		//判断数据是否重复
		String err = constTable.checkRepeatRow();
		updating = false;
		if (err != null) {
			//存在数据重复
			JOptionPane.showMessageDialog(GVDql.appFrame, err);
			return false;
		}
		//设置列表
		dc.setConstWordList(list);
		return true;
	}
	
	/**
	 * 显示常量单词
	 * @param dc 数据维配置类实例
	 */
	private void showConstWords(DimConfig dc) {
		// resetIndex renumbers the appended rows, and the first row is selected only if the list
		// produced any.
		List<ConstWord> list = dc.getConstWordList();
		if (list != null) {
			for (ConstWord cw : list) {
				//增加常量单词
				addConstWordRow(cw);
			}
			//重新设置序号
			constTable.resetIndex();
			if (constTable.getRowCount() > 0) {
				//若常量单词表行数大于0,则设置第一行被选中
				constTable.selectRow(0);
			}
		}
	}
	
	/**
	 * 更新按钮
	 */
	private void updateButtons() {
		//获得数据维设置表中被选中的行
		int row = dimTable.getSelectedRow();
		//被选中行是否大于-1
		boolean enabled = row > -1;
		//添加按钮是否可用
		btnCopy.setEnabled(enabled);
		// All six buttons share one state: enabled only while a dimension row is selected.
		btnBatchAdd.setEnabled(enabled);
		btnAdd.setEnabled(enabled);
		btnDelete.setEnabled(enabled);
		btnUp.setEnabled(enabled);
		btnDown.setEnabled(enabled);
	}
	
	/**
	 * 增加常量单词行
	 * @param cw 常量单词
	 */
	private void addConstWordRow(ConstWord cw) {
		// The index returned by insertRow is the row that fillConstWordRow fills.
		fillConstWordRow(cw, constTable.insertRow(-1, null, false));
	}
	
	/**
	 * 填充常量单词行
	 * @param cw 常量单词
	 * @param r int	被填充常量单词在常量单词表格的位置
	 */
	private void fillConstWordRow(ConstWord cw, int r) {
		// Uses the same column layout that commitConstWords reads back: 1 name, 2 value, 3
		// expression flag.
		constTable.data.setValueAt(cw.getName(), r, columnValue-1);
		constTable.data.setValueAt(cw.getValueStr(), r, columnValue);
		constTable.data.setValueAt(new Boolean(cw.isExpression()), r, columnExp);
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		// The divider starts at 45% of the application frame's height, e.g. an 800-pixel frame
		// gives 0.45 × 800 = 360.
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		//分割条的位置
		int split_pos = new Double(0.45 * GVDql.appFrame.getHeight()).intValue();
		//设置分割条的位置
		setDividerLocation(split_pos);

		// The top pane holds the dimension label and table. The bottom pane holds the constant
		// label, the six buttons, and the constant table spanning eight grid columns.
		JPanel panelTop = new JPanel(new GridBagLayout());
		JPanel panelBottom = new JPanel(new GridBagLayout());
		add(panelTop, JSplitPane.TOP);
		add(panelBottom, JSplitPane.BOTTOM);
		//记录数据维
		panelTop.add(new JLabel(GCDql.TITLE_DIM_WORD), GMDql.getGBC(1, 1, true));
		JScrollPane spDim = new JScrollPane(dimTable);
		panelTop.add(spDim, GMDql.getGBC(2, 1, true, true));

		GridBagConstraints gbc = GMDql.getGBC(3, 1, true);
		// 调整位置
		gbc.insets = new Insets(3, 8, 3, 3);
		panelBottom.add(new JLabel(GCDql.TITLE_CONST_WORD), gbc);
		//记录复制按钮
		gbc = GMDql.getGBC(3, 3);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnCopy, gbc);
		//记录批量增加按钮
		gbc = GMDql.getGBC(3, 4);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnBatchAdd, gbc);
		//记录添加按钮
		gbc = GMDql.getGBC(3, 5);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnAdd, gbc);
		//记录删除按钮
		gbc = GMDql.getGBC(3, 6);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnDelete, gbc);
		//记录上移按钮
		gbc = GMDql.getGBC(3, 7);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnUp, gbc);
		//记录下移按钮
		gbc = GMDql.getGBC(3, 8);
		//调整位置
		gbc.insets = new Insets(3, 3, 3, 8);
		panelBottom.add(btnDown, gbc);
		//记录常量值的表
		gbc = GMDql.getGBC(4, 1, true, true);
		//占据8个单元格的宽度
		gbc.gridwidth = 8;
		panelBottom.add(new JScrollPane(constTable), gbc);

		//初始化可编辑表格
		GMDql.initTable(dimTable);
		//初始化可编辑表格
		GMDql.initTable(constTable);
		//设置数据维设置表的工具提示为建立数据维的注意事项
		dimTable.setToolTipText(GCDql.TOOL_TIP_WORD);
		//隐藏数据维设置表表格中字段为dimConfigColumn的列
		dimTable.setColumnVisible(dimConfigColumn, false);
		//复制按钮监听事件
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// With no rows to copy, the copy button instead adds one new row with a unique
				// default constant name.
				if (constTable.getRowCount() == 0) {
					// 没有数据可以复制
					//插入数据
					int row = constTable.addRow();
					//获得唯一的常量别名
					String newName = GMDql.getTableUniqueName(constTable, columnIndex, GMDql.trimNameBlank(GCDql.TITLE_CONST_WORD));
					//设置常量别名字段相应的值
					constTable.data.setValueAt(newName, row, columnValue-1);
					dataChanged();
					return;
				}
				//获得常量表的行数
				int rowCount = constTable.getRowCount();
				//获得常量表被选中的行
				int[] rows = constTable.getSelectedRows();
				// Without a selection, the last row is copied.
				if (rows == null || rows.length == 0) {
					//没有获得被选中的行
					rows = new int[1];
					rows[0] = rowCount-1;
				}
				for (int i=0;i<rows.length;i++) {
					// Copies name, value and expression into new rows appended at the end. The
					// selection then covers the copied block: with 4 rows and 2 copied, rows 4 to
					// 5 are selected.
					Object[] datas = new Object[constTable.getColumnCount()];
					datas[columnValue-1] = constTable.getValueAt(rows[i], columnValue-1);
					datas[columnValue] = constTable.getValueAt(rows[i], columnValue);
					datas[columnExp] = constTable.getValueAt(rows[i], columnExp);
					//增加行,该行为复制行
					constTable.addRow(datas);
				}
				dataChanged();
				constTable.requestFocusInWindow();
				constTable.selectRow(rowCount);
				constTable.setRowSelectionInterval(rowCount, rowCount+rows.length-1);
				GMDql.scrollTableRowToVisible(constTable, rowCount);
			}
		});
		//批量增加按钮监听事件
		btnBatchAdd.addActionListener(new ActionListener() {
			// Pending edits are accepted before the modal dialog opens; only OK passes the
			// returned sequence to PanelBatchAddConstWord.addConstWords.
			public void actionPerformed(ActionEvent arg0) {
				constTable.acceptText();
				constTable.requestFocusInWindow();
				DialogBatchAddConstWord jdialog = new DialogBatchAddConstWord(true);
				jdialog.setVisible(true);
				if(jdialog.getOption()!=JOptionPane.OK_OPTION){
					return;
				}
				Sequence seq = jdialog.getValue();
				PanelBatchAddConstWord.addConstWords(seq, constTable,true);
				dataChanged();
			}
		});
		//增加按钮监听事件
		btnAdd.addActionListener(new ActionListener() {
			// The new row gets a unique name built from GCDql.TITLE_CONST_WORD in column 1, then
			// is scrolled into view.
			public void actionPerformed(ActionEvent arg0) {
				constTable.acceptText();
				constTable.requestFocusInWindow();
				//增加一行的结果
				int row = constTable.addRow();
				//增加结果为不重名
				String newName = GMDql.getTableUniqueName(constTable, columnIndex, GMDql.trimNameBlank(GCDql.TITLE_CONST_WORD));
				constTable.data.setValueAt(newName, row, columnValue-1);
				//使增加的结果在可视界面中显示
				GMDql.scrollTableRowToVisible(constTable, row);
				dataChanged();
			}
		});
		//删除按钮监听事件
		btnDelete.addActionListener(new ActionListener() {

			// After confirmation, dataChanged fires only if rows were actually removed.
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVDql.appFrame,
						messages.getMessage("paneldimword.querydeleteconst"),
						messages.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				constTable.requestFocusInWindow();
				if(constTable.deleteSelectedRows()){
					dataChanged();	
				}
			}
		});
		//上移按钮监听事件
		btnUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				constTable.requestFocusInWindow();
				// A shift result above -1 counts as a move, and only then is dataChanged called;
				// the same holds for shifting down.
				if(constTable.shiftUp() > -1){
					dataChanged();	
				}				
			}
		});
		//下移按钮监听事件
		btnDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				constTable.requestFocusInWindow();
				if(constTable.shiftDown() > -1){
					dataChanged();	
				}
			}
		});

		//用复选框来编辑表达式列
		constTable.setColumnCheckBox(columnExp);
		//判断语言类型是汉语还是英语
		if (GMDql.isChineseLanguage()) {
			//设置表达式标题列的宽度
			constTable.setColumnFixedWidth(columnExp, 100);
		} else {
			// The expression column is fixed at 100 pixels for Chinese and 160 otherwise.
			constTable.setColumnFixedWidth(columnExp, 160);
		}

		//设置按钮可用性
		updateButtons();
	}

	/**
	 * 是否处于更新状态
	 */
	static boolean isUpdating(PanelDimWord panel) {
		// Read by PanelDimWordDimTable to skip dataChanged and the commit/refresh when focus
		// changes.
		return panel.updating;
	}

	/**
	 * 获得数据维设置表
	 */
	static JTableEx getDimTable(PanelDimWord panel) {
		return panel.dimTable;
	}

	/**
	 * 提交指定行的常量单词
	 */
	static boolean commitConstWords(PanelDimWord panel, int row) {
		// Used by the dimension table's focus handler; false makes it reselect the old row.
		return panel.commitConstWords(row);
	}

	/**
	 * 设置更新状态
	 */
	static boolean setUpdating(PanelDimWord panel, boolean updating) {
		// Returns the value it was given.
		panel.updating = updating;
		return updating;
	}

	/**
	 * 刷新常量单词表
	 */
	static void refreshConstTable(PanelDimWord panel, int row) {
		panel.refreshConstTable(row);
	}

}
