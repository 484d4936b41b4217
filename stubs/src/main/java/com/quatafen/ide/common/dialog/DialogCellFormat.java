// Stand-in for the missing IDE framework: edits a display format (such as yyyy-MM-dd or #,##0.00), with a list of common ones.
package com.quatafen.ide.common.dialog;

import com.quatafen.ide.common.GV;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogCellFormat extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final String[] FORMATS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss", "yyyy/MM/dd", "#0",
			"#,##0", "#0.00", "#,##0.00", "0.00%" };

	private JTextField jTFFormat = new JTextField();
	private JList<String> list = new JList<String>(FORMATS);

	public DialogCellFormat() {
		super(GV.appFrame, null, 360, 300);
		setTitle(mm.getMessage("dialogcellformat.title"));
		panelCenter.add(jTFFormat, BorderLayout.NORTH);
		panelCenter.add(new JScrollPane(list), BorderLayout.CENTER);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (list.getSelectedValue() != null) {
					jTFFormat.setText(list.getSelectedValue());
				}
			}
		});
	}

	public void setFormat(String format) {
		jTFFormat.setText(format);
	}

	public String getFormat() {
		return jTFFormat.getText();
	}
}
