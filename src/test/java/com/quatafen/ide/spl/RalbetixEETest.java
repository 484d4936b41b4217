/*
 * These tests exercise the enterprise window against a real ImServer child process. For each test,
 * setUp copies the example home, loads the system config and starts that process in the home's
 * docker folder, with a shell folder put first on PATH. The tests then drive the container login
 * through the menu, or build a DialogDockerLogin directly. Results are checked in three places:
 * the IDE globals, the server's log file and the saved userconfig.xml. tearDown clears the
 * session, destroys the server process and waits for it to end, then closes the windows, in that
 * order.
 */
package com.quatafen.ide.spl;

import static com.quatafen.ide.spl.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quatafen.docker.server.ImServer;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dialog.DialogDockerLogin;
import com.quatafen.ide.spl.dialog.DialogOptionsEE;

/**
 * The enterprise window, built as RalbetixEE.main builds it after the licence check: its menu
 * commands go to GMSplEE; the container login logs in to an ImServer of this machine (started as
 * the README starts it, user bob of examples/docker) and out again.
 */
public class RalbetixEETest {
	/**
	 * server is the docker folder inside home, holding the server's config, shell copies and
	 * server.log.
	 */
	private File home, server;
	/**
	 * Set by startServer and destroyed in tearDown; it stays null if the server failed to start.
	 */
	private Process proc;
	private int port;

	@Before
	public void setUp() throws Exception {
		home = newHome();
		// Loaded before any window is built, so the EE settings are present when the frame reads
		// them.
		RalbetixEE.loadSystemConfig();
		server = new File(home, "docker");
		port = startServer(server);
	}

	@After
	public void tearDown() throws Exception {
		// The session is static; resetting it keeps a login from one test out of the next.
		GVSplEE.dockerSession = -1;
		if (proc != null) {
			proc.destroy();
			// Waiting for the process to end keeps it from writing into the home while closeAll
			// deletes that folder.
			proc.waitFor();
		}
		closeAll(home);
	}

	@Test(timeout = 60000)
	public void menuCommandsReachTheirHandler() throws Exception {
		final String[] error = new String[1];
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixEE(""));
				assertTrue(GV.appMenu instanceof MenuBaseEE);
				// Menu index 2 is expected to read "AIO" in the EE menu bar.
				assertEquals("AIO", GV.appMenu.getMenu(2).getText());

				whenShown(DialogDockerLogin.class, new Answer() {
					public void answer(Window w) throws Exception {
						DialogDockerLogin d = (DialogDockerLogin) w;
						// The combo boxes are filled in order (host, port, user), matching their
						// index in the component tree.
						String[] values = { "127.0.0.1", String.valueOf(port), "bob" };
						for (int i = 0; i < 3; i++) {
							find(d, JComboBox.class, i).setSelectedItem(values[i]);
						}
						find(d, JPasswordField.class, 0).setText("wrong");
						button(d, "Login").doClick();
						// The first Login uses a wrong password, and the dialog's error text is
						// kept for the check at the end.
						error[0] = d.getError();
						find(d, JPasswordField.class, 0).setText("bob456");
						// The second Login with the right password closes the dialog, which lets
						// executeCmd return.
						button(d, "Login").doClick();
					}
				});
				GV.appMenu.executeCmd((short) 2301);
				// A positive session id means the login succeeded; the same command then logs out
				// and resets it to -1.
				assertTrue(GVSplEE.dockerSession > 0);
				assertEquals("Container Logout", GV.appMenu.getMenuItem((short) 2301).getText());
				GV.appMenu.executeCmd((short) 2301);
				assertEquals(-1, GVSplEE.dockerSession);
				assertEquals("Container Login", GV.appMenu.getMenuItem((short) 2301).getText());

