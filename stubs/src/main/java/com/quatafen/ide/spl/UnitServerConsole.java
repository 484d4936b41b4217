// Stand-in for the missing IDE framework: the window of a node server: its host and port, start and stop, and its log
// (what the program prints while the window is open).
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.server.unit.UnitServer;
import com.quatafen.server.UnitServerImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UnitServerConsole extends JFrame {
	private static final long serialVersionUID = 1L;

	/** Title of the window. */
	public static final String UNITSERVER = IdeSplMessage.get().getMessage("unitserverconsole.title");

	private final JTextField jTFHost = new JTextField(ServerConsole.DEFAULT_HOST, 12);
	private final JTextField jTFPort = new JTextField(String.valueOf(ServerConsole.DEFAULT_PORT), 6);
	private final JButton jBStart = new JButton(IdeSplMessage.get().getMessage("unitserverconsole.start"));
	private final JButton jBStop = new JButton(IdeSplMessage.get().getMessage("unitserverconsole.stop"));
	private final JButton jBQuit = new JButton(IdeSplMessage.get().getMessage("unitserverconsole.quit"));
	private final JTextArea log = new JTextArea();
	private UnitServer server;
	private boolean startDisabled = false;
	private javax.swing.Timer stateTimer;

	/**
	 * specifyHost, specifyPort: the address to start at (null and 0 keep the defaults).
	 */
	public UnitServerConsole(String specifyHost, int specifyPort) {
		super(UNITSERVER);
		if (StringUtils.isValidString(specifyHost)) {
			jTFHost.setText(specifyHost);
		}
		if (specifyPort > 0) {
			jTFPort.setText(String.valueOf(specifyPort));
		}
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(IdeSplMessage.get().getMessage("unitserverconsole.host")));
		top.add(jTFHost);
		top.add(new JLabel(IdeSplMessage.get().getMessage("unitserverconsole.port")));
		top.add(jTFPort);
		top.add(jBStart);
		top.add(jBStop);
		top.add(jBQuit);
		getContentPane().add(top, BorderLayout.NORTH);
		log.setEditable(false);
		new Console(log, null);
		getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
		jBStop.setEnabled(false);
		// The buttons and the title follow the server, which may be stopped from elsewhere (-x).
		stateTimer = new javax.swing.Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean running = isRunning();
				jBStart.setEnabled(!running && !startDisabled);
				jBStop.setEnabled(running);
				if (!running) {
					setTitle(UNITSERVER);
				}
			}
		});
		stateTimer.start();
		jBStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					clickStart();
				} catch (Exception x) {
					GM.showException(UnitServerConsole.this, x);
				}
			}
		});
		jBStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shutDown();
			}
		});
		jBQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jBQuit_actionPerformed(e);
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				jBQuit_actionPerformed(null);
			}
		});
		setSize(640, 400);
		GM.centerWindow(this);
	}

	/**
	 * The host and port of the arguments (host:port, or host then port); null and 0 when not
	 * given.
	 */
	public static Object[] prepareArgs(String[] args) {
		String host = null;
		int port = 0;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String a = args[i].trim();
				if (a.length() == 0 || a.startsWith("-")) {
					continue;
				}
				int colon = a.lastIndexOf(':');
				try {
					if (colon > 0) {
						host = a.substring(0, colon);
						port = Integer.parseInt(a.substring(colon + 1));
					} else if (host == null) {
						host = a;
					} else {
						port = Integer.parseInt(a);
					}
				} catch (NumberFormatException e) {
					Logger.warning("Wrong port: " + a);
				}
			}
		}
		return new Object[] { host, new Integer(port) };
	}

	/**
	 * The configuration of the console, read as ServerConsole.loadBrirotecConfig reads it.
	 */
	public static BrirotecConfig loadBrirotecConfig() throws Exception {
		return ServerConsole.loadBrirotecConfig();
	}

	boolean isEE() {
		return false;
	}

	UnitServer getUnitServerInstance(String host, int port) throws Exception {
		return UnitServerImpl.getInstance(host, port);
	}

	/**
	 * Starts the node server at the address of the window and waits until it listens; a start
	 * that fails is thrown.
	 */
	public void clickStart() throws Exception {
		if (startDisabled) {
			throw new Exception(IdeSplMessage.get().getMessage("unitserverconsole.nostart"));
		}
		final String host = jTFHost.getText().trim();
		final int port = Integer.parseInt(jTFPort.getText().trim());
		UnitServer s = getUnitServerInstance(host, port);
		s.start();
		server = s;
		jBStart.setEnabled(false);
		jBStop.setEnabled(true);
		serverStarted(port);
	}

	public synchronized void serverStarted(int atPort) {
		setTitle(UNITSERVER + " " + jTFHost.getText().trim() + ":" + atPort);
	}

	/**
	 * Whether the node server of the window listens.
	 */
	public boolean isRunning() {
		return server != null && server.isRunning();
	}

	public void shutDown() {
		if (server != null) {
			server.shutDown();
			server = null;
			setTitle(UNITSERVER);
		}
		jBStart.setEnabled(!startDisabled);
		jBStop.setEnabled(false);
	}

	/**
	 * No more starts (the time of a trial is over).
	 */
	public void disableStart() {
		startDisabled = true;
		jBStart.setEnabled(false);
	}

	/**
	 * Frees what the console holds before it closes.
	 */
	public void quit() {
	}

	public void dispose() {
		stateTimer.stop();
		super.dispose();
	}

	public void jBQuit_actionPerformed(ActionEvent e) {
		shutDown();
		quit();
		dispose();
		System.exit(0);
	}
}
