/*
 * Builds a format-picking panel from a list of value kinds, a list of sample patterns for the
 * chosen kind, a text field for the pattern and a live preview. Picking a kind refills the sample
 * list, and picking or double-clicking a sample copies it into the text field. Every change of
 * that text redraws the preview. The kind decides how the pattern is read: with DecimalFormat for
 * numbers, and with SimpleDateFormat for the other kinds. setFormat goes the other way, choosing
 * the kind, and the sample when one matches, for a given pattern.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

/**
 * Chooses a display format: a kind of value on the left, its sample formats on the right, and the
 * format itself, which can also be typed. A preview shows a value in the format.
 */
public class PanelFormat extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * Indexes into both SAMPLES and jListType; the kind names in the list are given in the same
	 * order.
	 */
	private static final byte TYPE_NUMBER = 0, TYPE_DATE = 1, TYPE_TIME = 2, TYPE_DATETIME = 3;

	/**
	 * One row of sample patterns per kind, ordered as the TYPE constants.
	 */
	private static final String[][] SAMPLES = new String[][] { { "0", "0.00", "#,##0", "#,##0.00", "0%", "0.00%" },
			{ "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "yyyy-MM", "yyyy" }, { "HH:mm:ss", "HH:mm", "hh:mm:ss a" },
			{ "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm", "MM/dd/yyyy HH:mm:ss" } };

	private JList jListType = new JList();

	private JList jListSample = new JList();

	private DefaultListModel sampleModel = new DefaultListModel();

	private JTextField formatField = new JTextField();

	private JLabel previewLabel = new JLabel(" ");

	public PanelFormat() {
		setLayout(new BorderLayout());
		jListType.setListData(new String[] { mm.getMessage("panelformat.number"), mm.getMessage("panelformat.date"),
				mm.getMessage("panelformat.time"), mm.getMessage("panelformat.datetime") });
		jListType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListSample.setModel(sampleModel);
		jListSample.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListType.addListSelectionListener(new PanelFormat_jListType_listSelectionAdapter(this));
		jListSample.addListSelectionListener(new PanelFormat_jListSample_listSelectionAdapter(this));
		jListSample.addMouseListener(new PanelFormat_jListSample_mouseAdapter(this));

		JPanel panelLists = new JPanel(new GridLayout(1, 2, 5, 5));
		JPanel panelType = new JPanel(new BorderLayout());
		panelType.add(new JLabel(mm.getMessage("panelformat.type")), BorderLayout.NORTH);
		panelType.add(new JScrollPane(jListType), BorderLayout.CENTER);
		JPanel panelSample = new JPanel(new BorderLayout());
		panelSample.add(new JLabel(mm.getMessage("panelformat.sample")), BorderLayout.NORTH);
		panelSample.add(new JScrollPane(jListSample), BorderLayout.CENTER);
		panelLists.add(panelType);
		panelLists.add(panelSample);

		JPanel panelFormat = new JPanel(new GridBagLayout());
		panelFormat.add(new JLabel(mm.getMessage("panelformat.format")), GMDql.getGBC(1, 1));
		panelFormat.add(formatField, GMDql.getGBC(1, 2, true));
		panelFormat.add(new JLabel(mm.getMessage("panelformat.preview")), GMDql.getGBC(2, 1));
		panelFormat.add(previewLabel, GMDql.getGBC(2, 2, true));

		add(panelLists, BorderLayout.CENTER);
		add(panelFormat, BorderLayout.SOUTH);
		formatField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				preview();
			}

			public void removeUpdate(DocumentEvent e) {
				preview();
			}

			public void changedUpdate(DocumentEvent e) {
				preview();
			}
		});
		// Selecting the first kind after the listeners are attached fills the sample list with the
		// number samples at start-up.
		jListType.setSelectedIndex(TYPE_NUMBER);
	}

	public String getFormat() {
		String f = formatField.getText();
		// A blank or whitespace-only pattern counts as no format and gives null; otherwise the
		// text is returned untrimmed.
		return f == null || f.trim().length() == 0 ? null : f;
	}

	/**
	 * Shows the format and selects its kind.
	 */
	public void setFormat(String format) {
		formatField.setText(format == null ? "" : format);
		if (format == null) {
			return;
		}
		for (int t = 0; t < SAMPLES.length; t++) {
			for (int s = 0; s < SAMPLES[t].length; s++) {
				// An exact match selects both the kind and the sample. Selecting the kind first
				// refills the sample list, so the sample index then points into the right row.
				if (SAMPLES[t][s].equals(format)) {
					jListType.setSelectedIndex(t);
					jListSample.setSelectedIndex(s);
					formatField.setText(format);
					return;
				}
			}
		}
		// When no sample matches, the kind is guessed from the letters. "dd.MM.yyyy HH:mm" has 'y'
		// and 'H', so it is date-time, and "mm:ss" is time. "#,##0.000" has none of these letters,
		// so the kind stays as it was.
		if (format.indexOf('y') >= 0 || format.indexOf('d') >= 0) {
			jListType.setSelectedIndex(format.indexOf('H') >= 0 || format.indexOf('h') >= 0 ? TYPE_DATETIME : TYPE_DATE);
		} else if (format.indexOf('H') >= 0 || format.indexOf('m') >= 0) {
			jListType.setSelectedIndex(TYPE_TIME);
		}
		// The text is written again so that the field ends up holding the given pattern after the
		// selection listeners have run.
		formatField.setText(format);
	}

	void jListType_valueChanged(ListSelectionEvent e) {
		// Events fired while the selection is still adjusting are skipped, so the list is refilled
		// once per pick.
		if (e.getValueIsAdjusting()) {
			return;
		}
		int type = jListType.getSelectedIndex();
		// The samples are cleared even when no kind is selected, which leaves the sample list
		// empty.
		sampleModel.clear();
		if (type < 0) {
			return;
		}
		for (int i = 0; i < SAMPLES[type].length; i++) {
			sampleModel.addElement(SAMPLES[type][i]);
		}
		// Only the reading of the pattern changes here, so the preview is redrawn without touching
		// the text.
		preview();
	}

	void jListSample_valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		Object sample = jListSample.getSelectedValue();
		// Clearing the model fires this listener with no selection, and the null check keeps the
		// typed text in that case.
		if (sample != null) {
			formatField.setText(sample.toString());
		}
	}

	/**
	 * A double click takes the sample even when it was selected already.
	 */
	void jListSample_mouseClicked(MouseEvent e) {
		// A single click is already handled by the selection listener, so only double clicks act
		// here.
		if (e.getClickCount() == 2) {
			Object sample = jListSample.getSelectedValue();
			if (sample != null) {
				formatField.setText(sample.toString());
			}
		}
	}

	private void preview() {
		String format = getFormat();
		if (format == null) {
			// A space rather than "" keeps the label's height.
			previewLabel.setText(" ");
			return;
		}
		try {
			int type = jListType.getSelectedIndex();
			// With no kind selected, the pattern is read as a number. For example, "#,##0.00"
			// shows 12345.678 as "12,345.68", and "0%" shows it as "1234568%".
			if (type == TYPE_NUMBER || type < 0) {
				previewLabel.setText(new DecimalFormat(format).format(12345.678));
			} else {
				// Date, time and date-time patterns are all previewed on the current moment.
				previewLabel.setText(new SimpleDateFormat(format).format(new Date()));
			}
		} catch (Exception ex) {
			// A pattern the formatter rejects shows the invalid-format message instead of a
			// preview.
			previewLabel.setText(mm.getMessage("panelformat.invalid"));
		}
	}
}
