/*
 * Translates SQL into DQL over the same example metadata and checks both the DQL text and the rows
 * it yields. toDQL only translates, and run translates and then executes the DQL, fetching a
 * cursor into rows. The metadata is read once for all tests. The expected strings show joins on
 * the foreign key becoming paths through it, and conditions becoming DQL functions and operators.
 */
package com.quatafen.dm.query.dql.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.utils.IOUtil;

/** SQL translated to DQL over the example metadata (examples/dql). */
public class SQLTest {
	private static LogicMetaData lmd;

	@BeforeClass
	public static void readMetadata() throws Exception {
		Env.setMainPath("examples/dql/data");
		lmd = IOUtil.readLogicMetaData("examples/dql/ralbetix-services/sales/conf/logicmetadata.glmd");
		assertTrue(lmd.prepare(new Context()).isEmpty());
	}

	/**
	 * No query runs here, so any error it throws comes from translation.
	 */
	private static String toDQL(String sql) {
		return new SQL(lmd, sql).toDQL();
	}

	private static String run(String sql) {
		Object result = new DQL(lmd, lmd.getContext(), toDQL(sql), null).execute();
		if (result instanceof ICursor) {
			result = ((ICursor) result).fetch();
		}
		return String.valueOf(result);
	}

	@Test
	public void aJoinOnTheForeignKeyBecomesAPathThroughIt() {
		String sql = "SELECT o.oid, o.amount, c.name FROM orders o JOIN customer c ON o.cust=c.cid "
				+ "WHERE o.amount>60 ORDER BY o.amount";
		// The join is dropped and c.name becomes o.cust.name, a path through the foreign key.
		assertEquals("SELECT o.oid,o.amount,o.cust.name FROM orders AS o WHERE o.amount>60 ORDER BY o.amount", toDQL(sql));
		assertEquals("[[4,75,Carol],[1,100.5,Alice],[2,200,Bob]]", run(sql));
	}

	@Test
	public void groupByHavingAndOrderByAColumnAlias() {
		String sql = "SELECT c.name, SUM(o.amount) AS total FROM orders o JOIN customer c ON o.cust=c.cid "
				+ "GROUP BY c.name HAVING SUM(o.amount)>100 ORDER BY total DESC";
		// Aggregates are written on the table alias, and ORDER BY keeps the column alias total.
		assertEquals("SELECT o.cust.name,o.sum(o.amount) AS total FROM orders AS o BY o.cust.name "
				+ "HAVING o.sum(o.amount)>100 ORDER BY total DESC", toDQL(sql));
		assertEquals("[[Bob,200],[Alice,150.5]]", run(sql));
	}

	@Test
	public void havingWithoutGroupBy() {
		String sql = "SELECT SUM(amount) AS total FROM orders HAVING SUM(amount)>100";
		// Without a table alias, the table name itself becomes the alias.
		assertEquals("SELECT orders.sum(orders.amount) AS total FROM orders AS orders "
				+ "HAVING orders.sum(orders.amount)>100", toDQL(sql));
		assertEquals("[[425.5]]", run(sql));
	}

	@Test
	public void conditionsBecomeDqlFunctions() {
		assertEquals("SELECT customer.name FROM customer AS customer WHERE "
				+ "like@s(customer.name,\"A%\")||[\"Rome\"].contain(customer.city)",
				toDQL("SELECT name FROM customer WHERE name LIKE 'A%' OR city IN ('Rome')"));
		assertEquals("SELECT orders.oid FROM orders AS orders WHERE "
				+ "between(orders.amount,60:150)&&orders.odate!=null&&orders.cust!=20",
				toDQL("SELECT oid FROM orders WHERE amount BETWEEN 60 AND 150 AND odate IS NOT NULL AND cust <> 20"));
		// Each ? becomes a numbered parameter in order of appearance, ?1 then ?2.
		assertEquals("SELECT orders.oid FROM orders AS orders WHERE orders.amount>?1&&orders.cust==?2",
				toDQL("SELECT oid FROM orders WHERE amount > ? AND cust = ?"));
		assertEquals("[[Alice],[Bob]]", run("SELECT name FROM customer WHERE name LIKE 'A%' OR city IN ('Rome')"));
		// Excluding customers 10 and 30 leaves the single order of customer 20, oid 2.
		assertEquals("[[2]]", run("SELECT oid FROM orders WHERE cust NOT IN (10, 30)"));
	}

	@Test
	public void errorsNameTheCause() {
		assertError("SELECT x FROM orders", "x is not a field.");
		// Joining on amount instead of the foreign key cust is rejected.
		assertError("SELECT o.oid FROM orders o JOIN customer c ON o.amount=c.cid",
				"No foreign key links the two tables.");
	}

	/**
	 * Only toDQL is called, so the tested message must come from translation, not from execution.
	 */
	private static void assertError(String sql, String message) {
		try {
			fail(sql + " gives " + toDQL(sql));
		} catch (RQException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
