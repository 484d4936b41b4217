// Runs the options of the node server console the way ServerConsoleEE.main does after its licence
// check (SPL.checkNoUI, which refuses this build: see README): the program's ServerConsole.doMain.
// Run from the repo root as a single source file (Java 11 or newer), the options as for ServerConsoleEE:
//   java -cp "$CP" -Dstart.home=examples/nodeserver examples/nodeserver/NodeConsole.java -p 127.0.0.1:8281
import com.quatafen.ide.spl.EsprocsEE;
import com.quatafen.ide.spl.ServerConsole;

public class NodeConsole {
	public static void main(String[] args) {
		EsprocsEE.loadQFunctions();
		ServerConsole.unitServerName = "com.quatafen.server.UnitServerImpl";
		ServerConsole.unitServerConsoleName = "com.quatafen.ide.spl.EsprocsEE";
		ServerConsole.doMain(args, "Options: -p[ip:port], -c port [cfg], -o, -h, -x[ip:port], -a (see README).");
	}
}
