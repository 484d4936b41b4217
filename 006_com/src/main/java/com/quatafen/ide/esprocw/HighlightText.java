/*
 * Colors string literals and numbers in a text pane as the user types. Each insert or removal
 * schedules a recoloring on the Swing event queue, and highlightPending merges edits made before
 * that recoloring runs into one pass. The pass resets every character to the pane's foreground
 * color, then scans left to right: quoted runs turn green, standalone numbers turn blue, and whole
 * identifiers are skipped so digits inside names stay plain.
 */
package com.quatafen.ide.esprocw;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * 命令输入框，字符串常数和数值用颜色标出
 */
public class HighlightText extends JTextPane {
	private static final long serialVersionUID = 1L;

	private static final Color STRING_COLOR = new Color(0, 128, 0);
	private static final Color NUMBER_COLOR = new Color(0, 0, 192);

	private boolean highlightPending = false;

	public HighlightText() {
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				scheduleHighlight();
			}

			public void removeUpdate(DocumentEvent e) {
				scheduleHighlight();
			}

			// Changing attributes fires this event, so ignoring it keeps the recoloring from
			// starting itself again.
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * 文档不能在通知中修改，着色放到事件队列之后
	 */
	private void scheduleHighlight() {
		if (highlightPending) {
			return;
		}
		highlightPending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				highlightPending = false;
				highlight();
			}
		});
	}

	private void highlight() {
		StyledDocument doc = getStyledDocument();
		String text = getText();
		int len = doc.getLength();
		// If the string and the document differ in length, offsets taken from the string would not
		// match the document, so no coloring is done.
		if (text == null || text.length() != len) {
			return;
		}
		SimpleAttributeSet normal = new SimpleAttributeSet();
		StyleConstants.setForeground(normal, getForeground());
		doc.setCharacterAttributes(0, len, normal, true);
		SimpleAttributeSet str = new SimpleAttributeSet();
		StyleConstants.setForeground(str, STRING_COLOR);
		SimpleAttributeSet num = new SimpleAttributeSet();
		StyleConstants.setForeground(num, NUMBER_COLOR);
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				int end = i + 1;
				while (end < len && text.charAt(end) != c) {
					// A backslash skips the next character, so an escaped quote does not end the
					// string. A string with no closing quote is colored to the end of the text.
					if (text.charAt(end) == '\\') {
						end++;
					}
					end++;
				}
				end = Math.min(end + 1, len);
				doc.setCharacterAttributes(i, end - i, str, false);
				i = end;
			} else if (Character.isDigit(c)
					&& (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
				int end = i + 1;
				while (end < len && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
					end++;
				}
				doc.setCharacterAttributes(i, end - i, num, false);
				i = end;
			} else if (Character.isJavaIdentifierPart(c)) {
				while (i < len && Character.isJavaIdentifierPart(text.charAt(i))) {
					i++;
				}
			} else {
				i++;
			}
		}
	}
}
