package com.quatafen.docker.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.docker.client.Client;
import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImConfig;

/**
 * The manager (127.0.0.1) and its buddy (127.0.0.2) run as the README starts them: each a java
 * process in its own working folder with the example configuration and the stand-in scripts.
 */
public class ImServerTest {
	private static final String IP = "127.0.0.1";

	/**
	 * Chosen once in startServers before either configuration is written; every Client call and
	 * raw request reaches the manager through it.
	 */
	private static int port;

	/**
	 * root is the temporary folder deleted at teardown; main and buddy are the working folders of
	 * the two server processes under it.
	 */
	private static File root, main, buddy;

	/**
	 * Checked for null in stopServers, since startServers can fail before both processes exist.
	 */
	private static Process mainProc, buddyProc;

	@BeforeClass
	public static void startServers() throws Exception {
		// The port has to be known before startServer, which writes it into each copied
		// configuration.
		port = freePort();
		root = Files.createTempDirectory("docker-test").toFile();
		main = new File(root, "main");
		buddy = new File(root, "buddy");
		main.mkdirs();
		// Only the manager's folder gets the user list; the buddy's folder is created by
		// startServer when it makes its shell subfolder.
		Files.copy(new File("examples/docker/docker_users.xml").toPath(), new File(main, "docker_users.xml").toPath());
		// The buddy is launched before the manager, and both are waited for only after both are
		// launched, so their startups overlap.
		buddyProc = startServer(buddy, new File("examples/docker/buddy/docker_server.xml"));
		mainProc = startServer(main, new File("examples/docker/docker_server.xml"));
		// waitStarted throws after about ten seconds without the start line, which fails the whole
		// class.
		waitStarted(buddy);
		waitStarted(main);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// destroy is followed by waitFor so that neither process still writes into its folder when
		// delete runs.
		for (Process p : new Process[] { mainProc, buddyProc }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
		delete(root);
	}

	@Test(timeout = 60000)
	public void clientWorksWithServerAndBuddy() throws Exception {
		// A positive number is a session id; the next lines show -2 for a second login of the same
		// user and -1 for a wrong password.
		int session = Client.login(IP, port, "alice", "alice123");
		assertTrue(Client.getLastError(), session > 0);
		assertEquals(-2, Client.login(IP, port, "alice", "alice123"));
		// relogin succeeds where login gave -2 and hands out a session id different from the
		// first.
		int again = Client.relogin(IP, port, "alice", "alice123");
		assertTrue(Client.getLastError(), again > 0 && again != session);

		// filed by type in the home, here and on the buddy
		File dfx = new File("examples/docker/files/calc.dfx");
		assertTrue(Client.sendFile(IP, port, "alice", dfx.getPath()));
		byte[] content = Files.readAllBytes(dfx.toPath());
		// waitFor polls until the copy is as long as the source, then the bytes are compared; the
		// same holds for the buddy's copy.
		assertArrayEquals(content, Files.readAllBytes(waitFor(new File(main, "home/alice/demo/calc.dfx"), content.length).toPath()));
		assertArrayEquals(content, Files.readAllBytes(waitFor(new File(buddy, "home/alice/demo/calc.dfx"), content.length).toPath()));

		// One Client instance keeps one file-service connection; loginUpload must succeed before
		// listFiles, upload, download or delete, and close runs in finally.
		Client files = new Client(IP, port);
		try {
			assertTrue(files.loginUpload("alice", "alice123") > 0);
			// The demo folder of alice's home holds only the file sent above.
			assertEquals(Arrays.asList("calc.dfx"), files.listFiles("demo").getFileNames());
			File orders = new File("examples/docker/files/orders.txt");
			assertTrue(files.upload("work", new String[] { orders.getPath() }));
			File local = new File(root, "download");
			local.mkdirs();
			// The download goes into a folder under root, so teardown removes it with the rest.
			assertTrue(files.download("work", new String[] { "orders.txt" }, local.getPath()));
			assertArrayEquals(Files.readAllBytes(orders.toPath()), Files.readAllBytes(new File(local, "orders.txt").toPath()));
			files.keepAlive();
			assertTrue(files.getError(), files.delete("work", new String[] { "orders.txt" }));
			// After the delete the work folder is listed with no names, which shows upload had
			// created it and the delete removed its only file.
			assertEquals(Arrays.asList(), files.listFiles("work").getFileNames());
		} finally {
			files.close();
		}
		// Logs out with the session returned by relogin.
		assertTrue(Client.logout(IP, port, again));
	}

	@Test(timeout = 60000)
	public void refusals() throws Exception {
		// a connection that sends nothing does not end the server, nor hold it while it stays open
		new Socket(IP, port).close();
		Socket silent = new Socket(IP, port);
		try {
			// The silent connection is still open while this login is answered, and a wrong
			// password gives -1.
			assertEquals(-1, Client.login(IP, port, "alice", "wrong"));
		} finally {
			silent.close();
		}

		Client bob = new Client(IP, port);
		Client other = new Client(IP, port);
		try {
			// bob holds a file login on this connection for the rest of the block, which is why
			// the second connection then gets -2.
			assertTrue(bob.loginUpload("bob", "bob456") > 0);
			// a refused login, wrong password or already logged in, opens none of bob's files
			assertEquals(-1, other.loginUpload("bob", "wrong"));
			// listFiles answers null on a connection whose login was refused.
			assertNull(other.listFiles(""));
			assertEquals(-2, other.loginUpload("bob", "bob456"));
			assertNull(other.listFiles(""));

			// nothing out of the home
			assertNull(bob.listFiles("../alice"));
			// From bob's home, two levels up reach the manager's working folder; the next line
			// checks its user list is still there.
			assertFalse(bob.delete("", new String[] { "../../docker_users.xml" }));
			assertTrue(new File(main, "docker_users.xml").isFile());
			// The download would land in root; the next line checks nothing was written there.
			assertFalse(bob.download("", new String[] { "../../docker_users.xml" }, root.getPath()));
			assertFalse(new File(root, "docker_users.xml").exists());
		} finally {
			other.close();
			bob.close();
		}
	}

	@Test(timeout = 60000)
	public void wrongReloginKeepsTheSession() throws Exception {
		int session = Client.login(IP, port, "bob", "bob456");
		assertTrue(Client.getLastError(), session > 0);
		try {
			// A wrong password on relogin answers -1, and the -2 on the next line shows bob's
			// session stayed active.
			assertEquals(-1, Client.relogin(IP, port, "bob", "wrong"));
			assertEquals(-2, Client.login(IP, port, "bob", "bob456"));
		} finally {
			// Logging out in finally frees bob for the other tests even when an assertion fails.
			Client.logout(IP, port, session);
		}
	}

	@Test(timeout = 60000)
	public void droppedFileSessionEndsTheLogin() throws Exception {
		// a file session that goes away without the close command
		Socket s = new Socket(IP, port);
		try {
			// The raw request is a service id, a command id, then the user name and password as
			// strings; the answer is an int, positive on success.
			DataType.writeInt(s.getOutputStream(), ImConfig.SERVER_FILE);
			DataType.writeInt(s.getOutputStream(), ImConfig.NET_CMD_LOGIN_UPLOAD);
			DataType.writeString(s.getOutputStream(), "bob");
			DataType.writeString(s.getOutputStream(), "bob456");
			assertTrue(DataType.readInt(s.getInputStream()) > 0);
		} finally {
			s.close();
		}
		Client files = new Client(IP, port);
		try {
			int ret = files.loginUpload("bob", "bob456");
			assertTrue(files.getError(), ret > 0);
		} finally {
			files.close();
		}
	}

	@Test(timeout = 60000)
	public void forceCloseNeedsThePassword() throws Exception {
		int session = Client.login(IP, port, "bob", "bob456");
		assertTrue(Client.getLastError(), session > 0);
		try {
			// a client without bob's password leaves his session
			assertEquals(-1, request(ImConfig.SERVER_MANAGER, ImConfig.NET_CMD_FORCE_CLOSE, "bob", "wrong"));
			assertEquals(-2, Client.login(IP, port, "bob", "bob456"));
			// with it the session ends
			assertEquals(0, request(ImConfig.SERVER_MANAGER, ImConfig.NET_CMD_FORCE_CLOSE, "bob", "bob456"));
			session = Client.login(IP, port, "bob", "bob456");
			assertTrue(Client.getLastError(), session > 0);
		} finally {
			Client.logout(IP, port, session);
		}
		// the same in the file service
		Client files = new Client(IP, port);
		try {
			assertTrue(files.loginUpload("bob", "bob456") > 0);
			// listFiles still answering after the refused request shows the file login was kept.
			assertEquals(-1, request(ImConfig.SERVER_FILE, ImConfig.NET_CMD_FORCE_CLOSE, "bob", "wrong"));
			assertTrue(files.listFiles("") != null);
		} finally {
			files.close();
		}
	}

	@Test(timeout = 60000)
	public void uploadNeedsTheSession() throws Exception {
		int session = Client.login(IP, port, "bob", "bob456");
		assertTrue(Client.getLastError(), session > 0);
		Socket s = new Socket(IP, port);
		try {
			// a client without bob's session puts no file into his home
			DataType.writeInt(s.getOutputStream(), ImConfig.SERVER_MANAGER);
			DataType.writeInt(s.getOutputStream(), ImConfig.NET_CMD_UPLOAD);
			DataType.writeString(s.getOutputStream(), "bob");
			// session + 100 is a session id other than bob's, so the manager must answer -1 and
			// take no file.
			DataType.writeInt(s.getOutputStream(), session + 100);
			assertEquals(-1, DataType.readInt(s.getInputStream()));
		} finally {
			s.close();
			// The socket is closed and bob logged out even when the assertion fails.
			Client.logout(IP, port, session);
		}
	}

	// a request of a service with two strings; its first answer byte, -1 when it answers nothing
	private static int request(int service, int cmd, String a, String b) throws IOException {
		Socket s = new Socket(IP, port);
		try {
			DataType.writeInt(s.getOutputStream(), service);
			DataType.writeInt(s.getOutputStream(), cmd);
			DataType.writeString(s.getOutputStream(), a);
			DataType.writeString(s.getOutputStream(), b);
			// read returns a single byte in 0..255, or -1 when the server closes without
			// answering; an int reply is judged by its first byte only.
			return s.getInputStream().read();
		} finally {
			s.close();
		}
	}

	private static int freePort() throws IOException {
		for (int i = 0; i < 20; i++) {
			// Port 0 lets the system pick; the socket is bound to the manager's address only.
			ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(IP));
			int p = s.getLocalPort();
			s.close();
			try {
				new ServerSocket(p, 1, InetAddress.getByName("127.0.0.2")).close();
				return p;
			} catch (IOException e) {
				// taken there: try another
			}
		}
		throw new IOException("no port free on 127.0.0.1 and 127.0.0.2");
	}

