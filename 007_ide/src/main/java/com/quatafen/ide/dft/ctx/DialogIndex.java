/*
 * A modal dialog that collects an index definition for an Attach and builds it by evaluating an
 * expression through IdeUtil.calculate. The constructor derives fileName from filePath, then runs
 * init for layout and listeners, rqInit to configure both tables, propose a name and load the
 * attach's fields, and finally resetLangText. resetLangText must follow init because it renames
 * tabs 0 and 1 by position, and those tabs only exist after init adds them. A shared listener
 * keeps the form consistent with the chosen index type. Execute validates the form, asks for
 * confirmation, builds an Index and writes the index file named by fullName.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * 创建索引
 *
 */
public class DialogIndex extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	/**
	 * Starts as CLOSED_OPTION and keeps it when the window is closed from its frame; Close sets
	 * CANCEL_OPTION, and only a successful build sets OK_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();
	
	JPanel panelCenter = new JPanel(new GridBagLayout());	
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelHashSize = new JLabel("Hash长度");
	JTextField tfHashSize = new JTextField();
	JLabel labelWhere = new JLabel("过滤条件");
	JTextField tfWhere = new JTextField();

	String labelIndexType = new String(mm.getMessage("DialogIndex.indexType"));
	JRadioButton rbAll = new JRadioButton("全文索引");
	JRadioButton rbSort = new JRadioButton("排序索引");
	JRadioButton rbHash = new JRadioButton("哈希索引");
	
	JButton selectAll; // 全部选中
	JButton selectNone; // 全部不选中
	JButton vSelectAll;
	JButton vSelectNone;


	/**
	 * Column layout shared by both tables: an index column, a read-only field name, and a checkbox
	 * choice.
	 */
	static int COL_INDEX = 0;
	static int COL_FIELD = 1;
	static int COL_CHOICE = 2;
	
	/**
	 * tableKeys lists candidate key fields; tableFields lists value fields, which only a sort
	 * index can use because the other types disable its tab.
	 */
	JTableEx tableKeys = new JTableEx(mm.getMessage("DialogSetOperator.keys"));
	JScrollPane spTableKeys = new JScrollPane(tableKeys);
	JTableEx tableFields = new JTableEx(mm.getMessage("DialogSetOperator.keys"));
	JScrollPane spTableFields = new JScrollPane(tableFields);
	JTabbedPane tabPane = new JTabbedPane();
	

	transient Context context;
	transient Attach attach; // 源文件
	transient String fileName;
	transient String filePath;

	public DialogIndex(Context ctx, Attach attach, String filePath) {
		super(GV.appFrame, "索引", true);
		try {
			this.context = ctx;
			this.attach = attach;
			this.filePath = filePath;
			// Cuts at the first dot, not the last: "/data/orders.part.txt" gives
			// "orders.part.txt", the dot at position 6 gives fileName "orders", and a name with no
			// dot is kept whole.
			String tmp = new File(filePath).getName();
			int d = tmp.indexOf('.');
			fileName = d < 0 ? tmp : tmp.substring(0,d);
			init();
			rqInit();
			resetLangText();

			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBExecute, jBClose);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}
	
	/**
	 * Clears both tables and refills them with one unchecked row per attach field, in the attach's
	 * order, so each table always holds the same field list.
	 */
	private void refreshTables() {
		tableKeys.removeAllRows();
		tableFields.removeAllRows();
		ArrayList<String> fieldNames = attach.fieldNames();
		for (String name : fieldNames) {
			tableKeys.addRow(new Object[] {0, name, false});
			tableFields.addRow(new Object[] {0, name, false});
		}
	}
	
	/**
	 * Checks only the first row whose field name equals fName and leaves every other row as it is;
	 * a name with no matching row changes nothing.
	 */
	void selectChoice(String fName,  JTableEx table) {		
		int rows = table.getRowCount();
		for (int r=0; r<rows; r++) {
			String rowField = (String)table.getValueAt(r, COL_FIELD);
			if (rowField.equals(fName)) {
				table.setValueAt(true, r, COL_CHOICE);
				break;
			}
		}
	}
	
	/**
	 * Returns null for a table with no rows; otherwise returns the checked field names in row
	 * order, which is an empty list when nothing is checked.
	 */
	ArrayList<String> getSelectChoices(JTableEx table) {
		int rows = table.getRowCount();
		if (rows == 0) {
			return null;
		} else {
			ArrayList<String> names = new ArrayList<String>();
			for (int r=0; r<rows; r++) {
				Boolean select = (Boolean) table.getValueAt(r, COL_CHOICE);
				if (select) {
					String fName = (String)table.getValueAt(r, COL_FIELD);
					names.add(fName);
				}
			}
			return names;
		}
	}

	private void resetLangText() {
		jBExecute.setText(mm.getMessage("button.execute"));
		jBClose.setText(mm.getMessage("button.close"));
		labelName.setText(mm.getMessage("label.name"));
		labelWhere.setText(mm.getMessage("DialogIndex.where"));
		labelHashSize.setText(mm.getMessage("DialogIndex.hashsize"));
		
		// 索引类型：0哈希，1排序，2全文
		rbAll.setText(SheetCtx.dispIndex(2));
		rbHash.setText(SheetCtx.dispIndex(0));
		rbSort.setText(SheetCtx.dispIndex(1));
		
		tabPane.setTitleAt(0, mm.getMessage("DialogIndex.tableKeys"));
		tabPane.setTitleAt(1, mm.getMessage("DialogIndex.tableFields"));
		
		this.setTitle(mm.getMessage("DialogIndex.title"));
	}
	
	private void selectAllFields(JTableEx tableObj, boolean select) {
		int size = tableObj.getRowCount();
		for (int r = 0; r < size; r++) {
			tableObj.setValueAt(select, r, COL_CHOICE);
		}
	}

	private void init() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBExecute.setDefaultCapable(true);
		jBExecute.setMnemonic('E');
		jBExecute.addActionListener(this);
		jBClose.setMnemonic('C');
		jBClose.setDefaultCapable(false);
		jBClose.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		// One listener serves the four select buttons and the three type radios; whatever the
		// source, it finishes by setting the hash-length controls' enabled state from rbHash.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == selectAll) {
					selectAllFields(tableKeys, true);
				} else if (obj == selectNone) {
					selectAllFields(tableKeys, false);
				} else if (obj == vSelectAll) {
					selectAllFields(tableFields, true);
				} else if (obj == vSelectNone) {
					selectAllFields(tableFields, false);
				} else if (obj == rbAll || obj == rbHash) {
					tabPane.setSelectedIndex(0);
					selectAllFields(tableFields, false);
					tabPane.setEnabledAt(1, false);
				} else if (obj == rbSort) {
					tabPane.setEnabledAt(1, true);
				}
				
				boolean isHash = rbHash.isSelected();
				labelHashSize.setEnabled(isHash);
				tfHashSize.setEnabled(isHash);
			}
		};
		rbAll.addActionListener(al);
		rbHash.addActionListener(al);
		rbSort.addActionListener(al);
		
		String msg = mm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		vSelectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		vSelectNone = IdeUtil.createButton("selectnone", msg, al);
		
		
		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		panelCenter.add(labelHashSize, GM.getGBC(1, 3));
		panelCenter.add(tfHashSize, GM.getGBC(1, 4, true));
		panelCenter.add(labelWhere, GM.getGBC(2, 1));
		GridBagConstraints gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tfWhere, gbc);
		
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(rbAll, GM.getGBC(1, 1, true));
		tmp.add(rbHash, GM.getGBC(1, 2, true));
		tmp.add(rbSort, GM.getGBC(1, 3, true));
		tmp.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), labelIndexType));
		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		ButtonGroup group = new ButtonGroup();
		group.add(rbAll);
		group.add(rbHash);
		group.add(rbSort);
		// Sort is the default type, which matches rqInit leaving the hash-length controls disabled
		// and tab 1 enabled.
		rbSort.setSelected(true);
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tabPane, gbc);
		JPanel panelTables = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(),GM.getGBC(1,1,true,false));
		tmp.add(selectAll,GM.getGBC(1,2,false,false,3,3));
		tmp.add(selectNone,GM.getGBC(1,3,false,false,3,3));
		panelTables.add(tmp, GM.getGBC(1,1,true));
		panelTables.add(spTableKeys,GM.getGBC(2,1,true,true));
		tabPane.addTab("索引字段",panelTables);
		JPanel panelKeys = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(),GM.getGBC(1,1,true,false));
		tmp.add(vSelectAll,GM.getGBC(1,2,false,false,3,3));
		tmp.add(vSelectNone,GM.getGBC(1,3,false,false,3,3));
		panelKeys.add(tmp, GM.getGBC(1,1,true));
		panelKeys.add(spTableFields,GM.getGBC(2,1,true,true));
		tabPane.addTab("值字段",panelKeys);	
		
		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		getContentPane().add(panelCenter, "Center");
		getContentPane().add(panelRight, "East");
		this.setResizable(true);
	}

	private void rqInit() throws Exception {
		tableKeys.setIndexCol(COL_INDEX);
		tableKeys.setColumnCheckBox(COL_CHOICE);
		tableKeys.setColumnEditable(COL_FIELD, false);
		tableKeys.setColumnFixedWidth(COL_CHOICE, 60);
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);

		// The proposed name is derived from "index" together with the attach's existing index
		// names.
		ArrayList<String> names = attach.listIndexNames();
		String newName = StringUtils.getNewName("index", names);
		tfName.setText(newName);
		// The default length of 100 is only editable once the hash type is chosen.
		tfHashSize.setText("100");
		
		labelHashSize.setEnabled(false);
		tfHashSize.setEnabled(false);

		refreshTables();
	}

	/**
	 * Returns false after showing a message when the name is empty or already among the attach's
	 * index names. A null name list counts as having no indexes, so any non-empty name passes.
	 */
	boolean checkDupName(String name) {
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		ArrayList<String> existNames = attach.listIndexNames();
		if (existNames == null) {
			return true;
		} else {
			if (existNames.contains(name)) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("dialogtxtconfig.dupname"));
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * The hash length is parsed for every index type, so text in that field that does not parse
	 * makes this method show the exception and return null. Key and value lists come from
	 * getSelectChoices.
	 */
	public Index getIndex() {
		try {
			Index index = new Index();
			index.setName(tfName.getText());
			index.setWhere(tfWhere.getText());
			index.setHashSize(Integer.parseInt(tfHashSize.getText()));
			// Type codes match the radios: 1 for sort (the default here), 2 for full-text and 0
			// for hash.
			int indexType = 1;
			if (rbAll.isSelected()) {
				indexType = 2;
			} else if (rbHash.isSelected()) {
				indexType = 0;
			}
			index.setType(indexType);
			index.setKeys(getSelectChoices(tableKeys));
			index.setFields(getSelectChoices(tableFields));
			return index;
		} catch (Exception x) {
			GM.showException(x);
			return null;
		}
	}
	
	/**
	 * Places the index beside the source file: filePath "/data/orders.txt" with name "index1"
	 * gives "/data/orders_index1.idx", made absolute. When filePath has no parent, java.io.File
	 * resolves the bare name against the working directory.
	 */
	public String fullName() {
		String p = new File(filePath).getParent();
		return new File(p,fileName + "_" + tfName.getText()+".idx").getAbsolutePath();
	}

	/**
	 * Checks run in this order: name, then hash length (hash type only), then at least one key,
	 * then user confirmation. Each failure returns early and leaves the dialog open with m_option
	 * unchanged.
	 */
	void jBExecute_actionPerformed() {
        if (!checkDupName(tfName.getText())) {
            return;
        }
        if (rbHash.isSelected()) {
        	String hashSize = tfHashSize.getText();
        	if (!StringUtils.isValidString(hashSize)) {
            	JOptionPane.showMessageDialog(GV.appFrame, mm
            			.getMessage("DialogIndex.nosize"));
            	return;            		
        	} else {
        		try {
        			// The length must parse as an int and be at least 1; for example "0" shows the
        			// small-hash message and "abc" shows the integer-only message.
        			int size = Integer.parseInt(hashSize);
        			if (size < 1) {
        				JOptionPane.showMessageDialog(GV.appFrame, mm
        						.getMessage("DialogIndex.smallhash"));
        				return;            			    				
        			}
        		} catch (Exception x) {
        			JOptionPane.showMessageDialog(GV.appFrame, mm
        					.getMessage("DialogIndex.intonly"));
        			return;            		        			
        		}
        	}
        }
    	// Only the key table must have a checked row; value fields are optional.
    	boolean select = false;
    	int rows = tableKeys.getRowCount();
    	for (int i=0; i<rows; i++) {
    		boolean b  = (Boolean) tableKeys.getValueAt(i, COL_CHOICE);
    		if(b){
    			select = true;
    			break;
    		}
    	} 		
		if (!select) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("DialogIndex.emptyKeys"));
			return;
		}
		int o = JOptionPane.showConfirmDialog(GV.appFrame, mm
				.getMessage("DialogIndex.execute"), mm
				.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
		// Only an explicit Yes continues; dismissing the prompt returns CLOSED_OPTION and stops
		// here as well.
		if (o != JOptionPane.YES_OPTION) {
			return;
		}
		// The wait cursor is reset to the default on every later exit path, including a null index
		// and a failed calculation.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Index index = getIndex();
		if (index == null) {
			this.setCursor(Cursor.getDefaultCursor());
			return;
		}
		// The expression is the attach's name, a dot, and the expression the Index returns for the
		// output path from fullName.
		String exp = attach.getName() + "." + index.getSPLExp(fullName());
		try {
			IdeUtil.calculate(context, exp);
		} catch (Exception e) {
			// A failed calculation shows the exception and returns, so the dialog stays open and
			// getOption still reports no success.
			GM.showException(e);
			return;
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
		// OK is recorded only after the calculation succeeds, just before the finish notice and
		// dispose.
		m_option = JOptionPane.OK_OPTION;	
		this.setCursor(Cursor.getDefaultCursor());
		IdeUtil.showFinishDialog(fullName());
		this.dispose();		
	}

	/**
	 * Saves the window size before disposing and marks the dialog as cancelled.
	 */
	void jBClose_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * Closing from the frame also saves the size, but it leaves m_option at its current value.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the execute and close buttons register this listener, so any source other than
		// execute is treated as close.
		JButton btn = (JButton) e.getSource();
		if (btn == jBExecute) {
			jBExecute_actionPerformed();
		} else {
			jBClose_actionPerformed();
		}
	}
}
