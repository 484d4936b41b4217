/*
 * Watches every AWT event for Ctrl+Tab and asks the main NLQ frame to show the next sheet, passing
 * whether Ctrl has stayed down since an earlier Tab.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.NLQ;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

/**
 * listen key events
 *
 */
public class QueryKeyListener implements AWTEventListener {
	/**
	 * Set after the first Ctrl+Tab; cleared only when Ctrl itself is released.
	 */
	private boolean ctrlTabPressed = false;

	public void eventDispatched(AWTEvent event) {

		if (event.getClass() == KeyEvent.class) {
			KeyEvent keyEvent = (KeyEvent) event;
			if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
				if (keyEvent.isControlDown()
						&& keyEvent.getKeyCode() == KeyEvent.VK_TAB) {
					((NLQ) GVQuery.appFrame).showNextSheet(ctrlTabPressed);
					ctrlTabPressed = true;
				}
			} else if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_CONTROL) {
					ctrlTabPressed = false;
				}
			}

		}
	}

}
