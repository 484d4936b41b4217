/*
 * Extends the shared options dialog with a function-notice checkbox, an expiry-notice checkbox and
 * a read-only serial-number field with a Set button. initSE adds them to panels that the
 * superclass constructor has already built, and saveCustom copies all three values back into
 * ConfigOptions and GV.config. The serial field changes only through
 * DialogOptionsSESerialNoAction, which reaches it through getSerialNoField.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.GMSplSE;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 标准版本配置类
 * 
 */
public class DialogOptionsSE extends DialogOptions{
	private static final long serialVersionUID = 1L;
	
	protected JCheckBox jCBFuncNotice = new JCheckBox(
			mm.getMessage("dialogoptions.funcnotice"));
	private JCheckBox jCBNoticeExp = new JCheckBox(
			IdeCommonMessage.get().getMessage("dialogoptions.noticenearexp"));

	/**
	 * Not editable, so its text changes only when the serial-number dialog confirms a new value.
	 */
	private JTextField txtSerialNo = new JTextField();
	private JButton btnSetSerialNo = new JButton(IdeCommonMessage.get().getMessage("dialogoptions.set"));
	
	/**
	 * 构造函数
	 */
	public DialogOptionsSE() {
		super();
		// Errors in this extra setup are shown through GM.showException rather than thrown, so the
		// dialog still opens.
		try {
			initSE();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	protected boolean isExtEnabled() {
		// Extended options are turned off only when the active product id equals 4.
		return GMSplSE.getActiveProductId() != 4;
	}

	protected void initSE() {
		// The row count has to cover the base options plus the two checkboxes appended below.
		ideOptLayout.setRows(6);
		jPIdeOpt.add(jCBFuncNotice);
		jCBFuncNotice.setSelected(ConfigOptions.bFuncNotice);

		jPIdeOpt.add(jCBNoticeExp);
		jCBNoticeExp.setSelected(ConfigOptions.bNoticeExpiration);
		
		txtSerialNo.setText(GV.config.getRalbetixSerialNo());
		txtSerialNo.setEditable(false);
		// The label, the field and the Set button go into the environment tab's file panel in that
		// order; only the field's constraint takes the extra true flag.
		JPanel panelFile = panelEnv.panelFile;
		panelFile.add(new JLabel(
				IdeCommonMessage.get().getMessage("dialogserialno.title")), GM
				.getGBC(0, 1));
		panelFile.add(txtSerialNo, GM.getGBC(0, 2, true));
		panelFile.add(btnSetSerialNo, GM.getGBC(0, 3));
		btnSetSerialNo.addActionListener(new DialogOptionsSESerialNoAction(this));

	}

	protected void saveCustom() {
		ConfigOptions.bFuncNotice = jCBFuncNotice.isSelected();
		ConfigOptions.bNoticeExpiration = jCBNoticeExp.isSelected();
		// Saves whatever the field shows: either the loaded value or one confirmed in the
		// serial-number dialog.
		GV.config.setRalbetixSerialNo(txtSerialNo.getText());
	}

	/**
	 * Static and package-private so the listener class in this package can read and write the
	 * private field.
	 */
	static JTextField getSerialNoField(DialogOptionsSE se) {
		return se.txtSerialNo;
	}
}
