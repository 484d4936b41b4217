// Builds a script IDE window the way its main does after the licence check (SPL.check, which
// offline ends the program: see README) and keeps it open until File > Quit.
// Run from the repo root, with start.home a copy of examples/ide:
//   jshell --class-path "$CP" -R-Dstart.home=/tmp/ide-home -R-Dide=SE examples/ide/ide.jsh
// ide: SE (RalbetixSE), Desk (RalbetixDesk), STD (RalbetixSTD) or EE (RalbetixEE); -R-Dfile=<script> opens a script.
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.*;
import javax.swing.SwingUtilities;

String ide = System.getProperty("ide", "SE");
String file = System.getProperty("file", "");
SPL.mainInit();
if (ide.equals("Desk")) RalbetixDesk.loadSystemConfig();
if (ide.equals("STD")) RalbetixSTD.loadSystemConfig();
if (ide.equals("EE")) RalbetixEE.loadSystemConfig();
SwingUtilities.invokeAndWait(() -> {
	IDEBase.initLNF();
	IDEBase.loadExtLibs();
	SPL frame = ide.equals("Desk") ? new RalbetixDesk(file) : ide.equals("STD") ? new RalbetixSTD(file)
			: ide.equals("EE") ? new RalbetixEE(file) : new RalbetixSE(file);
	IDEBase.showFrame(frame);
});
System.out.println(ide + " window: " + GV.appFrame.getTitle());
while (GV.appFrame != null && GV.appFrame.isDisplayable()) Thread.sleep(500);
/exit
