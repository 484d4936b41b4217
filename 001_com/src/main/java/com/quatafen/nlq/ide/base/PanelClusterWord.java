/*
 * Swing panel for editing a table of cluster words, where each row holds a name, an ID that refers
 * either to a field cluster or to a reference-value field, and verb and noun flags.
 * setClusterWordList fills the rows with the loading flag raised, so the edit table does not
 * report those writes as user changes. setDropDowns records the two ID lists that feed the ID
 * drop-down, and getClusterWordList later uses the field list to route each ID back to the right
 * property. The buttons add, delete and move rows and report edits through the subclass's
 * setDataChanged, while isValidData checks names and repeated rows before saving.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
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

/**
 * 设置集合词页面
 *
 */
public abstract class PanelClusterWord extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run in declaration order, so this must stay above the title fields that
	 * read messages.
	 */
	private MessageManager messages = IdeMessage.get();
	
	/**
	 * Read by the edit table: while true, cell writes neither call setDataChanged nor auto-tick
	 * the flags.
	 */
	boolean loading = false;
	/**
	 * Field cluster IDs from the last setDropDowns call; also the pool findUnusedFieldId picks
	 * new-row IDs from, and starts empty.
	 */
	private Vector<String> fieldClusterIds = new Vector<String>();
	/**
	 * Reference-value field IDs, null until setDropDowns runs; package-visible so the edit table
	 * can test membership.
	 */
	Vector<String> fieldViewIds;
	private JButton addButton = GMQuery.getIconButton((byte) 1);
	private JButton deleteButton = GMQuery.getIconButton((byte) 2);
	private JButton upButton = GMQuery.getIconButton((byte) 3);
	private JButton downButton = GMQuery.getIconButton((byte) 4);
	/**
	 * Column 0 is the index column; these indices must match the title order passed to the table
	 * below.
	 */
	private final int ID_COLUMN = 2;
	private final int NAME_COLUMN = 1;
	private final int VERB_COLUMN = 3;
	private final int NOUN_COLUMN = 4;
	private final String indexTitle = messages.getMessage("tableselectname.index");
	private final String idTitle = messages.getMessage("panelclusterword.clusterandfieldid");
	private final String nameTitle = messages.getMessage("panelfieldcluster.clusterwordname");
	private final String verbTitle = messages.getMessage("panelclusterword.isverbword");
	private final String nounTitle = messages.getMessage("panelclusterword.isnounword");
	JTableEx wordTable = new PanelClusterWordEditTable(this, new String[] {
			indexTitle, nameTitle, idTitle, verbTitle,
			nounTitle });

	/**
	 * 构造函数
	 */
	public PanelClusterWord() {
		super(new BorderLayout());
		buildUi();
	}

	/**
	 * 设置数据被修改标志
	 */
	public abstract void setDataChanged(); 
	
	/**
	 * 设置集合词列表
	 * @param cwl 集合词列表
	 * @param fcl 字段集合列表
	 * @param fkIds 引用值类字段列表
	 */
	public void setClusterWordList(List<ClusterWord> cwl, List<FieldCluster> fcl, Vector<String> fkIds) {
		try {
			// Raised before any row is written, and the finally block lowers it even if loading
			// throws.
			loading = true;
			// Commits any open cell editor before its row is removed.
			wordTable.acceptText();
			wordTable.removeAllRows();
			wordTable.clearSelection();
			if (cwl != null) {
				for (ClusterWord word : cwl) {
					int r = wordTable.addRow();
					String id = word.getFieldClusterID();
					// A word without a field cluster ID shows its field view ID instead, since
					// both share one column.
					if (!StringUtils.isValidString(id)) {
						id = word.getFieldViewID();
					}
					wordTable.data.setValueAt(id, r, ID_COLUMN);
					wordTable.data.setValueAt(word.getName(), r, NAME_COLUMN);
					wordTable.data.setValueAt(word.isVerbWord(), r, VERB_COLUMN);
					wordTable.data.setValueAt(word.isNounWord(), r, NOUN_COLUMN);
				}
				if (wordTable.getRowCount() > 0) {
					wordTable.selectRow(0);
				}

				// The drop-down is rebuilt only when a word list is given; with null the table is
				// emptied and the old ID lists stay.
				Vector<String> fcIds = new Vector<String>();
				for (FieldCluster fc : fcl) {
					fcIds.add(fc.getId());
				}
				setDropDowns(fcIds, fkIds);
			} else {
				wordTable.acceptText();
				wordTable.removeAllRows();
				wordTable.clearSelection();
			}
		} finally {
			loading = false;
		}
	}
	
	/**
	 * 获得表名
	 * @return 表名
	 */
	public abstract String getTableName();
	
	/**
	 * 获得集合词列表
	 * @return 集合词列表
	 */
	public List<ClusterWord> getClusterWordList() {
		wordTable.acceptText();
		List<ClusterWord> cwl = new ArrayList<ClusterWord>();
		int count = wordTable.getRowCount();
		for (int i = 0; i < count; i++) {
			ClusterWord word = new ClusterWord();
			Object tmp = wordTable.data.getValueAt(i, ID_COLUMN);
			String id = GMQuery.trimName(tmp);
			// An ID found in the field view list becomes a field view ID, any other a field
			// cluster ID; an ID present in both lists goes to field view.
			if (fieldViewIds != null && fieldViewIds.contains(id)) {
				word.setFieldViewID(id);
			} else {
				word.setFieldClusterID(id);
			}
			tmp = wordTable.data.getValueAt(i, NAME_COLUMN);
			word.setName(GMQuery.trimName(tmp));
			tmp = wordTable.data.getValueAt(i, VERB_COLUMN);
			// An empty or non-Boolean cell counts as false.
			word.setVerbWord(tmp != null && tmp instanceof Boolean
					&& (Boolean) tmp);
			tmp = wordTable.data.getValueAt(i, NOUN_COLUMN);
			word.setNounWord(tmp != null && tmp instanceof Boolean
					&& (Boolean) tmp);
			word.setEditTableName(getTableName());
			cwl.add(word);
		}
		return cwl;
	}

	/**
	 * 设置字段ID下拉列表
	 * @param fkIds 引用值类字段列表
	 */
	public void setDropDowns(Vector<String> fkIds) {
		// Keeps the stored field cluster IDs and replaces only the reference-value field list.
		setDropDowns(fieldClusterIds, fkIds);
	}

	/**
	 * 设置字段ID下拉列表
	 * @param fcIds 字段集合列表
	 * @param fkIds 引用值类字段列表
	 */
	public void setDropDowns(Vector<String> fcIds, Vector<String> fkIds) {
		wordTable.acceptText();

		this.fieldClusterIds = fcIds;
		this.fieldViewIds = fkIds;
		// Cluster IDs come first, then field IDs, in one combined list for the ID column.
		Vector<String> ids = new Vector<String>();
		if (fcIds != null)
			ids.addAll(fcIds);
		if (fkIds != null)
			ids.addAll(fkIds);
		
		wordTable.setColumnDropDown(ID_COLUMN, ids, ids);
	}

	/**
	 * 校验集合词页面数据是否正确
	 * @return 如果集合词页面数据正确返回true，否则返回false
	 */
	public boolean isValidData() {
		wordTable.acceptText();
		for (int i = 0; i < wordTable.getRowCount(); i++) {
			String name = (String) wordTable.data.getValueAt(i, NAME_COLUMN);

			// The first row whose name fails is selected, scrolled into view and reported, and the
			// repeat check is skipped.
			String error = GMQuery.checkWordName(name, nameTitle);
			if (error != null) {
				wordTable.selectRow(i);
				GMQuery.scrollTableRowToVisible(wordTable, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}

		// A non-null result is the message to show.
		String err = wordTable.checkRepeatRow(ID_COLUMN, NOUN_COLUMN);
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}

		return true;
	}
	
	/**
	 * 选择word集合词
	 * @param word 集合词信息
	 * @return 如果选择成功返回true，否则返回false
	 */
	public boolean selectWord(ClusterWord word) {
		// 查找集合词
		for (int j = 0; j < wordTable.getRowCount(); j++) {
			Object tmp = wordTable.data.getValueAt(j, NAME_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				// A name cell may hold several names; the row matches if any one equals the word's
				// name, and the first matching row wins.
				String[] names = LexiconConfig.splitWordNames((String)tmp);
				for (String name :names) {
					if (name.equals(word.getName())) {
						wordTable.selectRow(j);
						GMQuery.scrollTableRowToVisible(wordTable, j);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 取一个尚未被使用的字段集合ID，都已使用时取第一个
	 */
	private String findUnusedFieldId() {
		// Works on a copy so removing used IDs leaves fieldClusterIds intact. Example: clusters A,
		// B, C with rows using A and C gives B; all used gives A; no clusters gives null.
		Vector<String> ids = new Vector<String>();
		ids.addAll(fieldClusterIds);
		int rc = wordTable.getRowCount();
		for (int i=0;i<rc;i++) {
			Object tmp = wordTable.data.getValueAt(i, ID_COLUMN);
			if (ids.contains(tmp)) {
				ids.remove(tmp);
			}
		}
		if (ids.isEmpty() && !fieldClusterIds.isEmpty()) {
			return fieldClusterIds.get(0);
		}
		if (ids.isEmpty()) {
			return null;
		}
		return ids.get(0);
	}

	private void buildUi() {
		JPanel panelCluster = new JPanel(new GridBagLayout());
		add(panelCluster, BorderLayout.CENTER);
		// An empty label fills the first cell above the four buttons; the table spans five cells
		// beside them.
		panelCluster.add(new JLabel(), GMQuery.getGBC(0, 0, true));
		GridBagConstraints gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(addButton, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(deleteButton, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(upButton, gbc);
		gbc = GMQuery.getGBC(0, 4);
		// The last button gets a wider right gap.
		gbc.insets = new Insets(3, 3, 3, 8);
		panelCluster.add(downButton, gbc);
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelCluster.add(new JScrollPane(wordTable), gbc);
		
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new row gets a name made unique within the name column and an unused cluster
				// ID, which is null when there are no clusters.
				int row = wordTable.addRow();
				String newName = GMQuery.getTableUniqueName(wordTable, NAME_COLUMN,
						 GMQuery.trimNameBlank(GCQuery.TITLE_CLUSTER_WORD));
				wordTable.data.setValueAt(newName, row, NAME_COLUMN);
				String newId = findUnusedFieldId(); 
				wordTable.data.setValueAt(newId, row, ID_COLUMN);
				GMQuery.scrollTableRowToVisible(wordTable, row);
				setDataChanged();
			}
		});

		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						messages.getMessage("panelfieldcluster.querydeletecluster"),
						messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				// Any answer but Yes, including closing the dialog, cancels the delete.
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				// Commits the open edit before rows are removed.
				wordTable.acceptText();
				boolean removed = wordTable.deleteSelectedRows();
				if (removed) {
					if (wordTable.getRowCount()==0) {
						wordTable.clearSelection();
					}
					setDataChanged();
				}
			}
		});

		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// shiftUp returns -1 when no row moved, and then no change is reported.
				if(wordTable.shiftUp() > -1){
					setDataChanged();
				}
			}
		});
		
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(wordTable.shiftDown() > -1){
					setDataChanged();
				}
			}
		});
		
		// Flag columns show checkboxes; fixed widths apply only when the UI language is Chinese.
		GMQuery.initTable(wordTable);
		wordTable.setToolTipText(GCQuery.TOOL_TIP_WORD);
		wordTable.setColumnCheckBox(VERB_COLUMN);
		wordTable.setColumnCheckBox(NOUN_COLUMN);

		if (GMQuery.isChineseLanguage()) {
			wordTable.setColumnFixedWidth(VERB_COLUMN, 120);
			wordTable.setColumnFixedWidth(NOUN_COLUMN, 100);
		}
		
	}
}
