/*
 * Drives the lexicon editor's search-test dialog and word-list panel on the event dispatch thread,
 * and finds their parts by walking the Swing component tree. The search test enters four lines and
 * clicks Search. It then reads the result list and the error label, selects the second result,
 * clicks Select and reads the detail text. All these strings are collected in a list and asserted
 * only after invokeAndWait returns. The word-list test records, for every table model event,
 * whether it arrived on the event thread, then polls until the table holds every word.
 */
package com.quatafen.nlp.editor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.ConfigUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.base.PanelWordList;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlp.resources.CommandMessage;

/**
 * System > Search test of the lexicon editor on the example lexicon: each line is a cell, turned
 * into a script through the open lexicon; and the editor's word list.
 */
public class DialogSearchTestTest {
	@Test
	public void searchShowsTheScriptOfEachLine() throws Exception {
		final LexiconConfig lc = ConfigUtils.readLexiconConfig("examples/nlp/lexicon.nlp");
		final List<String> shown = new ArrayList<String>();
		// All Swing work happens inside invokeAndWait, and the finally block disposes the dialog
		// even when a lookup throws.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DialogSearchTest d = new DialogSearchTest(lc, "load \"orders.txt\"\n"
						+ "A1 filter where amount greater than 100 and city is \"Paris\"\n"
						+ "sort by amount\n" + "A1 filter where (amount above 100");
				try {
					MessageManager mm = IdeMessage.get();
					button(d, mm.getMessage("dialogsearch.search")).doClick();
					ListModel results = resultList(d).getModel();
					// Each entry reads "cell: script", the cell named after the line's position,
					// A1 for the first line.
					for (int i = 0; i < results.getSize(); i++) {
						shown.add(results.getElementAt(i).toString());
					}
					// Stored at index 4; the index-4 slot is later overwritten by the detail text
					// check, which reads the fifth entry.
					shown.add(errorText(d));
					// Index 1 is the A2 line, so the detail must hold its script as a JSON "spl"
					// member with escaped quotes.
					resultList(d).setSelectedIndex(1);
					button(d, mm.getMessage("dialogsearch.select")).doClick();
					shown.add(detailText(d));
				} finally {
					d.dispose();
				}
			}
		});
		assertEquals("A1: file(\"orders.txt\").import@t()", shown.get(0));
		assertEquals("A2: A1.select(amount>100&&city==\"Paris\")", shown.get(1));
		// a function with an object parameter takes the cell above
		assertEquals("A3: A2.sort(amount)", shown.get(2));
		assertEquals("A4: " + CommandMessage.get().getMessage("command.parenNotMatch"), shown.get(3));
		assertTrue(shown.get(4), shown.get(4).contains("\"spl\": \"A1.select(amount>100&&city==\\\"Paris\\\")\""));
	}

	@Test
	public void wordListIsFilledOnTheEventThread() throws Exception {
		final List<Word> words = ConfigUtils.readLexiconConfig("examples/nlp/lexicon.nlp").getWordList(true);
		final List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		// A one-element array lets the lambda hand the table out, since captured locals must be
		// effectively final.
		final JTable[] table = new JTable[1];
		SwingUtilities.invokeAndWait(() -> {
			PanelWordList panel = new PanelWordList() {
				private static final long serialVersionUID = 1L;

				public void switch2Word(Word word) {
				}
			};
			table[0] = (JTable) all(panel).stream().filter(c -> c instanceof JTable).findFirst().get();
			// The listener is attached before setWordList so every model change is recorded; a
			// FALSE entry means a change came from another thread.
			table[0].getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			panel.setWordList(words);
		});
		// Rows may still arrive after invokeAndWait returns, so this polls up to 100 times 50 ms,
		// about five seconds.
		for (int i = 0; i < 100 && table[0].getModel().getRowCount() < words.size(); i++) {
			Thread.sleep(50);
		}
		assertEquals(words.size(), table[0].getRowCount());
		assertFalse(onEventThread.contains(Boolean.FALSE));
	}

	/**
	 * Depth-first over the whole tree, returning the first button whose text matches exactly; an
	 * AssertionError names the missing label.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component x : all(c)) {
			if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
				return (AbstractButton) x;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The list of the result tab: the one that is not filled from the lexicon's words. */
	private static JList resultList(Container c) {
		List<JList> lists = new ArrayList<JList>();
		for (Component x : all(c)) {
			if (x instanceof JList) {
				lists.add((JList) x);
			}
		}
		// Relies on tree order: the word list is found first, so the result list is the second
		// JList.
		return lists.get(1);
	}

	private static String errorText(Container c) {
		for (Component x : all(c)) {
			// Takes the first label whose text starts with "A", which the result line for a cell
			// begins with; null when no label matches.
			if (x instanceof JLabel && ((JLabel) x).getText() != null && ((JLabel) x).getText().startsWith("A")) {
				return ((JLabel) x).getText();
			}
		}
		return null;
	}

	/** The detail shown by Select: the second text area, after the command area. */
	private static String detailText(Container c) {
		List<JTextArea> areas = new ArrayList<JTextArea>();
		for (Component x : all(c)) {
			if (x instanceof JTextArea) {
				areas.add((JTextArea) x);
			}
		}
		// The command area comes first in tree order, so the second text area is the detail.
		return areas.get(1).getText();
	}

	/**
	 * Recursive, with each parent listed before its children in getComponents order; resultList
	 * and detailText index into this order.
	 */
	private static List<Component> all(Container c) {
		List<Component> out = new ArrayList<Component>();
		for (Component x : c.getComponents()) {
			out.add(x);
			if (x instanceof Container) {
				out.addAll(all((Container) x));
			}
		}
		return out;
	}
}
