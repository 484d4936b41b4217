// Builds the NLQ lexicon editor window the way NLQ.main does after the licence check (which this
// build does not grant: see README). File > Quit (or closing the window) saves the options and ends
// the process the snippets run in (jshell: "State engine terminated."; leave jshell with /exit).
// Run from the repo root; start.home is where it keeps config/nlquserconfig.xml (any folder):
//   jshell --class-path "$CP" -R-Dstart.home=/tmp/nlq-home -R-Dfile=examples/nlq/sales.nlq examples/nlq/nlq.jsh
// -R-Dfile=<file.nlq> opens a lexicon at the start (as main's arguments do).
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.*;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

String file = System.getProperty("file", "");
try {
	ConfigOptions.load(false);
	ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
	if (sysConfig != null) {
		GVQuery.logo = sysConfig.getAttrValue("logo");
		GVQuery.defaultNlq = sysConfig.getAttrValue("defaultNlq");
	}
	GVQuery.lastDirectory = ConfigFile.getConfigFile().getAttrValue("fileDirectory");
	UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
} catch (Throwable t) {
	t.printStackTrace();
}
SwingUtilities.invokeAndWait(() -> {
	NLQ frame = new NLQ();
	frame.setSize(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
	frame.setExtendedState(NLQ.MAXIMIZED_BOTH);
	frame.setVisible(true);
	if (StringUtils.isValidString(file)) frame.openSheetFile(file.trim());
	if (StringUtils.isValidString(GVQuery.autoOpenFileName)) frame.openSheetFile(GVQuery.autoOpenFileName);
});
System.out.println("NLQ window: " + GVQuery.appFrame.getTitle());
// until the window is closed
while (GVQuery.appFrame.isDisplayable()) Thread.sleep(500);
