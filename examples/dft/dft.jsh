// Builds a DFT designer window the way its main does after the licence check (SPL.check, which
// offline ends the program: see README) and keeps it open until File > Quit.
// Run from the repo root, with start.home a copy of examples/dft (its config folder):
//   jshell --class-path "$CP" -R-Dstart.home=/tmp/dft-home examples/dft/dft.jsh
// -R-Dwin=DFT (com.quatafen.ide.dft.DFT, the default), BTXDFT (com.quatafen.ide.btx.DFT) or BTX
// (com.quatafen.ide.btx.BTX); -R-Dfile=<file> opens a file (txt, csv, etl ...) at the start.
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.SPL;
import javax.swing.SwingUtilities;

String win = System.getProperty("win", "DFT");
String file = System.getProperty("file", "");
void mainInit(String win) {
	if (win.equals("BTX")) com.quatafen.ide.btx.BTX.mainInit();
	else if (win.equals("BTXDFT")) com.quatafen.ide.btx.DFT.mainInit();
	else com.quatafen.ide.dft.DFT.mainInit();
}
mainInit(win);
SwingUtilities.invokeAndWait(() -> {
	IdeUtil.initLNF(ConfigOptions.iColCount);
	SPL.loadSystemConfig();
	if (win.equals("BTX")) {
		com.quatafen.ide.btx.BTX frame = new com.quatafen.ide.btx.BTX(file);
		com.quatafen.ide.btx.BTX.showFrame(frame);
	} else if (win.equals("BTXDFT")) {
		com.quatafen.ide.btx.DFT frame = new com.quatafen.ide.btx.DFT(file);
		com.quatafen.ide.btx.DFT.showFrame(frame);
	} else {
		com.quatafen.ide.dft.DFT frame = new com.quatafen.ide.dft.DFT(com.quatafen.ide.dft.DFT.prepareEnv(new String[] { file }));
		com.quatafen.ide.dft.DFT.showFrame(frame);
		frame.refreshDataFiles();
	}
});
Thread.sleep(1000);
System.out.println(win + " window: " + GV.appFrame.getTitle());
while (GV.appFrame != null && GV.appFrame.isDisplayable()) Thread.sleep(500);
/exit
