/*
 * Shows a scrolling checklist of names in a JTableEx with an index column, a name column and one
 * or two checkbox columns, and keeps per-name and per-column selection state in step with the
 * cells. Edits arrive through the overridden setValueAt, which updates nameSelected and
 * colSelectAll, couples the second checkbox column to the first and calls the empty hook methods
 * that subclasses override. setNames rebuilds every row under the loading flag so those hooks stay
 * quiet during a reload. Header clicks go through selectAll, and dragging from the table exports
 * the names ticked in the first checkbox column.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.IntArrayList;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.CheckBoxRenderer;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * 列选择组件
 * 用于选择一组列
 * 
 */
public class TableFieldCluster extends JScrollPane {
	private static final long serialVersionUID = 1L;
	// 名称列
	public static final int COL_NAME = 1;
	// 选择列1
	public static final int COL_SELECT = 2;
	// 选择列2
	public static final int COL_SELECT2 = 3;
	// 资源文件
	private static MessageManager messages = IdeMessage.get();
	// 索引列名
	private static final String indexTitle=messages.getMessage("tableselectname.index");
	// 默认的名称列列名
	private static final String defaultNameTitle=messages.getMessage("tableselectname.name");
	// 默认选择列名
	private static final String selectTitle=messages.getMessage("tableselectname.select");

	// 表格
	protected JTableEx jTNames;

	// 各列是否全选
	protected Map<Integer, Boolean> colSelectAll = new HashMap<Integer, Boolean>();
	// 存在的名称
	protected Vector<String> existNames;
	// 是否正在加载数据
	private boolean loading = false;
	// 最后一次选择的行(焦点行)
	protected int lastSelectedRow = -1;
	// 父组件
	private Component parent;
	// 存在的名称是否变色显示
	private boolean showExistColor = true;
	// 行名称与是否选择的映射表
	protected Map<String, Boolean> nameSelected = new HashMap<String, Boolean>();
	
	/**
	 * 只有一个选择列的字段选择组件构造函数
	 * @param parent 父组件
	 */
	public TableFieldCluster(Component parent) {
		this(parent, defaultNameTitle);
	}

	/**
	 * 只有一个选择列的字段选择组件构造函数
	 * @param parent 父组件
	 * @param dispName 名称列的列名
	 */
	public TableFieldCluster(Component parent, String dispName) {
		this(parent, dispName, false);
	}

	/**
	 * 只有一个选择列的字段选择组件构造函数
	 * @param parent 父组件
	 * @param nameTitle 名称列的列名
	 * @param colNameEditable 名称列的内容是否可编辑
	 */
	public TableFieldCluster(Component parent, String nameTitle,
			boolean colNameEditable) {
		this(parent, nameTitle, colNameEditable, false, null);
	}