	/**
	 * Prepares a server's working folder from the given configuration and launches ImServer in its
	 * own JVM with that folder as working directory.
	 */
	private static Process startServer(File dir, File config) throws Exception {
		File shell = new File(dir, "shell");
		shell.mkdirs();
		new File(dir, "share").mkdirs();
		for (File f : new File("stubs/docker-shell").listFiles()) {
			File to = new File(shell, f.getName());
			Files.copy(f.toPath(), to.toPath());
			to.setExecutable(true);
		}
		// Each ":9001" that directly precedes a closing tag is replaced by the chosen port, so
		// both configurations name the test port.
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8").replace(":9001<", ":" + port + "<");
		Files.write(new File(dir, "docker_server.xml").toPath(), xml.getBytes("UTF-8"));
		// Under Maven Surefire the test classpath is in surefire.test.class.path, otherwise in
		// java.class.path; the child needs it to load ImServer.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				ImServer.class.getName());
		pb.directory(dir);
		pb.environment().put("PATH", shell.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// Standard error and output both go to server.log, which waitStarted reads.
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "server.log"));
		return pb.start();
	}

	/**
	 * Polls server.log every 100 ms, at most 100 times, for the start line.
	 */
	private static void waitStarted(File dir) throws Exception {
		File log = new File(dir, "server.log");
		for (int i = 0; i < 100; i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("server start with port")) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IOException("server in " + dir + " did not start");
	}

	// the servers may still be writing the file when the client is done
	private static File waitFor(File f, long length) throws InterruptedException {
		// At most 50 waits of 100 ms; a file still short is returned anyway, so the byte
		// comparison fails and shows the difference.
		for (int i = 0; i < 50 && f.length() < length; i++) {
			Thread.sleep(100);
		}
		return f;
	}

	/**
	 * Depth first: children are deleted before their folder; listFiles is null for a plain file,
	 * which ends the recursion.
	 */
	private static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null) {
			for (File c : fs) {
				delete(c);
			}
		}
		f.delete();
	}
}
