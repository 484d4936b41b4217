package com.quatafen.ide.spl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The node server console: ServerConsoleEE -p starts a node on 127.0.0.1 after its licence
 * check (the free edition goes on), ServerConsoleEE -x in another process stops it, as a user
 * does from two shells. The EsprocsEE window (made behind the check of EsprocsEE.main) starts
 * its node, and the over-time stop of the 48-hour limit stops it.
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

	private static Process console(File out, String... options) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[5 + options.length];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Dstart.home=examples/nodeserver";
		cmd[4] = ServerConsoleEE.class.getName();
		System.arraycopy(options, 0, cmd, 5, options.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	@Test
	public void startsANodeWithPAndStopsItWithX() throws Exception {
		int port = freePort();
		String address = "127.0.0.1:" + port;
		File out1 = File.createTempFile("node", ".log"), out2 = File.createTempFile("stop", ".log");
		Process node = console(out1, "-p", address);
		try {
			for (int i = 0; i < 100 && !listens(port); i++) {
				Thread.sleep(100);
			}
			assertTrue("no node on " + address, listens(port));
			Process stop = console(out2, "-x", address);
			assertTrue(stop.waitFor(20, TimeUnit.SECONDS));
			assertTrue(new String(Files.readAllBytes(out2.toPath()), "UTF-8")
					.contains("Stopped the service at " + address));
			assertTrue("the node's process did not end", node.waitFor(10, TimeUnit.SECONDS));
			assertFalse(listens(port));
			String log = new String(Files.readAllBytes(out1.toPath()), "UTF-8");
			assertTrue(log, log.contains("A valid serial number is needed."));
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
			EsprocsEE.shutDownOverTime(ee[0]);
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
