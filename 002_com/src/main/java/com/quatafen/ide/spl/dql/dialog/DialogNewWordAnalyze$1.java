/*
 * Log-file table for a DialogNewWordAnalyze. A double click in column 1, the path column, asks the
 * owning dialog to open its file chooser through chooseLogFiles, and clicks in other columns do
 * nothing.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.base.JTableEx;

import java.awt.event.MouseEvent;

class DialogNewWordAnalyze$1
        extends JTableEx
{
	private static final long serialVersionUID = 1L;
    final DialogNewWordAnalyze owner;
	DialogNewWordAnalyze$1(DialogNewWordAnalyze analyze, String name){
        super(name);
    	owner = analyze;
    }
    // 双击选择日志文件
	public void doubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent e) {
		if (col == 1) { // 日志文件列
			owner.chooseLogFiles();
		}
	}
}
