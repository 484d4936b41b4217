/*
 * Swing panel for editing the settings of a DataMaintenanceTable: file and data path, key columns,
 * script paths, update mode, periods, zone layers and block sizes. setDataMaintenanceTable copies
 * an object into the widgets, and getDataMaintenanceTable writes the widget values back into that
 * same object, so the setter must run first. Listeners wired in initComponents send user edits to
 * onDataChanged, which calls the abstract isDataChanged unless settingData is raised during a
 * load. refreshFields reads column names from the chosen file to fill the time-field and
 * delete-key combos. The update*State methods keep dependent widgets enabled or switched to match
 * the radio and period choices.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.metadata.DataMaintenanceTable;
import com.quatafen.dw.ComTable;
import com.quatafen.dw.PhyTable;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.dialog.DialogSelectNames;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.vdb.commonvdb.GM;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 数据维护表属性界面
 *
 */
public abstract class PanelDataMaintenanceTable extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * 消息管理器
     */
    private MessageManager message = IdeDqlMessage.get();
	/**
	 * 数据维护表
	 */
	private DataMaintenanceTable dataMaintenanceTable;
	/**
	 * 表列名
	 */
	private Vector<String> fieldNames = null;
	
	/**
	 * 正在设置数据
	 */
	private boolean settingData = true;

	/**
	 * 文件名标签
	 */
	private JLabel fileNameLabel = new JLabel(message.getMessage("paneldatamaintenancetable.filename"));;
	/**
	 * 文件名字段
	 */
	private JTextField fileNameField = new JTextField();
	/**
	 * 文件名选择按钮
	 */
	private JButton fileNameButton = new JButton(message.getMessage("public.select"));
	
	/**
	 * 数据目录标签
	 */
	private JLabel dataPathLabel = new JLabel(message.getMessage("paneldatamaintenancetable.datapath"));
	/**
	 * 数据目录字段
	 */
	private JTextField dataPathField = new JTextField();
	/**
	 * 数据目录选择按钮
	 */
	private JButton dataPathButton = new JButton(message.getMessage("public.select"));
	
	/**
	 * 主键列名标签
	 */
	private JLabel dimKeyLabel = new JLabel(message.getMessage("paneldatamaintenancetable.dimkey"));
	/**
	 * 主键列名字段
	 */
	private JTextField dimKeyField = new JTextField();
	/**
	 * 主键列名选择按钮
	 */
	private JButton dimKeyButton = new JButton(message.getMessage("public.select"));

	/**
	 * 时间列名标签
	 */
	private JLabel timeFieldLabel = new JLabel(message.getMessage("paneldatamaintenancetable.timefield"));
	/**
	 * 时间列名字段
	 */
	private JComboBoxEx timeFieldCombo = new JComboBoxEx();

	/**
	 * 选择字段列名标签
	 */
	private JLabel otherFieldsLabel = new JLabel(message.getMessage("paneldatamaintenancetable.otherfields"));
	/**
	 * 选择字段列名字段
	 */
	private JTextField otherFieldsField = new JTextField();
	
	/**
	 * 新数据脚本标签
	 */
	private JLabel newDataScriptLabel = new JLabel(message.getMessage("paneldatamaintenancetable.newdatascript"));
	/**
	 * 新数据脚本字段
	 */
	private JTextField newDataScriptField = new JTextField();
	/**
	 * 新数据脚本选择按钮
	 */
	private JButton newDataScriptButton = new JButton(message.getMessage("public.select"));
	
	/**
	 * 热数据脚本标签
	 */
	private JLabel hotDataScriptLabel = new JLabel(message.getMessage("paneldatamaintenancetable.hotdatascript"));
	/**
	 * 热数据脚本字段
	 */
	private JTextField hotDataScriptField = new JTextField();
	/**
	 * 热数据脚本选择按钮
	 */
	private JButton hotDataScriptButton = new JButton(message.getMessage("public.select"));
	

	/**
	 * 不可更新数据单选框
	 */
	private JRadioButton updateable1Radio = new JRadioButton(message.getMessage("paneldatamaintenancetable.updateable1"));
	/**
	 * 支持更新数据单选框
	 */
	private JRadioButton updateable2Radio = new JRadioButton(message.getMessage("paneldatamaintenancetable.updateable2"));
	
	/**
	 * 删除键列名标签
	 */
	private JLabel deleteKeyLabel = new JLabel(message.getMessage("paneldatamaintenancetable.deletekey"));
	/**
	 * 删除键列名字段
	 */
	private JComboBoxEx deleteKeyCombo = new JComboBoxEx();
	
	/**
	 * 混乱期周期标签
	 */
	private JLabel choasPeriodLabel = new JLabel(message.getMessage("paneldatamaintenancetable.choasperiod"));
	/**
	 * 混乱期周期字段
	 */
	private JTextField choasPeriodField = new JTextField();
	
	/**
	 * 写入周期标签
	 */
	private JLabel writePeriodLabel = new JLabel(message.getMessage("paneldatamaintenancetable.writeperiod"));
	/**
	 * 写入周期字段
	 */
	private JTextField writePeriodField = new JTextField();

	/**
	 * 单区单选框
	 */
	private JRadioButton multiZones1Radio = new JRadioButton(message.getMessage("paneldatamaintenancetable.multizones1"));
	/**
	 * 多区单选框
	 */
	private JRadioButton multiZones2Radio = new JRadioButton(message.getMessage("paneldatamaintenancetable.multizones2"));
	
	/**
	 * 写入层标签
	 */
	private JLabel writeLayerLabel = new JLabel(message.getMessage("paneldatamaintenancetable.writelayer"));
	/**
	 * 写入层字段
	 */
	private JComboBoxEx writeLayerCombo = new JComboBoxEx();
	
	/**
	 * 最高层标签
	 */
	private JLabel highestLayerLabel = new JLabel(message.getMessage("paneldatamaintenancetable.highestlayer"));
	/**
	 * 最高层字段
	 */
	private JComboBoxEx highestLayerCombo = new JComboBoxEx();
	
	/**
	 * 卡片布局用于切换单区跟多区块划分大小
	 */
	private final String cardSingleName = "CARD_SINGLE";
	/**
	 * 卡片布局用于切换单区跟多区块划分大小
	 */
	private final String cardMultiName = "CARD_MULTI";
	/**
	 * 卡片布局用于切换单区跟多区块划分大小
	 */
	private CardLayout cardLayout = new CardLayout();
	/**
	 * 卡片布局用于切换单区跟多区块划分大小
	 */
	private JPanel cardPanel = new JPanel(cardLayout);
	
	/**
	 * 块内记录数标签
	 */
	private JLabel blockSizeLabel = new JLabel(message.getMessage("paneldatamaintenancetable.blocksize"));
	/**
	 * 块内记录数字段
	 */
	private JSpinner blockSizeSpinner = new JSpinner(new SpinnerNumberModel(
					(new DataMaintenanceTable()).getBlockSize(), 1, Integer.MAX_VALUE, 1));
	
	/**
	 * 分钟层块内记录数标签
	 */
	private JLabel blockSizeMLabel = new JLabel(message.getMessage("paneldatamaintenancetable.blocksizem"));
	/**
	 * 分钟层块内记录数字段
	 */
	private JSpinner blockSizeMSpinner = new JSpinner(new SpinnerNumberModel(
					(new DataMaintenanceTable()).getBlockSizeM(), 1, Integer.MAX_VALUE, 1));
	
	/**
	 * 小时层块内记录数标签
	 */
	private JLabel blockSizeHLabel = new JLabel(message.getMessage("paneldatamaintenancetable.blocksizeh"));
	/**
	 * 小时层块内记录数字段
	 */
	private JSpinner blockSizeHSpinner = new JSpinner(new SpinnerNumberModel(
					(new DataMaintenanceTable()).getBlockSizeH(), 1, Integer.MAX_VALUE, 1));
	
	/**
	 * 天层块内记录数标签
	 */
	private JLabel blockSizeDLabel = new JLabel(message.getMessage("paneldatamaintenancetable.blocksized"));
	/**
	 * 天层块内记录数字段
	 */
	private JSpinner blockSizeDSpinner = new JSpinner(new SpinnerNumberModel(
					(new DataMaintenanceTable()).getBlockSizeD(), 1, Integer.MAX_VALUE, 1));
	
	/**
	 * 构造函数
	 */
	public PanelDataMaintenanceTable() {
		// The panel itself uses GridBagLayout; initComponents places every child by row through
		// GM.getGBC.
		super(new GridBagLayout());
		try {
			// settingData starts true, so change events fired while the widgets are built are not
			// reported; reporting only begins once setDataMaintenanceTable clears the flag.
			initComponents();
		} catch (Exception ex) {
			// A failure while building is shown in a dialog instead of being thrown, so the panel
			// can exist with only part of its widgets added.
			GMDql.showException(GV.appFrame, ex);
		}
	}
	
	/**
	 * 数据修改
	 */
	public abstract void isDataChanged();
	
	/**
	 * 设置数据
	 * 
	 * @param dmt 数据维护表
	 */
	public void setDataMaintenanceTable(DataMaintenanceTable dmt) {
		// try/finally makes sure the dependent widget states are refreshed and settingData is
		// cleared even if a getter throws; for a null dmt, the NullPointerException from
		// getFileName still propagates after the finally block runs.
		try {
			// Raised first, so the document, action and change listeners fired by the setText,
			// setSelected and setValue calls below do not report a user edit.
			settingData = true;
			dataMaintenanceTable = dmt;
			fileNameField.setText(dmt.getFileName());
			dataPathField.setText(dmt.getDataPath());
			dimKeyField.setText(dmt.getDimKey());
			// Set before refreshFields, which rebuilds this combo's items but reselects a previous
			// non-empty value, so the loaded time field survives the reload.
			timeFieldCombo.setSelectedItem(dmt.getTimeField());
			otherFieldsField.setText(dmt.getOtherFields());
			newDataScriptField.setText(dmt.getNewDataScript());
			hotDataScriptField.setText(dmt.getHotDataScript());
			// setSelected inside a ButtonGroup clears the partner radio but fires no action event,
			// so the delete-key enablement is refreshed explicitly in the finally block.
			if (dmt.isUpdateable()) {
				updateable2Radio.setSelected(true);
			} else {
				updateable1Radio.setSelected(true);
			}
			deleteKeyCombo.setSelectedItem(dmt.getDeleteKey());
			
			choasPeriodField.setText(dmt.getChoasPeriod());
			writePeriodField.setText(dmt.getWritePeriod());
			
			if (dmt.isMultiZones()) {
				multiZones2Radio.setSelected(true);
			} else {
				multiZones1Radio.setSelected(true);
			}
			
			// Both layer combos are selected by code item, matching the code lists given to
			// x_setData in initComponents, not by display text.
			writeLayerCombo.x_setSelectedCodeItem(dmt.getWriteLayer());
			highestLayerCombo.x_setSelectedCodeItem(dmt.getHighestLayer());
			
			// Only the block sizes for the active zone mode are loaded; the other spinners keep
			// their earlier values, either the DataMaintenanceTable defaults from construction or
			// the previous table's values.
			if (dmt.isMultiZones()) {
				blockSizeMSpinner.setValue(dmt.getBlockSizeM());
				blockSizeHSpinner.setValue(dmt.getBlockSizeH());
				blockSizeDSpinner.setValue(dmt.getBlockSizeD());
			} else {
				blockSizeSpinner.setValue(dmt.getBlockSize());
			}
			// Runs after the file name and data path fields are filled, because it reads the
			// column names from that file.
			refreshFields();
		} finally {
			// Needed because the programmatic radio selections above trigger none of the radio
			// action listeners that normally keep the delete-key and layer widgets in step.
			updateUpdateableState();
			updateMultiZonesState();
			// updateMultiZonesState has already switched the card; this call shows the same card
			// again, chosen from the single-zone radio.
			showBlockSizeCard();
			updateWritePeriodState();
			// Cleared last, so only edits made after the load is complete reach isDataChanged.
			settingData = false;
		}
	}

	/**
	 * 取数据维护表
	 * 
	 * @return 数据维护表
	 */
	public DataMaintenanceTable getDataMaintenanceTable() {
		// Writes into the instance given to setDataMaintenanceTable and returns it, so the
		// caller's object is changed in place; before any setter call the field is null and this
		// line throws.
		dataMaintenanceTable.setFileName(fileNameField.getText());
		dataMaintenanceTable.setDataPath(dataPathField.getText());
		dataMaintenanceTable.setDimKey(dimKeyField.getText());
		// The blank first entry built by updateFieldCombos is stored as an empty string; null only
		// comes back when the combo has no selection at all.
		dataMaintenanceTable.setTimeField(timeFieldCombo.getSelectedItem() == null ? null : (String) timeFieldCombo.getSelectedItem());
		dataMaintenanceTable.setOtherFields(otherFieldsField.getText());
		dataMaintenanceTable.setNewDataScript(newDataScriptField.getText());
		dataMaintenanceTable.setHotDataScript(hotDataScriptField.getText());
		// ButtonGroup keeps exactly one of the two radios selected, so the second radio alone
		// decides the flag.
		dataMaintenanceTable.setUpdateable(updateable2Radio.isSelected());
		// The delete key is saved even when updates are off; the disabled combo still holds its
		// value.
		dataMaintenanceTable.setDeleteKey(deleteKeyCombo.getSelectedItem() == null ? null : (String) deleteKeyCombo.getSelectedItem());
		
		// Both periods are stored as raw text; only isValidData checks that they parse as
		// integers.
		dataMaintenanceTable.setChoasPeriod(choasPeriodField.getText());		
		dataMaintenanceTable.setWritePeriod(writePeriodField.getText());
		
		// Layer values below are saved whatever the zone mode, because the disabled combos keep
		// their selection.
		dataMaintenanceTable.setMultiZones(multiZones2Radio.isSelected());
		Object writeLayer = writeLayerCombo.x_getSelectedItem();
		dataMaintenanceTable.setWriteLayer(writeLayer == null ? null : (String)writeLayer);
		Object highestLayer = highestLayerCombo.x_getSelectedItem();
		dataMaintenanceTable.setHighestLayer(highestLayer == null ? null : (String)highestLayer);
		
		// Mirrors the load: only the active mode's block sizes are written, and the rest of the
		// object keeps its earlier sizes.
		if (dataMaintenanceTable.isMultiZones()) {
			dataMaintenanceTable.setBlockSizeM(getSpinnerValue(blockSizeMSpinner));
			dataMaintenanceTable.setBlockSizeH(getSpinnerValue(blockSizeHSpinner));
			dataMaintenanceTable.setBlockSizeD(getSpinnerValue(blockSizeDSpinner));
		} else {
			dataMaintenanceTable.setBlockSize(getSpinnerValue(blockSizeSpinner));
		}
		return dataMaintenanceTable;
	}

	/**
	 * 数据合法
	 * 
	 * @return true：合法，false：非法
	 */
	public boolean isValidData() {
		// Checks run in order and stop at the first failure, which shows a single message and
		// returns false.
		if (!StringUtils.isValidString(fileNameField.getText())) {
			JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.emptyfilename"));
			return false;
		}
		if (!StringUtils.isValidString(dataPathField.getText())) {
			JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.emptydatapath"));
			return false;
		}
		String strChoasPeriod = choasPeriodField.getText();
		String strWritePeriod = writePeriodField.getText();
		// The write period is required only when a chaos period is given. Examples: chaos "5" with
		// write "" fails as empty write period; chaos "abc" fails as a bad chaos period; "1.5" or
		// " 5" also fail Integer.parseInt.
		if (StringUtils.isValidString(strChoasPeriod)) {
			try {
				Integer.parseInt(strChoasPeriod);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.errorchoasperiod"));
				return false;
			}
			if (!StringUtils.isValidString(strWritePeriod)) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.emptywriteperiod"));
				return false;
			}
		}
		// Checked even when the chaos period is empty and the field is disabled, so leftover text
		// such as "x" still fails as a bad write period.
		if (StringUtils.isValidString(strWritePeriod)) {
			try {
				Integer.parseInt(strWritePeriod);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.errorwriteperiod"));
				return false;
			}
		}
		// The layer combos are required only in multi-zone mode; both start at index 0, so they
		// normally hold a value.
		if (multiZones2Radio.isSelected()) {
			if (!StringUtils.isValidString(writeLayerCombo.getSelectedItem())) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.emptywritelayer"));
				return false;
			}
			if (!StringUtils.isValidString(highestLayerCombo.getSelectedItem())) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.emptyhighestlayer"));
				return false;
			}
				
		}
		return true;
	}
	
	/**
	 * 显示块内记录数卡片
	 */
	private void showBlockSizeCard() {
		// The first radio selects the single-size card; any other state shows the three per-layer
		// sizes.
		if (multiZones1Radio.isSelected()){
			cardLayout.show(cardPanel, cardSingleName);
		}else{
			cardLayout.show(cardPanel, cardMultiName);
		}
	}
	
	/**
	 * 取数字框值
	 * @param jSpinner 数字框
	 * @return 值
	 */
	private int getSpinnerValue(JSpinner jSpinner) {
		// The models are built from int arguments, so values stay Integer and the cast holds; the
		// minimum of 1 keeps every size positive.
		return (Integer)jSpinner.getValue();
	}
	
	/**
	 * 初始化界面
	 */
	private void initComponents() {
		// A zero minimum size lets an enclosing layout shrink this panel below its preferred size.
		setMinimumSize(new Dimension(0, 0));
		// Each setting takes one grid row: column 0 holds the label, column 1 the stretching
		// field, column 2 the select button.
		int row = 0;
		add(fileNameLabel, GM.getGBC(row, 0));
		add(fileNameField, GM.getGBC(row, 1, true));
		add(fileNameButton, GM.getGBC(row, 2));
		
		row++;
		add(dataPathLabel, GM.getGBC(row, 0));
		add(dataPathField, GM.getGBC(row, 1, true));
		add(dataPathButton, GM.getGBC(row, 2));
		
		row++;
		add(dimKeyLabel, GM.getGBC(row, 0));
		add(dimKeyField, GM.getGBC(row, 1, true));
		add(dimKeyButton, GM.getGBC(row, 2));

		row++;
		add(timeFieldLabel, GM.getGBC(row, 0));
		// The time-field combo has no select button, so it spans columns 1 and 2.
		GridBagConstraints gbc = GM.getGBC(row, 1, true);
		gbc.gridwidth = 2;
		add(timeFieldCombo, gbc);

		row++;
		add(otherFieldsLabel, GM.getGBC(row, 0));
		gbc = GM.getGBC(row, 1, true);
		gbc.gridwidth = 2;
		add(otherFieldsField, gbc);
		
		row++;
		add(newDataScriptLabel, GM.getGBC(row, 0));
		add(newDataScriptField, GM.getGBC(row, 1, true));
		add(newDataScriptButton, GM.getGBC(row, 2));
		
		row++;
		add(hotDataScriptLabel, GM.getGBC(row, 0));
		add(hotDataScriptField, GM.getGBC(row, 1, true));
		add(hotDataScriptButton, GM.getGBC(row, 2));
		
		row++;
		// Grouped settings are nested in their own panel, which spans all three columns of the
		// outer grid.
		JPanel jPUpdate = new JPanel(new GridBagLayout());
		jPUpdate.add(updateable1Radio, GM.getGBC(0, 0));
		jPUpdate.add(updateable2Radio, GM.getGBC(0, 1));
		jPUpdate.add(deleteKeyLabel, GM.getGBC(0, 2));
		jPUpdate.add(deleteKeyCombo, GM.getGBC(0, 3, true));
		gbc = GM.getGBC(row, 0, true, false, 0, 0);
		gbc.gridwidth = 3;
		add(jPUpdate, gbc);
		
		row++;
		// GridLayout(1, 2) gives the chaos and write periods equal halves of the row.
		JPanel jPPeriod = new JPanel(new GridLayout(1, 2));
		JPanel jPChoasPeriod = new JPanel(new GridBagLayout());
		jPChoasPeriod.add(choasPeriodLabel, GM.getGBC(0, 0));
		jPChoasPeriod.add(choasPeriodField, GM.getGBC(0, 1, true));
		jPPeriod.add(jPChoasPeriod);
		JPanel jPWritePeriod = new JPanel(new GridBagLayout());
		jPWritePeriod.add(writePeriodLabel, GM.getGBC(0, 0));
		jPWritePeriod.add(writePeriodField, GM.getGBC(0, 1, true));
		jPPeriod.add(jPWritePeriod);
		gbc = GM.getGBC(row, 0, true, false, 0, 0);
		gbc.gridwidth = 3;
		add(jPPeriod, gbc);
		
		row++;
		JPanel jPMultiZones = new JPanel(new GridBagLayout());
		jPMultiZones.add(multiZones1Radio, GM.getGBC(0, 0));
		jPMultiZones.add(multiZones2Radio, GM.getGBC(0, 1));
		JPanel jPLayer = new JPanel(new GridLayout(1, 2));
		JPanel jPWriteLayer = new JPanel(new GridBagLayout());
		jPWriteLayer.add(writeLayerLabel, GM.getGBC(0, 0));
		jPWriteLayer.add(writeLayerCombo, GM.getGBC(0, 1, true));
		jPLayer.add(jPWriteLayer);
		JPanel jPHighestLayer = new JPanel(new GridBagLayout());
		jPHighestLayer.add(highestLayerLabel, GM.getGBC(0, 0));
		jPHighestLayer.add(highestLayerCombo, GM.getGBC(0, 1, true));
		jPLayer.add(jPHighestLayer);
		jPMultiZones.add(jPLayer, GM.getGBC(0, 2, true, false, 0, 0));
		gbc = GM.getGBC(row, 0, true, false, 0, 0);
		gbc.gridwidth = 3;
		add(jPMultiZones, gbc);
		
		// Single-zone card: one spinner, plus an empty panel placed in the row beneath it.
		JPanel jPSingle = new JPanel(new GridBagLayout());
		jPSingle.add(blockSizeLabel, GM.getGBC(0, 0));
		jPSingle.add(blockSizeSpinner, GM.getGBC(0, 1, true));
		jPSingle.add(new JPanel(), GM.getGBC(1, 0, false, true));
		
		// Multi-zone card: three equal columns with the minute, hour and day layer sizes, inside a
		// titled border.
		JPanel jPMulti = new JPanel(new GridLayout(1, 3));
		jPMulti.setBorder(BorderFactory.createTitledBorder(message.getMessage("paneldatamaintenancetable.blocksize")));
		JPanel jPMultiM = new JPanel(new GridBagLayout());
		jPMultiM.add(blockSizeMLabel, GM.getGBC(0, 0));
		jPMultiM.add(blockSizeMSpinner, GM.getGBC(0, 1, true));
		JPanel jPMultiH = new JPanel(new GridBagLayout());
		jPMultiH.add(blockSizeHLabel, GM.getGBC(0, 0));
		jPMultiH.add(blockSizeHSpinner, GM.getGBC(0, 1, true));
		JPanel jPMultiD = new JPanel(new GridBagLayout());
		jPMultiD.add(blockSizeDLabel, GM.getGBC(0, 0));
		jPMultiD.add(blockSizeDSpinner, GM.getGBC(0, 1, true));
		jPMulti.add(jPMultiM);
		jPMulti.add(jPMultiH);
		jPMulti.add(jPMultiD);
		
		// The card names here must match those passed to cardLayout.show in showBlockSizeCard and
		// updateMultiZonesState.
		cardPanel.add(cardSingleName, jPSingle);
		cardPanel.add(cardMultiName, jPMulti);
		row++;
		gbc = GM.getGBC(row, 0, true, false, 0, 0);
		gbc.gridwidth = 3;
		add(cardPanel, gbc);

		row++;
		add(new JPanel(), GM.getGBC(row, 0, false, true));
		
		// The dimension-key tooltip text is reused for the other-fields label and field.
		String tooltipDimKey = message.getMessage("paneldatamaintenancetable.tipdimkey");
		dimKeyLabel.setToolTipText(tooltipDimKey);
		dimKeyField.setToolTipText(tooltipDimKey);
		otherFieldsLabel.setToolTipText(tooltipDimKey);
		otherFieldsField.setToolTipText(tooltipDimKey);
		
		String tooltipChoasPeriod = message.getMessage("paneldatamaintenancetable.tipchoasperiod");
		choasPeriodLabel.setToolTipText(tooltipChoasPeriod);
		choasPeriodField.setToolTipText(tooltipChoasPeriod);

		// Each ButtonGroup makes its two radios exclusive, which the boolean setters rely on.
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(updateable1Radio);
		bg1.add(updateable2Radio);
		
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(multiZones1Radio);
		bg2.add(multiZones2Radio);
		
		// Codes and display texts are parallel lists: the code at index i is shown with the
		// message at index i, so "m" pairs with the minute text.
		Vector<String> writeLayersCodes = new Vector<String>();
		writeLayersCodes.add("m");
		writeLayersCodes.add("H");
		writeLayersCodes.add("d");
		Vector<String> writeLayersDisps = new Vector<String>();
		writeLayersDisps.add(message.getMessage("paneldatamaintenancetable.minute"));
		writeLayersDisps.add(message.getMessage("paneldatamaintenancetable.hour"));
		writeLayersDisps.add(message.getMessage("paneldatamaintenancetable.day"));
		writeLayerCombo.x_setData(writeLayersCodes, writeLayersDisps);
		// Index 0 is the default write layer until a table is loaded.
		writeLayerCombo.setSelectedIndex(0);
		
		// The highest-layer choices pair "d" with the day text and "M" with the month text,
		// defaulting to the first.
		Vector<String> highestLayersCodes = new Vector<String>();
		highestLayersCodes.add("d");
		highestLayersCodes.add("M");
		Vector<String> highestLayersDisps = new Vector<String>();
		highestLayersDisps.add(message.getMessage("paneldatamaintenancetable.day"));
		highestLayersDisps.add(message.getMessage("paneldatamaintenancetable.month"));
		highestLayerCombo.x_setData(highestLayersCodes, highestLayersDisps);
		highestLayerCombo.setSelectedIndex(0);
		
		// The defaults are read-only and single-zone; the combos are editable so a column name can
		// be typed even when none were read from the file.
		updateable1Radio.setSelected(true);
		multiZones1Radio.setSelected(true);
		timeFieldCombo.setEditable(true);
		deleteKeyCombo.setEditable(true);
		showBlockSizeCard();
		
		fileNameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFileName();
			}
		});
		// Pressing Enter in the file name field reloads the column names; typing alone only
		// reports a change through the document listener.
		fileNameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshFields();
			}
		});
		// A left double-click opens the same file chooser as the button.
		fileNameField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectFileName();
				}
			}
		});

		dataPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectDataPath();
			}
		});		
		dataPathField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshFields();
			}
		});
		dataPathField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectDataPath();
				}
			}
		});

		
		// The dimension-key field and its button both open the multi-select column dialog; the
		// other-fields field has no selector.
		dimKeyField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectFields(dimKeyField);
				}
			}
		});

		dimKeyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFields(dimKeyField);
			}
		});
		
		// One shared listener turns every text insert, remove or attribute change into
		// onDataChanged.
		DocumentListener DocChangedListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				onDataChanged();
			}
			public void removeUpdate(DocumentEvent e) {
				onDataChanged();
			}
			public void changedUpdate(DocumentEvent e) {
				onDataChanged();
			}
		};
		
		ActionListener changedActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
			}
		};

		fileNameField.getDocument().addDocumentListener(DocChangedListener);
		dataPathField.getDocument().addDocumentListener(DocChangedListener);
		dimKeyField.getDocument().addDocumentListener(DocChangedListener);
		timeFieldCombo.addActionListener(changedActionListener);
		deleteKeyCombo.addActionListener(changedActionListener);
		otherFieldsField.getDocument().addDocumentListener(DocChangedListener);
		newDataScriptField.getDocument().addDocumentListener(DocChangedListener);
		hotDataScriptField.getDocument().addDocumentListener(DocChangedListener);
		// Beyond reporting the change, a user click on either update radio enables or disables the
		// delete-key widgets.
		ActionListener updateableChangedListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
				updateUpdateableState();
			}
		};
		updateable1Radio.addActionListener(updateableChangedListener);
		updateable2Radio.addActionListener(updateableChangedListener);
		writePeriodField.getDocument().addDocumentListener(DocChangedListener);
		// Edits to the chaos period only toggle the write-period field and do not go through
		// onDataChanged.
		choasPeriodField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateWritePeriodState();
			}
			public void removeUpdate(DocumentEvent e) {
				updateWritePeriodState();
			}
			public void changedUpdate(DocumentEvent e) {
				updateWritePeriodState();
			}
		});
		// A zone radio click reports the change, toggles the layer combos and switches the
		// block-size card.
		ActionListener multiZonesChangedListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
				updateMultiZonesState();
			}
		};
		multiZones1Radio.addActionListener(multiZonesChangedListener);
		multiZones2Radio.addActionListener(multiZonesChangedListener);
		writeLayerCombo.addActionListener(changedActionListener);
		highestLayerCombo.addActionListener(changedActionListener);
		// setValue during a load also fires this listener, but settingData suppresses it then.
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onDataChanged();				
			}
		};
		blockSizeSpinner.addChangeListener(changeListener);
		blockSizeMSpinner.addChangeListener(changeListener);
		blockSizeHSpinner.addChangeListener(changeListener);
		blockSizeDSpinner.addChangeListener(changeListener);

		// Both script fields receive an absolute path from the file chooser, by button or by left
		// double-click.
		newDataScriptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFilePath(newDataScriptField);
			}
		});
		newDataScriptField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectFilePath(newDataScriptField);
				}
			}
		});
		hotDataScriptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFilePath(hotDataScriptField);
			}
		});
		hotDataScriptField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectFilePath(hotDataScriptField);
				}
			}
		});
	}
	
	/**
	 * 选择数据目录和文件名
	 */
	private void selectFileName() {
		// Only files with the "ctx" extension are offered. The chosen file is split into the name
		// and its parent directory, and each setText fires the document listener before the
		// columns are reloaded.
		File f = GMDql.dialogSelectFile(GV.appFrame, "ctx", false);
		if (f == null) {
			return;
		}
		fileNameField.setText(f.getName());
		dataPathField.setText(f.getParent());
		refreshFields();
	}
	
	/**
	 * 选择数据目录
	 */
	private void selectDataPath() {
		// The directory dialog starts from the current path text; a null result means it was
		// cancelled and nothing changes.
		String dataPath = GMDql.dialogSelectDirectory(GV.appFrame, dataPathField.getText());
		if (dataPath == null) {
			return;
		}
		dataPathField.setText(dataPath);
		refreshFields();
	}
	
	/**
	 * 更新列名
	 */
	private void refreshFields() {
		ICursor icursor = null;
		try{
			String fileName = fileNameField.getText();
			// With an empty file name the method returns at once, and the combos and fieldNames
			// keep their previous content.
			if (!StringUtils.isValidString(fileName)){
				return;
			}
			String dataPath = dataPathField.getText();
			// The file is resolved as dataPath/fileName, so the data path must be the file's
			// directory.
			File file = new File(dataPath,fileName);
			String filePath = file.getAbsolutePath();
			Context dmCtx = new Context();
			FileObject fObj = new FileObject(filePath, "s", dmCtx);
			PhyTable tableMetadata = ComTable.openBaseTable(fObj.getLocalFile().getFile(), dmCtx);
			icursor = tableMetadata.cursor(null, null, dmCtx);
			// At most two records are fetched just to get a Table carrying the column structure; a
			// null result falls through to updateFieldCombos as no columns.
			Table table = (Table) icursor.fetch(2);
			updateFieldCombos(table);
		} catch (Exception ex) {
			// Any failure, such as a missing or unreadable file, is only logged. The combos are
			// reset to the blank entry plus the restored selection, and fieldNames becomes empty.
			Logger.error(ex);
			updateFieldCombos(null);
		} finally{
			// The cursor is closed in every case; an error while closing is logged and does not
			// replace the outcome.
			if(icursor != null) {
				try{
					icursor.close();
				}catch (Exception ex2) {
					Logger.error(ex2);
				}				
			}
		}
	}
	
	/**
	 * 更新列名下拉框
	 * @param table 对象
	 */
	private void updateFieldCombos(Object table) {
		// fieldNames is reset first, so a failed read never leaves the names of a previously
		// opened file behind.
		fieldNames = new Vector<String>();
		if (table != null) {
			fieldNames = GMDql.getSourceObjectFieldNames(table);
		}
		// The blank first entry lets the user clear a choice; the same vector serves as both codes
		// and display texts.
		Vector<String> editFields = new Vector<String>();
		editFields.add("");
		editFields.addAll(fieldNames);
		
		// A non-empty previous selection is reselected after the items are replaced; otherwise the
		// blank entry at index 0 is chosen.
		Object oldTimeField = timeFieldCombo.getSelectedItem();
		timeFieldCombo.x_setData(editFields, editFields);
		if (StringUtils.isValidString(oldTimeField)) {
			timeFieldCombo.setSelectedItem(oldTimeField);
		} else {
			timeFieldCombo.setSelectedIndex(0);
		}
		
		// The delete key is restored the same way, so a loaded value is kept across a file change.
		Object oldDeleteKey = deleteKeyCombo.getSelectedItem();
		deleteKeyCombo.x_setData(editFields, editFields);
		if (StringUtils.isValidString(oldDeleteKey)) {
			deleteKeyCombo.setSelectedItem(oldDeleteKey);
		} else {
			deleteKeyCombo.setSelectedIndex(0);
		}
	}
		
	/**
	 * 选择字段名
	 */
	private void selectFields(JTextField jTextField) {
		// With no column names, the message depends on whether both file name and data path are
		// filled: the file was given but yielded no columns, or no file was given.
		if (fieldNames == null || fieldNames.isEmpty()) {
			if (StringUtils.isValidString(fileNameField.getText())
					&& StringUtils.isValidString(dataPathField.getText())) {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.nofieldnames"));
			} else {
				JOptionPane.showMessageDialog(GVDql.appFrame, message.getMessage("paneldatamaintenancetable.nofieldnamesnofile"));
			}
			return;
		}
		// The current comma-separated value becomes the preselected names; parts are not trimmed,
		// so "a, b" gives " b".
		String str = jTextField.getText();
		Vector<String> existNames = new Vector<String>();
		if (StringUtils.isValidString(str)) {
			String[] selectNames = str.split(",");
			for (String name : selectNames) {
				existNames.add(name);
			}
		}
		
		DialogSelectNames dsn = new DialogSelectNames(fieldNames, existNames, 
				message.getMessage("paneldatamaintenancetable.selectfields"), //选择字段名
				true, message.getMessage("paneldatamaintenancetable.fieldname")); //字段名
		dsn.setVisible(true);
		// Only OK applies the result. An empty selection clears the field, and otherwise names are
		// joined with commas and no spaces, so ["id","dt"] becomes "id,dt".
		if (dsn.getOption() == JOptionPane.OK_OPTION) {
			String[] selectNames = dsn.getNames();
			if (selectNames == null || selectNames.length == 0) {
				jTextField.setText(null);
			} else {
				StringBuffer buf = new StringBuffer();
				for (String name : selectNames) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(name);
				}
				jTextField.setText(buf.toString());
			}
		}
	}
	
	/**
	 * 选择脚本文件路径
	 */
	private void selectFilePath(JTextField jTextField) {
		// Only the file-name part of the current path seeds the dialog, which filters on the splx,
		// spl and dfx extensions; cancel leaves the field unchanged.
		String filePath = jTextField.getText();
		String oldFileName = null;
		if (StringUtils.isValidString(filePath)) {
			oldFileName = (new File(filePath)).getName();
		}
		File f = GMDql.dialogSelectFile(GV.appFrame, "splx,spl,dfx", false, oldFileName);
		if (f == null) {
			return;
		}
		jTextField.setText(f.getAbsolutePath());
	}
	
	/**
	 * 更新更新方式状态
	 */
	private void updateUpdateableState() {
		// The delete key only applies to updatable data, so its widgets are disabled otherwise,
		// while the selection is kept.
		boolean isUpdate = updateable2Radio.isSelected();
		deleteKeyLabel.setEnabled(isUpdate);
		deleteKeyCombo.setEnabled(isUpdate);
	}
	
	/**
	 * 更新多区状态
	 */
	private void updateMultiZonesState() {
		// Keeps the layer combos' enablement and the visible block-size card in step with the zone
		// radios in one place.
		boolean isMulti = multiZones2Radio.isSelected();
		writeLayerLabel.setEnabled(isMulti);
		writeLayerCombo.setEnabled(isMulti);
		highestLayerLabel.setEnabled(isMulti);
		highestLayerCombo.setEnabled(isMulti);
		cardLayout.show(cardPanel, isMulti ? cardMultiName : cardSingleName);
	}
	
	/**
	 * 更新写入周期状态
	 */
	private void updateWritePeriodState() {
		// The write period is enabled only when a chaos period is present, matching the rule in
		// isValidData.
		String strChoasPeriod = choasPeriodField.getText();
		boolean writePeriodEnabled = StringUtils.isValidString(strChoasPeriod);
		writePeriodLabel.setEnabled(writePeriodEnabled);
		writePeriodField.setEnabled(writePeriodEnabled);
	}
	
	/**
	 * 数据有修改
	 */
	private void onDataChanged() {
		// Programmatic updates made while loading are dropped here; only later edits reach the
		// subclass through isDataChanged.
		if (settingData) {
			return;
		}
		isDataChanged();
	}
}
