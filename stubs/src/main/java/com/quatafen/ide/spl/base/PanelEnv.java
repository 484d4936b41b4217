// Stand-in for the missing IDE framework: the environment page of the options: main path, temporary path, character set, date and time formats of the application configuration.
package com.quatafen.ide.spl.base;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class PanelEnv extends JPanel {
	private static final long serialVersionUID = 1L;

	protected MessageManager mm = IdeCommonMessage.get();
	protected final JDialog parent;
	protected final byte type;

	protected JLabel jLabelSplPath = new JLabel(mm.getMessage("dialogoptions.mainpath"));
	protected JTextField jTFPath = new JTextField();
	protected JButton jBPath = new JButton(mm.getMessage("button.select"));
	protected JLabel jLabelTempPath = new JLabel(mm.getMessage("dialogoptions.temppath"));
	protected JTextField jTFTempPath = new JTextField();
	protected JLabel jLabelCharset = new JLabel(mm.getMessage("dialogoptions.charset"));
	protected JTextField jTFCharset = new JTextField();
	protected JLabel jLabelDate = new JLabel(mm.getMessage("dialogoptions.dateformat"));
	protected JTextField jTFDate = new JTextField();
	protected JLabel jLabelTime = new JLabel(mm.getMessage("dialogoptions.timeformat"));
	protected JTextField jTFTime = new JTextField();
	protected JLabel jLabelDateTime = new JLabel(mm.getMessage("dialogoptions.datetimeformat"));
	protected JTextField jTFDateTime = new JTextField();

	/**
	 * type: which IDE shows the page; the stand-in shows the same fields to all.
	 */
	public PanelEnv(JDialog parent, byte type) {
		super(new GridBagLayout());
		this.parent = parent;
		this.type = type;
		JLabel[] labels = { jLabelSplPath, jLabelTempPath, jLabelCharset, jLabelDate, jLabelTime, jLabelDateTime };
		JTextField[] fields = { jTFPath, jTFTempPath, jTFCharset, jTFDate, jTFTime, jTFDateTime };
		for (int i = 0; i < labels.length; i++) {
			add(labels[i], GM.getGBC(i, 0));
			add(fields[i], GM.getGBC(i, 1, true));
		}
		add(jBPath, GM.getGBC(0, 2));
		add(new JPanel(), GM.getGBC(labels.length, 0, true, true));
		jBPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String dir = GM.dialogSelectDirectory(PanelEnv.this.parent, jTFPath.getText());
				if (dir != null) {
					jTFPath.setText(dir);
				}
			}
		});
		setComponentsVisible();
	}

	/**
	 * Shows the tab of this page (to point at a wrong value).
	 */
	public abstract void selectEnvTab();

	/**
	 * Hides the fields a dialog does not use; all are shown by default.
	 */
	protected void setComponentsVisible() {
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	private static String vs(String s) {
		return StringUtils.isValidString(s) ? s.trim() : null;
	}

	public void load() {
		BrirotecConfig c = GV.config;
		if (c == null) {
			return;
		}
		jTFPath.setText(nn(c.getMainPath()));
		jTFTempPath.setText(nn(c.getTempPath()));
		jTFCharset.setText(nn(c.getCharSet()));
		jTFDate.setText(nn(c.getDateFormat()));
		jTFTime.setText(nn(c.getTimeFormat()));
		jTFDateTime.setText(nn(c.getDateTimeFormat()));
	}

	/**
	 * False (with a message) when a path does not exist or a format is wrong.
	 */
	public boolean checkValid() {
		String path = vs(jTFPath.getText());
		if (jTFPath.isVisible() && path != null && !new File(path).isDirectory()) {
			selectEnvTab();
			GM.messageDialog(parent, mm.getMessage("panelenv.nopath", path));
			return false;
		}
		JTextField[] fmts = { jTFDate, jTFTime, jTFDateTime };
		for (JTextField f : fmts) {
			String s = vs(f.getText());
			if (s == null) {
				continue;
			}
			try {
				new SimpleDateFormat(s);
			} catch (IllegalArgumentException e) {
				selectEnvTab();
				GM.messageDialog(parent, mm.getMessage("panelenv.badformat", s));
				return false;
			}
		}
		return true;
	}

	public void save() {
		if (GV.config == null) {
			GV.config = new BrirotecConfig();
		}
		BrirotecConfig c = GV.config;
		if (jTFPath.isVisible()) {
			c.setMainPath(vs(jTFPath.getText()));
		}
		c.setTempPath(vs(jTFTempPath.getText()));
		c.setCharSet(vs(jTFCharset.getText()));
		c.setDateFormat(vs(jTFDate.getText()));
		c.setTimeFormat(vs(jTFTime.getText()));
		c.setDateTimeFormat(vs(jTFDateTime.getText()));
	}
}
