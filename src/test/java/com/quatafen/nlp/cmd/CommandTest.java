/*
 * Checks that Command.toSPL and Command.analyze turn natural-language cell text into script
 * expressions, and that faulty commands raise a CommandException whose message equals the
 * CommandMessage text for the expected key and argument. Before any test runs, the static main
 * path is pointed at the example folder, and it is restored after all of them. Each toSPL call
 * therefore reads the example lexicon there. Two tests instead build their own Lexicon through
 * LexiconConfig.prepare and call analyze directly.
 */
package com.quatafen.nlp.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

/**
 * Command.toSPL turns natural-language cells into scripts through lexicon.nlp of the main path
 * (the example lexicon).
 */
public class CommandTest {
	/**
	 * The main path in force before the class ran, kept so restoreMainPath can put it back for
	 * later test classes in the same JVM.
	 */
	private static String oldMainPath;

	/**
	 * One column of three rows, so cells A1 to A3 exist; tests overwrite the same cells' text each
	 * time.
	 */
	private final PgmCellSet cs = new PgmCellSet(3, 1);

	@BeforeClass
	public static void useExampleLexicon() {
		oldMainPath = Env.getMainPath();
		// The path is relative, so the tests must run with the project folder as working
		// directory.
		Env.setMainPath("examples/nlp");
	}

	@AfterClass
	public static void restoreMainPath() {
		Env.setMainPath(oldMainPath);
	}

	/**
	 * Writes the command with a leading "=" into column 1 of the given row; the row decides which
	 * cell counts as the one before, e.g. row 2 makes a leading function act on A1.
	 */
	private String toSPL(int row, String command) {
		PgmNormalCell cell = cs.getPgmNormalCell(row, 1);
		cell.setExpString("=" + command);
		return Command.toSPL(cell, new Context());
	}

	@Test
	public void commandsBecomeScripts() {
		assertEquals("x=file(\"orders.txt\").import@t()", toSPL(1, "x = load \"orders.txt\""));
		// the object parameter of a function written first is the cell before
		assertEquals("A1.select(amount>100&&city==\"Paris\")",
				toSPL(2, "filter where amount greater than 100 and city is \"Paris\""));
		// a sequence parameter, a macro with a negated condition, an enumerated value, an operator word
		assertEquals("A1.groups(city;sum(amount),count(oid))", toSPL(3, "A1 group by city counting sum(amount), count(oid)"));
		// The macro word expands to amount>1000, "or" becomes || and "not" wraps its condition in
		// !( ).
		assertEquals("A1.select(amount>1000||!(city==\"Rome\"))", toSPL(3, "A1 filter where big order or not (city is \"Rome\")"));
		// The csv wording adds the @tc option, and the named cell A2 becomes the exported value.
		assertEquals("file(\"big.csv\").export@tc(A2)", toSPL(3, "A2 save as csv to \"big.csv\""));
		// The operator word "times" turns into *.
		assertEquals("A1.sum(amount*2)", toSPL(3, "A1 total of amount times 2"));
	}

	@Test
	public void eachNegationTakesItsOwnCondition() {
		// two conditions without a conjunction are joined with and
		assertEquals("A1.select(!(city==\"Rome\")&&!(amount>5))",
				toSPL(3, "A1 filter where not (city is \"Rome\") not (amount above 5)"));
	}

	@Test
	public void faultsGiveTheirMessages() {
		// The two syntax faults carry no argument, so their expected message is looked up with
		// null.
		assertFault("command.parenNotMatch", null, "A1 filter where (amount above 100");
		assertFault("command.quotationNotMatch", null, "load \"orders.txt");
		// save has no default for its file
		assertFault("command.methodParamError", "save", "A2 save as csv");
		assertFault("command.relationError", "above", "A1 filter where amount above");
		assertFault("command.logicError", "frobnicate", "A1 frobnicate");
	}

	@Test
	public void aComparisonWithoutLeftValueIsAFault() {
		assertFault("command.missingLeftValue", "above", "A1 filter where above 100");
	}

	/**
	 * A run longer than ten seconds counts as a failure, so a loop in analyze on this input shows
	 * up as a failed test.
	 */
	@Test(timeout = 10000)
	public void functionWithoutParametersTakesNoValue() {
		// A lexicon holding only the parameterless function today, so the trailing 5 has nothing
		// to bind to.
		Lexicon lexicon = new LexiconConfig("{\"functionList\": [{\"id\": \"today\", "
				+ "\"nameList\": [\"today\"], \"formula\": \"now()\"}]}").prepare();
		PgmNormalCell cell = cs.getPgmNormalCell(1, 1);
		cell.setExpString("=today 5");
		try {
			// The produced script becomes fail's message, so an unexpected success shows what was
			// built.
			fail(new Command(lexicon, cell, new Context()).analyze());
		} catch (CommandException e) {
			assertEquals(CommandMessage.get().getMessage("command.paramValueError", "today"), e.getMessage());
		}
	}

	@Test
	public void macroValuesAreReadInTheirOwnText() throws Exception {
		// Starts from the example lexicon but replaces its whole macro word list, so only loss and
		// far are macros here.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/nlp/lexicon.nlp")), "UTF-8"));
		json.put("macroWordList", new JSONArray("[{\"name\": \"loss\", \"value\": \"-amount > 100\"}, "
				+ "{\"name\": \"far\", \"value\": \"amount > 1000 and cust > 5 and oid > 10\"}]"));
		Lexicon lexicon = new LexiconConfig(json.toString()).prepare();
		PgmNormalCell cell = cs.getPgmNormalCell(3, 1);
		// at the offset of "amount" the cell's own text holds the cell name A1
		cell.setExpString("=A1 filter where loss");
		// The macro value's leading minus sign must survive into the script.
		assertEquals("A1.select(-amount>100)", new Command(lexicon, cell, new Context()).analyze());
		// the macro's value runs past the end of the cell's text
		cell.setExpString("=A1 filter where far");
		assertEquals("A1.select(amount>1000&&cust>5&&oid>10)", new Command(lexicon, cell, new Context()).analyze());
	}

	/**
	 * Every command goes to row 3; arg is null for messages without an argument, and fail reports
	 * the script if no exception is thrown.
	 */
	private void assertFault(String key, String arg, String command) {
		try {
			fail(command + " gave " + toSPL(3, command));
		} catch (CommandException e) {
			assertEquals(CommandMessage.get().getMessage(key, arg), e.getMessage());
		}
	}
}