				whenShown(DialogOptionsEE.class, new Answer() {
					public void answer(Window w) {
						// the field of the EE tab, the last one
						java.util.List<javax.swing.JTextField> fields = findAll((DialogOptionsEE) w, javax.swing.JTextField.class);
						// Of the dialog's text fields, the last one is taken as the EE tab's
						// field.
						fields.get(fields.size() - 1).setText("qvs.xml");
						button(w, "OK").doClick();
					}
				});
				GV.appMenu.executeCmd((short) 110);
			}
		});
		assertEquals("The user or password is wrong.", error[0]);
		String log = new String(Files.readAllBytes(new File(server, "server.log").toPath()), "UTF-8");
		// Both lines must appear in server.log: the login, and the container stop after logout.
		assertTrue(log, log.contains("user=bob login ok") && log.contains("main stop:bob_0"));
		assertEquals("qvs.xml", ConfigOptions.sQvsConfigFile);
		String conf = new String(Files.readAllBytes(new File(home, "config/userconfig.xml").toPath()), "UTF-8");
		// The remembered port list in the config begins with this test's port.
		assertTrue(conf, conf.contains("sQvsConfigFile=\"qvs.xml\"") && conf.contains("port=\"" + port + ",9001\""));
		// The container folder is gone after logout.
		assertFalse(new File(server, "shell/containers/img_bob_0").exists());
	}

	/** ImServer in its own folder, as the README starts it; returns its port. */
	private int startServer(File dir) throws Exception {
		File shell = new File(dir, "shell");
		shell.mkdirs();
		new File(dir, "share").mkdirs();
		for (File f : new File("stubs/docker-shell").listFiles()) {
			File to = new File(shell, f.getName());
			Files.copy(f.toPath(), to.toPath());
			to.setExecutable(true);
		}
		// Binding port 0 lets the OS pick a free port; the socket is closed right away so the
		// child server can bind that port.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		Files.copy(new File("examples/docker/docker_users.xml").toPath(), new File(dir, "docker_users.xml").toPath());
		String xml = new String(Files.readAllBytes(new File("examples/docker/docker_server.xml").toPath()), "UTF-8");
		// The example config is copied with ":9001<" replaced, so the server listens on the chosen
		// port.
		Files.write(new File(dir, "docker_server.xml").toPath(), xml.replace(":9001<", ":" + p + "<").getBytes("UTF-8"));
		// The child JVM uses Surefire's test class path when it is set, and java.class.path
		// otherwise.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				ImServer.class.getName());
		pb.directory(dir);
		// The stub scripts copied into shell are found first on PATH by the child process.
		pb.environment().put("PATH", shell.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "server.log"));
		proc = pb.start();
		File log = new File(dir, "server.log");
		// The log is polled up to 100 × 100 ms = 10 s for the start line; otherwise the
		// IOException below fails setUp.
		for (int i = 0; i < 100; i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("server start with port")) {
				return p;
			}
			Thread.sleep(100);
		}
		throw new IOException("the container server did not start");
	}

	@Test(timeout = 60000)
	public void rememberedPasswordIsNotWrittenPlain() throws Exception {
		onEdt(new Step() {
			public void run() throws Exception {
				DialogDockerLogin d = new DialogDockerLogin();
				String[] values = { "127.0.0.1", String.valueOf(port), "bob" };
				for (int i = 0; i < 3; i++) {
					find(d, JComboBox.class, i).setSelectedItem(values[i]);
				}
				find(d, JPasswordField.class, 0).setText("bob456");
				// The first checkbox is taken as the remember option; the config check below
				// relies on it being ticked.
				find(d, javax.swing.JCheckBox.class, 0).setSelected(true);
				button(d, "Login").doClick();
				// Logging out directly through the client keeps the server free for the second
				// dialog.
				assertTrue(com.quatafen.docker.client.Client.logout("127.0.0.1", port, GVSplEE.dockerSession));
				// the next dialog offers the remembered password
				d = new DialogDockerLogin();
				// The new dialog fills the password back in, while the config check below shows it
				// is not stored as plain text.
				assertEquals("bob456", d.getPassword());
				d.dispose();
			}
		});
		String conf = new String(Files.readAllBytes(new File(home, "config/userconfig.xml").toPath()), "UTF-8");
		assertTrue(conf, conf.contains("remember=\"true\"") && !conf.contains("bob456"));
	}

	/** A local script follows the AIO login: refreshing its sheet enables the login menus. */
	@Test(timeout = 60000)
	public void aLocalSheetGetsTheMenusOfTheAIOLogin() throws Exception {
		onEdt(new Step() {
			public void run() throws Exception {
				show(new RalbetixEE(""));
				GV.appFrame.openSheetFile(new File(home, "calc.splx").getPath());
				assertFalse(GV.appMenu.getMenuItem(GCSplEE.iAIO_LOGOUT).isEnabled());
				// A dynamic proxy answers every ICloudClientIDE call: getType returns byte 1,
				// getName returns "aio", boolean methods return false, byte methods return 0, and
				// all others return null.
				GVSplEE.getResourceTree().addCloud((ICloudClientIDE) java.lang.reflect.Proxy.newProxyInstance(
						getClass().getClassLoader(), new Class<?>[] { ICloudClientIDE.class },
						new java.lang.reflect.InvocationHandler() {
							public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
								Class<?> r = m.getReturnType();
								return m.getName().equals("getType") ? (Object) (byte) 1
										: m.getName().equals("getName") ? "aio"
												: r == boolean.class ? (Object) false
														: r == byte.class ? (Object) (byte) 0 : null;
							}
						}));
				((SheetSplEE) GV.appSheet).refresh();
				// Before refresh the logout item was disabled; refreshing the local sheet enables
				// the login menus.
				assertTrue(GV.appMenu.getMenuItem(GCSplEE.iAIO_LOGOUT).isEnabled());
				assertTrue(GV.appMenu.getMenuItem(GCSplEE.iAIO_UPLOAD_FILE).isEnabled());
			}
		});
	}
}
