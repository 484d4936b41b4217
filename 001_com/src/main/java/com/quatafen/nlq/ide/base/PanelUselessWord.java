/*
 * Edits a list of UselessWord names shown in a two-column table of index and name, and reports
 * edits through the abstract dataChanged. setUselessWordList fills the table with initializing
 * raised, so UselessWordTable's setValueAt stores values without notifying. getUselessWordList
 * builds fresh objects from the rows. The row commands and validation act on the table, and each
 * successful change calls dataChanged. The table and the initializing flag are package-visible
 * because UselessWordTable reads them.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.UselessWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 无用词表 属性面板基类
 *
 */
public abstract  class PanelUselessWord extends JPanel implements IPanelQuery {
    // 版本
    private static final long serialVersionUID = 1L;
    // 名称列的列号
    private final byte indexColumn = 1;
    /**
     * Must stay above the two title fields: instance initializers run in textual order, and they
     * call messages.getMessage.
     */
    private MessageManager messages = IdeMessage.get();
    // 索引列标题
    private final String indexTitle = messages.getMessage("tableselectname.index");
    // 词名称列标题
    private final String wordNameTitle = messages.getMessage("paneluselessword.wordname");

    // 表格视图
    JTableEx table = new UselessWordTable(this, new String[] {indexTitle, wordNameTitle});

    // 初始化状态
    boolean initializing = false;

    public PanelUselessWord() {
        try {
            // Guards construction the same way setUselessWordList does.
            initializing = true;
            initComponents();
        } finally {
            initializing = false;
        }
    }

    /**
     * 数据更改
     */
    public abstract void dataChanged();

    /**
     * 设置无用词表列表
     *
     * @param list 无用词表列表
     */
    public void setUselessWordList(List<UselessWord> list) {
        try {
            initializing = true;

            table.acceptText();
            table.removeAllRows();
            table.clearSelection();
            if (list != null) {
                for (UselessWord uw : list) {
                    int row = table.addRow();
                    // Only column 1, the name column, is written; the index column is left
                    // untouched here.
                    table.data.setValueAt(uw.getName(), row, 1);
                }
            }
        } finally {
            initializing = false;
        }
    }

    /**
     * 获取无用词列表
     *
     * @return
     */
    public List<UselessWord> getUselessWordList() {
        // Returns null rather than an empty list when there are no rows. Otherwise it builds one
        // new UselessWord per row, in table order, with the name passed through GMQuery.trimName.
        table.acceptText();
        int count = table.getRowCount();
        if (count == 0) {
            return null;
        }
        List<UselessWord> uwList = new ArrayList<UselessWord>();
        for (int i = 0; i < count; i++) {
            UselessWord uw = new UselessWord();
            Object tmp = table.data.getValueAt(i, 1);
            uw.setName(GMQuery.trimName(tmp));
            uwList.add(uw);
        }
        return uwList;
    }

    /**
     * 增加行
     *
     * @return
     */
    public boolean addRow() {
        int row = table.addRow();
        // The new row gets a default name derived from the useless-word title and made unique
        // within the name column, then is scrolled into view; this method always returns true.
        String newName = GMQuery.getTableUniqueName(table, indexColumn,
                GMQuery.trimNameBlank(GCQuery.TITLE_USELESS_WORD));
        table.data.setValueAt(newName, row, indexColumn);

        GMQuery.scrollTableRowToVisible(table, row);
        dataChanged();
        return true;
    }

    /**
     * 删除行
     *
     * @return
     */
    public boolean removeRow() {
        // 删除前确认提示
        int option = JOptionPane.showOptionDialog(GVQuery.appFrame, messages.getMessage("paneluselessword.querydelete"),
                messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                null, null);
        // Anything other than Yes, including closing the dialog, cancels the delete.
        if (option != JOptionPane.YES_OPTION) {
            return false;
        }

        if (table.deleteSelectedRows()) {
            dataChanged();
            return true;
        }
        return false;
    }

    /**
     * 数据上移
     *
     * @return
     */
    public boolean rowUp() {
        // shiftUp returns -1 when no row moved, and then dataChanged is not called.
        if (table.shiftUp() > -1) {
            dataChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 数据下移
     *
     * @return
     */
    public boolean rowDown() {
        if (table.shiftDown() > -1) {
            dataChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 选中某个词
     * @param word
     */
    public void selectWord(Word word) {
        if (word == null) {
            return;
        }
        // Selects the first row whose name matches case-insensitively; empty cells are skipped and
        // a word with no match leaves the selection alone.
        String name = word.getName();
        for (int i = 0; i < table.getRowCount(); i++) {
            Object temp = table.data.getValueAt(i, indexColumn);
            if (StringUtils.isValidString(temp) && name.equalsIgnoreCase((String) temp)) {
                table.selectRow(i);
                GMQuery.scrollTableRowToVisible(table, i);
                break;
            }
        }
    }

    /**
     * 检查数据有效性
     *
     * @return
     */
    public boolean isValidData() {
        // 检查名称列
        String message = table.getVerifyColumnMessage(indexColumn, wordNameTitle, true);
        if (message != null) {
            table.showErrorMessage(message);
            return false;
        }

        for (int i = 0; i < table.getRowCount(); i++) {
            String name = (String) table.data.getValueAt(i, indexColumn);
            if (!GMQuery.isValidWordName(name)) {
                table.selectRow(i);

                GMQuery.scrollTableRowToVisible(table, i);
                JOptionPane.showMessageDialog(GVQuery.appFrame,
                        messages.getMessage("public.invalidwordname", wordNameTitle, name));
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        // 设置布局
        setLayout(new BorderLayout());
        // 表格面板
        add(new JScrollPane(table));
        // 初始化表格
        GMQuery.initTable(table);
    }
}
