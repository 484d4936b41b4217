/*
 * Modal dialog that edits the list of named data directories. It loads name/value pairs from
 * DFT.listPaths into a three-column table (index, name, directory). Rows can be added through a
 * directory chooser, deleted, moved up or down, and a path can be changed by double-clicking its
 * cell. On OK both the name and path columns are validated. The rows are then serialized into
 * ConfigOptions.sFileTip, the configuration is written, and the main frame refreshes its data
 * files. Cancel records the window size and disposes. Closing the window only disposes it.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.util.Property;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 目录设置对话框
 */
public class DialogDataPath extends JDialog {
	private static final long serialVersionUID = 1L;

	// //////////////////////////////////////
	// 1、界面中使用的变量
	// //////////////////////////////////////
	static MessageManager dm = DftMessage.get();
	private MessageManager mm = IdeCommonMessage.get();
	
	/**
	 * Column positions in tablePath. COL_INDEX is the table's own numbering column (see
	 * setIndexCol) and is never saved.
	 */
	static int COL_INDEX = 0;  //编号
	static int COL_NAME = 1;   //名称
	static int COL_PATH = 2;   //目录
 
	// //////////////////////////////////////
	// 2、创建GUI组件
	// //////////////////////////////////////
	JPanel panelPath = new JPanel();
	
	//目录表
	JTableEx tablePath = new JTableEx(dm
			.getMessage("dialogdatapath.tablepath")) {
		private static final long serialVersionUID = 1L;

		// Only the directory column reacts. The chooser opens at the cell's current path. A valid
		// choice is written into the in-place text editor when the event came from it, and into
		// the cell; acceptText then commits the edit.
		@Override
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {			
			if(col == COL_PATH){
				String oldDir = (String) tablePath.getValueAt(row, COL_PATH);
				String newPath = GM.dialogSelectDirectory(this, oldDir);
				if (StringUtils.isValidString(newPath)) {		
					Object src = e.getSource();
					if (src instanceof JTextField) {
						JTextField tf = (JTextField) src;
						tf.setText(newPath);
					}
					setValueAt(newPath, row, col);
					acceptText();
				}
			}
		}
	};
	

	JButton btAdd;
	JButton btDelete;
	JButton btShiftUp;
	JButton btShiftDown;

	JPanel jPanelButton = new JPanel();

	JButton jBOK = new JButton("确定");
	JButton jBCancel = new JButton("取消");

