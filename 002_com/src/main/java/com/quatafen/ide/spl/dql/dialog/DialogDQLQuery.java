/*
 * Modal dialog for trying a DQL query against a LogicMetaData. The user types the query and a row
 * limit, then presses Query. query takes the text and the limit and calls dqlQuery, which prepares
 * the metadata with the shared GVDql.context and runs the query. A cursor result is fetched down
 * to at most the limit. showResult then turns the value into columns and rows of a read-only table
 * and writes the shown and total counts to the status line. Any failure empties the table, sets an
 * error status and shows the exception, and the dialog stays open so the query can be run again.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Tries a DQL query on the metadata of a sheet and shows the first rows of its result.
 */
public class DialogDQLQuery extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private LogicMetaData lmd;

	private JTextArea dqlArea = new JTextArea();

	/**
	 * Default 100, lowest 1 and step 10, so the fetch limit is never zero or negative.
	 */
	private JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));

	private JButton queryButton = new JButton();

	private JButton closeButton = new JButton();

	private JLabel statusLabel = new JLabel(" ");

	/**
	 * Results are for viewing only. Each run replaces both the columns and the rows through
	 * setDataVector.
	 */
	private DefaultTableModel resultModel = new DefaultTableModel() {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	private JTable resultTable = new JTable(resultModel);

	/**
	 * @param dql
	 *            the query shown at first, may be null
	 */
	public DialogDQLQuery(LogicMetaData lmd, String dql) {
		super(GVDql.appFrame, "", true);
		this.lmd = lmd;
		try {
			initUI();
			setTitle(mm.getMessage("dialogdqlquery.title"));
			if (dql != null) {
				dqlArea.setText(dql);
			}
			setSize(800, 600);
			GMDql.setDialogDefaultButton(this, queryButton, closeButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	/**
	 * The query text, to show it again next time.
	 */
	public String getDql() {
		return dqlArea.getText();
	}

	/**
	 * Runs the query on the metadata.
	 * 
	 * @param dispRows
	 *            the most rows wanted
	 * @return the result of the query
	 */
	public Object dqlQuery(String strDql, int dispRows) {
		// The metadata is prepared on every call, just before the query runs.
		lmd.prepare(GVDql.context);
		// No query arguments are passed. The result may be a cursor, a sequence or any single
		// value.
		Object val = lmd.query(strDql, (Object[]) null, null, GVDql.context);
		if (val instanceof ICursor) {
			ICursor cursor = (ICursor) val;
			try {
				// The cursor is read for at most dispRows rows, and whatever fetch returns
				// replaces the cursor as the result. The cursor is closed in finally even when
				// fetch throws.
				val = cursor.fetch(dispRows);
			} finally {
				cursor.close();
			}
		}
		return val;
	}

	private void query() {
		String dql = dqlArea.getText();
		// Text that fails StringUtils.isValidString starts no query and leaves the table as it
		// was.
		if (!StringUtils.isValidString(dql)) {
			return;
		}
		// The spinner value is read as a Number and passed as the row limit.
		int rows = ((Number) rowsSpinner.getValue()).intValue();
		try {
			Object result = dqlQuery(dql.trim(), rows);
			showResult(result, rows);
		} catch (Throwable t) {
			// On failure the table loses all its rows and columns, so no stale result stays on
			// view.
			resultModel.setDataVector(new Vector<Vector<Object>>(), new Vector<String>());
			statusLabel.setText(mm.getMessage("dialogdqlquery.error"));
			GMDql.showException(this, t);
		}
	}

	/**
	 * A sequence of records shows one column per field, another sequence one column of values and
	 * any other value one cell.
	 */
	private void showResult(Object result, int dispRows) {
		Vector<String> cols = new Vector<String>();
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		// Counts every item in the result, while rows holds only the shown ones. A plain sequence
		// of 250 items with a limit of 100 shows 100 rows, and the status gives 100 and 250. A
		// cursor was already cut to 100 by dqlQuery, so both numbers there are at most 100.
		int total = 0;
		if (result instanceof Sequence) {
			Sequence seq = (Sequence) result;
			total = seq.length();
			int n = Math.min(total, dispRows);
			String[] fields = null;
			// Sequence positions start at 1, so the loop runs from 1 to n inclusive.
			for (int i = 1; i <= n; i++) {
				Object o = seq.get(i);
				if (o instanceof BaseRecord) {
					BaseRecord r = (BaseRecord) o;
					// Column names come from the first record met. Later records add one cell per
					// field of their own, and items that are not records add one-cell rows under
					// those same columns.
					if (fields == null) {
						fields = r.getFieldNames();
					}
					Vector<Object> row = new Vector<Object>();
					for (int f = 0; f < r.getFieldCount(); f++) {
						row.add(r.getNormalFieldValue(f));
					}
					rows.add(row);
				} else {
					Vector<Object> row = new Vector<Object>();
					row.add(o);
					rows.add(row);
				}
			}
			if (fields != null) {
				for (int f = 0; f < fields.length; f++) {
					cols.add(fields[f]);
				}
			} else {
				// With no record among the shown items, the table has a single value column.
				cols.add(mm.getMessage("dialogdqlquery.value"));
			}
		} else {
			cols.add(mm.getMessage("dialogdqlquery.value"));
			// A null result leaves the table with a header and no rows, and the status reads 0 of
			// 0.
			if (result != null) {
				Vector<Object> row = new Vector<Object>();
				row.add(result);
				rows.add(row);
				total = 1;
			}
		}
		resultModel.setDataVector(rows, cols);
		statusLabel.setText(mm.getMessage("dialogdqlquery.rows", String.valueOf(rows.size()), String.valueOf(total)));
	}

	private void initUI() {
		JPanel panelEast = new JPanel(new VFlowLayout());
		queryButton.setText(mm.getMessage("dialogdqlquery.query"));
		queryButton.setMnemonic('Q');
		closeButton.setText(mm.getMessage("public.close"));
		closeButton.setMnemonic('C');
		queryButton.addActionListener(this);
		closeButton.addActionListener(this);
		panelEast.add(queryButton);
		panelEast.add(closeButton);

		dqlArea.setFont(new Font("Dialog", Font.PLAIN, 14));
		dqlArea.setLineWrap(true);
		JPanel panelDql = new JPanel(new BorderLayout());
		panelDql.add(new JLabel(mm.getMessage("dialogdqlquery.dql")), BorderLayout.NORTH);
		panelDql.add(new JScrollPane(dqlArea), BorderLayout.CENTER);
		JPanel panelRows = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		panelRows.add(new JLabel(mm.getMessage("dialogdqlquery.disprows")));
		panelRows.add(rowsSpinner);
		panelDql.add(panelRows, BorderLayout.SOUTH);

		JPanel panelResult = new JPanel(new BorderLayout());
		panelResult.add(new JScrollPane(resultTable), BorderLayout.CENTER);
		panelResult.add(statusLabel, BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panelDql, panelResult);
		// The query text gets the top 200 pixels, and the results take the rest.
		split.setDividerLocation(200);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);
		// The window's own close does nothing by itself and goes through close via the listener
		// below.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == queryButton) {
			// Query leaves the dialog open, so the query can be edited and run again.
			query();
		} else if (e.getSource() == closeButton) {
			close();
		}
	}
}
