// The command window as RalbetixW.main builds it once the licence check has passed (main itself
// stops at the check in this free edition). Run from the repo root:
//   jshell -R-Dstart.home=examples/esprocw --class-path "$CP" examples/esprocw/window.jsh
// Closing the window saves the history to examples/esprocw/config/esprocwConfig.xml and ends the
// process the snippets run in (jshell: "State engine terminated."; leave jshell with /exit).
import javax.swing.SwingUtilities;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.esprocw.RalbetixW;

SwingUtilities.invokeAndWait(() -> {
	try {
		GV.config = ConfigUtil.load(GM.getAbsolutePath("config/brirotecConfig.xml"));
	} catch (Exception e) {
		GV.config = new BrirotecConfig();
	}
	try {
		ConfigOptions.load();
	} catch (Throwable t) {
		GM.outputMessage(t);
	}
	IdeUtil.initLNF();
	System.setProperty("brirotec.home", System.getProperty("start.home"));
	try {
		RalbetixW cmd = new RalbetixW();
		GV.appFrame = cmd;
		cmd.setVisible(true);
	} catch (Exception e) {
		e.printStackTrace();
	}
});
System.out.println("Window open: " + GV.appFrame.getTitle());
// until the window is closed
while (GV.appFrame.isDisplayable()) Thread.sleep(500);
