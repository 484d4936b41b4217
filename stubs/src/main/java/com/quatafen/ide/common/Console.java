// Stand-in for the missing IDE framework: the IDE console; System.out and System.err are copied into a text area.
package com.quatafen.ide.common;

import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Console {
	private final JTextArea textArea;
	private final JTextArea errArea;
	private JFrame window;

	public Console(JTextArea textArea) {
		this(textArea, null);
	}

	/**
	 * errArea takes System.err; when it is null both streams go to textArea. What is written
	 * still reaches the original streams too.
	 */
	public Console(JTextArea textArea, JTextArea errArea) {
		this.textArea = textArea;
		this.errArea = errArea;
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		try {
			System.setOut(new PrintStream(new AreaStream(textArea, oldOut), true, "UTF-8"));
			System.setErr(new PrintStream(new AreaStream(errArea == null ? textArea : errArea, oldErr), true, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public void clear() {
		textArea.setText("");
		if (errArea != null) {
			errArea.setText("");
		}
	}

	/**
	 * Shows (or hides) the console in a window of its own.
	 */
	public void setVisible(boolean visible) {
		if (window == null) {
			if (!visible) {
				return;
			}
			window = new JFrame(IdeCommonMessage.get().getMessage("console.title"));
			window.getContentPane().add(new JScrollPane(textArea));
			window.setSize(600, 400);
			GM.centerWindow(window);
		}
		window.setVisible(visible);
	}

	public void toFront() {
		if (window != null) {
			window.toFront();
		}
	}

	private static class AreaStream extends OutputStream {
		private final JTextArea area;
		private final PrintStream old;
		private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();

		AreaStream(JTextArea area, PrintStream old) {
			this.area = area;
			this.old = old;
		}

		public synchronized void write(int b) throws IOException {
			buf.write(b);
			if (b == '\n') {
				flush();
			}
		}

		public synchronized void flush() throws IOException {
			if (buf.size() == 0) {
				return;
			}
			byte[] bytes = buf.toByteArray();
			buf.reset();
			old.write(bytes);
			old.flush();
			final String s = new String(bytes, "UTF-8");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					area.append(s);
				}
			});
		}
	}
}
