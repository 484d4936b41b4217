// Stand-in for the missing IDE framework: keys handled for the whole IDE window: Ctrl+Tab shows the next sheet (with Shift the previous one).
package com.quatafen.ide.spl.control;

import com.quatafen.ide.common.GV;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

public class SplKeyListener implements AWTEventListener {
	public void eventDispatched(AWTEvent event) {
		if (!(event instanceof KeyEvent) || GV.appFrame == null) {
			return;
		}
		KeyEvent e = (KeyEvent) event;
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_TAB && e.isControlDown()) {
			GV.appFrame.showNextSheet(e.isShiftDown());
			e.consume();
		}
	}
}
