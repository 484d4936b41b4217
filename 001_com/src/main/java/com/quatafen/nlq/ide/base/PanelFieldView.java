/*
 * Edits the field views of one table view. The top pane is a grid with one row per field view: id,
 * expression, data type, field words, unit, a foreign-key flag and a hidden copy of the id the row
 * was loaded with. The bottom pane is a tabbed area with field-cluster, verb-word and cluster-word
 * panels. setTableView fills the grid and the panels while settingData is true, so loading never
 * reaches dataChange. User edits go through the grid's setValueAt, which pushes id and foreign-key
 * changes into the panels' drop-downs before notifying the subclass. save rebuilds the field views
 * from the grid, writes every panel's list back into the same TableView and rewrites renamed
 * cluster ids.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.dql.dialog.DialogExpEditor;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.VerbWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.FieldList;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

public abstract class PanelFieldView extends JSplitPane implements IPanelQuery {

	private static final long serialVersionUID = 1L;
	/**
	 * Grid column indexes. Index 0 is the row-number column titled indexTitle, and each index must
	 * match the position of its title in the array given to fieldTable below.
	 */
	private final int ID_COLUMN = 1;
	private final int EXP_COLUMN = 2;
	private final int DATA_TYPE_COLUMN = 3;
	private final int FIELD_WORD_COLUMN = 4;
	private final int UNIT_COLUMN = 5;
	private final int FK_COLUMN = 6;
	
	// hidden column keeping the id the row was loaded with
	private final int OLD_ID_COLUMN = 7;

	/**
	 * Instance fields initialise in textual order, so messages must stay above the titles that
	 * read from it.
	 */
	private MessageManager messages = IdeMessage.get();

	private final String indexTitle = messages.getMessage("tableselectname.index");
	private final String idTitle = messages.getMessage("paneltableconfig.id");
	private final String expTitle = messages.getMessage("paneltableconfig.exp");
	private final String fieldWordTitle = GCQuery.TITLE_FIELD_WORD;
	private final String unitsTitle = GCQuery.TITLE_UNITS;
	private final String fkTitle = GCQuery.TITLE_FK;

	private final String oldIdTitle = "TITLE_OLD_ID";

	/**
	 * Reordering this title array shifts every *_COLUMN index above.
	 */
	private JTableEx fieldTable = new JTableEx(new String[] { indexTitle, idTitle, expTitle, GCQuery.TITLE_DATA_TYPE,
			fieldWordTitle, unitsTitle, fkTitle, oldIdTitle }) {

		private static final long serialVersionUID = 1L;

		// Unchanged values return early. While settingData is true the value is stored without
		// side effects. oldValue is read before super.setValueAt so a rename can be forwarded:
		// changing an id from "amt" to "amount" calls refreshFieldIds("amt", "amount"). Ticking
		// the foreign-key box instead recomputes the foreign-key id lists.
		public void setValueAt(Object aValue, int row, int column) {
			Object oldValue = data.getValueAt(row, column);
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (settingData) {
				return;
			}
			if (column == ID_COLUMN) {
				refreshFieldIds( oldValue == null ? null : (String)oldValue, aValue == null?null:(String)aValue);
			} else if (column == FK_COLUMN) {
				resetFKIds();
			}
			dataChange();
		}

		// The expression column opens DialogExpEditor with the physical field names when
		// resetFieldNames has supplied some, and a plain text dialog otherwise. The id column
		// always uses the plain text dialog. The editor's result is written to fieldTable.data,
		// bypassing the setValueAt above, so notifyDataChanged is called explicitly. acceptText
		// first commits any cell still being edited so the dialog starts from the current text.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			default:
				// columns which can't be edited from dialog
				break;
			case EXP_COLUMN:
				if (fieldNames == null || fieldNames.isEmpty()) {
					if (GMQuery.dialogEditTableText(GVQuery.appFrame, fieldTable, row, col)) {
						notifyDataChanged();
					}
				} else {
					fieldTable.acceptText();
					Object exp = fieldTable.data.getValueAt(row, col);
					DialogExpEditor dee = new DialogExpEditor();
					dee.setExp(exp == null ? null : (String) exp);
					dee.setFields(fieldNames);
					dee.setVisible(true);
					if (dee.getOption() == JOptionPane.OK_OPTION) {
						fieldTable.data.setValueAt(dee.getExp(), row, col);
						fieldTable.acceptText();
						notifyDataChanged();
					}
				}
				break;
			case ID_COLUMN:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, fieldTable, row, col)) {
					notifyDataChanged();
				}
				break;
			}
		}

		// Renderer components are reused across cells, so the tooltip is cleared on every other
		// column, not just set on the field-word column.
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component component = super.prepareRenderer(renderer, row, column);
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				if (column == FIELD_WORD_COLUMN) {
					jComponent.setToolTipText(GCQuery.TOOL_TIP_WORD);
				} else {
					jComponent.setToolTipText(null);
				}
			}
			return component;
		}

	};

	/**
	 * The three anonymous panels forward their own change notices to dataChange. The word panels
	 * take the table name from whichever view setTableView last set.
	 */
	private PanelFieldCluster fieldClusterPanel = new PanelFieldCluster() {

		private static final long serialVersionUID = 1L;

		public void setDataChanged() {
			dataChange();
		}

	};

	private PanelVerbWord verbWordPanel = new PanelVerbWord() {

		private static final long serialVersionUID = 1L;

		public void setDataChanged() {
			dataChange();
		}

		public String getTableName() {
			return currentTableView.getTableName();
		}

	};

	private PanelClusterWord clusterWordPanel = new PanelClusterWord() {

		private static final long serialVersionUID = 1L;

		public void setDataChanged() {
			dataChange();
		}

		public String getTableName() {
			return currentTableView.getTableName();
		}

	};

	private final int INDEX_COLUMN = 0;
	private final int ID_COLUMN_ALT = 1;
	private final int EXP_COLUMN_ALT = 2;
	private JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * The view being edited; save writes the grid and all panel lists back into this object.
	 */
	private TableView currentTableView;
	/**
	 * Physical field names from resetFieldNames. Null means no source table, which gives the id
	 * column its default editor and the expression column the plain text dialog.
	 */
	private Vector<String> fieldNames;

	/**
	 * settingData is already false from its initialiser when the constructor body runs; raising it
	 * here stops layout setup from triggering edit callbacks.
	 */
	public PanelFieldView() {

		try {
			settingData = true;
			initLayout();
		} finally {
			settingData = false;
		}
	}

	/**
	 * Called after every user edit in the grid or in any panel, but not while settingData is true.
	 */
	public abstract void dataChange();

	/**
	 * Both the id and the hidden old-id column get the view's name. The names gathered in
	 * fieldViewIds and the foreign-key ids, which are recomputed from fvl for each panel, seed the
	 * panels' drop-downs. A null view clears only the cluster panel.
	 */
	public void setTableView(TableView tableView) {

		currentTableView = tableView;

		try {
			settingData = true;

			fieldTable.acceptText();
			fieldTable.removeAllRows();
			fieldTable.clearSelection();

			List<FieldView> fvl = null;

			if (tableView != null) {
				fvl = tableView.getFieldViewList();
				Vector<String> fieldViewIds = new Vector<String>();
				if (fvl != null) {
					for (FieldView fv : fvl) {
						int r = fieldTable.addRow();
						fieldTable.data.setValueAt(fv.getName(), r, ID_COLUMN);
						fieldTable.data.setValueAt(fv.getName(), r, OLD_ID_COLUMN);
						fieldTable.data.setValueAt(fv.getExpString(), r, EXP_COLUMN);
						fieldTable.data.setValueAt(fv.getDataType(), r, DATA_TYPE_COLUMN);
						fieldTable.data.setValueAt(fv.getFieldWordNames(), r, FIELD_WORD_COLUMN);
						fieldTable.data.setValueAt(fv.getUnitName(), r, UNIT_COLUMN);
						fieldTable.data.setValueAt(new Boolean(fv.isForeignKeyCluster()), r, FK_COLUMN);
						fieldViewIds.add(fv.getName());
					}
				}
				fieldClusterPanel.setFieldClusterList(tableView.getTableName(), fieldViewIds, tableView.getFieldClusterList(), getForeignKeyIds(fvl));
				verbWordPanel.setVerbWordList(tableView.getVerbWordList(), tableView.getFieldClusterList(), getForeignKeyIds(fvl));
				clusterWordPanel.setClusterWordList(tableView.getEditClusterWordList(), tableView.getFieldClusterList(), getForeignKeyIds(fvl));
			} else {
				fieldClusterPanel.setFieldClusterList(null, null, null, null);
			}

		} finally {
			settingData = false;
		}
	}

	/**
	 * Copies expressions back by row position, so it relies on the rows still being in the list's
	 * order. It stops at whichever is shorter, the list or the grid.
	 */
	public void resetExpString() {
		if (currentTableView != null) {
			List<FieldView> fvl = currentTableView.getFieldViewList();
			if (fvl != null) {
				for (int r = 0; r < fvl.size() && r < fieldTable.getRowCount(); r++) {
					fieldTable.data.setValueAt(fvl.get(r).getExpString(), r, EXP_COLUMN);
				}
			}
		}
	}

	/**
	 * Returns the names of the flagged field views in list order; a null list gives an empty
	 * vector.
	 */
	public Vector<String> getForeignKeyIds(List<FieldView> fvl) {

		Vector<String> fkIds = new Vector<String>();

		if (fvl != null) {
			for (FieldView fv : fvl) {
				if (fv.isForeignKeyCluster()) {
					fkIds.add(fv.getName());
				}
			}
		}

		return fkIds;
	}

	/**
	 * Returns false, and changes nothing, when no view is loaded. acceptText commits a pending
	 * cell edit before the grid is read.
	 */
	public boolean save(String tableName) {
		if (currentTableView == null) {
			return false;
		}

		fieldTable.acceptText();

		List<FieldView> fvList = buildFieldViewList();

		currentTableView.setFieldViewList(fvList);

		List<FieldCluster> fcl = fieldClusterPanel.getFieldClusterList();
		currentTableView.setFieldClusterList(fcl);
		List<VerbWord> vwl = verbWordPanel.getVerbWordList();
		currentTableView.setVerbWordList(vwl);
		List<ClusterWord> cwl = clusterWordPanel.getClusterWordList();
		currentTableView.setEditClusterWordList(cwl);

		// 修正引用到的cluster id
		// 因为当修改后保存，对应的id同时也变了，但是在引用处无法更新，
		// 因此，对应的id的引用在此同步更新
		Map<String, String> changedIds = fieldClusterPanel.getChangedClusterIds();

		// Example: if cluster "c1" was renamed "c2", changedIds maps c1 to c2 and a verb word
		// whose left id is c1 now points to c2. Ids with no valid mapping are left as they are.
		for (VerbWord vw : vwl) {
			String leftClusterId = vw.getLeftFieldClusterID();
			String newClusterId = changedIds.get(leftClusterId);
			if (StringUtils.isValidString(newClusterId)) {
				vw.setLeftFieldClusterID(newClusterId);
			}
			String rightClusterId = vw.getRightFieldClusterID();
			newClusterId = changedIds.get(rightClusterId);
			if (StringUtils.isValidString(newClusterId)) {
				vw.setRightFieldClusterID(newClusterId);
			}
		}

		for (ClusterWord cw : cwl) {
			String clusterId = cw.getFieldClusterID();
			String newClusterId = changedIds.get(clusterId);
			if (StringUtils.isValidString(newClusterId)) {
				cw.setFieldClusterID(newClusterId);
			}
		}

		return true;
	}

	/**
	 * Makes one FieldView per grid row, in row order. Ids are trimmed, blank word or unit cells
	 * become null and an empty FK cell means false. The data-type cell must hold an Integer, as
	 * addRow guarantees by storing 0.
	 */
	private List<FieldView> buildFieldViewList() {

		List<FieldView> fvList = new ArrayList<FieldView>();

		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			FieldView fv = new FieldView();

			Object tmp = fieldTable.data.getValueAt(i, ID_COLUMN);
			fv.setName(GMQuery.trimName(tmp));

			tmp = fieldTable.data.getValueAt(i, EXP_COLUMN);
			fv.setExpString(tmp == null ? null : (String) tmp);

			tmp = fieldTable.data.getValueAt(i, DATA_TYPE_COLUMN);
			fv.setDataType(((Integer) tmp));

			tmp = fieldTable.data.getValueAt(i, OLD_ID_COLUMN);

			tmp = fieldTable.data.getValueAt(i, FIELD_WORD_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				fv.setFieldWordNames((String) tmp);
			} else {
				fv.setFieldWordNames(null);
			}

			tmp = fieldTable.data.getValueAt(i, UNIT_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				fv.setUnitName((String) tmp);
			} else {
				fv.setUnitName(null);
			}

			tmp = fieldTable.data.getValueAt(i, FK_COLUMN);
			fv.setForeignKeyCluster(tmp == null ? false : ((Boolean) tmp).booleanValue());
			fvList.add(fv);
		}

		return fvList;
	}

	public Map<String, String> getChangedClusterIds() {
		return fieldClusterPanel.getChangedClusterIds();
	}

	/**
	 * Unlike collectFieldNames, this trims each id and skips blank ones.
	 */
	public Vector<String> getFieldViewNames() {
		Vector<String> fieldViewNames = new Vector<String>();

		for (int r = 0; r < fieldTable.getRowCount(); r++) {
			Object tmp = fieldTable.data.getValueAt(r, ID_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				fieldViewNames.add(GMQuery.trimName(tmp));
			}
		}
		return fieldViewNames;
	}

	/**
	 * Skips null clusters and clusters whose id is blank.
	 */
	public Vector<String> getFieldClusterNames() {
		List<FieldCluster> fcl = fieldClusterPanel.getFieldClusterList();
		Vector<String> fieldClusterNames = new Vector<String>();
		for (FieldCluster fc : fcl) {
			if (fc != null && StringUtils.isValidString(fc.getId())) {
				fieldClusterNames.add(fc.getId());
			}
		}
		return fieldClusterNames;
	}

	/**
	 * The new row starts with no id and data type 0. It is written through the model, so no
	 * dataChange is raised here, but the cluster panel and the foreign-key drop-downs are
	 * refreshed to match the new row count.
	 */
	public boolean addRow() {

		// add row into table
		int row = fieldTable.addRow();
		String newName = null;
		fieldTable.data.setValueAt(newName, row, ID_COLUMN);
		fieldTable.data.setValueAt(new Integer(0), row, DATA_TYPE_COLUMN);
		fieldTable.selectRow(row);
		GMQuery.scrollTableRowToVisible(fieldTable, row);
		refreshFieldIds();
		return true;
	}

	/**
	 * Any answer other than Yes, including closing the dialog, returns false and deletes nothing.
	 */
	public boolean removeRow() {

		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				messages.getMessage("panelfieldviewconfig.querydelete"), messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		boolean isDeleted = fieldTable.deleteSelectedRows();
		if (isDeleted) {
			refreshFieldIds();
		}
		return isDeleted;
	}

	/**
	 * A negative result from shiftUp or shiftDown means no row moved.
	 */
	public boolean rowUp() {
		return fieldTable.shiftUp() > -1;
	}

	public boolean rowDown() {
		return fieldTable.shiftDown() > -1;
	}

	/**
	 * Selects the first row whose stored id equals the name exactly, without trimming.
	 */
	public void selectFieldView(FieldView field) {
		if (field == null) {
			return;
		}
		String id = field.getName();
		if (!StringUtils.isValidString(id)) {
			return;
		}
		int rc = fieldTable.getRowCount();
		for (int r = 0; r < rc; r++) {
			Object tmp = fieldTable.data.getValueAt(r, ID_COLUMN);
			if (id.equals(tmp)) {
				fieldTable.selectRow(r);
				break;
			}
		}
	}

	/**
	 * Checks run in this order and stop at the first failure: an empty grid, the id column, the
	 * expression column, each row's field-word names and then each panel. A bad field word selects
	 * and scrolls to its row before the error is shown.
	 */
	public boolean isValidData() {

		if (fieldTable.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, messages.getMessage("panelfieldview.emptyfieldview"));
			return false;
		}

		if (!fieldTable.verifyColumnData(ID_COLUMN, idTitle, true)) {
			return false;
		}

		if (!fieldTable.verifyColumnData(EXP_COLUMN, expTitle, false)) {
			return false;
		}

		for (int r = 0; r < fieldTable.getRowCount(); r++) {
			Object tmp = fieldTable.data.getValueAt(r, FIELD_WORD_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				String err = GMQuery.checkWordName((String) tmp, fieldWordTitle);
				if (StringUtils.isValidString(err)) {
					fieldTable.selectRow(r);
					GMQuery.scrollTableRowToVisible(fieldTable, r);
					JOptionPane.showMessageDialog(GVQuery.appFrame, err);
					return false;
				}
			}
		}

		if (!fieldClusterPanel.isValidData()) {
			return false;
		}

		if (!verbWordPanel.isValidData()) {
			return false;
		}

		if (!clusterWordPanel.isValidData()) {
			return false;
		}

		return true;
	}

	/**
	 * Tab indexes 0, 1 and 2 follow the addTab order in initLayout. A field word selects the first
	 * row whose id matches it. For verb and cluster words the tab switches even when the panel
	 * then fails to find the word.
	 */
	public boolean selectWord(Word word) {
		if (word == null) {
			return false;
		}
		if (word instanceof FieldWord) {
			for (int i = 0; i < fieldTable.getRowCount(); i++) {
				String id = (String) fieldTable.data.getValueAt(i, ID_COLUMN);
				if (id != null && id.equals(((FieldWord) word).getFieldViewName())) {
					tabbedPane.setSelectedIndex(0);
					fieldTable.selectRow(i);
					GMQuery.scrollTableRowToVisible(fieldTable, i);
					return true;
				}
			}
		} else if (word instanceof VerbWord) {
			tabbedPane.setSelectedIndex(1);
			if (verbWordPanel.selectWord((VerbWord) word)) {
				return true;
			}
		} else if (word instanceof ClusterWord) {
			tabbedPane.setSelectedIndex(2);
			if (clusterWordPanel.selectWord((ClusterWord) word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A table turns the id column into a drop-down of that table's field names. Null restores the
	 * default editor, but only if a drop-down had been set before.
	 */
	public void resetFieldNames(Table table) {

		try {
			settingData = true;

			if (table == null) {
				if (fieldNames != null) {
					fieldTable.setColumnDefaultEditor(ID_COLUMN);
				}
				fieldNames = null;
				return;
			}
			fieldNames = new Vector<String>();
			FieldList fl = table.getFieldList();
			for (int i = 0; i < fl.size(); i++) {
				Field f = fl.getField(i);
				fieldNames.add(f.getName());
			}
			fieldTable.setColumnDropDown(ID_COLUMN, fieldNames, fieldNames, true);
		} finally {
			settingData = false;
		}
	}

	public void resetUnits(Vector<String> unitsNames) {

		try {
			settingData = true;
			fieldTable.setColumnDropDown(UNIT_COLUMN, unitsNames, unitsNames, true);
		} finally {
			settingData = false;
		}
	}

	/**
	 * Run when the verb-word tab is shown, because cluster ids and foreign-key flags may have
	 * changed on other tabs since its drop-downs were last filled.
	 */
	private void refreshVerbDropDowns() {
		Vector<String> fieldClusterIds = fieldClusterPanel.getFieldClusterIds();
		List<FieldView> fvList = buildFieldViewList();
		verbWordPanel.setDropDowns(fieldClusterIds, getForeignKeyIds(fvList));
	}

	/**
	 * Same refresh for the cluster-word tab.
	 */
	private void refreshClusterDropDowns() {
		Vector<String> fieldClusterIds = fieldClusterPanel.getFieldClusterIds();
		List<FieldView> fvList = buildFieldViewList();
		clusterWordPanel.setDropDowns(fieldClusterIds, getForeignKeyIds(fvList));
	}

	private void refreshFieldIds() {
		refreshFieldIds(null, null );
	}
	
	/**
	 * Both names are null after adding or removing rows. On a rename they carry the old and new id
	 * to the cluster panel along with the current id list.
	 */
	private void refreshFieldIds( String oldName, String newName) {
		fieldClusterPanel.setFieldViewIDs(collectFieldNames(), oldName, newName);
		resetFKIds();
	}

	/**
	 * The grid's foreign-key ids feed all three panels; the verb panel also gets the current
	 * cluster ids, which are read after the cluster panel receives the new foreign-key list.
	 */
	public void resetFKIds() {

		List<FieldView> fvList = buildFieldViewList();
		Vector<String> fkIds = getForeignKeyIds(fvList);

		clusterWordPanel.setDropDowns(fkIds);

		fieldClusterPanel.setFkIds(fkIds);

		verbWordPanel.setDropDowns(fieldClusterPanel.getFieldClusterIds(), fkIds);
	}

	/**
	 * Returns raw, untrimmed ids with blanks skipped; this is the list the cluster panel receives.
	 */
	private Vector<String> collectFieldNames() {
		Vector<String> ids = new Vector<String>();

		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			Object tmp = fieldTable.data.getValueAt(i, ID_COLUMN);
			if (StringUtils.isValidString(tmp)) {
				ids.add((String) tmp);
			}
		}
		return ids;
	}

	/**
	 * True while code, rather than the user, is filling or reconfiguring the grid. It silences
	 * dataChange, the side effects in setValueAt and the tab listener.
	 */
	private boolean settingData = false;

	private void notifyDataChanged() {
		if (settingData) {
			return;
		}
		dataChange();
	}

	private void initLayout() {

		this.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.setOneTouchExpandable(true);
		this.setDividerSize(9);
		// Divider at 40 percent of the application frame height, so an 800-pixel frame gives 320.
		int split_pos = new Double(0.4 * GVQuery.appFrame.getHeight()).intValue();
		this.setDividerLocation(split_pos);

		JScrollPane jSPField = new JScrollPane(fieldTable);

		tabbedPane.addTab(GCQuery.TITLE_FIELD_CLUSTER, fieldClusterPanel);
		tabbedPane.addTab(GCQuery.TITLE_VERB_WORD, verbWordPanel);
		tabbedPane.addTab(GCQuery.TITLE_CLUSTER_WORD, clusterWordPanel);

		this.add(jSPField, JSplitPane.TOP);
		this.add(tabbedPane, JSplitPane.BOTTOM);
		// A small minimum and preferred size lets the divider shrink the grid to almost nothing.
		Dimension d = new Dimension(1, 100);
		jSPField.setMinimumSize(d);
		jSPField.setPreferredSize(d);

		// The table is initialised before the old-id column is hidden and the data-type and
		// foreign-key editors are installed.
		GMQuery.initTable(fieldTable);
		fieldTable.setColumnVisible(oldIdTitle, false);
		fieldTable.setColumnDropDown(GCQuery.TITLE_DATA_TYPE, GMQuery.getCodeSearchDataTypes(), GMQuery.getDispSearchDataTypes());
		fieldTable.setColumnCheckBox(FK_COLUMN);

		// Rebuilds drop-downs only on user tab switches, for the verb-word (1) or cluster-word (2)
		// tab.
		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent evt) {
				if (settingData) {
					return;
				}
				if (tabbedPane.getSelectedIndex() == 1) {
					refreshVerbDropDowns();
				} else if (tabbedPane.getSelectedIndex() == 2) {
					refreshClusterDropDowns();
				}
			}
		});
	}

}
