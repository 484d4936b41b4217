package com.quatafen.ide.spl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The node server console. ServerConsoleEE.main stops at its licence check (SPL.checkNoUI: every
 * serial number is refused in this build) and ends before any service starts; EsprocsEE.main
 * stops at its own (SPL.check with the node check) likewise. Behind the check,
 * the program's ServerConsole.doMain (what main runs after the check; the README's
 * examples/nodeserver/NodeConsole.java) starts a node with -p on 127.0.0.1, and -x in another
 * process stops it, as a user does from two shells. The EsprocsEE window (made behind the check
 * of EsprocsEE.main) starts its node, and the over-time stop of the 48-hour limit stops it.
 */
public class ServerConsoleEETest {
	private static int freePort() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	private static boolean listens(int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			s.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** java with the test's class path and start.home examples/nodeserver: a main class or a source file. */
	private static Process run(File out, String main, String... options) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[5 + options.length];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		cmd[3] = "-Dstart.home=examples/nodeserver";
		cmd[4] = main;
		System.arraycopy(options, 0, cmd, 5, options.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void mainsRefuseTheFreeEditionBeforeAnyService() throws Exception {
		int port = freePort();
		File out1 = File.createTempFile("console", ".log"), out2 = File.createTempFile("window", ".log");
		try {
			Process console = run(out1, ServerConsoleEE.class.getName(), "-p", "127.0.0.1:" + port);
			Process window = run(out2, EsprocsEE.class.getName(), "127.0.0.1:" + port);
			assertTrue("ServerConsoleEE did not end", console.waitFor(20, TimeUnit.SECONDS));
			assertTrue("EsprocsEE did not end", window.waitFor(20, TimeUnit.SECONDS));
			String log = read(out1);
			assertTrue(log, log.contains("java.lang.Exception: A valid serial number is needed."));
			assertFalse(log, log.contains("Node server started"));
			log = read(out2);
			assertTrue(log, log.contains("RQException: The serial number does not allow node servers."));
			assertFalse(log, log.contains("Node server started"));
			assertFalse(listens(port));
		} finally {
			out1.delete();
			out2.delete();
		}
	}

	@Test
	public void behindTheCheckPStartsANodeAndXStopsIt() throws Exception {
		int port = freePort();
		String address = "127.0.0.1:" + port;
		String behind = "examples/nodeserver/NodeConsole.java";
		File out1 = File.createTempFile("node", ".log"), out2 = File.createTempFile("stop", ".log");
		Process node = run(out1, behind, "-p", address);
		try {
			for (int i = 0; i < 200 && !listens(port); i++) {
				Thread.sleep(100);
			}
			assertTrue("no node on " + address, listens(port));
			Process stop = run(out2, behind, "-x", address);
			assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
			assertTrue(read(out2).contains("Stopped the service at " + address));
			assertTrue("the node's process did not end", node.waitFor(10, TimeUnit.SECONDS));
			assertFalse(listens(port));
			String log = read(out1);
			assertTrue(log, log.contains("Node server started on " + address));
		} finally {
			node.destroy();
			out1.delete();
			out2.delete();
		}
	}

	@Test
	public void theOverTimeStopStopsTheNodeOfTheWindow() throws Exception {
		final int port = freePort();
		final EsprocsEE[] ee = new EsprocsEE[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ee[0] = new EsprocsEE("127.0.0.1", port);
			}
		});
		try {
			ee[0].clickStart();
			assertTrue(listens(port));
			assertTrue(ee[0].getTitle().endsWith("127.0.0.1:" + port));
			Method overTime = EsprocsEE.class.getDeclaredMethod("exitOverTime");
			overTime.setAccessible(true);
			overTime.invoke(ee[0]);
			for (int i = 0; i < 50 && listens(port); i++) {
				Thread.sleep(100);
			}
			assertFalse(listens(port));
		} finally {
			ee[0].shutDown();
			ee[0].dispose();
		}
	}
}
