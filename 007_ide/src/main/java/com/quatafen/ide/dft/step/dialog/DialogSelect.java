/*
 * A modal Swing editor for a filter step. The user builds an expression in a syntax-highlighted
 * area by typing, clicking operator buttons, or double-clicking a field of the source step or one
 * of that field's values. Callers fill the dialog with setStep (the step collection, a Select step
 * and the source step's fields) and setDefaultColumn (sorted values per column plus numeric
 * parameters). After the dialog closes they read getOption and, on OK, getStep. Every insertion
 * goes through addTextToExp, and the value list follows the field list's selection through maps
 * built in setDefaultColumn.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Select;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Select数据录入窗口
 *
 */
public class DialogSelect extends JDialog
		implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared message source for the localized texts that resetLangText applies.
	 */
	static MessageManager mm = DftMessage.get();

	/**
	 * 对话框选项. 0-确定, 2-取消
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	// 取消按钮
	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField(); // 步骤名称
	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField(); // 前一步骤
	/**
	 * Created in rqInit, so resetLangText must run after rqInit or setTitle would hit null.
	 */
	TitledBorder titledBorder;

	JLabel labelField = new JLabel("字段( 双击选出 )");
	JLabel labelOperator = new JLabel("操作符");
	JLabel labelValue = new JLabel("可选值( 双击选出 )");

	RSyntaxTextArea expArea = new RSyntaxTextArea(22, 60);
	RTextScrollPane expPane = new RTextScrollPane(expArea);

	private JButton addButton = new JButton("+"); // 加
	private JButton subtractButton = new JButton("-"); // 减'-'
	private JButton multiplyButton = new JButton("*"); // 乘'*'
	private JButton devideButton = new JButton("/"); // 除'/'
	private JButton gtButton = new JButton(">"); // 大于
	private JButton ltButton = new JButton("<"); // 小于
	private JButton gtEqButton = new JButton(">="); // 大于等于, '>='
	private JButton ltEqButton = new JButton("<="); // 小于等于, '<='
	private JButton eqButton = new JButton("="); // 等于, '='
	private JButton notEqButton = new JButton("!="); // 不等于, '!='
	private JButton equalButton = new JButton("=="); // 等于, '=='
	private JButton zkhButton = new JButton("("); // 左括号, '('
	private JButton ykhButton = new JButton(")"); // 右括号, ')'
	private JButton andButton = new JButton("AND"); // 并且, '&&'
	private JButton orButton = new JButton("OR"); // 或者, '||'
	private JButton notButton = new JButton("NOT"); // 非, '!'

	private JListEx fieldList = new JListEx();
	private JListEx valueList = new JListEx();

	/**
	 * Step collection from setStep; getStep looks up the source step in it, so setStep must run
	 * before getStep.
	 */
	EtlSteps es;
	String stepName;

	/**
	 * Modal dialog owned by the application frame; any exception while building the layout is
	 * shown to the user instead of being thrown.
	 */
	public DialogSelect() {
		super(GV.appFrame, "数据过滤", true);
		try {
			rqInit();
			resetLangText();
			setSize(600, 480);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置步骤默认字段名
	 * 
	 * @param colName
	 *            步骤字段名
	 * @param dataMap
	 *            前一步骤各字段的值集合
	 * @param params
	 *            前步骤的参数
	 */
	public void setDefaultColumn(final String colName,
			final HashMap<String, List<Object>> dataMap, ParamList params) {
		// Both maps are keyed by column name and hold lists of equal length, where index i of the
		// display list labels index i of the code list.
		final HashMap<String, List<Object>> codeMap = new HashMap<String, List<Object>>();
		final HashMap<String, List<String>> dispMap = new HashMap<String, List<String>>();
		// dataMap中key为字段名， value为值集合
		Iterator<String> names = dataMap.keySet().iterator();
		while (names.hasNext()) {
			String name = names.next();
			List<Object> code = dataMap.get(name);
			// 按字符串形式排序
			code.sort(new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					// Nulls go last, so the first value still tells the column's type below.
					if (o1 == null || o2 == null) {
						return o1 == null ? (o2 == null ? 0 : 1) : -1;
					}
					// A pair where either value is not Comparable counts as equal, so List.sort,
					// which is stable, leaves such values in their current order.
					if (!(o1 instanceof Comparable<?>)) {
						return 0;
					}
					if (!(o2 instanceof Comparable<?>)) {
						return 0;
					}
					// Values are compared by their text, so numbers sort like strings: 10, 9 and
					// 100 end up as 10, 100, 9.
					Comparable<String> c1 = o1.toString();
					Comparable<String> c2 = o2.toString();
					return c1.compareTo(o2.toString());
				}
			});
			// 取出实际显示值放在disp中
			List<String> disp = new ArrayList<String>();
			for (Object codeVal : code) {
				String dispVal;
				// A null code value is listed as the word null. The double-click handler inserts
				// it without quotes because its code is not a String or Date.
				if (codeVal == null) {
					dispVal = "null";
				} else {
					dispVal = Variant.toString(codeVal);
				}
				disp.add(dispVal);
			}

			// 处理参数
			boolean canAppend = true;
			// An empty column counts as appendable. Otherwise the first value decides, and because
			// nulls sort last, a null only lands here when every value is null, which turns
			// parameters off.
			if (code.size() > 0) {
				// 暂时只处理数值类型
				Object test = code.get(0);
				canAppend = test instanceof Number;
			}
			if (canAppend) {
				if (params != null) {
					int size = params.count();
					// Each numeric parameter is inserted at index 0 of both lists, which keeps
					// them aligned. Parameters end up before the column values in reverse order:
					// p1=1 then p2=2 gives display [p2, p1, ...].
					for (int i = 0; i < size; i++) {
						Param p = params.get(i);
						if (p.getValue() instanceof Number) {
							disp.add(0, p.getName());
							code.add(0, p.getValue());
						}
					}
				}
			}

			codeMap.put(name, code);
			dispMap.put(name, disp);
		}

		// 添加选中事件
		fieldList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				String selectedCol = fieldList.selectedItems();
				List<Object> code = codeMap.get(selectedCol);
				List<String> disp = dispMap.get(selectedCol);
				valueList.x_setData(code, disp);
			}
		});
		// The column name becomes the whole initial expression, replacing any text already
		// present.
		if (StringUtils.isValidString(colName)) {
			expArea.setText(colName);
		}
		// Runs later on the event thread, so selecting a row fires the listener above and fills
		// the value list. Without colName the first field is chosen; if colName is not in the
		// list, indexOf gives -1.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				if (!fieldList.data.isEmpty()) {
					int index = 0;
					if (StringUtils.isValidString(colName)) {
						index = fieldList.data.indexOf(colName);
					}
					fieldList.setSelectedIndex(index);
				}
			}
		});
	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
	}

	/**
	 * The step must be a Select, or the cast fails. The source-step field is read-only, and the
	 * field list is rebuilt from the step named as its source.
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		this.setTitle(step.getDescription());
		this.stepName = step.getName();
		Select s = (Select) step;
		tfName.setText(s.getName());
		expArea.setText(s.getExp());// 表达式
		tfLast.setText(s.getLastName());
		// 刷新上一步骤的字段列表
		DialogCompute.refreshFields(es, s.getLastName(), fieldList);
	}

	/**
	 * Builds a new Select from the form instead of changing the step passed to setStep. Its result
	 * type is copied from the source step found in es by the read-only source name.
	 */
	public Step getStep() {
		Select s = new Select();
		s.setName(tfName.getText());
		s.setExp(expArea.getText());
		s.setOption("");
		s.setLastName(tfLast.getText());
		// 设置结果类型和上一步骤的一致
		Step last = es.get(s.getLastName());
		s.setResultType(last.getResultType());
		return s;
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelField.setText(mm.getMessage("DialogSelect.field"));
		labelValue.setText(mm.getMessage("DialogSelect.value"));
		labelOperator.setText(mm.getMessage("DialogSelect.operator"));
		titledBorder.setTitle(mm.getMessage("DialogSelect.border"));
	}

	/**
	 * Small margins keep the operator buttons narrow in their two-column grid.
	 */
	private void initButton(JButton button, ActionListener al) {
		button.setMargin(new Insets(2, 2, 2, 2));
		button.addActionListener(al);
	}

	/**
	 * 初始化界面
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// One handler serves every operator button. Each text gets a leading space, and most a
		// trailing one: "=" inserts " = ", AND inserts " && ", OR " || ", and NOT inserts " !"
		// with no space after, so it binds to the next operand.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					JButton b = (JButton) btn;
					String opd = b.getText();
					if (b == andButton) {
						opd = "&& ";
					} else if (b == orButton) {
						opd = "|| ";
					} else if (b == notButton) {
						opd = "!";
					} else {
						opd = opd + " ";
					}
					addTextToExp(" " + opd, false);
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// The source step comes only from setStep and cannot be edited here.
		tfLast.setEditable(false);

		expPane.setVerticalScrollBarPolicy(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		expPane.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		titledBorder = new TitledBorder(
				BorderFactory.createEtchedBorder(Color.white,
						new Color(165, 163, 151)),
				"过滤表达式");
		expPane.setBorder(titledBorder);
		expPane.setPreferredSize(new Dimension(330, 200));

		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		gbc.gridheight = 2;
		panelCenter.add(expPane, gbc);

		// 字段面板
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(labelField, GM.getGBC(1, 1, true));
		tmp.add(labelValue, GM.getGBC(1, 2, true));
		tmp.add(labelOperator, GM.getGBC(1, 3));
		tmp.add(new JScrollPane(fieldList), GM.getGBC(2, 1, true, true)); // 字段列表
		tmp.add(new JScrollPane(valueList), GM.getGBC(2, 2, true, true)); // 值列表
		initButton(addButton, al);
		initButton(subtractButton, al);
		initButton(multiplyButton, al);
		initButton(devideButton, al);
		initButton(ltButton, al);
		initButton(gtButton, al);
		initButton(ltEqButton, al);
		initButton(gtEqButton, al);
		initButton(eqButton, al);
		initButton(notEqButton, al);
		initButton(zkhButton, al);
		initButton(ykhButton, al);
		initButton(andButton, al);
		initButton(orButton, al);
		initButton(notButton, al);
		initButton(equalButton, al);
		// 运算
		JPanel opPanel = new JPanel(new GridBagLayout());
		opPanel.add(addButton, GM.getGBC(1, 1));
		opPanel.add(subtractButton, GM.getGBC(1, 2));
		opPanel.add(multiplyButton, GM.getGBC(2, 1));
		opPanel.add(devideButton, GM.getGBC(2, 2));
		opPanel.add(ltButton, GM.getGBC(3, 1));
		opPanel.add(gtButton, GM.getGBC(3, 2));
		opPanel.add(ltEqButton, GM.getGBC(4, 1));
		opPanel.add(gtEqButton, GM.getGBC(4, 2));
		opPanel.add(eqButton, GM.getGBC(5, 1));
		opPanel.add(notEqButton, GM.getGBC(5, 2));
		opPanel.add(zkhButton, GM.getGBC(6, 1));
		opPanel.add(ykhButton, GM.getGBC(6, 2));
		opPanel.add(andButton, GM.getGBC(7, 1));
		opPanel.add(orButton, GM.getGBC(7, 2));
		opPanel.add(notButton, GM.getGBC(8, 1));
		opPanel.add(equalButton, GM.getGBC(8, 2));
		opPanel.add(new JLabel(), GM.getGBC(9, 1, false, true));
		tmp.add(opPanel, GM.getGBC(2, 3, false, true));
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);

		// 按钮
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		// 双击事件
		fieldList.addMouseListener(new MouseAdapter() {
			// Inserts the field name exactly as listed, with no quotes or spaces, at the caret.
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {// 双击事件
					Object val = fieldList.getSelectedValue();
					if (val == null) {
						return;
					}
					String fieldName = val.toString();
					addTextToExp(fieldName, false);
				}
			}
		});

		valueList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {// 双击事件
					String dispVal = (String) valueList.getSelectedValue(); // 显示的值
					if (dispVal == null) {
						return;
					}
					// Quotes are added only when the code value is a String or Date. Numbers, null
					// and parameter names go in bare, so a parameter is inserted by its name.
					Object codeVal = valueList.x_getCodeItem(dispVal);// 代码值
					if (codeVal instanceof Date || codeVal instanceof String) {
						dispVal = "\"" + dispVal + "\"";
					}
					addTextToExp(dispVal, false);
				}
			}
		});
		expArea.setEditable(true);
		expArea.setCodeFoldingEnabled(true);
		expArea.setFont(GC.font);
		expArea.setSyntaxEditingStyle("ReportTokenMaker");
		expArea.setLineWrap(true);
		setResizable(true);
	}

	/**
	 * 在表达式指定光标位置添加字符串
	 * 
	 * @param text
	 *            添加的字符串
	 * @param backCaret
	 *            是否将光标置于添加的字符串最后一个字符前
	 */
	void addTextToExp(String text, boolean backCaret) {
		// Empty text changes nothing but puts focus back on the expression.
		if (!StringUtils.isValidString(text)) {
			expArea.requestFocus();
			return;
		}
		String exp = expArea.getText(); // 表达式
		int pos = expArea.getCaretPosition(); // 光标位置

		String select = expArea.getSelectedText();
		int length = 0;
		// getSelectedText is null when nothing is selected. Then length stays 0, neither substring
		// check matches null, and nothing is removed.
		if (select != null && !select.equals("")) {
			length = select.length();
		}

		// 先删除选中的文本
		if (pos + length <= exp.length()
				&& exp.substring(pos, pos + length).equals(select)) {
			exp = exp.substring(0, pos) + exp.substring(pos + length);
		} else if (pos - length >= 0
				&& exp.substring(pos - length, pos).equals(select)) {
			exp = exp.substring(0, pos - length) + exp.substring(pos);
			pos -= length;
		}

		if (pos == 0) {
			exp = text + exp;
		} else if (pos >= exp.length()) {
			exp = exp + text;
		} else {
			exp = exp.substring(0, pos) + text + exp.substring(pos);
		}
		expArea.setText(exp);
		expArea.requestFocus();
		// With backCaret the caret lands just before the last inserted character, for example
		// inside a pair of brackets that was just inserted.
		if (backCaret) {
			expArea.setCaretPosition(pos - 1 + text.length());
		} else {
			expArea.setCaretPosition(pos + text.length());
		}
	}

	/**
	 * A blank expression shows a message and leaves the dialog open with m_option unchanged.
	 * Otherwise the window size is saved and OK is recorded before dispose.
	 */
	void jBOK_actionPerformed() {
		// 判断表达式是否为空
		if (!StringUtils.isValidString(expArea.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogSelect.emptyExpression"));
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;

		dispose();
	}// jBOK_actionPerformed()

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION; // 取消
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only jBOK and jBCancel register this listener, so any source other than OK is handled as
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}// actionPerformed()

	/**
	 * Makes the step name read-only. getStep still reads it from the field.
	 */
	public void disableName() {
		tfName.setEditable(false);
	}

}
