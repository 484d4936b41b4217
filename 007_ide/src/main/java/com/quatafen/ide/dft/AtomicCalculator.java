/*
 * An undoable command that replaces the step of a SheetCalculator. execute installs this command's
 * step and returns a copy that holds the step that was there before. Running that copy puts the
 * old step back.
 */
package com.quatafen.ide.dft;

import com.quatafen.ide.common.IAtomicCmd;
import com.quatafen.ide.dft.step.meta.Step;

public class AtomicCalculator implements IAtomicCmd {
	private SheetCalculator sc;
	private Step step;

	/**
	 * 取原子对象的信息，供Undo、Redo用
	 */
	public String toString() {
		return step.toString();
	}

	/**
	 * 原子操作：界面修改
	 * 
	 * @param sc
	 */
	public AtomicCalculator(SheetCalculator sc) {
		this.sc = sc;
		this.step = null;
	}

	/**
	 * 设定步骤
	 */
	public void setStep(Step step) {
		this.step = step;
	}

	/**
	 * 复制原子操作对象
	 */
	public Object clone() {
		AtomicCalculator ac = new AtomicCalculator(sc);
		ac.setStep(step);
		return ac;
	}

	/**
	 * 修改界面
	 */
	private void executeSet(AtomicCalculator undoAn, Step newStep) {
		// The old step must be read before doSetStep. Otherwise the undo command would hold the
		// new step.
		Step oldStep = sc.getStep();
		sc.doSetStep(newStep);
		undoAn.setStep(oldStep);
	}

	/**
	 * 执行原子操作
	 * 
	 * @return
	 */
	public IAtomicCmd execute() {
		AtomicCalculator undoAn = (AtomicCalculator) this.clone();
		executeSet(undoAn, step);
		return undoAn;
	}
}
