/*
 * Tests the embedded jdbc:ralbetix:q:local: driver. One test takes a connection from newConnection
 * and runs script expressions through a Statement. The others call DriverManager.getConnection,
 * which must fail with the serial-number message. The last also reads the driver's config field to
 * show that the configuration file named in the connection properties was loaded.
 */
package com.ralbetix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.Properties;

import org.junit.Test;

/**
 * The embedded driver jdbc:ralbetix:q:local:. In the free edition QDriver.loadConfig refuses
 * every connection; the statement is run behind that check, on the connection that connect
 * makes after it, with QDriver's own run-state (48-hour) check before it.
 */
public class QDriverTest {
	private static final String URL = "jdbc:ralbetix:q:local:";

	@Test
	public void runsAScriptExpressionBehindTheLicenceCheck() throws Exception {
		// Loading the class lets DriverManager find the driver for the URL.
		Class.forName("com.ralbetix.jdbc.QDriver");
		QDriver driver = (QDriver) DriverManager.getDriver(URL);
		// newConnection gets empty properties; the connection is closed in finally.
		Connection con = driver.newConnection(URL, new Properties());
		try {
			Statement st = con.createStatement();
			// A text starting with = is evaluated as an expression: 1+2*3 is 7 by precedence,
			// returned as one row with one column.
			java.sql.ResultSet rs = st.executeQuery("=1+2*3");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertFalse(rs.next());
			// a time-of-day text is read as a time
			rs = st.executeQuery("=\"12:34:56\"");
			assertTrue(rs.next());
			assertEquals(Time.valueOf("12:34:56"), rs.getTime(1));
		} finally {
			con.close();
		}
	}

	@Test
	public void theFreeEditionRefusesToConnect() throws Exception {
		Class.forName("com.ralbetix.jdbc.QDriver");
		try {
			DriverManager.getConnection(URL).close();
			fail("the free edition connected");
		} catch (SQLException e) {
			assertEquals("A valid serial number is needed.", e.getMessage());
		}
	}

	@Test
	public void readsTheGivenConfigurationAndRefusesItsSerialNumber() throws Exception {
		Class.forName("com.ralbetix.jdbc.QDriver");
		QDriver driver = (QDriver) DriverManager.getDriver(URL);
		File f = File.createTempFile("brirotecConfig", ".xml");
		// The file is written as a Java Properties XML file with a single serialNo entry, and is
		// removed when the JVM ends.
		f.deleteOnExit();
		Properties p = new Properties();
		p.setProperty("serialNo", "ABCD-1234-EFGH");
		try (OutputStream os = new FileOutputStream(f)) {
			p.storeToXML(os, null);
		}
		Properties info = new Properties();
		// The config connection property gives the path of that file.
		info.setProperty("config", f.getPath());
		try {
			DriverManager.getConnection(URL, info).close();
			fail("a serial number was taken");
		} catch (SQLException e) {
			assertEquals("A valid serial number is needed.", e.getMessage());
		}
		// Although the connection is refused, the serial number read from the file stays in the
		// driver's config.
		assertEquals("ABCD-1234-EFGH", driver.config.getRalbetixSerialNo());
	}
}
