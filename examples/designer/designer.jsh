// The DQL metadata designer as DQL.main builds it once the licence check has passed (main itself
// stops at the check in this free edition). Run in (a copy of) examples/designer:
//   CP="$PWD/target/classes:$(cat cp.txt)"; cd examples/designer   (from the repo root)
//   jshell -R-Dstart.home=. --class-path "$CP" designer.jsh
// The jshell prompt stays free: cmd(id) runs a command of the designer on the window, as its menu
// items do, e.g. the two whose menu items the program hides: cmd(4410) loads tables from a
// database, cmd(4421) merges a metadata file (both on the metadata sheet).
// File > Quit (or closing the window) saves the options to config/dqluserconfig.xml and ends the
// process the snippets run in (jshell: "State engine terminated."; leave jshell with /exit).
import javax.swing.SwingUtilities;
import com.quatafen.app.common.Section;
import com.quatafen.dm.Env;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.ConfigFile;
import com.quatafen.ide.spl.dql.ConfigOptions;
import com.quatafen.ide.spl.dql.DQL;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;

// what DQL.main does before the check
GMDql.setOptionLocale();
GV.config = ConfigUtilIde.loadConfig(true);
ConfigOptions.load(false);
Env.setMainPath(GV.config.getMainPath());
ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
GVDql.isVisiblityEnabled = Boolean.parseBoolean(sysConfig.getAttrValue("isVisiblityEnabled"));
GVDql.isLexiconEnabled = Boolean.parseBoolean(sysConfig.getAttrValue("isLexiconEnabled"));
GVDql.isDataMaintenanceEnabled = Boolean.parseBoolean(sysConfig.getAttrValue("isDataMaintenanceEnabled"));
GVDql.fileExtNames = new Section(GMDql.getFileExts());
// ... and after it
DQL frame = DQL.main0(new String[0]);
frame.setVisible(true);
frame.startAutoRecent();
System.out.println("Window open: " + frame.getTitle());

void cmd(int id) {
	SwingUtilities.invokeLater(() -> {
		try {
			GMDql.executeCmd((short) id);
		} catch (Exception e) {
			GMDql.showException(GVDql.appFrame, e);
		}
	});
}
