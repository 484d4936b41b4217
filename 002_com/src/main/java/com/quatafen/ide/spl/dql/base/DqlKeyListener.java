/*
 * Cycles sheets on Ctrl+Tab as a global AWT listener, calling showNextSheet on the application
 * frame for each Tab press while Control is held.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.DQL;
import com.quatafen.ide.spl.dql.GVDql;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

public class DqlKeyListener implements AWTEventListener {
	private boolean ctrlTabPressed = false;

	public void eventDispatched(AWTEvent event) {
		if (event.getClass() == KeyEvent.class) {
			KeyEvent keyEvent = (KeyEvent) event;
			if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
				if (keyEvent.isControlDown()
						&& keyEvent.getKeyCode() == KeyEvent.VK_TAB) {
					((DQL) GVDql.appFrame).showNextSheet(ctrlTabPressed);
					// Later Tabs in the same Control hold pass true; only releasing Control clears
					// it.
					ctrlTabPressed = true;
				}
			} else if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_CONTROL)
					ctrlTabPressed = false;
			}
		}
	}
}
