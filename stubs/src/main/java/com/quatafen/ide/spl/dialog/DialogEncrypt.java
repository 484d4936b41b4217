// Stand-in for the missing IDE framework: writes an encrypted copy of a script file (a password is needed to open it).
package com.quatafen.ide.spl.dialog;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.util.CellSetUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class DialogEncrypt extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final JTextField jTFSrc = new JTextField();
	private final JTextField jTFDest = new JTextField();
	private final JPasswordField jPFPwd = new JPasswordField();

	public DialogEncrypt() {
		super(GV.appFrame, null, 480, 200);
		setTitle(mm.getMessage("dialogencrypt.title"));
		JPanel p = new JPanel(new GridBagLayout());
		JButton jBSrc = new JButton(mm.getMessage("button.select"));
		JButton jBDest = new JButton(mm.getMessage("button.select"));
		p.add(new JLabel(mm.getMessage("dialogencrypt.src")), GM.getGBC(0, 0));
		p.add(jTFSrc, GM.getGBC(0, 1, true));
		p.add(jBSrc, GM.getGBC(0, 2));
		p.add(new JLabel(mm.getMessage("dialogencrypt.dest")), GM.getGBC(1, 0));
		p.add(jTFDest, GM.getGBC(1, 1, true));
		p.add(jBDest, GM.getGBC(1, 2));
		p.add(new JLabel(mm.getMessage("dialogencrypt.password")), GM.getGBC(2, 0));
		p.add(jPFPwd, GM.getGBC(2, 1, true));
		panelCenter.add(p);
		jBSrc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = GM.dialogSelectFile(DialogEncrypt.this, "splx");
				if (f != null) {
					jTFSrc.setText(f.getAbsolutePath());
				}
			}
		});
		jBDest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = GM.dialogSelectFile(DialogEncrypt.this, "splx", true);
				if (f != null) {
					jTFDest.setText(f.getAbsolutePath());
				}
			}
		});
	}

	protected boolean okAction(ActionEvent e) {
		String src = jTFSrc.getText().trim();
		String dest = jTFDest.getText().trim();
		String pwd = new String(jPFPwd.getPassword());
		if (!new File(src).isFile() || !StringUtils.isValidString(dest) || pwd.length() == 0) {
			GM.messageDialog(this, mm.getMessage("dialogencrypt.input"));
			return false;
		}
		try {
			InputStream in = new FileInputStream(src);
			PgmCellSet cs;
			try {
				cs = CellSetUtil.readPgmCellSet(in);
			} finally {
				in.close();
			}
			CellSetUtil.writePgmCellSet(dest, cs, pwd);
			return true;
		} catch (Exception ex) {
			GM.showException(this, ex);
			return false;
		}
	}
}
