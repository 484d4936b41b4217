/*
 * Modal editor for an EnumTable step. setStep fills the name, ID column, value column, export
 * directory and field list from an existing step, and loads a source tree from the step set.
 * Double-clicking a field node in the tree appends it to the list, which can then be trimmed and
 * reordered. On OK the name is checked against other steps, and a value-column name and at least
 * one field are required. The source FromBase steps then get their export references rebuilt:
 * fields from the original list are removed, and the current ones are added under the entered
 * name. Callers read getOption and then getStep for the result.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.control.FieldNode;
import com.quatafen.ide.dft.etl.control.FieldTree;
import com.quatafen.ide.dft.etl.meta.EnumField;
import com.quatafen.ide.dft.etl.meta.EnumTable;
import com.quatafen.ide.dft.etl.meta.FromBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.util.Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 设置枚举表对话框
 */
public class DialogEnumTable extends JDialog implements IStepEditor {
	private static final long serialVersionUID = 1L;

	static MessageManager dm = DftMessage.get();

	static int COL_INDEX = 0; // 编号
	static int COL_TABLE = 1; // 表
	static int COL_ENUMFIELD = 2; // 枚举值

	// -1未选择，0确定，2取消
	private int m_option = JOptionPane.CLOSED_OPTION;

	boolean isDefaultName = false;

	JPanel panelRight = new JPanel();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	JLabel labelIDName = new JLabel("序号列名称");
	JTextField tfIDName = new JTextField();

	JLabel labelValName = new JLabel("值列名称");
	JTextField tfValName = new JTextField();

	JLabel labelExportPathName = new JLabel("导出目录");
	JComboBox<String> cbPathName = new JComboBox<String>();

	JButton delete;
	JButton shiftUp;
	JButton shiftDown;

	JLabel labelEnumFields = new JLabel("枚举列");
	JListEx enumFields = new JListEx();

