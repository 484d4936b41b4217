/*
 * Builds a Swing split panel for editing the field list of one metadata table in a single
 * JTableEx. The table has a visible index, name, primary-key, source and type column, plus hidden
 * columns for the original name and the Field object. Data comes in through setFieldList, then
 * fillTable, then setRowValues, and goes out through getFieldList or buildFieldList, which write
 * the table values back into the stored Field objects. The adjusting flag mutes table-driven
 * notifications while the code changes rows itself; subclasses receive fieldChanged and
 * dataChanged. setFieldList must run before adding, pasting or sorting, because those steps read
 * metaTable.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.pseudo.Pseudo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

public abstract class PanelField extends JSplitPane implements IPanelDql {
  private static final long serialVersionUID = 1L;
  /**
   * 字段列表
   */
  private final byte COL_NAME = 1; // 字段名

  private final byte COL_PK = 2; // 主键

  private final byte COL_SOURCE = 3; // 数据源字段

  private final byte COL_TYPE = 4; // 数据类型

  private final byte COL_OLD_NAME = 5; // 原字段名

  private final byte COL_FIELD = 6; // 元数据字段对象

  // 消息管理类
  private MessageManager messages = IdeDqlMessage.get();

  private final String indexTitle = messages
      .getMessage("tableselectname.index");// "序号"

  private final String dataSourceTitle = messages
      .getMessage("panelfield.datasource");// "数据源字段"

  /**
   * Hidden column title; the name is stored here on load so that buildFieldList can pair each
   * edited name with the name it had originally.
   */
  private final String titleOldName = "TITLE_OLD_NAME";

  /**
   * Hidden column title whose cells hold the Field object a row was loaded from, so properties the
   * table does not show survive an edit.
   */
  private final String titleField = "TITLE_FIELD";

  private final String pkTitle = messages.getMessage("panelfield.pk"); // 主键

  private final String dataTypeTitle = messages
      .getMessage("panelfield.datatype");// "数据类型"

  private JTableEx fieldTable = new JTableEx(
      indexTitle + "," + GCDql.TITLE_FIELD_TITLE + ","
          + pkTitle + "," + dataSourceTitle + "," + dataTypeTitle + ","
          + titleOldName + "," + titleField) {
    /**
     * 设置单元格内容
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
      // An edit that leaves the value unchanged is dropped here, so it raises neither dataChanged
      // nor a field notification.
      if (!isItemDataChanged(row, column, aValue)) {
        return;
      }
      super.setValueAt(aValue, row, column);
      // During programmatic fills and moves the value is still stored, but listeners are not told.
      if (adjusting) {
        return;
      }
      dataChanged();
      if (column == COL_NAME) {
        notifyFieldChanged();
      }
    }

    @Override
    public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
      switch (col) {
      // Only the name and source columns open the text edit dialog; other columns ignore double
      // clicks.
      case COL_NAME: // 字段名
      case COL_SOURCE: // 数据源字段
        GMDql.dialogEditTableText(GV.appFrame, fieldTable, row, col);
      }
    }

    // 当前焦点单元格改变事件
    @Override
    public void rowfocusChanged(int oldRow, int newRow) {
      // Selection changes made by the code itself (fill, error selection, filter match) do not
      // reach fieldChanged.
      if (adjusting)
        return;
      notifyFieldChanged();
    }
  };

  private JButton copyButton = GMDql.getIconButton((byte) 5);

  private JButton pasteButton = GMDql.getIconButton((byte) 6);

  /**
   * Shared guard for every programmatic change; each setter of it resets it, mostly in finally
   * blocks, so a stuck true would silence all notifications.
   */
  private boolean adjusting = false; // 正在调整内容

  private JTextField filterField = new JTextField();

  private LogicMetaData logicMetaData;

  private Table metaTable; // 字段属于哪个元数据表

  /**
   * Rebuilt by each buildFieldList call that finds at least one row; stays null until the first
   * such call.
   */
  private List<String> oldFieldNames = null;

  private boolean suspended = false;// 禁止通知事件

  private boolean sortAscending = false;// 排序单击排序，顺序还是逆序排

  private int sortColumn = -1;// 排列的列

  /**
   * Static, so fields copied in one PanelField instance can be pasted as Field copies into another
   * instance.
   */
  private static List<Field> clipFields = null;

  /**
   * With no LogicMetaData, rows added later get Field objects built with a null LogicMetaData.
   */
  public PanelField() {
    this(null);
  }

  public PanelField(LogicMetaData lmd) {
    logicMetaData = lmd;
    init();
  }

  /**
   * 设置逻辑元数据对象
   * 
   * @param lmd
   */
  public void setLogicMetaData(LogicMetaData lmd) {
    logicMetaData = lmd;
  }

  /**
   * 将焦点切换到此面板
   */
  public abstract void selectActiveTab();

  /**
   * 字段改变
   */
  public abstract void fieldChanged(FieldList fl, int selectRow);

  /**
   * 表变化
   */
  public abstract void dataChanged();

  /**
   * 设置表的所有字段列表
   * 
   */
  public void setFieldList(Table table, int row) {
    this.metaTable = table;
    fillTable(table.getFieldList(), row);
  }

  /**
   * 取可用的字段名列表
   * 
   * @return Vector<String>
   */
  public Vector<String> getEditFieldNames() {
    fieldTable.acceptText();
    Vector<String> fieldNames = new Vector<>();
    // 取的是当前编辑表的字段列表
    for (int i = 0; i < fieldTable.getRowCount(); i++) {
      // Reads the model directly and skips rows whose name is not a valid string, so blank rows
      // are not returned.
      Object tmp = fieldTable.data.getValueAt(i, COL_NAME);
      if (StringUtils.isValidString(tmp)) {
        fieldNames.add(GMDql.trimName(tmp));
      }
    }
    return fieldNames;
  }

  /**
   * 填充表格
   * 
   * @param fl
   */
  private void fillTable(List<Field> fl) {
    // An index of -1 loads the rows without selecting one.
    fillTable(fl, -1);
  }

  /**
   * 填充表格
   * 
   * @param fl
   *          List
   * @param index
   *          int
   */
  private void fillTable(List<Field> fl, int index) {
    // acceptText commits any open cell editor first, so a pending edit is not written into a row
    // after the rows are rebuilt.
    try {
      fieldTable.acceptText();
      fieldTable.removeAllRows();
      fieldTable.clearSelection();
      adjusting = true;

      if (fl != null) {
        int count = fl.size();
        for (int i = 0; i < count; i++) {
          Field f = fl.get(i);
          int row = fieldTable.addRow();
          setRowValues(row, f);
        }
      }

      // An out-of-range index falls back to the first row: with 3 rows and index 5 it becomes 0;
      // with no rows it becomes -1 and nothing is selected.
      if (index > fieldTable.getRowCount() - 1) {
        if (fieldTable.getRowCount() > 0) {
          index = 0;
        } else {
          index = -1;
        }
      }
      if (index > -1) {
        fieldTable.selectRow(index);
        GMDql.scrollTableRowToVisible(fieldTable, index);
      }
      // Dereferences metaTable without a check, so setFieldList (or another path that sets
      // metaTable) must have run first.
      setFieldDropDown(metaTable.getSourceObject());
      refreshSelection();
    } finally {
      adjusting = false;
    }
  }

  /**
   * 设置数据源字段的下拉选项列表
   * 
   * @param src 数据源表
   */
  public void setFieldDropDown(Object src) {
    // A Pseudo source gets its names from GMDql, a dm.Table source from its data structure; any
    // other or null source leaves the list empty.
    Vector<String> allFieldNames = new Vector<String>();
    if (src != null) {
      if (src instanceof Pseudo) {
        Pseudo pt = (Pseudo) src;
        allFieldNames = GMDql.getPseudoFieldNames(pt);
      } else if (src instanceof com.quatafen.dm.Table) {
        com.quatafen.dm.Table table = (com.quatafen.dm.Table) src;
        String[] fieldNames = table.dataStruct().getFieldNames();
        if (fieldNames != null) {
          for (String fn : fieldNames) {
            allFieldNames.add(fn);
          }
        }
      }
    }
    if (!allFieldNames.isEmpty()) {
      fieldTable.setColumnDropDown(dataSourceTitle, allFieldNames,
          allFieldNames, true);
    } else {
      // With no candidate names the source column falls back to a plain text editor instead of an
      // empty drop-down.
      fieldTable.setColumnDefaultEditor(dataSourceTitle);
    }
  }

  /**
   * 设置指定行的字段对象数据
   * 
   * @param row
   * @param f
   */
  private void setRowValues(int row, Field f) {
    // Without a metaTable the row stays blank, which also applies to Field copies pasted before
    // setFieldList.
    if (metaTable == null) {
      return;
    }
    List<String> pks = metaTable.getPK();
    // 是否是主键标志
    boolean isPk = pks != null && pks.contains(f.getName());

    fieldTable.data.setValueAt(f.getName(), row, COL_NAME);
    // Name and old name start equal; comparing them after edits shows which fields were renamed.
    fieldTable.data.setValueAt(f.getName(), row, COL_OLD_NAME);
    fieldTable.data.setValueAt(new Boolean(isPk), row, COL_PK);
    fieldTable.data.setValueAt(f.getSource(), row, COL_SOURCE);
    // The int data type goes through a string into a byte, so a value outside -128..127 makes
    // Byte.valueOf throw NumberFormatException.
    byte type = Byte.valueOf(String.valueOf(f.getDataType()));
    fieldTable.data.setValueAt(new Byte(type), row, COL_TYPE);
    fieldTable.data.setValueAt(f, row, COL_FIELD);
  }

  /**
   * 取所有的字段对象列表
   * 
   * @return FieldList
   */
  public FieldList getFieldList() {
    fieldTable.acceptText();
    return buildFieldList(false);
  }

  /**
   * 取所有的主键列表
   * 
   * @return List
   */
  public List<String> getPks() {
    fieldTable.acceptText();
    List<String> pks = new ArrayList<String>();
    int count = fieldTable.getRowCount();
    if (count < 1) {
      return pks;
    }
    for (int i = 0; i < count; i++) {
      // Unboxing expects a Boolean in every PK cell; addRow and the Field-based setRowValues
      // always write one.
      boolean isPk = (Boolean) fieldTable.data.getValueAt(i, COL_PK);
      if (isPk) {
        pks.add((String) fieldTable.data.getValueAt(i, COL_NAME));
      }
    }
    return pks;
  }

  /**
   * 根据表格显示内容取字段对象列表
   * 
   * @param copySelectedRows boolean
   * @return FieldList
   */
  private FieldList buildFieldList(boolean copySelectedRows) {
    // Builds Fields in table order; with copySelectedRows true, unselected rows are skipped and
    // the text form is pushed to the clipboard.
    int count = fieldTable.getRowCount();
    FieldList list = new FieldList();
    // An empty table returns before oldFieldNames is reset, so getOldFieldNameList keeps the
    // previous list in that case.
    if (count == 0) {
      return list;
    }
    oldFieldNames = new ArrayList<String>();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < count; i++) {
      if (copySelectedRows) {
        if (!fieldTable.isRowSelected(i)) {
          continue;
        }
      }
      // Reuses the row's stored Field and mutates it in place; rows added or pasted from text have
      // none, so a new Field is created for them.
      Field f = (Field) fieldTable.data.getValueAt(i, COL_FIELD);
      if (f == null) {
        f = new Field(logicMetaData);
      }
      if (buf.length() > 0) {
        // Rows are joined by CRLF and every value ends with a tab, matching toText so the two
        // forms compare equal.
        buf.append("\r\n");
      }

      Object tmp = fieldTable.data.getValueAt(i, COL_NAME);
      f.setName(tmp == null ? null : GMDql.trimName(tmp));
      tmp = fieldTable.data.getValueAt(i, COL_OLD_NAME);
      oldFieldNames.add(tmp == null ? null : GMDql.trimName(tmp));

      buf.append(f.getName() + "\t");
      tmp = fieldTable.data.getValueAt(i, COL_PK);
      buf.append(String.valueOf(f.isPrimary()) + "\t");

      tmp = fieldTable.data.getValueAt(i, COL_SOURCE);
      f.setSource(tmp == null ? null : GMDql.trimName(tmp));
      buf.append(f.getSource() + "\t");
      tmp = fieldTable.data.getValueAt(i, COL_TYPE);
      // Type decoding: a Byte 12 gives 12, the string "12" gives 12, and text like "abc" or any
      // other object keeps VARCHAR as the default.
      int dataType = java.sql.Types.VARCHAR;
      if (tmp instanceof Byte) {
        byte type = (Byte) tmp;
        dataType = Integer.valueOf(String.valueOf(type));
      } else if (tmp instanceof String) {
        try {
          byte type = Byte.parseByte((String) tmp);
          dataType = Integer.valueOf(String.valueOf(type));
        } catch (Exception ex) {
        }
      }
      f.setDataType(dataType);
      buf.append(f.getDataType() + "\t");
      list.add(f);
    }
    if (copySelectedRows) {
      // 复制到剪贴板
      GMDql.clipBoard(buf.toString());
    }
    return list;
  }

  /**
   * 取原字段名列表
   * 
   * @return List
   */
  public List<String> getOldFieldNameList() {
    // Reflects only the last buildFieldList call; the list is in the same order as the fields it
    // returned.
    return oldFieldNames;
  }

  /**
   * 选中错误数据对应的字段行
   * 
   * @param ed ErrorData
   */
  public void switch2ErrorData(ErrorData ed) {
    if (ed == null || ed.getObj() == null) {
      return;
    }
    if (ed.getObj() instanceof Field) {
      Field f = (Field) ed.getObj();
      String fName = f.getName();
      if (!StringUtils.isValidString(fName)) {
        return;
      }
      fieldTable.acceptText();
      // Every row whose name equals the field's name is selected in turn, so with duplicates the
      // last matching row ends up selected.
      for (int i = 0; i < fieldTable.getRowCount(); i++) {
        Object name = fieldTable.data.getValueAt(i, COL_NAME);
        if (fName.equals(name)) {
          // Muted so that jumping to an error row does not fire fieldChanged.
          adjusting = true;
          fieldTable.setRowSelectionInterval(i, i);
          adjusting = false;
        }
      }
    }
  }

  /**
   * 选中指定名称的字段
   * 
   * @param fieldName String
   */
  public void selectField(String fieldName) {
    if (fieldName == null) {
      return;
    }
    int size = fieldTable.getRowCount();
    for (int i = 0; i < size; i++) {
      // Exact, case-sensitive match on the first such row; this selection is not muted, so it can
      // notify like a user click.
      if (fieldName.equals(fieldTable.data.getValueAt(i, COL_NAME))) {
        fieldTable.selectRow(i);
        return;
      }
    }
  }

  /**
   * 字段发生变化后，通过fieldChanged通知
   */
  private void notifyFieldChanged() {
    // When suspended is set, no fieldChanged call is made from any path through this method.
    if (suspended) {
      return;
    }
    // Rebuilds the full Field list on each notification, which also refreshes oldFieldNames.
    fieldChanged(buildFieldList(false), fieldTable.getSelectedRow());
  }

  /**
   * 读取当前选中行
   */
  private void refreshSelection() {
    fieldTable.getSelectedRow();
  }

  public boolean addRow() {
    // A meta table of type 1 may hold only one field; the check runs before a name is generated.
    if (metaTable.getType() == 1
        && fieldTable.getRowCount() > 0) {
      JOptionPane.showMessageDialog(GVDql.appFrame,
          messages.getMessage("panelfield.pseudoonefield")); // 伪表只能有一个字段
      return false;
    }
    // Generates a name based on the default field title that does not clash with any existing name
    // in the name column.
    String name = GMDql.getTableUniqueName(fieldTable, COL_NAME,
        GMDql.trimNameBlank(GCDql.TITLE_FIELD_NAME));
    int r = fieldTable.addRow();
    fieldTable.data.setValueAt(name, r, COL_NAME);
    // 如果是伪表的话，则字段默认为主键；如果是普通表，则默认字段不为主键。
    if (metaTable.getType() == 1) {
      // The single field of a type-1 table is marked as primary key, matching the rule that
      // isValidData enforces later.
      fieldTable.data.setValueAt(Boolean.TRUE, r, COL_PK);
    } else {
      fieldTable.data.setValueAt(Boolean.FALSE, r, COL_PK);
    }
    // New rows start with type code 0, the first code offered by the type drop-down set up in
    // init.
    fieldTable.data.setValueAt(new Byte((byte) 0), r, COL_TYPE);
    GMDql.scrollTableRowToVisible(fieldTable, r);
    refreshSelection();
    notifyFieldChanged();
    dataChanged();
    return true;
  }

  public boolean removeRow() {
    if (fieldTable.getSelectedRow() < 0) {
      JOptionPane.showMessageDialog(GVDql.appFrame,
          messages.getMessage("panelfield.selectrow"));
      return false;
    }
    int option = JOptionPane.showOptionDialog(
        GVDql.appFrame,
        messages.getMessage("panelfield.querydelete"),
        messages.getMessage("public.delete"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, null, null);

    // YES_OPTION and OK_OPTION share the value 0 in Swing, so only Yes deletes; No or closing the
    // dialog cancels.
    if (option != JOptionPane.OK_OPTION) {
      return false;
    }
    // Muted so that the focus changes caused by deleting rows do not each trigger a notification;
    // one explicit notify follows.
    adjusting = true;
    boolean removed = fieldTable.deleteSelectedRows();
    adjusting = false;
    if (!removed) {
      return false;
    }
    refreshSelection();
    notifyFieldChanged();
    dataChanged();
    return true;
  }

  public boolean rowUp() {
    try {
      adjusting = true;
      // The table's own selection events are muted during the shift; listeners hear one explicit
      // notify, and the result is true only when the shift reports a row index of 0 or more.
      int index = fieldTable.shiftRowUp(-1);
      notifyFieldChanged();
      dataChanged();
      return index > -1;
    } finally {
      adjusting = false;
    }
  }

  public boolean rowDown() {
    try {
      adjusting = true;
      // Same pattern as rowUp, moving the selected row down.
      int index = fieldTable.shiftRowDown(-1);
      notifyFieldChanged();
      dataChanged();
      return index > -1;
    } finally {
      adjusting = false;
    }
  }

  /**
   * 指定行是否主键
   */
  public boolean isPrimaryKey(int row) {
    Object pk = fieldTable.data.getValueAt(row, COL_PK);
    // A null PK cell counts as not primary.
    return pk != null && (Boolean) pk;
  }

  @Override
  public boolean isValidData() {
    // The table's own column check runs first; any message it returns stops validation and shows
    // the error on this tab.
    String message = fieldTable.getVerifyColumnMessage(COL_NAME,
        GCDql.TITLE_FIELD_TITLE, false);
    if (message != null) {
      selectActiveTab();
      fieldTable.showErrorMessage(message);
      return false;
    }
    // 是否重复
    Section keys = new Section();
    MessageManager mm = IdeDqlMessage.get();
    // Duplicate check compares each name against all earlier ones, ignoring case: "Id" followed by
    // "ID" fails with the repeat message.
    for (int i = 0; i < fieldTable.getRowCount(); i++) {
      String key = (String) fieldTable.data.getValueAt(i, COL_NAME);
      for (int j = 0; j < keys.size(); j++) {
        if (keys.getSection(j).equalsIgnoreCase(key)) {
          selectActiveTab();
          fieldTable.showErrorMessage(
              mm.getMessage("jtableex.repeat",
                  GCDql.TITLE_FIELD_TITLE, key));
          return false;
        }
      }
      keys.addSection(key);
    }
    int row = fieldTable.getSelectedRow();
    for (int i = 0; i < fieldTable.getRowCount(); i++) {
    }
    // Restores the prior selection muted, since the error dialogs above may have moved it.
    adjusting = true;
    if (row > -1) {
      fieldTable.setRowSelectionInterval(row, row);
    }

    // A type-1 table must have at most one field, and a single field must be marked primary key;
    // each failing branch resets adjusting before it returns.
    if (metaTable.getType() == 1) {
      // 如果是伪表，则只有一个字段，并且是主键
      if (fieldTable.data.getRowCount() > 1) {
        adjusting = false;
        JOptionPane.showMessageDialog(GVDql.appFrame,
            mm.getMessage("panelfield.pseudoonefield")); // 伪表只能有一个字段
        return false;
      } else if (fieldTable.data.getRowCount() == 1) {
        Boolean isPk = (Boolean) fieldTable.data.getValueAt(0, COL_PK);
        if (!isPk) {
          adjusting = false;
          JOptionPane.showMessageDialog(GVDql.appFrame,
              IdeDqlMessage.get().getMessage("panelfield.pseudonokey")); // 伪表的字段必须是主键
          return false;
        }
      }

    }

    adjusting = false;
    return true;
  }

  /**
   * fromFirstRow scans the whole table; otherwise the scan starts after the selected row and wraps
   * to the top.
   */
  private void selectFilterMatch(boolean fromFirstRow) {
    int lastRow = fieldTable.getRowCount() - 1;
    int row;

    if (fromFirstRow) {
      row = findMatch(0, lastRow);
    } else {
      int startRow = fieldTable.getSelectedRow();
      if (startRow < 0) {
        startRow = 0;
      } else {
        startRow++;
      }

      // Example: 5 rows with row 2 selected scans rows 3 to 4, then wraps to rows 0 to 3.
      row = findMatch(startRow, lastRow);
      if (row < 0) {
        if (startRow > 0) {
          row = findMatch(0, Math.min(startRow, lastRow));
        }
      }
    }

    if (row >= 0) {
      // Muted so that filter navigation moves the selection without notifying listeners.
      adjusting = true;
      fieldTable.selectRow(row);
      adjusting = false;
      GMDql.scrollTableRowToVisible(fieldTable, row);
    }
  }

  /**
   * 查找最匹配输入参数的行数
   * 
   * @param startRow
   *          起始行数
   * @param endRow
   *          截止行数
   * @return
   *              行号
   */
  private int findMatch(int startRow, int endRow) {
    // Prefix matches win over regex matches within the same range: with filter "na" the row "name"
    // is found by prefix; with "a.e" only the regex pass finds "name".
    int row = findMatch(startRow, endRow, true);
    if (row < 0) {
      row = findMatch(startRow, endRow, false);
    }
    return row;
  }

  /**
   * 查找最匹配输入参数的行数
   * 
   * @param startRow
   *          起始行数
   * @param endRow
   *          截止行数
   * @param startWith
   *          是否开始于
   * @return
   *              行号
   */
  private int findMatch(int startRow, int endRow, boolean startWith) {
    String filter = filterField.getText();
    // An empty filter never matches, so typing into a cleared box leaves the selection alone.
    if (!StringUtils.isValidString(filter)) {
      return -1;
    }

    Pattern p = null;
    try {
      // The filter is compiled as a case-insensitive regex. Text that is not a valid pattern is
      // used only for the plain prefix test.
      p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
    } catch (Throwable t) {
      // An invalid pattern such as "a[" still allows the prefix pass, and only the regex pass is
      // skipped.
      if (!startWith) {
        return -1;
      }
    }

    // endRow is inclusive, and rows with a null name are skipped.
    for (int i = startRow; i <= endRow; ++i) {
      Object o = fieldTable.data.getValueAt(i, COL_NAME);
      if (o != null) {
        String name = (String) o;
        if (startWith) {
          if (name.toLowerCase().startsWith(filter.toLowerCase())) {
            return i;
          }
        } else if (p != null) {
          Matcher m = p.matcher(name);
          if (m.find()) {
            return i;
          }
        }
      }
    }

    return -1;
  }

  /**
   * 按指定的列排序
   * 
   * @param col
   *          列
   */
  private void sortByColumn(int col) {
    // 根据表格的顺序获取字段列表
    fieldTable.acceptText();
    // Reading through getFieldList first writes current cell edits into the Field objects, so the
    // sort and the refill keep them.
    List<Field> fl = getFieldList();

    byte sortType;
    switch (col) {
    case COL_NAME:
      sortType = 0;
      break;
    case COL_PK:
      sortType = 1;
      break;
    case COL_SOURCE:
      sortType = 2;
      break;
    case COL_TYPE:
      sortType = 3;
      break;
    // The index column and the hidden columns have no sort key.
    default: // 包括标题等列不排列
      return;
    }

    // Switching to a new column always starts with false; each further double-click on the same
    // column flips the direction.
    if (col != sortColumn) {
      sortAscending = false;
      sortColumn = col;
    }

    Collections.sort(fl, new FieldComparator(sortType, sortAscending));

    // Refilling from the sorted list rewrites each row's PK from the meta table and resets the old
    // name to the current name.
    fillTable(fl);

    sortAscending = !sortAscending;
  }

  /**
   * Uses the same format as buildFieldList's clipboard text, so the paste handler can tell whether
   * the clipboard still holds the copied fields.
   */
  private String toText(List<Field> fl) {
    if (fl == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    int size = fl.size();
    for (int i = 0; i < size; i++) {
      Field f = fl.get(i);
      if (i > 0) {
        buf.append("\r\n");
      }

      buf.append(f.getName() + "\t");
      buf.append(String.valueOf(f.isPrimary()) + "\t");
      buf.append(f.getSource() + "\t");
      buf.append(f.getDataType() + "\t");
    }
    return buf.toString();
  }

  /**
   * Fills columns from a text row in order, stopping at the array length; a row with only a name
   * keeps its PK, source and type cells unset.
   */
  private void setRowValues(int row, Object[] rowData) {
    int len = rowData.length;
    fieldTable.data.setValueAt(rowData[0], row, COL_NAME);

    if (len < 2) {
      return;
    }

    Object pk = rowData[1];
    Boolean isPK = Boolean.FALSE;
    // The string "true" in any case gives TRUE; any other string or type gives FALSE.
    if (pk != null) {
      if (pk instanceof String) {
        isPK = Boolean.valueOf((String) pk);
      } else if (pk instanceof Boolean) {
        isPK = (Boolean) pk;
      }
    }
    fieldTable.data.setValueAt(isPK, row, COL_PK);

    if (len < 3) {
      return;
    }

    fieldTable.data.setValueAt(rowData[2], row, COL_SOURCE);

    if (len < 4) {
      return;
    }

    Object oType = rowData[3];
    byte type = 0;
    // A string that does not parse gives 0; a Number is narrowed with byteValue, so 300 becomes
    // 44.
    if (oType != null) {
      if (oType instanceof String) {
        try {
          type = Byte.parseByte((String) oType);
        } catch (Exception ex) {
        }
      } else if (oType instanceof Number) {
        type = ((Number) oType).byteValue();
      }
    }
    fieldTable.data.setValueAt(new Byte(type), row, COL_TYPE);

    if (len < 5) {
      return;
    }
  }

  private void init() {
    // These divider settings are replaced below once the bottom side is set to null, leaving only
    // the top panel with a 1-pixel divider.
    setOrientation(JSplitPane.VERTICAL_SPLIT);
    setOneTouchExpandable(true);
    setDividerSize(9);
    setDividerLocation(IPanelDql.SPLIT_POS);

    JPanel panelTop = new JPanel(new GridBagLayout());
    GridBagConstraints gbc;
    // Row 1 of the grid holds the title label, copy and paste buttons, key label and filter box;
    // the table spans all 5 columns in row 2.
    gbc = GMDql.getGBC(1, 1, true);
    panelTop.add(new JLabel(GCDql.TITLE_FIELD_NAME), gbc);
    gbc = GMDql.getGBC(1, 2);
    gbc.insets = new Insets(3, 3, 3, 3);
    panelTop.add(copyButton, gbc);
    gbc = GMDql.getGBC(1, 3);
    gbc.insets = new Insets(3, 3, 3, 10);
    panelTop.add(pasteButton, gbc);
    panelTop.add(new JLabel(messages.getMessage("panelfield.labelkey")),
        GMDql.getGBC(1, 4)); // 键
    panelTop.add(filterField, GMDql.getGBC(1, 5));
    gbc = GMDql.getGBC(2, 1, true, true);
    gbc.gridwidth = 5;
    panelTop.add(new JScrollPane(fieldTable), gbc);
    setTopComponent(panelTop);
    setBottomComponent(null);
    setOneTouchExpandable(false);
    setDividerSize(1);

    // 设置字段数据类型下拉多选框
    fieldTable.setColumnDropDown(COL_TYPE, GMDql.listCodeTypes(),
        GMDql.listDispTypes());
    GMDql.initTable(fieldTable);
    fieldTable.setColumnCheckBox(COL_PK);
    fieldTable.setColumnFixedWidth(COL_PK, 80);
    // The old name and Field columns stay in the model for bookkeeping but are not shown.
    fieldTable.setColumnVisible(titleOldName, false);
    fieldTable.setColumnVisible(titleField, false);

    filterField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Typing searches from the top; only Enter moves on to the next match after the current
        // row.
        selectFilterMatch(e.getKeyCode() != KeyEvent.VK_ENTER);
      }
    });

    refreshSelection();
    Dimension d = new Dimension(100, 25);
    filterField.setMinimumSize(d);
    filterField.setPreferredSize(d);

    // 表头支持双击排序
    JTableHeader header = fieldTable.getTableHeader();
    header.setToolTipText(messages.getMessage("tablelistview.labelsort"));
    // 双击的排序功能
    header.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // 当鼠标单击点的数目等于2时，即为双击操作
        if (e.getClickCount() == 2) {
          int col = fieldTable.columnAtPoint(e.getPoint());
          sortByColumn(col);
          dataChanged();
        }
      }
    });

    // 复制字段
    copyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        fieldTable.acceptText();
        // With a selection, only the selected rows are copied (buildFieldList already sets the
        // clipboard); with none, all rows are copied.
        List<Field> fl = buildFieldList(fieldTable.getSelectedRowCount() > 0);
        String flStr = toText(fl);
        GMDql.clipBoard(flStr);
        // The same Field objects that stay in the table are kept here, which is why paste clones
        // them.
        clipFields = fl;
      }
    });

    // 粘贴字段
    pasteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        String sysClip = GMDql.clipBoard(false);
        if (!StringUtils.isValidString(sysClip)) {
          return;
        }
        try {
          adjusting = true;
          boolean isPaste = false;
          int size = 0;
          if (clipFields != null) {
            String flStr = toText(clipFields);
            // If the clipboard text still equals the copied fields, copies of the Field objects
            // are pasted, keeping the properties the text does not carry.
            if (flStr != null && flStr.equals(sysClip)) {
              List<Field> fl = clipFields;
              size = fl.size();
              if (size == 0) {
                return;
              }
              for (int i = 0; i < size; i++) {
                int r = fieldTable.addRow();
                setRowValues(r, (Field) fl.get(i).deepClone());
              }
              isPaste = true;
            }
          }
          if (!isPaste) {
            // Otherwise the clipboard text is parsed into a matrix, and each matrix row becomes a
            // new table row without a Field object or an old name.
            Matrix m = GMDql.getStringMatrix(sysClip);
            if (m == null) {
              return;
            }

            size = m.getRowSize();
            if (size == 0) {
              return;
            }

            if (m.getColSize() == 0) {
              return;
            }

            for (int i = 0; i < size; i++) {
              int r = fieldTable.addRow();
              setRowValues(r, m.getRow(i));
            }
            isPaste = true;
          }

          if (isPaste) {
            // Selects just the appended block: with 4 existing rows and 3 pasted, rows 4 to 6 are
            // selected.
            int row2 = fieldTable.getRowCount() - 1;
            int row1 = row2 - size + 1;
            fieldTable.setRowSelectionInterval(row1, row2);
            refreshSelection();
            dataChanged();
          }
        } finally {
          adjusting = false;
        }
      }
    });
  }

  /**
   * Toggles whether the PK check box column accepts edits.
   */
  public void setPKColEnditable(boolean b) {
    fieldTable.setColumnEditable(COL_PK, b);
  }

  /**
   * Toggles whether the source column accepts edits.
   */
  public void setSourceColEnditable(boolean b) {
    fieldTable.setColumnEditable(COL_SOURCE, b);
  }
}