	/**
	 * 构造函数
	 */
	public DialogDataPath() {
		super(GV.appFrame, "数据目录", true);
		try {
			// /////////////////////////////////////////
			// 3、初始化按钮等组件
			// /////////////////////////////////////////
			rqInit();
			// /////////////////////////////////////////
			// 4、加载值
			// /////////////////////////////////////////
			load();
			// The dialog scales with the main window's column count relative to the default of 12.
			// For example, iColCount 18 gives rate 1.5 and a 900 x 570 dialog, while 12 or fewer
			// keeps 600 x 380.
			double rate = 1;
			if (ConfigOptions.iColCount > 12) {// 系统默认的主界面宽度为12
				rate = ConfigOptions.iColCount * 1.0f / 12;
			}
			// /////////////////////////////////////////
			// 5、设置尺寸和默认按钮
			// /////////////////////////////////////////
			setSize((int) (600 * rate), (int) (380 * rate));
			GM.setDialogDefaultButton(this, jBOK, jBCancel); // 生成默认按钮
 
			// Runs after rqInit so that the localized title and button texts replace the
			// hard-coded Chinese ones set there.
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	void resetLangText() {
		this.setTitle(dm.getMessage("dialogdatapath.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));	
	}

	// /////////////////////////////////////////
	// 6、保存配置信息
	// /////////////////////////////////////////
	private boolean save() throws Throwable {
		// 编号列不保存
		int size = tablePath.getRowCount();
		// Rows are written in table order as "name,path" joined by ";". For example, rows (a,
		// C:\x) and (b, D:\y) give "a,C:\x;b,D:\y". An empty table stores the empty string.
		String paths = "";
		if (size > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) {
				String name = (String) tablePath.getValueAt(i, COL_NAME);
				String path = (String) tablePath.getValueAt(i, COL_PATH);
				sb.append(name+","+path);
				if(i < size-1){
					sb.append(";");
				}
			}
			paths = sb.toString();
		}
		
		// A config object is created on demand so that ConfigOptions.save has a GV.config to copy
		// the options into before the file is written.
		ConfigOptions.sFileTip = paths;
		BrirotecConfig config = GV.config;
		if(config == null){
			config = new BrirotecConfig();
			GV.config = config;
		}		
		
		// 保存ConfigOptions到config
		ConfigOptions.save();

		// 保存config.xml
		try {
			// A failure writing the file is only shown, not rethrown, so ok() still refreshes the
			// frame and closes.
			ConfigUtilIde.writeConfig();
		} catch (Exception e) {
			GM.showException(e);
		}
		
		// Reports whether at least one directory row was saved.
		if(size > 0){
			return true;
		}
		return false;
	}

	/**
	 * 7、针对界面的数据给对应的值
	 */
	private void load() {
		// Rows appear in the order DFT.listPaths returns them.
		ArrayList<Property> efs =	DFT.listPaths();
		for(Property ef : efs){
			tablePath.addRow(new Object[] { 0, ef.getName(), ef.getValue() });//0表示表格索引列
		}		
	}

	/**
	 * 初始化
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		// ///////////////////////////////////////
		// 1、动作监听器
		// ///////////////////////////////////////
		ActionListener al = new ActionListener() {
			// A single listener serves all six buttons and dispatches by comparing the event
			// source with each button field.
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == btAdd) {
					addPath();
				} else if (obj == btDelete) {
					deletePath();
				} else if (obj == btShiftUp) {
					shiftUp();
				} else if (obj == btShiftDown) {
					shiftDown();
				} else if (obj == jBOK) {
					ok();
				} else if (obj == jBCancel) {
					cancel();
				}

			}
		};

		// //////////////////////////////////////
		// 2、初始化界面按钮等属性
		// /////////////////////////////////////
		
		panelPath.setLayout(new GridBagLayout());
		
		String msg = dm.getMessage("button.add");
		btAdd = IdeUtil.createButton("add", msg, al);
		msg = dm.getMessage("button.delete");
		btDelete = IdeUtil.createButton("delete", msg, al);
		msg = dm.getMessage("button.shiftup");
		btShiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");
		btShiftDown = IdeUtil.createButton("Down", msg, al);

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(btAdd, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(btDelete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(btShiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(btShiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		panelPath.add(tmp, GM.getGBC(1, 1, true));

		panelPath.add(new JScrollPane(tablePath), GM.getGBC(2, 1, true, true));
		
		// Marks column 0 as the table's index column, which is why rows are added with a
		// placeholder 0 there.
		tablePath.setIndexCol(COL_INDEX);
		jPanelButton.setLayout(new VFlowLayout());

		// These texts and the constructor's title are overwritten later by resetLangText; only the
		// mnemonics persist.
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBOK.setMnemonic('O');

		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(al);
		jBCancel.setMnemonic('C');

		jPanelButton.add(jBOK, null);
		jPanelButton.add(jBCancel, null);

		// With DO_NOTHING_ON_CLOSE set below, this listener is what closes the window. Unlike ok
		// and cancel, it does not record the window dimensions.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		// ///////////////////////////////////////
		// 3、放入界面容器
		// ///////////////////////////////////////
		this.getContentPane().add(panelPath, BorderLayout.CENTER);
		this.getContentPane().add(jPanelButton, BorderLayout.EAST);

		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		this.setModal(true);
	}
	
	/**
	 * Gathers every current name so that StringUtils.getNewName can derive a name from the
	 * localized "pathname" message that no row already uses.
	 */
	String newPathName(){
		ArrayList<String> existNames = new ArrayList<String>();
		int c = tablePath.getRowCount();
		for(int r=0;r<c;r++){
			String name = (String) tablePath.getValueAt(r, COL_NAME);
			existNames.add(name);
		}
		return StringUtils.getNewName(dm.getMessage("dialogdatapath.pathname"), existNames);
	}
	
	/**
	 * 添加数据目录
	 */
	void addPath(){
		// The chooser starts at GV.lastDirectory. A cancelled or invalid choice adds no row.
		String oldDir = GV.lastDirectory;
		String newPath = GM.dialogSelectDirectory(this, oldDir);
		if (StringUtils.isValidString(newPath)) {		
			tablePath.addRow(new Object[] { 0, newPathName(), newPath });
		}
	}

	/**
	 * 删除目录
	 */
	void deletePath() {
		tablePath.deleteSelectedRows();
	}

	/**
	 * 上移
	 */
	void shiftUp() {
		tablePath.shiftUp();
	}

	/**
	 * 下移
	 */
	void shiftDown() {
		tablePath.shiftDown();
	}
	
	/**
	 * 取消
	 */
	void cancel() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 确定
	 */
	void ok() {
		try {		
			// Each check uses the column's header text. If either column fails, the method returns
			// and the dialog stays open with nothing saved.
			String colName = tablePath.getColumnName(COL_NAME);
			if (!tablePath.verifyColumnData(COL_NAME, colName)) {
				return;
			}	
			String colPath = tablePath.getColumnName(COL_PATH);
			if (!tablePath.verifyColumnData(COL_PATH, colPath)) {
				return;
			}			
			// After saving, GV.appFrame is cast to DFT to refresh its data files, so this dialog
			// expects to be opened from a DFT frame.
			save();
			((DFT) GV.appFrame).refreshDataFiles();	
			GM.setWindowDimension(this);
			dispose();
		} catch (Throwable t) {
			// Any Throwable from saving or refreshing is shown, and the dialog is left open.
			GM.showException(t);
		}
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}
}