	JLabel labelSource = new JLabel("源表");
	// FieldTree源表列表
	FieldNode root = new FieldNode(dm.getMessage("dialogenumtable.source"),
			FieldNode.TYPE_ROOT);
	/**
	 * Only field nodes are accepted. A field whose display text is already in the list is not
	 * added twice. Each addition may set the step name through refreshName.
	 */
	FieldTree sourceTree = new FieldTree(root) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(FieldNode node) {
			// 只处理字段节点
			if (node.getType() != FieldNode.TYPE_FIELD)
				return;
			EnumField ef = node.getEnumField();
			if (!enumFields.data.contains(ef.toString())) {
				enumFields.x_addElement(ef, ef.toString());
				refreshName();
			}
		}
	};

	/**
	 * Set by setStep. stepName keeps the step's original name so the duplicate check in ok() can
	 * allow the step to keep it.
	 */
	EtlSteps es;
	String stepName;
	/**
	 * oldEnumFields is the field list the step had when opened. newEnumFields is rebuilt on every
	 * getStep call and is null when the list is empty.
	 */
	private ArrayList<EnumField> oldEnumFields = null;
	private ArrayList<EnumField> newEnumFields = null;

	/**
	 * 构造函数
	 */
	public DialogEnumTable() {
		super(GV.appFrame, "序号化枚举列", true);
		try {
			// resetLangText must follow rqInit, because it overwrites the title, labels and button
			// texts set there with localized messages.
			rqInit();
			resetLangText();// 2.根据语言文件设置对话框文字
			setSize(600, 480);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object b = e.getSource();
					if (b == jBOK) {
						ok();
					} else if (b == jBCancel) {
						cancel();
					} else if (b == delete) {
						delete();
					} else if (b == shiftUp) {
						shiftUp();
					} else if (b == shiftDown) {
						shiftDown();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		// A double-click anywhere in the field list removes the selected entries, the same as the
		// delete button.
		enumFields.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					delete();
				}
			}
		});

		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);

		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);

		// windowClose leaves m_option at CLOSED_OPTION, so callers can tell closing the window
		// apart from cancel.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		sourceTree.setToolTipText(dm.getMessage("dialogenumtable.treetip"));

		// 具体界面根据需要进行调整
		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));

		panelCenter.add(labelExportPathName, GM.getGBC(1, 3));
		panelCenter.add(cbPathName, GM.getGBC(1, 4, true));
		
		panelCenter.add(labelIDName, GM.getGBC(2, 1));
		panelCenter.add(tfIDName, GM.getGBC(2, 2, true));
	
		panelCenter.add(labelValName, GM.getGBC(2, 3));
		panelCenter.add(tfValName, GM.getGBC(2, 4, true));
		
		GridBagConstraints gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 2;		
		panelCenter.add(labelSource, gbc);
		panelCenter.add(labelEnumFields, GM.getGBC(3, 3));
		String msg = dm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = dm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(delete, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 4, false, false, 3, 3));
		panelCenter.add(tmp, GM.getGBC(3, 4, true));
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(sourceTree), gbc);
		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(enumFields), gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		this.setResizable(true);
		
		cbPathName.setEditable(false);
		// The export-directory combo lists the names from DFT.listPaths and starts on the first
		// one.
		ArrayList<Property> paths = DFT.listPaths();
		for(Property ef : paths){
			cbPathName.addItem(ef.getName());
		}
		// 选择第一个
		cbPathName.setSelectedIndex(0);
	}

	/**
	 * 如果只添加一列，名字默认
	 */
	void refreshName() {
		// The name follows the list only while exactly one field is listed. Adding a first field
		// "x" sets the name to "x", and a second addition leaves it alone. Deleting back to one
		// field resets the name to the remaining field's text.
		if (enumFields.data.getSize() == 1) {
			String name = (String) enumFields.data.get(0);
			tfName.setText(name);
		}
	}

	/**
	 * 删除
	 */
	void delete() {
		enumFields.x_removeSelectedItems();
		refreshName();
	}

	/**
	 * 上移
	 */
	void shiftUp() {
		// Passes the selected index (-1 when nothing is selected) with true meaning move up.
		int index = enumFields.getSelectedIndex();
		enumFields.x_shiftElement(index, true);
	}

	/**
	 * 下移
	 */
	void shiftDown() {
		int index = enumFields.getSelectedIndex();
		enumFields.x_shiftElement(index, false);
	}

	/**
	 * 获取选项
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * Order matters. Exports for every field in the original list are removed first, then the
	 * current list is rebuilt and its fields are added under the name in tfName. A field kept in
	 * both lists therefore ends up exported once under the possibly new name. Tables not found in
	 * es are skipped.
	 */
	private void resetReferences() {
		if (oldEnumFields != null) {
			for (EnumField ef : oldEnumFields) {
				String table = ef.getTable();
				String field = ef.getEnumField();
				FromBase fb = (FromBase) es.get(table);
				if (fb != null) {
					fb.removeExportField(field);
				}
			}
		}
		// Called only to refresh newEnumFields from the list; the returned step is discarded.
		this.getStep();
		if (newEnumFields != null) {
			String refName = tfName.getText();
			for (EnumField ef : newEnumFields) {
				String table = ef.getTable();
				String field = ef.getEnumField();
				FromBase fb = (FromBase) es.get(table);
				if (fb != null) {
					fb.addExportField(field, refName);
				}
			}
		}
	}

	void ok() {
		// The check compares the new name with the other steps in es, passing the original name so
		// the step itself is not counted.
		if(!IdeUtil.checkDupName(es, stepName, tfName.getText())){
			return ;
		}
		String valName = tfValName.getText();
		if (!StringUtils.isValidString(valName)) {
			JOptionPane.showMessageDialog(this,
					dm.getMessage("dialogenumtable.emptyvalcol"));
			return;
		}
		if (enumFields.data.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					dm.getMessage("dialogenumtable.emptyenumcol"));
			return;
		}
		// Source-table references change only after every check has passed, just before the option
		// becomes OK_OPTION.
		resetReferences();
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void cancel() {
		GM.setWindowDimension(this);
		// Cancel touches no references, so the source tables keep the exports they had.
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	void subInit() {
	}

	//=====接口实现========
	public void setStep(EtlSteps es, Step step) {
		// es must be set here before ok() runs, since resetReferences and the name check look
		// steps up in it.
		this.es = es;
		sourceTree.refresh(es);
		EnumTable et = (EnumTable) step;
		stepName = et.getName();
		tfName.setText(et.getName());
		tfIDName.setText(et.getIDName());
		tfValName.setText(et.getValName());

		String path = et.getPathName();
		// An empty path keeps the default first entry. For this non-editable combo, a name not in
		// the list leaves the selection unchanged.
		if (StringUtils.isValidString(path)) {
			cbPathName.setSelectedItem(path);
		}

		oldEnumFields = et.getEnumFields();

		// Each EnumField is stored as the code item with its toString as the display text. getStep
		// maps display text back to the field, and the tree's duplicate check compares on the same
		// text.
		Vector<EnumField> codes = new Vector<EnumField>();
		Vector<String> disps = new Vector<String>();
		if (oldEnumFields != null) {
			for (EnumField ef : oldEnumFields) {
				codes.add(ef);
				disps.add(ef.toString());
			}
		}
		enumFields.x_setData(codes, disps);
		
		// Gives the name field a minimum width of 100 pixels so the grid layout cannot squeeze it
		// to nothing.
		tfName.setMinimumSize(new Dimension(100, tfName.getPreferredSize().height));
	}

	public Step getStep() {
		EnumTable et = new EnumTable();
		et.setName(tfName.getText());
		et.setIDName(tfIDName.getText());
		et.setValName(tfValName.getText());
		et.setPathName((String) cbPathName.getSelectedItem());
		// Fields are collected in list order by looking up the code item for each display string,
		// so reordering in the list reorders them in the step.
		newEnumFields = new ArrayList<EnumField>();
		int c = enumFields.data.getSize();
		for (int r = 0; r < c; r++) {
			String dispItem = (String) enumFields.data.get(r);
			EnumField ef = (EnumField) enumFields.x_getCodeItem(dispItem);
			newEnumFields.add(ef);
		}
		// An empty list is stored as null rather than as an empty list.
		if (newEnumFields.isEmpty()) {
			newEnumFields = null;
		}
		et.setEnumFields(newEnumFields);
		et.setResultType(Step.TYPE_TABLE);
		return et;
	}

	// 2.根据语言文件设置对话框文字
	void resetLangText() {
		this.setTitle(dm.getMessage("dialogenumable.title"));
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));
		labelName.setText(dm.getMessage("label.name"));
		labelExportPathName.setText(dm.getMessage("dialogfromtext.exportpath"));
		labelIDName.setText(dm.getMessage("dialogenumtable.idname"));
		labelValName.setText(dm.getMessage("dialogenumtable.valuename"));
		labelEnumFields.setText(dm.getMessage("dialogenumtable.enumfields"));
		labelSource.setText(dm.getMessage("dialogenumtable.source"));
	}
	
	//=======接口添加的方法，不需要===========
	@Override
	public void setDefaultName() {
		
	}

	/**
	 * Left empty: this editor takes its source columns from the tree and ignores default column
	 * data and parameters.
	 */
	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap,ParamList params) {
		
	}

	@Override
	public void disableName() {
		
	}
	

}
