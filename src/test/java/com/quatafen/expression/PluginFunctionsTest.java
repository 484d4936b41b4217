package com.quatafen.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.pdm.PureMemoryTable;
import com.quatafen.pdm.PureTable;
import com.quatafen.pdm.array.DoubleDictArray;
import com.quatafen.pdm.cursor.JoinxCursor2;

/** The program's function plug-ins called by name from examples/plugins/plugins.splx. */
public class PluginFunctionsTest {
	@Test
	public void pluginsExample() throws Exception {
		PgmCellSet cs = AppUtil.readCellSet("examples/plugins/plugins.splx");
		cs.execute();
		assertEquals(Boolean.TRUE, value(cs, 2)); // ifpure(j(...))
		assertEquals("[[1,a,2.5],[3,a,4.0],[4,c,3.0],[6,a,5.0]]", String.valueOf(value(cs, 3))); // select
		assertEquals("[[a,11.5,3],[b,3.0,2],[c,3.0,1]]", String.valueOf(value(cs, 4)));
		assertTrue(value(cs, 5) instanceof PureTable); // pdm.op select and new on a pure cursor
		assertEquals("[[1,5.0],[3,8.0],[4,6.0],[6,10.0]]", String.valueOf(value(cs, 5)));
		assertFalse(value(cs, 6) instanceof PureTable); // toObject
		assertTrue(value(cs, 7) instanceof PureTable); // toPure
		assertEquals("[[4.0,3.0],[2,2]]", String.valueOf(value(cs, 8))); // dots
		assertTrue(value(cs, 10) instanceof PureMemoryTable); // memory@v
		assertEquals(6, ((PureTable) value(cs, 10)).length());
		assertEquals("[[1,4],[2,10],[3,2],[4,5],[5,3],[6,1]]", String.valueOf(value(cs, 12))); // pseudo import
	}

	private static Object value(PgmCellSet cs, int row) {
		return cs.getCell(row, 1).getValue();
	}

	/** j needs columns of one length; import of a column table is the pure one only with @v. */
	@Test
	public void rules() {
		expectError("j([1,2]:a,[3]:b)");
		expectError("file(\"examples/plugins/orders.txt\").open().import()");
		assertTrue(new Expression("file(\"examples/plugins/orders.txt\").open().import@v()").calculate(new Context()) instanceof com.quatafen.dm.Table);
	}

	/** dots caps k at the number of Y vectors, not at the number of their values. */
	@Test
	public void dotsKAboveVectorCount() {
		Object r = new Expression("dots([[1.0,0.0,0.0,0.0]],[[1.0,2.0,3.0,4.0],[4.0,3.0,2.0,1.0]],3)").calculate(new Context());
		assertEquals("[[[4.0,1.0]],[[2,1]]]", String.valueOf(r));
	}

	/** The pure-table join passes records of mixed layout to the row join. */
	@Test
	public void joinOfMixedRecordsTakesTheRowJoin() {
		Table code = new Table(new String[] { "id", "name" });
		code.setPrimary(new String[] { "id" });
		code.newLast(new Object[] { 1, "a" });
		code.newLast(new Object[] { 2, "b" });
		Sequence data = new Sequence();
		data.add(new Record(new DataStruct(new String[] { "id", "x" }), new Object[] { 1, 10 }));
		data.add(new Record(new DataStruct(new String[] { "id", "y" }), new Object[] { 2, 20 }));
		com.quatafen.pdm.op.Join join = new com.quatafen.pdm.op.Join(null, new Expression[][] { { new Expression("id") } },
				new Sequence[] { code }, null, new Expression[][] { { new Expression("name") } }, null, null);
		assertEquals("[[1,10,a],[2,20,b]]", String.valueOf(join.process(data, new Context())));
	}

	/** With @o the pure-table join gives the input record under the file name, then the new fields. */
	@Test
	public void joinWithTheFileNameField() {
		Table code = new Table(new String[] { "id", "name" });
		code.newLast(new Object[] { 1, "a" });
		code.newLast(new Object[] { 2, "b" });
		PureTable data = (PureTable) new Expression("j([1,2,3]:id,[10,20,30]:x,[5,6,7]:y)").calculate(new Context());
		for (String[] opt : new String[][] { { "o", "[[[1,10,5],a],[[2,20,6],b],[[3,30,7],null]]" },
				{ "io", "[[[1,10,5],a],[[2,20,6],b]]" } }) {
			com.quatafen.pdm.op.Join join = new com.quatafen.pdm.op.Join("f", new Expression[][] { { new Expression("id") } },
					new Sequence[] { code }, new Expression[][] { { new Expression("id") } },
					new Expression[][] { { new Expression("name") } }, null, opt[0]);
			Sequence r = join.process(data, new Context());
			assertEquals(opt[1], String.valueOf(r));
			assertEquals("[f, name]", java.util.Arrays.toString(r.dataStruct().getFieldNames()));
		}
		assertEquals("[[1,10,5],[2,20,6],[3,30,7]]", String.valueOf(data));
	}

	/** The merge join of two pure cursors when one of them has no rows: inner, left and full join. */
	@Test
	public void mergeJoinWithAnEmptySide() {
		Context ctx = new Context();
		PureTable data = (PureTable) new Expression("j([1,2]:id,[\"a\",\"b\"]:x)").calculate(ctx);
		PureTable none = (PureTable) new Expression("j([]:id,[]:x)").calculate(ctx);
		String[][] cases = { { null, "null", "null" }, { "1", "[[1,a,null],[2,b,null]]", "null" },
				{ "f", "[[1,a,null],[2,b,null]]", "[[null,null,a],[null,null,b]]" } };
		for (String[] c : cases) {
			for (int emptyLeft = 0; emptyLeft < 2; emptyLeft++) {
				PureTable left = emptyLeft == 0 ? data : none, right = emptyLeft == 0 ? none : data;
				JoinxCursor2 cs = new JoinxCursor2(left.cursor(), new Expression("id"), right.cursor(), new Expression("id"),
						new Expression[][] { { new Expression("id"), new Expression("x") }, { new Expression("x") } },
						new String[][] { { null, null }, { "y" } }, c[0], ctx);
				assertEquals(c[0] + " " + emptyLeft, c[1 + emptyLeft], String.valueOf(cs.fetch()));
			}
		}
	}

	/** Adding a number to a dictionary-coded column gives its null rows the number, temporary or not. */
	@Test
	public void dictColumnAddWithNullRows() {
		for (boolean temporary : new boolean[] { false, true }) {
			DoubleDictArray a = new DoubleDictArray(new double[] { 0, 1.5 }, new byte[] { 0, 1, 0 }, true);
			a.setTemporary(temporary);
			com.quatafen.array.IArray r = a.memberAdd(2);
			assertEquals("temporary " + temporary, "3.5 2.0", r.get(1) + " " + r.get(2));
		}
	}

	private static void expectError(String exp) {
		try {
			new Expression(exp).calculate(new Context());
			fail(exp);
		} catch (RQException e) {
		}
	}
}
