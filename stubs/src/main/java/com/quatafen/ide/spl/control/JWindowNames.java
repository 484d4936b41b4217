// Stand-in for the missing IDE framework: the pop-up list that completes names typed in the cell editor; one is open at a time.
package com.quatafen.ide.spl.control;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.text.JTextComponent;

public class JWindowNames extends JWindow {
	private static final long serialVersionUID = 1L;

	private static JWindowNames current = null;

	private final JList<String> list;
	private final JTextComponent editor;
	private final int start;

	/**
	 * names: the choices; start: where in the editor's text the typed part begins.
	 */
	public JWindowNames(JTextComponent editor, List<String> names, int start) {
		this.editor = editor;
		this.start = start;
		list = new JList<String>(names.toArray(new String[names.size()]));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list));
		setSize(200, 150);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
	}

	/**
	 * Replaces the typed part with the chosen name.
	 */
	public void choose() {
		String name = list.getSelectedValue();
		if (name != null) {
			try {
				int end = editor.getCaretPosition();
				editor.getDocument().remove(start, end - start);
				editor.getDocument().insertString(start, name, null);
			} catch (Exception e) {
			}
		}
		stopMatch();
	}

	public void showAt(int x, int y) {
		stopMatch();
		current = this;
		setLocation(x, y);
		setVisible(true);
	}

	public static boolean isMatching() {
		return current != null && current.isVisible();
	}

	public static void stopMatch() {
		if (current != null) {
			current.setVisible(false);
			current.dispose();
			current = null;
		}
	}
}
