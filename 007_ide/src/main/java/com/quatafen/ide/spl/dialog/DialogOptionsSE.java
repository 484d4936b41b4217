/*
 * Builds the edition-specific part of the options dialog and writes its choices back to
 * ConfigOptions. The constructor runs initSE, which adds notice checkboxes, a math-library
 * checkbox on desktop builds and Office add-in controls when they are enabled, grows the option
 * grid's row count to fit, and then loads each control from ConfigOptions. saveCustom does the
 * reverse: it copies control state into ConfigOptions and, on desktop builds, edits the shared
 * import-library list in GV.config.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.GVSplSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 专业版环境选项对话框
 *
 */
public class DialogOptionsSE extends DialogOptions {
	/**
	 * 版本号
	 */
	private static final long serialVersionUID = 1L;

	private static final String EXTLIB_NAME = "extlib";

	private static final String ZIP_NAME = "ZipCli";

	private static final String MATH_NAME = "MathCli";

	/**
	 * Field initializers have already created the checkboxes when this body runs, so initSE can
	 * use them; any exception is shown to the user instead of escaping the constructor.
	 */
	public DialogOptionsSE() {
		try {
			initSE();
		} catch (Exception ex) {
			GM.showException(this, ex);
		}
	}

	protected boolean isExtEnabled() {
		// Returns false only when the active product id equals 4, and true for every other id.
		if (GMSplSE.getActiveProductId() == 4) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 处理专业版界面
	 */
	protected void initSE() {
		// Rows grow with each optional control: 6 by default, 7 on desktop, and one more when the
		// Office add-in is enabled, so a desktop build with the add-in ends at 8.
		ideOptLayout.setRows(6);
		jPIdeOpt.add(jCBFuncNotice);
		jPIdeOpt.add(jCBNoticeNearExp);
		int rowCount = 6;
		if (GVSplSE.isDesktop) {
			ideOptLayout.setRows(7);
			rowCount = 7;
			jPIdeOpt.add(jCBMathExtlib);
			// The empty panel fills the grid cell beside the math checkbox.
			jPIdeOpt.add(new JPanel());
		}
		if (GMSplSE.isOfficeAddinEnabled()) {
			ideOptLayout.setRows(rowCount + 1);
			jPIdeOpt.add(jCBAutoExcelServer);

			if (GMSplSE.isExcelXllEnabled()) {
				// The add-in type selector exists only when both the Office add-in and the XLL
				// option are enabled; otherwise jCBExcelAddinType stays null, and saveCustom
				// relies on that.
				jLExcelAddinType = new JLabel(mm
						.getMessage("dialogoptions.exceladdintype"));
				jCBExcelAddinType = new JComboBoxEx();

				JPanel jPExcelAddinType = new JPanel(new GridBagLayout());
				jPExcelAddinType.add(jLExcelAddinType, GM.getGBC(0, 0, false,
						false, 5, 0));
				jPExcelAddinType.add(jCBExcelAddinType, GM.getGBC(0, 1, true,
						false, 8, 0));

				Vector<String> excelAddinTypes = new Vector<String>();
				excelAddinTypes.add(mm.getMessage("dialogoptions.excelxll"));
				excelAddinTypes.add(mm.getMessage("dialogoptions.officeaddin"));
				jCBExcelAddinType.x_setData(excelAddinTypes, excelAddinTypes);
				// A null setting counts as the XLL type. The null test comes first so an unset
				// Boolean is never unboxed, and index 0 is chosen; only an explicit false selects
				// index 1.
				jCBExcelAddinType.setSelectedIndex(ConfigOptions.bExcelXllType == null
						|| ConfigOptions.bExcelXllType ? 0
						: 1);
				jPIdeOpt.add(jPExcelAddinType);
			}
		}

		jCBFuncNotice.setSelected(ConfigOptions.bFuncNotice);
		jCBNoticeNearExp.setSelected(ConfigOptions.bNoticeExpiration);
		jCBAutoExcelServer.setSelected(ConfigOptions.bAutoExcelServer);
		jCBMathExtlib.setSelected(ConfigOptions.bLoadMathExtlib);
		jCBAutoExcelServer.setForeground(GM.getBlueColor());
		jCBMathExtlib.setForeground(GM.getBlueColor());
	}

	/**
	 * 设置扩展库面板是否可用
	 */
	protected boolean isExtLibsEnabled() {
		// The extension-library panel is disabled on desktop builds, where saveCustom handles
		// ZipCli and MathCli itself.
		if (GVSplSE.isDesktop) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 保存专业版对设置选项的修改
	 */
	protected void saveCustom() {
		ConfigOptions.bFuncNotice = jCBFuncNotice.isSelected();
		ConfigOptions.bNoticeExpiration = jCBNoticeNearExp.isSelected();
		ConfigOptions.bAutoExcelServer = jCBAutoExcelServer.isSelected();
		ConfigOptions.bLoadMathExtlib = jCBMathExtlib.isSelected();
		// Skipped when the selector was never built, which leaves the stored add-in type
		// unchanged.
		if (jCBExcelAddinType != null) {
			ConfigOptions.bExcelXllType = (jCBExcelAddinType.getSelectedIndex() == 0);
		}

		// Both branches point the library path at the absolute extlib folder, create and register
		// an empty import list if none exists, and list ZipCli exactly once through the contains
		// check; they differ only in whether MathCli is added or removed.
		if (GVSplSE.isDesktop) {
			if (ConfigOptions.bLoadMathExtlib) {
				// 加载Zip和Math扩展类库
				String extlibPath = getExtlibPath();
				GV.config.setExtLibsPath(extlibPath);
				List<String> extLibs = GV.config.getImportLibs();
				if (extLibs == null) {
					extLibs = new ArrayList<String>();
					GV.config.setImportLibs(extLibs);
				}
				if (!extLibs.contains(ZIP_NAME)) {
					extLibs.add(ZIP_NAME);
				}
				if (!extLibs.contains(MATH_NAME)) {
					extLibs.add(MATH_NAME);
				}
			} else {
				// 只加载Zip扩展类库，不加载Math扩展类库
				String extlibPath = getExtlibPath();
				GV.config.setExtLibsPath(extlibPath);
				List<String> extLibs = GV.config.getImportLibs();
				if (extLibs == null) {
					extLibs = new ArrayList<String>();
					GV.config.setImportLibs(extLibs);
				}
				if (!extLibs.contains(ZIP_NAME)) {
					extLibs.add(ZIP_NAME);
				}
				if (extLibs.contains(MATH_NAME)) {
					extLibs.remove(MATH_NAME);
				}
			}
		}
	}

	/**
	 * 获得扩展类库路径
	 * 
	 * @return String 扩展类库路径
	 */
	private String getExtlibPath() {
		return GM.getAbsolutePath(EXTLIB_NAME);
	}

	protected JCheckBox jCBFuncNotice = new JCheckBox(mm
			.getMessage("dialogoptions.funcnotice"));
	private JCheckBox jCBNoticeNearExp = new JCheckBox(mm
			.getMessage("dialogoptions.noticenearexp"));
	private JCheckBox jCBAutoExcelServer = new JCheckBox(IdeSplMessage.get()
			.getMessage("dialogoptions.autoexcelserver"));
	private JLabel jLExcelAddinType = null; // office加载项名称
	private JComboBoxEx jCBExcelAddinType = null; // office加载项名称下拉框
	private JCheckBox jCBMathExtlib = new JCheckBox(IdeSplSEMessage.get()
			.getMessage("dialogoptions.mathextlib"));
}
