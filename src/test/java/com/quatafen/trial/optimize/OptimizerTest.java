/*
 * Checks the optimizer on cell sets: open rewrites a tipped cell's expression into a call of a
 * generated Node_ function, and run evaluates the rewritten set. The inline scripts put one cell
 * per line, and the #tip line names the cell and types its fields.
 */
package com.quatafen.trial.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.cellset.datamodel.PgmCellSet;

/** The optimizer compiles the sub-expressions that the cell tips type. */
public class OptimizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optimizesTippedCell() {
		PgmCellSet cs = Optimizer.open(new File("examples/compiler/optimize.splx").getAbsolutePath());
		String text = cs.getPgmNormalCell(2, 1).getExpString();
		// The number after Node_ varies, so only the shape of the call is matched.
		assertTrue(text, text.matches("=A1\\.select\\(Node_\\d+\\(\\)\\)"));
		assertEquals("[2,3,4,5,6,7]", String.valueOf(Optimizer.run(cs)));
	}

	/** int variables are read as Integer in the generated class. */
	@Test
	public void intTypes() throws Exception {
		File file = tmp.newFile("ints.splx");
		// to(6) gives ids 1..6 and qty 7-id gives 6..1, so id>qty holds only for ids 4, 5 and 6.
		Files.write(file.toPath(), "=to(6).new(~:id,7-~:qty)\n=A1.select(id>qty)\nreturn A2.(id)\n#tip\tA2\tid,qty:int\n"
				.getBytes(StandardCharsets.UTF_8));
		PgmCellSet cs = Optimizer.open(file.getPath());
		assertTrue(cs.getPgmNormalCell(2, 1).getExpString().contains("Node_"));
		assertEquals("[4,5,6]", String.valueOf(Optimizer.run(cs)));
	}

	/** power(x) of a difference squares the whole difference. */
	@Test
	public void powerOfDifference() throws Exception {
		File file = tmp.newFile("pow.splx");
		// For id 1 (qty 6), (1-6)²=25 > 6; for id 3 (qty 4), 1 < 12; only ids 1 and 6 pass.
		Files.write(file.toPath(), "=to(6).new(~:id,7-~:qty)\n=A1.select(power(id-qty)>id*qty)\nreturn A2.(id)\n#tip\tA2\tid,qty:int\n"
				.getBytes(StandardCharsets.UTF_8));
		PgmCellSet cs = Optimizer.open(file.getPath());
		assertTrue(cs.getPgmNormalCell(2, 1).getExpString().contains("Node_"));
		assertEquals("[1,6]", String.valueOf(Optimizer.run(cs)));
	}
}
