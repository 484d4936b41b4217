/*
 * Runs the DQL server over copies of examples/dql. exampleHome copies the folder into a fresh temp
 * directory and points its server.xml at a chosen port. Each test then sets the start.home system
 * property to that copy before starting or loading anything. The first test drives a whole life
 * cycle through the console window, the JDBC driver, a raw socket client and DQLClient. Others
 * start Server directly or load a single ServiceImpl with no server at all. start.home is
 * process-wide, so every test sets it again.
 */
package com.ralbetix.dql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;

import com.quatafen.server.odbc.DataTypes;
import com.ralbetix.dql.Response;
import com.ralbetix.dql.jdbc.DQLClient;

/**
 * The example home of examples/dql, copied to a temporary folder (the server rewrites the lexicon
 * file) with a free port: the console window starts the server (-s), the JDBC driver and a binary
 * client query it, and ServerConsole.stopServer (-x) stops it.
 */
public class DqlServerTest {
	@Test
	public void startsAnswersTheDriverAndTheBinaryClientAndStops() throws Exception {
		int port;
		// Binding port 0 gives a free port; the socket is closed at once so the server can bind
		// it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Path home = exampleHome(port);
		// Set before startServer, so the server reads the copied home.
		System.setProperty("start.home", home.toString());

		ServerConsole.startServer(true);
		DqlServerConsole window = null;
		// The console window is found among the open frames so the finally block can wait on its
		// server and dispose it; if several match, the last wins.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof DqlServerConsole) {
				window = (DqlServerConsole) f;
			}
		}
		// Waits up to 50 × 100 ms = 5 s for the server to accept; the test goes on regardless, and
		// the first connection then fails.
		for (int i = 0; i < 50 && !DQLClient.isAlive("127.0.0.1", port); i++) {
			Thread.sleep(100);
		}
		try {
			// Loading the driver class lets DriverManager find it for the jdbc:ralbetix:dql URL.
			Class.forName("com.ralbetix.dql.jdbc.DQLDriver");
			String url = "jdbc:ralbetix:dql://127.0.0.1:" + port + "/sales?user=demo&password=demo123";
			try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
				assertEquals("[[customer], [orders]]",
						rows(con.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
				// 4, 8 and 91 are the java.sql.Types codes INTEGER, DOUBLE and DATE.
				assertEquals("[[oid, 4], [cust, 4], [amount, 8], [odate, 91]]",
						rows(con.getMetaData().getColumns(null, null, "orders", "%"), "COLUMN_NAME", "DATA_TYPE"));

				// "metadata" is a DQL command, not SQL; its single row carries the JSON in the
				// METADATA column, and the second table's first foreign key points at customer.
				ResultSet rs = st.executeQuery("metadata");
				assertTrue(rs.next());
				JSONObject md = new JSONObject(rs.getString("METADATA"));
				assertEquals("customer", md.getJSONArray("tables").getJSONObject(1).getJSONArray("fks")
						.getJSONObject(0).getString("destTable"));

				// cust.name follows the orders-to-customer key with no join; rows come by
				// descending amount, and only oid and name are read.
				assertEquals("[[2, Bob], [1, Alice], [4, Carol]]", rows(st.executeQuery(
						"SELECT oid, amount, cust.name FROM orders WHERE amount>60 ORDER BY amount DESC"), "oid", "name"));
				// execute returns true when a result set is available, and getResultSet then gives
				// it.
				assertTrue(st.execute("SELECT oid FROM orders"));
				assertEquals("[[1], [2], [3], [4]]", rows(st.getResultSet(), "oid"));
				assertEquals("[[customer], [orders]]", rows(st.executeQuery("list table"), "tableName"));
				// search answers with the DQL it would run, in a dql column.
				assertEquals("[[select orders.sum(orders.amount) as totalamount from orders]]",
						rows(st.executeQuery("search total amount of orders"), "dql"));
				// Errors arrive as SQLException carrying the server's message, including a
				// character position.
				assertMessage(st, "SELECT oid FROM nosuch", "nosuch is not a table, position: 16");
				assertMessage(st, "SELECT oid FROM orders WHERE (amount>1",
						"Missing right parenthesis for the left parenthesis at position: 29");
			}
			// querymode=sql makes the connection accept plain SQL with an explicit join and
			// aliases; the rows must equal the DQL form above.
			try (Connection con = DriverManager.getConnection(url + "&querymode=sql");
					Statement st = con.createStatement()) {
				assertEquals("[[2, Bob], [1, Alice], [4, Carol]]", rows(st.executeQuery(
						"SELECT o.oid, o.amount, c.name FROM orders o JOIN customer c ON o.cust=c.cid WHERE o.amount>60 "
								+ "ORDER BY o.amount DESC"), "oid", "name"));
			}
			try (Connection con = DriverManager.getConnection(url);
					PreparedStatement ps = con.prepareStatement("SELECT oid FROM orders WHERE cust.name==?1")) {
				// The reader hands out at most 2 chars per read, so the 5-char "Alice" arrives
				// over three reads and must be joined whole; orders 1 and 3 belong to her.
				ps.setCharacterStream(1, new FilterReader(new StringReader("Alice")) {
					public int read(char[] c, int off, int len) throws IOException {
						return super.read(c, off, Math.min(len, 2));
					}
				}, 5);
				assertEquals("[[1], [3]]", rows(ps.executeQuery(), "oid"));
			}
			// A bare trace flag with no value must still connect.
			try (Connection con = DriverManager.getConnection(url + "&trace")) {
				assertTrue(con.isValid(0));
			}
			try {
				// Only the password differs from the working URL.
				DriverManager.getConnection(url.replace("demo123", "wrong"));
				fail("a wrong password connects");
			} catch (SQLException e) {
				assertEquals("Failed to connect to the DQL server: wrong user name, password or service name.",
						e.getMessage());
			}

			// Raw protocol: each request starts with an int code, and each reply starts with an
			// int status, 0 for success. Code 1000 logs in with user, password and service.
			try (Socket s = new Socket("127.0.0.1", port)) {
				OutputStream os = new BufferedOutputStream(s.getOutputStream());
				InputStream is = new BufferedInputStream(s.getInputStream());
				DataTypes.writeInt(os, 1000);
				DataTypes.writeString(os, "demo");
				DataTypes.writeString(os, "demo123");
				DataTypes.writeString(os, "sales");
				os.flush();
				assertEquals(0, DataTypes.readInt(is));
				// Code 1001 runs a query with null row data as its parameters; the reply gives a
				// cursor id and a null row.
				DataTypes.writeInt(os, 1001);
				DataTypes.writeString(os, "SELECT oid, cust.city FROM orders WHERE amount<100");
				DataTypes.writeRowData(os, null);
				os.flush();
				assertEquals(0, DataTypes.readInt(is));
				int cursor = DataTypes.readInt(is);
				assertEquals(null, DataTypes.readRowData(is));
				// Code 1002 fetches up to 10 rows from that cursor. The reply gives the status,
				// the column count and names, the row count, then the rows: amount<100 keeps
				// orders 3 and 4, both in Paris.
				DataTypes.writeInt(os, 1002);
				DataTypes.writeInt(os, cursor);
				DataTypes.writeInt(os, 10);
				os.flush();
				assertEquals(0, DataTypes.readInt(is));
				assertEquals(2, DataTypes.readInt(is));
				assertEquals("oid", DataTypes.readString(is));
				assertEquals("city", DataTypes.readString(is));
				assertEquals(2, DataTypes.readInt(is));
				assertEquals("[3, Paris]", Arrays.toString(DataTypes.readRowData(is)));
				assertEquals("[4, Paris]", Arrays.toString(DataTypes.readRowData(is)));
				// Code 1010 is also answered with status 0 before the socket closes.
				DataTypes.writeInt(os, 1010);
				os.flush();
				assertEquals(0, DataTypes.readInt(is));
			}

			DQLClient c = new DQLClient("127.0.0.1", port);
			c.setLoginInfo("demo", "demo123", "sales");
			// The client logs in and runs the query; its cursor is then reached two ways.
			int query = c.execute(c.prepare("SELECT oid FROM orders", new ArrayList<Object>(), true));
			try {
				// A RemoteCursor opened with the same task and cursor id has no login info, so its
				// fetch is refused, while the logged-in client below still fetches all 4 rows.
				new RemoteCursor("127.0.0.1", port, c.getCursor(query).getTaskId(), query).fetch(10);
				fail("a cursor is read without login");
			} catch (Exception e) {
				assertEquals("Wrong user name or password for user null.", e.getMessage());
			}
			assertEquals(4, c.fetch(query, 10, false).length);
		} finally {
			ServerConsole.stopServer(false);
			// Waits up to 100 × 100 ms = 10 s for the console's server to stop.
			for (int i = 0; i < 100 && window.server.isRunning(); i++) {
				Thread.sleep(100);
			}
			// The state is read before dispose, so the window is closed even when the assertion
			// then fails.
			boolean running = window.server.isRunning();
			window.dispose();
			assertFalse(running);
		}
	}

	@Test
	public void aStopRequestClosesItsConnection() throws Exception {
		// Taken before the server starts, so the count can be compared once the test's connection
		// is gone.
		int before = ServiceManager.getConnNum();
		Server server = startServer();
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			// A first int of -1 is a stop request; the loop waits until the server has stopped and
			// the connection count is back to its start.
			DataTypes.writeInt(s.getOutputStream(), -1);
		}
		for (int i = 0; i < 100 && (server.isRunning() || ServiceManager.getConnNum() != before); i++) {
			Thread.sleep(100);
		}
		assertFalse(server.isRunning());
		assertEquals(before, ServiceManager.getConnNum());
	}

	@Test
	public void anObjectOfAClassOutsideTheMessagesIsRefused() throws Exception {
		Server server = startServer();
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			// A 5 s timeout keeps the read below from blocking forever if the server neither
			// answers nor closes.
			s.setSoTimeout(5000);
			// After code 0 the stream carries a serialized Java object; a UUID is not one of the
			// message classes.
			DataTypes.writeInt(s.getOutputStream(), 0);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(UUID.randomUUID());
			out.flush();
			assertEquals(-1, s.getInputStream().read()); // the server drops the connection
		} finally {
			stop(server);
		}
	}

	@Test
	public void aVisibilityFileChangedTwiceIsReadAgain() throws Exception {
		// 3366 is the port already in server.xml, so the file stays as it was.
		System.setProperty("start.home", exampleHome(3366).toString());
		ServiceImpl si = new ServiceImpl();
		si.setServiceName("sales");
		si.load();
		si.stopFrequenceWriter();
		String orders = "{\"tableVisibilityList\": [{\"name\": \"orders\", \"visible\": %d}]}";
		// Both writes are type 3 for user demo; visibility 2 after the second proves the second
		// change was read again rather than the first kept.
		assertTrue(si.modifyDefaultFile("demo", 3, String.format(orders, 0).getBytes("UTF-8")));
		assertTrue(si.modifyDefaultFile("demo", 3, String.format(orders, 2).getBytes("UTF-8")));
		assertEquals(2, si.getVisibility("demo").getTableVisibility("orders").isVisible());
	}

	@Test
	public void aServiceWithoutUsersLoadsAndLetsEveryUserIn() throws Exception {
		Path home = exampleHome(3366);
		System.setProperty("start.home", home.toString());
		Path serviceXml = home.resolve("ralbetix-services/sales/service.xml");
		String xml = new String(Files.readAllBytes(serviceXml), "UTF-8");
		// (?s) lets . match line breaks, so the whole USERS block is removed even when it spans
		// lines.
		Files.write(serviceXml, xml.replaceAll("(?s)<USERS>.*</USERS>", "").getBytes("UTF-8"));
		ServiceImpl si = new ServiceImpl();
		si.setServiceName("sales");
		si.load();
		// With no users defined, check accepts any name and password.
		assertTrue(si.check("guest", "any"));
	}

	/** The orders file is a pipe, so the query runs until the test writes the rows into it. */
	@Test
	public void aTaskCancelledWhileItsQueryRunsEndsCancelled() throws Exception {
		Path home = exampleHome(3366);
		System.setProperty("start.home", home.toString());
		Path pipe = home.resolve("orders.pipe");
		// mkfifo needs a Unix-like system; a non-zero exit fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		Path glmd = home.resolve("ralbetix-services/sales/conf/logicmetadata.glmd");
		String json = new String(Files.readAllBytes(glmd), "UTF-8");
		// JSONObject.quote writes the path as a JSON string, so quotes or backslashes in it keep
		// the JSON valid.
		Files.write(glmd, json.replace("\"orders.txt\"", JSONObject.quote(pipe.toString())).getBytes("UTF-8"));
		ServiceImpl si = new ServiceImpl();
		si.setServiceName("sales");
		si.load();
		si.stopFrequenceWriter();
		Task task = new Task("SELECT oid FROM orders", null, true, Server.nextId());
		task.setEnv(si.getLogicMetaData(), si.getContext());
		FutureTask<Response> run = new FutureTask<Response>(task::execute);
		Thread runner = new Thread(run);
		// A daemon thread, so a read left blocked on the pipe cannot keep the JVM alive.
		runner.setDaemon(true);
		runner.start();
		// Waits up to 100 × 50 ms = 5 s for the task to start running before cancelling it.
		for (int i = 0; i < 100 && !task.isRunning(); i++) {
			Thread.sleep(50);
		}
		// The cancel reports success at once, while the query is still blocked on the pipe.
		assertEquals(Boolean.TRUE, task.cancel().getResult());
		// Writing the rows lets the blocked read go on; the task must then end with no result and
		// a cancellation exception.
		Files.write(pipe, Files.readAllBytes(Paths.get("examples/dql/data/orders.txt")));
		// A 10 s bound, so a task that ignores the cancel fails the test instead of hanging.
		Response res = run.get(10, TimeUnit.SECONDS);
		assertEquals(null, res.getResult());
		assertEquals("Task " + task + " was cancelled.", res.getException().getMessage());
	}

	/**
	 * Same free port and home setup as the first test, but the server runs on its own thread
	 * without the console window.
	 */
	private static Server startServer() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		System.setProperty("start.home", exampleHome(port).toString());
		Server server = Server.getInstance();
		new Thread(server).start();
		// Waits up to 5 s for the port to accept, and returns even if it never does.
		for (int i = 0; i < 50 && !DQLClient.isAlive("127.0.0.1", port); i++) {
			Thread.sleep(100);
		}
		return server;
	}

	private static void stop(Server server) throws Exception {
		// Polls up to 10 s for isRunning to turn false, without failing if it stays true.
		server.stopService(false);
		for (int i = 0; i < 100 && server.isRunning(); i++) {
			Thread.sleep(100);
		}
	}

	private static Path exampleHome(int port) throws Exception {
		Path home = Files.createTempDirectory("dqlhome");
		Path src = Paths.get("examples/dql");
		// Files.walk gives each directory before its contents, so every directory exists before
		// files are copied into it.
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dest = home.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path serverXml = home.resolve("ralbetix-services/server.xml");
		String xml = new String(Files.readAllBytes(serverXml), "UTF-8");
		// Only the exact text port="3366" is replaced, so the example server.xml must keep that
		// form.
		Files.write(serverXml, xml.replace("port=\"3366\"", "port=\"" + port + "\"").getBytes("UTF-8"));
		return home;
	}

	/**
	 * Fails with the statement text when the statement runs; otherwise the SQLException message
	 * must match exactly.
	 */
	private static void assertMessage(Statement st, String dql, String message) {
		try {
			st.executeQuery(dql);
			fail(dql + " runs");
		} catch (SQLException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Reads the named columns of every remaining row; List.toString gives the [[a, b], ...] form
	 * the tests compare.
	 */
	private static String rows(ResultSet rs, String... columns) throws SQLException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (String c : columns) {
				row.add(rs.getObject(c));
			}
			rows.add(row);
		}
		return rows.toString();
	}
}
