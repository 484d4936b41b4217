package com.quatafen.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.cellset.datamodel.PgmCellSet;

/** The script compiler on the examples in examples/compiler. */
public class SplxCompilerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File copy(String example) throws IOException {
		File file = new File(tmp.getRoot(), example);
		Files.copy(new File("examples/compiler/" + example).toPath(), file.toPath());
		return file;
	}

	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String splb(File splx) {
		return splx.getPath().replace(".splx", ".splb");
	}

	private static String text(PgmCellSet cs, int row) {
		return cs.getPgmNormalCell(row, 1).getExpString();
	}

	/** compile writes the .splb and the debug script; open loads the classes and the cells call them. */
	@Test
	public void compilesSplbAndRunsIt() throws Exception {
		File splx = copy("squares.splx");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[] {"-debug"}));
		assertTrue(new File(splx.getPath() + "_debug.splx").isFile());

		PgmCellSet cs = SplxCompiler.open(splb(splx));
		assertTrue(text(cs, 2), text(cs, 2).startsWith("=A1.SequenceFunc_"));
		assertTrue(text(cs, 4), text(cs, 4).startsWith("=BetweenFunc_"));
		assertTrue(text(cs, 6), text(cs, 6).startsWith("=A5.SelectFunc_"));
		assertEquals("[385,true,[2,3,4,5]]", String.valueOf(CellSetUtil2.execute(cs)));
	}

	/**
	 * -fast compiles without running the script, so the select on a table, whose type shows only
	 * in its value, stays; -encrypt leaves the compiled calls without their arguments.
	 */
	@Test
	public void fastAndEncrypt() throws Exception {
		File splx = copy("squares.splx");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[] {"-fast", "-encrypt"}));
		PgmCellSet cs = SplxCompiler.open(splb(splx));
		assertTrue(text(cs, 2), text(cs, 2).matches("=A1\\.SequenceFunc_\\w+\\(\\)"));
		assertEquals("=A5.select(price*qty>12)", text(cs, 6));
		assertEquals("[385,true,[2,3,4,5]]", String.valueOf(SplxCompiler.runFile(splb(splx))));
	}

	/** A derive on a table with a comparison: the new field is a boolean and the class compiles. */
	@Test
	public void compilesDeriveWithComparison() throws Exception {
		File splx = write("derive.splx", "=to(4).new(~:id,~*1.5:price)\n=A1.derive(price*2:p2,price>3:big)\n"
				+ "return A2.(big)\n#tip\tA2\tprice:double;derive()\n");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[0]));
		PgmCellSet cs = SplxCompiler.open(splb(splx));
		assertTrue(text(cs, 2), text(cs, 2).startsWith("=A1.DeriveFunc_"));
		assertEquals("[false,false,true,true]", String.valueOf(CellSetUtil2.execute(cs)));
	}

	/** A derive on a table whose first record holds null in the field, or on an empty table, compiles. */
	@Test
	public void compilesDeriveOnNullFieldAndEmptyTable() throws Exception {
		File splx = write("nullfirst.splx", "=to(4).new(~:id,if(~>1,~*1.5,null):price)\n=A1.derive(price==null:p2)\n"
				+ "return A2.(p2)\n#tip\tA2\tdefault:Object;derive()\n");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[0]));
		PgmCellSet cs = SplxCompiler.open(splb(splx));
		assertTrue(text(cs, 2), text(cs, 2).startsWith("=A1.DeriveFunc_"));
		assertEquals("[true,false,false,false]", String.valueOf(CellSetUtil2.execute(cs)));

		splx = write("empty.splx", "=to(4).new(~:id,~*1.5:price).select(id>9)\n=A1.derive(price==null:p2)\n"
				+ "return A2.len()\n#tip\tA2\tdefault:Object;derive()\n");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[0]));
		assertEquals(0, CellSetUtil2.execute(SplxCompiler.open(splb(splx))));
	}

	/** A compiled select keeps the grouping of an and over an or. */
	@Test
	public void compilesSelectWithAndOverOr() throws Exception {
		File splx = write("andor.splx", "=to(6).new(~:id,~*1.5:price,7-~:qty)\n"
				+ "=A1.select(qty>4 && (price<2 || price>8) || id==3)\nreturn A2.(id)\n"
				+ "#tip\tA2\tprice:double;qty:int;id:int;select()\n");
		assertTrue(SplxCompiler.compile(splx.getPath(), new String[0]));
		PgmCellSet cs = SplxCompiler.open(splb(splx));
		assertTrue(text(cs, 2), text(cs, 2).startsWith("=A1.SelectFunc_"));
		assertEquals("[1,3]", String.valueOf(CellSetUtil2.execute(cs)));
	}

	/** A cell that does not parse: compile fails and writes no .splb. */
	@Test
	public void cellThatDoesNotParse() throws Exception {
		File splx = write("broken.splx", "=to(5)\n=A1.run(~=~*2\n=A1.sum()\n#tip\tA2\trun()\n");
		assertFalse(SplxCompiler.compile(splx.getPath(), new String[] {"-fast"}));
		assertFalse(new File(splb(splx)).exists());
	}

	/** The whole script as one Java class (CompilerTest): loops, if/else and break. */
	@Test
	public void compilesWholeScript() {
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile("examples/compiler/loops.splx", "");
		assertEquals(680, SplxCompiler.run(info));
	}

	/** A calculation on a table made by new with ~: each record is read, ~ is cast for its column. */
	@Test
	public void compilesTableCalc() throws Exception {
		File splx = write("calc.splx", "=to(5).new(~:id,~*2:d)\nreturn A1.(d)\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals("[2,4,6,8,10]", String.valueOf(SplxCompiler.run(info)));
	}

	/** A derive on a table whose fields the compiler does not know (made by groups) uses the generic derive. */
	@Test
	public void compilesDeriveOnGroupsResult() throws Exception {
		File splx = write("groups.splx", "=to(4).new(~:id,~*2:d)\n=A1.groups(id%2:k;sum(d):s)\n=A2.derive(3:e)\nreturn A3\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals("[[0,12,3],[1,8,3]]", String.valueOf(SplxCompiler.run(info)));
	}

	/** After an alter that drops, adds and reorders fields, a field is read from its new place. */
	@Test
	public void compilesFieldAfterAlter() throws Exception {
		File splx = write("alter.splx", "=to(3).new(~:a,~*2:b,~*3:c)\n=A1.alter(c,x;a)\nreturn A2.(c)\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals("[3,6,9]", String.valueOf(SplxCompiler.run(info)));
	}

	/** A func() cell using an outer cell, called twice and calling itself: each call passes the outer cell. */
	@Test
	public void compilesFuncWithOuterCell() throws Exception {
		File splx = write("func.splx", "=3\nfunc\treturn if(A2<=1,A1,A1+func(A2,A2-1))\n=func(A2,2)+func(A2,4)\nreturn A3\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals(18, SplxCompiler.run(info));
	}

	/** A constant too large for an int is a long in the Java class. */
	@Test
	public void compilesLongConstant() throws Exception {
		File splx = write("long.splx", "=3000000000\nreturn A1+1\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals(3000000001L, SplxCompiler.run(info));
	}

	/** if(cond,x) with a false condition gives null, though x is an int. */
	@Test
	public void compilesIfWithoutElse() throws Exception {
		File splx = write("if.splx", "=3\n=if(A1>2,A1*10)\n=if(A1>5,A1*10)\nreturn [A2,A3]\n");
		ClassInfo info = (ClassInfo) SplxCompiler.compileSplxFile(splx.getPath(), "");
		assertEquals("[30,null]", String.valueOf(SplxCompiler.run(info)));
	}

	/** A cell the compiler cannot parse gives its error naming the file and the cell. */
	@Test
	public void compilerErrorNamesTheCell() throws Exception {
		File splx = write("unknown.splx", "=to(5)\n=A1.sum()+rate\n");
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		Object info;
		try {
			info = SplxCompiler.compileSplxFile(splx.getPath(), "");
		} finally {
			System.setOut(out);
		}
		assertNull(info);
		String printed = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("unknown.splx A2 error: A1.sum()+rate"));
	}
}
