/*
 * Extends the options dialog with notice checkboxes, optional Excel add-in settings and a
 * read-only serial number field whose button opens a serial-number dialog. The constructor runs
 * initSE after the superclass has built jPIdeOpt, ideOptLayout and panelEnv.panelFile, then adds
 * these controls to them and loads their state from ConfigOptions and GV.config. saveCustom writes
 * the same values back. Any Exception thrown while setting up is shown through GM.showException
 * instead of leaving the constructor, while an Error still propagates.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogOptionsSE extends DialogOptions {
	private static final long serialVersionUID = 1L;

	protected JCheckBox jCBFuncNotice = new JCheckBox(mm.getMessage("dialogoptions.funcnotice"));
	private JCheckBox noticeExpirationBox = new JCheckBox(mm.getMessage("dialogoptions.noticenearexp"));
	private JTextField serialNoText = new JTextField();
	private JButton serialNoButton = new JButton(mm.getMessage("dialogoptions.set"));
	private JCheckBox autoExcelServerBox = new JCheckBox(IdeSplMessage.get().getMessage("dialogoptions.autoexcelserver"));
	private JLabel excelAddinTypeLabel = null;
	private JComboBoxEx excelAddinTypeBox = null;

	public DialogOptionsSE() {
		super();
		try {
			initSE();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	protected boolean isExtEnabled() {
		// The extension switch is off only when the active product id equals 4.
		return GMSplSE.getActiveProductId() != 4;
	}

	protected void initSE() {
		try {
			// The grid grows from 6 to 7 rows only when the auto Excel server box is also added.
			ideOptLayout.setRows(6);
			jPIdeOpt.add(jCBFuncNotice);
			jPIdeOpt.add(noticeExpirationBox);
			if (GMSplSE.isOfficeAddinEnabled()) {
				ideOptLayout.setRows(7);
				jPIdeOpt.add(autoExcelServerBox);
				if (GMSplSE.isExcelXllEnabled()) {
					excelAddinTypeLabel = new JLabel(mm.getMessage("dialogoptions.exceladdintype"));
					excelAddinTypeBox = new JComboBoxEx();
					JPanel jPExcelAddinType = new JPanel(new GridBagLayout());
					jPExcelAddinType.add(excelAddinTypeLabel, GM.getGBC(0, 0, false, false, 5, 0));
					jPExcelAddinType.add(excelAddinTypeBox, GM.getGBC(0, 1, true, false, 8, 0));
					Vector<String> vs = new Vector<String>();
					vs.add(mm.getMessage("dialogoptions.excelxll"));
					vs.add(mm.getMessage("dialogoptions.officeaddin"));
					// Index 0 is XLL and index 1 is Office add-in; saveCustom relies on this order
					// when it reads the selected index.
					excelAddinTypeBox.x_setData(vs, vs);
					// The Office add-in entry is selected only when the config explicitly turns XLL off
					excelAddinTypeBox.setSelectedIndex(ConfigOptions.bExcelXllType == null || ConfigOptions.bExcelXllType ? 0 : 1);
					jPIdeOpt.add(jPExcelAddinType);
				}
			}

			jCBFuncNotice.setSelected(ConfigOptions.bFuncNotice);
			noticeExpirationBox.setSelected(ConfigOptions.bNoticeExpiration);
			// This box is loaded and saved even when it was never added to the panel, so its
			// config value is carried through unchanged.
			autoExcelServerBox.setSelected(ConfigOptions.bAutoExcelServer);
			serialNoText.setText(GV.config.getRalbetixSerialNo());
			// The field can only be changed through the serial-number dialog opened by the button
			// below.
			serialNoText.setEditable(false);
			autoExcelServerBox.setForeground(Color.blue);

			JPanel panelFile = panelEnv.panelFile;
			panelFile.add(new JLabel(IdeCommonMessage.get().getMessage("dialogserialno.title")), GM.getGBC(0, 1));
			panelFile.add(serialNoText, GM.getGBC(0, 2, true));
			panelFile.add(serialNoButton, GM.getGBC(0, 3));
			serialNoButton.addActionListener(new ActionListener() {
				/**
				 * 序列号录入
				 */
				public void actionPerformed(ActionEvent e) {
					try {
					    ImageIcon ii = GMSpl.getLogoImage(true);
					    DialogSerialNo dsn = new DialogSerialNo(DialogOptionsSE.this, serialNoText.getText(), null, ii == null ? null : ii.getImage()) {
					        public void updateSerialNo(String str) throws Exception {
					            GMSplSE.updateSerialNo(str);
					        }

					        public String getDownloadUrl() {
					        	return GMSplSE.getDownloadUrl();
					        }
					    };

					    dsn.setVisible(true);
					    // The field changes only when the dialog reports option 0, and the new
					    // value is stored only later, when saveCustom runs.
					    if (dsn.getOption() == 0) {
					    	serialNoText.setText(dsn.getSerialNo());
					    }
					} catch (Throwable t) {
						// actionPerformed cannot declare checked exceptions, so rethrow passes any
						// throwable on unchanged instead of wrapping it.
						throw rethrow(t);
					}
				}
		    });
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	protected void saveCustom() {
		ConfigOptions.bFuncNotice = jCBFuncNotice.isSelected();
		ConfigOptions.bNoticeExpiration = noticeExpirationBox.isSelected();
		GV.config.setRalbetixSerialNo(serialNoText.getText());
		ConfigOptions.bAutoExcelServer = autoExcelServerBox.isSelected();
		// The combo box exists only when both the Office add-in and XLL checks passed; otherwise
		// bExcelXllType keeps its previous value, which may be null.
		if (excelAddinTypeBox != null) {
			ConfigOptions.bExcelXllType = excelAddinTypeBox.getSelectedIndex() == 0;
		}
	}

	/**
	 * Package-level accessor that lets SerialNoActionListener read and update the private serial
	 * number field.
	 */
	static JTextField getSerialNoText(DialogOptionsSE dialog) {
		return dialog.serialNoText;
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so no checked exception has to be
		// declared; the cast has no effect at run time, and the original throwable is thrown as
		// is.
		throw (T) thrown;
	}

}
