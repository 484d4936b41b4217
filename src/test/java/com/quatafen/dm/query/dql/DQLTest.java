/*
 * Runs DQL queries against the example logic metadata and checks each result's text. Together the
 * tests cover paths through the cust foreign key, filters, sorts, limits, grouping, averages and
 * error messages. The metadata is read once before all tests, and each test depends on the data's
 * four orders and three customers.
 */
package com.quatafen.dm.query.dql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.utils.IOUtil;

/** DQL over the example metadata (examples/dql): orders with a foreign key cust to customer. */
public class DQLTest {
	/**
	 * Shared by every test; set once by readMetadata before any test runs.
	 */
	private static LogicMetaData lmd;

	@BeforeClass
	public static void readMetadata() throws Exception {
		Env.setMainPath("examples/dql/data");
		lmd = IOUtil.readLogicMetaData("examples/dql/ralbetix-services/sales/conf/logicmetadata.glmd");
		// prepare must report nothing, or the metadata is unusable and every test would fail for
		// that reason.
		assertTrue(lmd.prepare(new Context()).isEmpty());
	}

	/**
	 * A cursor is fetched so that the string shows the rows rather than the cursor object.
	 */
	static String query(LogicMetaData lmd, String dql) {
		Object result = new DQL(lmd, lmd.getContext(), dql, null).execute();
		if (result instanceof ICursor) {
			result = ((ICursor) result).fetch();
		}
		return String.valueOf(result);
	}

	private static String query(String dql) {
		return query(lmd, dql);
	}

	@Test
	public void fieldsThroughTheForeignKeyFilterSortAndLimit() {
		assertEquals("[[2,200,Bob,Rome],[1,100.5,Alice,Paris],[4,75,Carol,Paris]]",
				query("SELECT oid, amount, cust.name, cust.city FROM orders WHERE amount>60 ORDER BY amount DESC"));
		assertEquals("[[1,100.5],[4,75],[3,50]]",
				query("SELECT oid, amount FROM orders WHERE cust.city==\"Paris\" ORDER BY amount DESC"));
		// Ascending amounts are 50, 75, 100.5 and 200; OFFSET 1 skips 50 and LIMIT 2 keeps the
		// next two.
		assertEquals("[[4,75],[1,100.5]]", query("SELECT oid, amount FROM orders ORDER BY amount LIMIT 2 OFFSET 1"));
		assertEquals("[[2,200],[1,100.5]]", query("SELECT TOP 2 oid, amount FROM orders ORDER BY amount DESC"));
		assertEquals("[[1]]", query("SELECT oid FROM orders WHERE between(amount,60:150) && like@s(cust.name,\"A%\")"));
		// a filter of one query stays out of the next one on the same table
		assertEquals("[[1],[2],[3],[4]]", query("SELECT oid FROM orders"));
	}

	@Test
	public void groupsByAFieldOfTheForeignKey() {
		// Paris has orders of 100.5, 75 and 50, so the sum is 225.5 over 3 orders from 2 distinct
		// customers.
		assertEquals("[[Paris,225.5,3,2],[Rome,200,1,1]]",
				query("SELECT cust.city, sum(amount) total, count(oid) n, icount(cust) c FROM orders BY cust.city"));
		assertEquals("[[Bob,200],[Alice,150.5]]",
				query("SELECT cust.name n, sum(amount) total FROM orders BY cust.name HAVING total>100 ORDER BY total DESC"));
	}

	@Test
	public void topOnADimensionOrderedByTheDimension() {
		assertEquals("[[30,Carol],[20,Bob]]",
				query("SELECT TOP 2 cust.name n ON customer FROM orders BY cust ORDER BY customer DESC"));
	}

	@Test
	public void averagesDivideTheSumByTheCount() {
		// The four amounts sum to 425.5, and 425.5/4 gives 106.375.
		assertEquals("[[106.375]]", query("SELECT avg(amount) AS a FROM orders"));
		// Paris gives 225.5/3, and Rome prints as 200.0 because the average is a double.
		assertEquals("[[Paris,75.16666666666667],[Rome,200.0]]",
				query("SELECT cust.city, avg(amount) AS a FROM orders BY cust.city"));
	}

	@Test
	public void errorsNameThePlace() {
		// Position 16 is the 0-based offset of nosuch in the query text.
		assertError("SELECT oid FROM nosuch", "nosuch is not a table, position: 16");
		assertError("SELECT oid FROM orders WHERE nosuch>1", "nosuch is not a field.");
		assertError("SELECT oid orders", "Missing FROM clause.");
		// Position 29 is the 0-based offset of the unmatched left parenthesis.
		assertError("SELECT oid FROM orders WHERE (amount>1",
				"Missing right parenthesis for the left parenthesis at position: 29");
		// the sort field must be selected
		assertError("SELECT oid FROM orders ORDER BY amount", "Syntax error at position: 32");
		// also a by field: without on, the result holds only the selected columns
		assertError("SELECT sum(amount) total FROM orders BY cust ORDER BY cust DESC", "Syntax error at position: 54");
		// Once cust is selected, sorting by it works.
		assertEquals("[[30,75],[20,200],[10,150.5]]",
				query("SELECT cust, sum(amount) total FROM orders BY cust ORDER BY cust DESC"));
	}

	@Test
	public void listsTablesAndFields() {
		assertEquals("[[customer,false],[orders,false]]", String.valueOf(new LogicList("list table", lmd).toTable()));
		assertEquals("[[orders,orders.oid],[orders,orders.cust],[orders,orders.amount],[orders,orders.odate]]",
				String.valueOf(new LogicList("list field of orders", lmd).toTable()));
	}

	/**
	 * If query throws, fail is never reached and the message is compared; if it returns, fail
	 * reports the unexpected result.
	 */
	private static void assertError(String dql, String message) {
		try {
			fail(dql + " gives " + query(dql));
		} catch (RQException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
