/*
 * Adds a tab to the options dialog inherited from DialogOptionsSE for picking an XML configuration
 * file path. The text field is filled from ConfigOptions.sQvsConfigFile when the tab is built and
 * written back to it in saveCustom, after the superclass's own saving has run.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 设置选项，EE扩展部分
 *
 */
public class DialogOptionsEE extends DialogOptionsSE {
	private static final long serialVersionUID = 1L;

	// 配置文件标签
	private JLabel qvsConfigLabel = new JLabel(
			mm.getMessage("dialogoptions.qvsconfigfile"));

	// 配置文件
	private JTextField qvsConfigField = new JTextField();

	// 选择按钮
	private JButton selectButton = new JButton(mm.getMessage("dialogoptions.select"));

	/**
	 * 构造函数
	 */
	public DialogOptionsEE() {
		// This runs after the DialogOptionsSE constructor has finished, so initEE adds its tab to
		// the tabMain that constructor set up.
		try {
			initEE();
		} catch (Exception ex) {
			GM.showException(this, ex);
		}
	}

	/**
	 * 初始化，设置选项构造窗口
	 */
	protected void initEE() {
		JPanel jPQVS = new JPanel(new GridBagLayout());
		jPQVS.add(qvsConfigLabel, GM.getGBC(0, 0));
		jPQVS.add(qvsConfigField, GM.getGBC(0, 1, true));
		jPQVS.add(selectButton, GM.getGBC(0, 2));
		jPQVS.add(new JPanel(), GM.getGBC(5, 0, false, true));
		tabMain.add(jPQVS, mm.getMessage("dialogoptions.panel3"));
		qvsConfigLabel.setForeground(Color.BLUE);
		// If the file dialog returns null, for example because it was cancelled, the field keeps
		// its current path.
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = GM.dialogSelectFile(DialogOptionsEE.this, "xml");// 打开文件选择窗口，返回一个文件
				if (f != null)
					qvsConfigField.setText(f.getAbsolutePath());
			}
		});
		qvsConfigField.setText(ConfigOptions.sQvsConfigFile);
	}

	/**
	 * 执行保存，扩展方法
	 */
	protected void saveCustom() {
		// The superclass saves its own options first; only then is the typed path copied into
		// ConfigOptions, with no check that the file exists.
		super.saveCustom();
		ConfigOptions.sQvsConfigFile = qvsConfigField.getText();
	}
}