	/**
	 * 
	 * @param parent
	 * @param nameTitle 名称列的列名
	 * @param colNameEditable 名称列的内容是否可编辑
	 * @param doubleSelect 是否有两个选择列
	 * @param titleSelect2 选择列2的列名
	 */
	public TableFieldCluster(Component parent, String nameTitle,
			boolean colNameEditable, boolean doubleSelect, String titleSelect2) {
		this.parent = parent;
		// The array has four slots only when a second checkbox column is wanted, and each slot
		// lines up with a COL_ constant; slot 0 holds the 1-based row number that setNames writes.
		String[] colNames = new String[doubleSelect ? 4 : 3];
		colNames[0] = indexTitle;
		colNames[1] = nameTitle;
		colNames[2] = selectTitle;
		if (doubleSelect) {
			colNames[3] = titleSelect2;
		}

		jTNames = new JTableEx(colNames) {
			private static final long serialVersionUID = 1L;

			public void setValueAt(Object aValue, int row, int column) {
				// An edit that isFItemDataChanged judges unchanged returns here, so it fires no
				// hooks, map updates or header repaints.
				if (!isItemDataChanged(row, column, aValue))
					return;
				super.setValueAt(aValue, row, column);
				// setNames sets loading while it fills rows, so the values are stored but none of
				// the bookkeeping below runs for them.
				if (loading)
					return;
				setDataChanged();

				// 选择列值变化
				if (isSelectColumn(column)) {
					// A null cell counts as unticked.
					boolean selected = aValue == null ? false : ((Boolean) aValue)
							.booleanValue();
					rowSelectedChanged(row, selected);

					Object name = data.getValueAt(row, COL_NAME);
					// nameSelected is keyed by the name text, so two rows with the same name share
					// one entry and the later edit wins.
					nameSelected.put((String) name, new Boolean(selected));
					// 选择两个字段，需要勾选第二个字段
					if (column == COL_SELECT) {
						// Ticking column 1 also ticks column 2 of the same row when no row has
						// column 2 ticked yet; for example, with nothing ticked anywhere, ticking
						// row B in column 1 ticks B in column 2 as well.
						if (selected) {
							int[] indexes = getSelectedIndexes(COL_SELECT2);
							if ((indexes == null || indexes.length == 0)
									&& jTNames.getRowCount() > 0) {
								jTNames.data.setValueAt(Boolean.TRUE, row, COL_SELECT2);
							}
						} else {
							// 跟随第一个字段
							jTNames.data.setValueAt(Boolean.FALSE, row, COL_SELECT2);
						}
					}
					// 第一列 全不选或全选，表头选择框也要相应改变
					for (int i = 0; i < getRowCount(); i++) {
						Object tmp = data.getValueAt(i, column);
						boolean select = tmp == null ? false : ((Boolean) tmp)
								.booleanValue();
						if (selected != select) {
							colSelectAll.put(column, Boolean.FALSE);
							jTNames.getTableHeader().repaint();
							return;
						}
					}
					// 编辑行为全选
					colSelectAll.put(column, selected);
					// 第一列全选进行后续处理
					if (column == COL_SELECT) {
						allRowsSelected(selected, false);
					}
					jTNames.getTableHeader().repaint();
				}
			}

			public boolean isCellEditable(int row, int column) {
				// 选择输入时，只有第1列有效时，第2列才可以操作
				if (column == COL_SELECT2) {
					// A row's second checkbox can be edited only while its first checkbox is
					// ticked.
					return TableFieldCluster.this.isRowSelected(row);
				}
				return true;
			}

			public void rowfocusChanged(int oldRow, int newRow) {
				// The new focus row is stored before the hook runs, so rowChanged overrides can
				// already read lastSelectedRow.
				lastSelectedRow = newRow;
				rowChanged(oldRow, newRow);
			}

			public void doubleClicked(int xpos, int ypos, int row, int col,
					MouseEvent e) {
				// Only a double click on a real row of the name column reaches selectName; a click
				// outside any row gives -1 and is ignored.
				if (col == COL_NAME && row > -1) {
					selectName(row, col);
				}
			}
		};

		initLayout(colNameEditable, doubleSelect, titleSelect2);
	}

	/**
	 * 列是否为选择列
	 * @param col 列索引
	 * @return true：是，false：否
	 */
	protected boolean isSelectColumn(int col) {
		return (col == COL_SELECT || col == COL_SELECT2);
	}

	/**
	 * 选择名称后需要处理的方法，需要在子类中重载
	 * @param row 行索引
	 * @param col 列索引
	 */
	protected void selectName(int row, int col) {
	}

	/**
	 * 设置存在的名称是否变色显示
	 * @param existColor true:变色显示，false：不变色显示
	 */
	public void setExistColor(boolean existColor) {
		showExistColor = existColor;
	}

	/**
	 * 获取选择的行索引
	 * @return 选择的行索引
	 */
	public int getSelectedRow() {
		return jTNames.getSelectedRow();
	}

	/**
	 * 焦点行变化后需要处理的方法，需要在子类中重载
	 * @param oldRow 原来的行
	 * @param newRow 新焦点行
	 */
	public void rowChanged(int oldRow, int newRow) {
	}

