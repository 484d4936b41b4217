package com.quatafen.ide.spl.dql;

import static com.quatafen.ide.spl.dql.DesignerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;

import org.junit.After;
import org.junit.Test;

import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.spl.dql.dialog.DialogNew;

/**
 * The designer window, built as DQL.main builds it after the licence check: File > New makes each
 * kind of file in its sheet; the example files open, are saved under new names and read back the
 * same.
 */
public class DQLDesignerTest {
	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	@Test(timeout = 60000)
	public void newOpenSaveReopen() throws Exception {
		final DQL dql = start();
		JMenuBar mb = dql.getJMenuBar();
		assertEquals("File(F) Tools(T) Window(W) Help(H)", mb.getMenu(0).getText() + " " + mb.getMenu(1).getText() + " "
				+ mb.getMenu(2).getText() + " " + mb.getMenu(3).getText());
		assertTrue(GVDql.appTool.getComponentCount() > 0);
		assertTrue(dql.fileTree.getModel().getChild(dql.fileTree.getModel().getRoot(), 0).toString().contains("data"));

		Class<?>[] sheets = { SheetMetaData.class, SheetDictionary.class, SheetVisibility.class, SheetLexicon.class,
				SheetDataMaintenance.class };
		for (int i = 0; i < sheets.length; i++) {
			final int type = i;
			whenShown(DialogNew.class, new Answer() {
				public void answer(Window w) {
					findAll(w, JRadioButton.class).get(type).setSelected(true);
					button(w, "OK(O)").doClick();
				}
			});
			cmd(GCDql.iNEW);
			assertEquals(sheets[i], dql.getActiveSheet().getClass());
		}

		String[] files = { CONF + "logicmetadata.glmd", CONF + "dictionary.gdct", CONF + "demo.gvsb",
				CONF + "lexicon.glxc", new File(home, "orders.json").getPath() };
		String[] parts = { "\"refTableName\":\"customer\"", "\"name\":\"Customer name\"", "\"name\":\"orders\"",
				"\"expression\":\"?1>?2\"", "\"TimeField\":\"odate\"" };
		for (int i = 0; i < files.length; i++) {
			File src = new File(files[i]).getAbsoluteFile();
			whenShown(JDialog.class, choose(src));
			cmd(GCDql.iOPEN);
			assertEquals(sheets[i], dql.getActiveSheet().getClass());
			File saved = saveAs(dql, "saved_" + src.getName());
			assertTrue(json(saved), json(saved).contains(parts[i]));
			cmd(GCDql.iCLOSE);
			whenShown(JDialog.class, choose(saved));
			cmd(GCDql.iOPEN);
			assertEquals(saved.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
			assertEquals(json(saved), json(saveAs(dql, "again_" + src.getName())));
		}
	}

	@Test(timeout = 60000)
	public void aDataMaintenanceTableSavedAsADottedNameGetsItsExtension() throws Exception {
		final DQL dql = start();
		whenShown(JDialog.class, choose(new File(home, "orders.json")));
		cmd(GCDql.iOPEN);
		whenShown(JDialog.class, choose(new File(home, "orders.v2")));
		cmd(GCDql.iSAVEAS);
		File saved = new File(home, "orders.v2.json");
		assertEquals(saved.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
		assertTrue(json(saved), json(saved).contains("\"TimeField\":\"odate\""));
	}

	private static File saveAs(DQL dql, String name) throws Exception {
		File f = new File(home, name);
		whenShown(JDialog.class, choose(f));
		cmd(GCDql.iSAVEAS);
		assertEquals(f.getPath(), ((ISheetDql) dql.getActiveSheet()).getSheetTitle());
		return f;
	}

	/** The file as the program reads it. */
	private static String json(File f) throws Exception {
		String p = f.getPath();
		if (p.endsWith(".glmd")) {
			return IOUtil.readLogicMetaData(p).toJsonString();
		} else if (p.endsWith(".gdct")) {
			return IOUtil.readDictionary(p).toJsonString();
		} else if (p.endsWith(".gvsb")) {
			return IOUtil.readVisibility(p).toJsonString();
		} else if (p.endsWith(".glxc")) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			IOUtil.writeLexiconConfig(out, IOUtil.readLexiconConfig(p));
			return out.toString("UTF-8");
		}
		return IOUtil.readDataMaintenanceTable(p).toJsonString();
	}
}
