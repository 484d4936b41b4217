/*
 * Watches dispatched AWT key events to move to the next editor sheet on Ctrl+Tab, tracking whether
 * Ctrl has stayed held between presses.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.NLPEditor;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

/**
 * 键盘操作
 *
 */
public class QueryKeyListener implements AWTEventListener {
	private boolean isCtrlDown = false;

	public QueryKeyListener() {
	}

	public void eventDispatched(AWTEvent event) {
		if (event.getClass() == KeyEvent.class) {
			KeyEvent keyEvent = (KeyEvent) event;
			//按下键
			if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
				if (keyEvent.isControlDown()) {
					switch (keyEvent.getKeyCode()) {
					//Tab切换
					case KeyEvent.VK_TAB:
						((NLPEditor)GVQuery.appFrame).showNextSheet(isCtrlDown);
						// The first Ctrl+Tab after pressing Ctrl passes false, later ones while
						// Ctrl stays held pass true, and releasing Ctrl resets it.
						isCtrlDown = true;
						break;
					default:
						break;
					}
				}
			}
			//释放键
			else if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
				switch (keyEvent.getKeyCode()) {
				//控制键，用于选择文件切换
				case KeyEvent.VK_CONTROL:
					isCtrlDown = false;
					break;
				default:
					break;
				}
			}
		}
	}
}
