package com.quatafen.ide.dft.step.dialog;

import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.util.HashMap;
import java.util.List;

/**
 * 步骤编辑对话框
 *
 */
public interface IStepEditor {
	/**
	 * 设置要编辑的步骤
	 * 
	 * @param es
	 *            步骤所在的所有步骤
	 * @param step
	 *            步骤
	 */
	public void setStep(EtlSteps es, Step step);

	/**
	 * 取编辑后的步骤
	 */
	public Step getStep();

	/**
	 * 对话框的关闭方式，如JOptionPane.OK_OPTION
	 */
	public int getOption();

	/**
	 * 使用默认的步骤名称
	 */
	public void setDefaultName();

	/**
	 * 步骤名称不可编辑
	 */
	public void disableName();

	/**
	 * 设置当前列及各列的数据，供编辑表达式时选用
	 * 
	 * @param colName
	 *            当前列名
	 * @param dataMap
	 *            列名及其数据
	 * @param params
	 *            参数
	 */
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params);

	/**
	 * 显示或关闭对话框
	 */
	public void setVisible(boolean b);
}
