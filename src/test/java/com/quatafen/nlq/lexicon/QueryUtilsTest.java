/*
 * Tests the sales example lexicon against its metadata. The metadata is read and prepared once for
 * the class, and most tests read the lexicon config and prepare a Lexicon from it. The public
 * search is checked only for its refusal and for a null sentence. Answers are read through the
 * private helper, which drives a Sentence by reflection and returns the query list it fills. The
 * last test reaches the phrase classes by name to check that combining into a copy leaves the
 * source phrase unchanged.
 */
package com.quatafen.nlq.lexicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.search.QueryInfo;
import com.quatafen.nlq.search.SearchException;
import com.quatafen.nlq.search.Sentence;
import com.quatafen.nlq.search.Unit;

/**
 * The lexicon of examples/nlq (sales.nlq over the metadata sales.glmd): read and write, and the
 * search. The search stops at the licence point (7) in Sentence.analyze; the words are then
 * analysed behind that check, as analyze does after it.
 */
public class QueryUtilsTest {
	/**
	 * Metadata shared by all tests of the class; readMetadata fills it once, and each test that
	 * needs a lexicon prepares its own against it.
	 */
	private static LogicMetaData lmd;

	@BeforeClass
	public static void readMetadata() throws Exception {
		lmd = new LogicMetaData();
		// The path is relative to the working directory, so the tests expect to run from the
		// folder that holds examples/nlq; the JSON is decoded as UTF-8.
		lmd.setParamsFromJson(new String(Files.readAllBytes(Paths.get("examples/nlq/sales.glmd")), "UTF-8"));
		// prepareForSearch runs once here, so every lexicon prepared in the tests sees metadata
		// already made ready for search.
		lmd.prepareForSearch(new Context());
	}

	@Test
	public void readsWritesAndSearchesTheExampleLexicon() throws Exception {
		LexiconConfig lc = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq");
		// The example defines two table views; the second is the orders table, which the expected
		// MQL below queries.
		assertEquals(2, lc.getTableViewList().size());
		assertEquals("orders", lc.getTableViewList().get(1).getTableName());
		File f = File.createTempFile("sales", ".nlq");
		try {
			QueryUtils.writeLexiconConfig(f.getAbsolutePath(), lc);
			LexiconConfig back = QueryUtils.readLexiconConfig(f.getAbsolutePath());
			// Both sides go through org.json before comparing, so the two strings match however
			// toJSONString ordered the keys.
			assertEquals(new JSONObject(lc.toJSONString()).toString(), new JSONObject(back.toJSONString()).toString());
		} finally {
			// Deleted in finally, so a failed assertion leaves no temp file behind.
			f.delete();
		}

		Lexicon lexicon = lc.prepare(lmd);
		try {
			QueryUtils.search(lexicon, "total sales");
			// fail throws an AssertionError, which is not an RQException, so a search that returns
			// normally is not swallowed by the catch below.
			fail("the search ran without the licence point");
		} catch (RQException e) {
			assertEquals("The licence does not grant natural language query.", e.getMessage());
		}

		// mqlQueries holds the sentences that could be turned into MQL; for "total sales" it holds
		// exactly one.
		List<QueryInfo> found = behindTheCheck(lexicon, "total sales", "mqlQueries");
		assertEquals(1, found.size());
		QueryInfo qi = found.get(0);
		assertEquals("total sales", qi.getDisplayStatement());
		// "total" and "sales" together become the sum of orders.amount, aliased totalsales.
		assertEquals("SELECT orders.sum(amount) AS totalsales FROM orders", qi.getMQL());
		// The words JSON is the assertion message, so a failure shows it; its keys are unquoted,
		// as in name:"total".
		assertTrue(qi.getWordsJSON(), qi.getWordsJSON().contains("name:\"total\"") && qi.getWordsJSON().contains("name:\"sales\""));
		assertNull(qi.getErrorMessage());
	}

	@Test
	public void aSentenceThatCannotBeAnsweredGivesTheReason() throws Exception {
		Lexicon lexicon = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq").prepare(lmd);
		// "city amount" gives no MQL query; its reason goes to failedQueries instead, as a single
		// entry with the message below.
		assertTrue(behindTheCheck(lexicon, "city amount", "mqlQueries").isEmpty());
		List<QueryInfo> failed = behindTheCheck(lexicon, "city amount", "failedQueries");
		assertEquals(1, failed.size());
		assertEquals("Details of several tables cannot be combined.", failed.get(0).getErrorMessage());
		// Unlike a call with text, a null sentence makes search return null rather than throw.
		assertNull(QueryUtils.search(lexicon, null));
	}

