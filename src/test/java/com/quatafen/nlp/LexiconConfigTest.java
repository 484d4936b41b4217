/*
 * Checks how ConfigUtils reads and writes lexicon files. A saved example must read back to the
 * same JSON, with its word names in a fixed order. A file of plain text must read as a lexicon
 * with a null function list and no words, without an exception.
 */
package com.quatafen.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * A lexicon file (.nlp) as the editor opens and saves it.
 */
public class LexiconConfigTest {
	@Test
	public void savedLexiconReadsBackWithItsWords() throws Exception {
		LexiconConfig lc = ConfigUtils.readLexiconConfig("examples/nlp/lexicon.nlp");
		// The copy is written to a temporary file deleted in finally, so the example file itself
		// is never rewritten.
		File f = File.createTempFile("lexicon", ".nlp");
		try {
			ConfigUtils.writeLexiconConfig(f.getAbsolutePath(), lc);
			LexiconConfig back = ConfigUtils.readLexiconConfig(f.getAbsolutePath());
			// Equal JSON strings show that the write and the read back lose nothing of the
			// example.
			assertEquals(lc.toJSONString(), back.toJSONString());
			// enumerated constants, then each function's names followed by its parameters' names,
			// then the methods, then the word lists
			List<String> words = back.getWordNames();
			assertEquals("[csv, comma separated, text, tab separated, load, read, file, filter, select, where, with]",
					words.subList(0, 11).toString());
			assertTrue(words.toString(), words.indexOf("year of") < words.indexOf("greater than"));
			assertEquals("big order", words.get(words.size() - 1));
		} finally {
			f.delete();
		}
	}

	@Test
	public void fileThatIsNoLexiconOpensEmpty() throws Exception {
		File f = File.createTempFile("nolexicon", ".nlp");
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write("just some text".getBytes("UTF-8"));
			out.close();
			LexiconConfig lc = ConfigUtils.readLexiconConfig(f.getAbsolutePath());
			assertNull(lc.getFunctionList());
			assertTrue(lc.getWordNames().isEmpty());
		} finally {
			f.delete();
		}
	}
}