	/**
	 * 选择行变化后需要处理的方法，需要在子类中重载
	 * @param row 行索引
	 * @param selected 是否选择
	 */
	public void rowSelectedChanged(int row, boolean selected) {
	}

	/**
	 * 所有数据项设定树后需要处理的方法，需要在子类中重载
	 * @param allSelected true:全部数据项被选中，false:不是全部数据项都被选中
	 * @param isHeaderClicked true:表头选择引起的变化，false：被动变化
	 */
	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
	}

	/**
	 * 获取表格的行数
	 * @return 表格的行数
	 */
	public int getRowCount() {
		return jTNames.getRowCount();
	}
	
	/**
	 * 校验表格数据
	 * @param colIndex 校验列
	 * @param colDesc 数据不合法时的提示信息
	 * @return true：合法，false：不合法
	 */
	public boolean verifyColumnData(int colIndex, String colDesc) {
		return jTNames.verifyColumnData(colIndex, colDesc);
	}
		
	/**
	 * 校验表格数据
	 * @param colIndex 校验列
	 * @param colDesc 数据不合法时的提示信息
	 * @param caseRepeat 是否区分大小写，true区分大小写，false不区分大小写
	 * @return true：合法，false：不合法
	 */
	public boolean verifyColumnData(int colIndex, String colDesc, boolean caseRepeat) {
		return jTNames.verifyColumnData(colIndex, colDesc, caseRepeat);
	}
	
	/**
	 * 获取表格指定单元格的数据
	 * @param row 单元格行索引
	 * @param col 单元格列索引
	 * @return 表格指定单元格的数据
	 */
	public Object getValueAt(int row, int col) {
		return jTNames.data.getValueAt(row, col);
	}

	/**
	 * 设置表格指定单元格的数据
	 * @param value 要设置的新值
	 * @param row 单元格行索引
	 * @param col 单元格列索引
	 */
	public void setValueAt(Object value, int row, int col) {
		jTNames.data.setValueAt(value, row, col);
	}

	/**
	 * 表格数据是否合法，子类中需要重载
	 * @return true:合法，false:不合法
	 */
	public boolean isValidData() {
		return true;
	}

	/**
	 * 设置组件的名称
	 * @param names1 名称列的名称
	 * @param names2 选择列2存在的名称
	 */
	public synchronized void setNames(Vector<String> names1, List<String> names2) {
		try {
			// The finally block clears loading on every exit, including the early return for null
			// input and any exception.
			loading = true;
			jTNames.acceptText();
			jTNames.removeAllRows();
			jTNames.clearSelection();
			colSelectAll.clear();
			nameSelected.clear();

			// A null list leaves the table empty with no row focused and both header flags
			// cleared.
			if (names1 == null) {
				return;
			}

			int size = names1.size();
			// The all-ticked flag starts true only for a non-empty list, so an empty list never
			// ticks the header.
			boolean isAllSelected = size > 0;
			for (int r = 0; r < size; r++) {
				String name = names1.get(r);
				boolean selected1 = false, selected2 = false;
				// Without existNames every row starts unticked in both columns; names2 is
				// consulted only when existNames is set.
				if (existNames != null) {
					selected1 = new Boolean(existNames.contains(name));
					if (names2 != null && names2.contains(name)) {
						selected2 = true;
					}
				}
				jTNames.insertRow(-1, new Object[] { new Integer(r + 1), name,
						Boolean.valueOf(selected1), Boolean.valueOf(selected2) }, false);

				if (!selected1) {
					isAllSelected = false;
				}
				nameSelected.put(name, selected1);
			}
			jTNames.resetIndex();
			if (jTNames.getRowCount() > 0) {
				jTNames.selectRow(0);
			}
			// The column 2 header always starts unticked, while column 1's header is ticked only
			// when every name was found in existNames. For example, names [a, b] against
			// existNames [a, b, c] ticks it, but against [a] it does not.
			colSelectAll.put(COL_SELECT2, Boolean.FALSE);

			if (isAllSelected) {
				colSelectAll.put(COL_SELECT, Boolean.TRUE);
				jTNames.getTableHeader().repaint();
			}
			repaint();
		} finally {
			loading = false;
		}
	}

	/**
	 * 获取选中的名称
	 * @return 选中的名称
	 */
	public String[] getSelectedNames() {
		return getSelectedNamesByColumn(COL_SELECT);
	}


	/**
	 * 获取选中的名称2
	 * @return 选中的名称2
	 */
	public String[] getSelectedNames2() {
		return getSelectedNamesByColumn(COL_SELECT2);
	}
	
	/**
	 * 获取选择列选中的名称
	 * @param col 选择列的列索引
	 * @return 选择列选中的名称数组
	 */
	private String[] getSelectedNamesByColumn(int col) {
		// Collects the name of each row ticked in the given column, skipping names that
		// StringUtils.isValidString rejects, and returns null rather than an empty array when none
		// qualify.
		jTNames.acceptText();
		int count = jTNames.getRowCount();
		Section sec = new Section();
		for (int i = 0; i < count; i++) {
			Object tmp = jTNames.data.getValueAt(i, col);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = jTNames.data.getValueAt(i, COL_NAME);
				if (StringUtils.isValidString(tmp)) {
					String name = (String) tmp;
					sec.addSection(name);
				}
			}
		}
		String[] names = sec.toStringArray();
		return (names == null || names.length == 0) ? null : names;
	}

	/**
	 * 获取选中数据的索引数组
	 * @param col 选择列的列索引
	 * @return 选中数据的索引数组
	 */
	public int[] getSelectedIndexes(int col) {
		// Returns null for an empty table, for no ticked rows, and for any column other than the
		// two checkbox columns; otherwise it returns row indexes in ascending order.
		jTNames.acceptText();
		int count = jTNames.getRowCount();
		if (count == 0)
			return null;

		IntArrayList list = new IntArrayList();
		for (int i = 0; i < count; i++) {
			if (col == COL_SELECT) {
				if (isRowSelected(i)) {
					list.addInt(i);
				}
			} else if (col == COL_SELECT2) {
				if (isRowSelected2(i)) {
					list.addInt(i);
				}
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.toIntArray();
	}

	/**
	 * 获取表格控件
	 * @return 表格控件
	 */
	public JTableEx getJTable() {
		return jTNames;
	}

	/**
	 * 表格行是否选中
	 * @param row 行索引
	 * @return true：选中，false：不选择
	 */
	public boolean isRowSelected(int row) {
		Object s = jTNames.data.getValueAt(row, COL_SELECT);
		// A null cell reads as unticked.
		return (s != null && ((Boolean) s).booleanValue());
	}

	/**
	 * 设定行选择状态
	 * @param row 设定的行索引
	 * @param selected 准备设定的行选择状态值
	 */
	public void setRowSelected(int row, boolean selected) {
		jTNames.data.setValueAt(new Boolean(selected), row, COL_SELECT);
		jTNames.acceptText();
	}

	/**
	 * 表格行是否选中
	 * @param row 行索引
	 * @return true：选中，false：不选择
	 */
	public boolean isRowSelected2(int row) {
		Object s = jTNames.data.getValueAt(row, COL_SELECT2);
		return (s != null && ((Boolean) s).booleanValue());
	}

	/**
	 * 设定选择列2的行选择状态
	 * @param row 设定的行索引
	 * @param selected 准备设定的行选择状态值
	 */
	public void setRowSelected2(int row, boolean selected) {
		jTNames.data.setValueAt(new Boolean(selected), row, COL_SELECT2);
		jTNames.acceptText();
	}

	/**
	 * 设置已经存在的(目标)名称
	 * @param existNames 目标名称的集合
	 */
	public void setExistNames(Vector<String> existNames) {
		this.existNames = existNames;
	}

	/**
	 * 是否可编辑
	 * @param enabled true：可编辑，false：不可编辑
	 */
	public void setComEnabled(boolean enabled) {
		jTNames.setEnabled(enabled);
	}

	/**
	 * 是否可编辑
	 * @return true：可以编辑，false：不可编辑
	 */
	public boolean isComEnabled() {
		return jTNames.isEnabled();
	}

	/**
	 * 设置布局
	 * @param colNameEditable 名称列的内容是否可编辑
	 * @param doubleSelect 是否有两个选择列
	 * @param titleSelect2 选择列2的标题
	 */
	private void initLayout(boolean colNameEditable, boolean doubleSelect,
			final String titleSelect2) {
		// Sets up the table's look, the header checkboxes, the checkbox editors, the name
		// colouring and drag support; the constructor calls it once, after jTNames exists.
		getViewport().add(jTNames);

		// 表格的格式
		GMQuery.initTable(jTNames);
		if (!colNameEditable) {
			jTNames.setColumnEditable(COL_NAME, false);
		}
		jTNames.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		final JTableHeader header = jTNames.getTableHeader();
		// A click on a checkbox column header flips that column's all-selected flag, and a column
		// with no flag yet counts as unticked, so the first click selects all. Clicks are ignored
		// while the table is disabled.
		header.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!jTNames.isEnabled())
					return;
				int col = jTNames.columnAtPoint(e.getPoint());
				if (isSelectColumn(col)) {
					boolean isSelectAll = false;
					if (colSelectAll.get(col) != null) {
						isSelectAll = colSelectAll.get(col)
								.booleanValue();
					}
					selectAll(col, !isSelectAll);
					setDataChanged();
				}
			}
		});

		// Column 1 is fixed at this width and column 2 at 25 pixels more, 100 in all.
		int selectWidth = 75;

		TableColumn tcol = jTNames.getColumn(COL_SELECT);
		tcol.setHeaderRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				// A new checkbox is built on every paint from colSelectAll, which is why each
				// change to that map is followed by a header repaint.
				JCheckBox cb = new JCheckBox(messages.getMessage("tableselectname.select"));
				boolean isSelectAll = false;
				if (colSelectAll != null && colSelectAll.get(COL_SELECT) != null) {
					isSelectAll = colSelectAll.get(COL_SELECT)
							.booleanValue();
				}
				cb.setSelected(isSelectAll);
				JPanel p = new JPanel(new BorderLayout());
				p.add(cb, BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(selectWidth, 20));
				return p;
			}
		});
		jTNames.setColumnFixedWidth(COL_SELECT, selectWidth);
		initCheckColumn(selectTitle);

		tcol = jTNames.getColumn(COL_SELECT2);
		tcol.setHeaderRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				JCheckBox cb = new JCheckBox(titleSelect2);
				boolean isSelectAll = false;
				if (colSelectAll != null && colSelectAll.get(COL_SELECT2) != null) {
					isSelectAll = colSelectAll.get(COL_SELECT2)
							.booleanValue();
				}
				cb.setSelected(isSelectAll);
				JPanel p = new JPanel(new BorderLayout());
				p.add(cb, BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(selectWidth, 20));
				return p;
			}
		});
		jTNames.setColumnFixedWidth(COL_SELECT2, selectWidth + 25);
		// 初始化
		initCheckColumn(titleSelect2);

		// 定义"名称"列的渲染器
		tcol = jTNames.getColumn(COL_NAME);
		tcol.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				Component c = super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);
				// The renderer component is reused between cells, so the colour is reset to black
				// on each call before names found in existNames are painted blue.
				c.setForeground(Color.BLACK);
				if (showExistColor && existNames != null
						&& existNames.contains(value)) {
					c.setForeground(Color.BLUE); // 目标集合中已存在
				}
				return c;
			}
		});

		// 拖拽操作
		// 设置监听器
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					// The drag carries the names ticked in column 1, not the highlighted row, and
					// no drag starts when nothing is ticked; a failure is reported against the
					// parent component.
					String[] names = getSelectedNames();
					if (names == null)
						return;

					// 转化成可传输类型
					Transferable tf = new TransferableObject(names);
					if (tf != null) {
						dge.startDrag(Cursor
								.getPredefinedCursor(Cursor.HAND_CURSOR), tf); // 开始托拽
					}
				} catch (Exception x) {
					GMQuery.showException(parent, x);
				}
			}
		};

		// 设置拖拽源并封装
		DragSource ds = DragSource.getDefaultDragSource();
		// Drags from the table offer only a copy action.
		ds.createDefaultDragGestureRecognizer(jTNames, DnDConstants.ACTION_COPY, dgl);
	}

	/**
	 * 初始化复选框列
	 * @param columnName 列名
	 */
	private void initCheckColumn(String columnName) {
		// Each checkbox column gets its own editor checkbox, whose clicks are passed to the
		// table's stateChanged as a ChangeEvent.
		JCheckBox checkBoxEditor = new JCheckBox();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jTNames.stateChanged(new ChangeEvent(e.getSource()));
			}
		};
		checkBoxEditor.addActionListener(al);
		checkBoxEditor.setHorizontalAlignment(SwingConstants.CENTER);
		TableCellEditor cellEditor = new DefaultCellEditor(checkBoxEditor) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(EventObject anEvent) {
				// Any event, including a single click, may start editing.
				return true;
			}

			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				Component c = super.getTableCellEditorComponent(table, value,
						isSelected, row, column);
				if (isSelected) {
					c.setForeground(table.getSelectionForeground());
					c.setBackground(table.getSelectionBackground());
				} else {
					c.setForeground(table.getForeground());
					c.setBackground(table.getBackground());
				}
				// The editor checkbox is enabled every time it is handed out, whatever state it
				// was left in.
				c.setEnabled(true);
				return c;
			}
		};
		TableCellRenderer cellRenderer = new CheckBoxRenderer();

		// The column is looked up by its title, so selectTitle and titleSelect2 select different
		// columns only when the two titles differ.
		TableColumn col = jTNames.getColumn(columnName);
		col.setCellEditor(cellEditor);
		col.setCellRenderer(cellRenderer);
	}

	/**
	 * 选择该列的所有单元格
	 * @param col 单元格的列索引
	 * @param selectAll true：需要全选，false：取消全选
	 */
	public void selectAll(int col, boolean selectAll) {
		// The flag is stored first so that header repaints show the new state. In column 2 a row
		// is ticked only when its column 1 is ticked; with row A ticked and row B not, selecting
		// all of column 2 ticks A alone even though the flag reads true.
		colSelectAll.put(col, selectAll);
		Boolean ba = new Boolean(selectAll);
		int rc = jTNames.getRowCount();
		for (int r = 0; r < rc; r++) {
			boolean select = ba;
			if (col == COL_SELECT2 && !isRowSelected(r)) {
				select = false;
			}
			jTNames.data.setValueAt(select, r, col);

			Object name = jTNames.data.getValueAt(r, COL_NAME);
			// Only column 1 changes feed nameSelected; a row with a null name is stored under a
			// null key.
			if (col == COL_SELECT) {
				nameSelected.put(name == null ? null : String.valueOf(name), new Boolean(
						selectAll));
			}
		}
		jTNames.getTableHeader().repaint();

		// After a column 1 change the subclass is told it came from the header. Selecting all then
		// ticks column 2 of row 0 if column 2 has no ticks, while clearing all clears column 2
		// through a second call, which ends there because it targets column 2.
		if (col == COL_SELECT) {
			allRowsSelected(selectAll, true);
			if (selectAll) {
				int[] indexes = getSelectedIndexes(COL_SELECT2);
				if ((indexes == null || indexes.length == 0) && rc > 0) {
					// 全选第1列时，若第2列无选中项，则勾选第一行的第2列
					jTNames.data.setValueAt(Boolean.TRUE, 0, COL_SELECT2);
				}
			} else {
				// 取消第2列全选
				selectAll(COL_SELECT2, false);
			}
		}
	}

	/**
	 * 设定编辑后数据变化了的处理
	 */
	protected void setDataChanged() {
	}
}