	@Test
	public void tableViewsWithoutFieldClustersArePrepared() throws Exception {
		// as the editor's Load metadata creates them: field views, no field cluster list
		LexiconConfig lc = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq");
		for (TableView tv : lc.getTableViewList()) {
			// With no view carrying a field cluster list, prepare must still give the same MQL as
			// the unmodified file.
			tv.setFieldClusterList(null);
		}
		Lexicon lexicon = lc.prepare(lmd);
		List<QueryInfo> found = behindTheCheck(lexicon, "total sales", "mqlQueries");
		assertEquals("SELECT orders.sum(amount) AS totalsales FROM orders", found.get(0).getMQL());
	}

	@Test
	public void aDecimalNumberOfHoursIsANumber() throws Exception {
		Lexicon lexicon = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq").prepare(lmd);
		// The same text goes to the constructor and to splitSentence; "1.5" before the hour unit
		// must stay one unit named 1.5 and not split at the decimal point.
		Unit[] units = new Sentence(lexicon, "1.5小时").splitSentence("1.5小时");
		assertEquals("1.5", units[0].getName());
	}

	@Test
	public void combiningIntoACopiedValuePhraseLeavesTheSourceAsItWas() throws Exception {
		// Each pair is a phrase class name and the word class its constructor takes; both are
		// checked the same way.
		for (String[] kind : new String[][] {{"ValuePhrase", "com.quatafen.nlq.lexicon.ValueWord"},
				{"UnknownPhrase", "com.quatafen.nlq.search.UnknownWord"}}) {
			Class<?> wordClass = Class.forName(kind[1]);
			Constructor<?> word = wordClass.getDeclaredConstructor(String.class);
			word.setAccessible(true);
			Class<?> c = Class.forName("com.quatafen.nlq.search." + kind[0]);
			// The phrase constructor takes units, two int positions and a word; units are passed
			// as null, so these phrases have no sentence behind them.
			Constructor<?> make = c.getDeclaredConstructor(Unit[].class, int.class, int.class, wordClass);
			make.setAccessible(true);
			Object first = make.newInstance(null, 0, 1, word.newInstance("1"));
			Method copy = c.getDeclaredMethod("newInstance");
			Method combine = c.getDeclaredMethod("combineValue", Class.forName("com.quatafen.nlq.search.Phrase"));
			copy.setAccessible(true);
			combine.setAccessible(true);
			Object copied = copy.invoke(first);
			// combineValue on the copy appends the other phrase's value, joined with 、, so the
			// copy prints 1、2.
			combine.invoke(copied, make.newInstance(null, 1, 2, word.newInstance("2")));
			assertEquals("1、2", copied.toString());
			// The source must still print 1, so combining into the copy must not reach the values
			// held by first; kind[0] names the failing pair.
			assertEquals(kind[0], "1", first.toString());
			// combined words without a relation word cannot stand alone: a search error
			Method alone = c.getDeclaredMethod("toPhraseInfo");
			alone.setAccessible(true);
			try {
				alone.invoke(copied);
				fail("two words stand alone");
			} catch (InvocationTargetException e) {
				// Reflection wraps what toPhraseInfo throws in InvocationTargetException, so the
				// cause is checked, and its text is the message if it is some other exception.
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SearchException);
				assertEquals("Relation word 1、2 has no value to compare.", e.getCause().getMessage());
			}
		}
	}

	/** The steps of Sentence.analyze after its licence check: split, select the words, analyse. */
	@SuppressWarnings("unchecked")
	private static List<QueryInfo> behindTheCheck(Lexicon lexicon, String text, String list) throws Exception {
		Sentence sentence = new Sentence(lexicon, text);
		Unit[] units = sentence.splitSentence(text);
		Field f = Sentence.class.getDeclaredField("units");
		f.setAccessible(true);
		// The split units are stored in the private units field, as analyze would have set them
		// before selecting.
		f.set(sentence, units);
		Method select = Sentence.class.getDeclaredMethod("selectWords", Unit[].class, FieldCluster.class, int.class);
		select.setAccessible(true);
		// selectWords returns nothing useful here; it is passed no field cluster and 0, and its
		// results land in the Sentence's own lists.
		select.invoke(sentence, units, null, 0);
		// list names the private field to read, mqlQueries or failedQueries; the unchecked cast
		// relies on it holding QueryInfo items.
		Field result = Sentence.class.getDeclaredField(list);
		result.setAccessible(true);
		return (List<QueryInfo>) result.get(sentence);
	}
}
