/*
 * Keeps two stacks of inverse commands. Running a command pushes the inverse it returns onto the
 * undo stack. Undo or redo pops one stack, runs that command and pushes its returned inverse onto
 * the other.
 */
package com.quatafen.ide.dft;

import com.quatafen.ide.common.IAtomicCmd;

import java.util.LinkedList;

/**
 * 撤销、重做管理器。执行原子命令时保存其逆命令，撤销时执行逆命令，重做时再执行撤销产生的逆命令
 *
 */
public class UndoManager {
	/**
	 * 可撤销的命令，最后执行的在最前
	 */
	private LinkedList<IAtomicCmd> undoList = new LinkedList<IAtomicCmd>();

	/**
	 * 可重做的命令，最后撤销的在最前
	 */
	private LinkedList<IAtomicCmd> redoList = new LinkedList<IAtomicCmd>();

	/**
	 * 执行新命令，之前撤销的命令不能再重做
	 * 
	 * @param cmd
	 *            原子命令
	 */
	public void doing(IAtomicCmd cmd) {
		IAtomicCmd undoCmd = cmd.execute();
		undoList.addFirst(undoCmd);
		// A new edit makes the earlier redo chain meaningless, so it is dropped.
		redoList.clear();
	}

	public boolean canUndo() {
		return !undoList.isEmpty();
	}

	public boolean canRedo() {
		return !redoList.isEmpty();
	}

	/**
	 * 撤销最后执行的命令
	 */
	public void undo() {
		if (undoList.isEmpty()) {
			return;
		}
		IAtomicCmd cmd = undoList.removeFirst();
		redoList.addFirst(cmd.execute());
	}

	/**
	 * 重做最后撤销的命令
	 */
	public void redo() {
		if (redoList.isEmpty()) {
			return;
		}
		IAtomicCmd cmd = redoList.removeFirst();
		undoList.addFirst(cmd.execute());
	}
}
