/*
 * Swing window that drives the shared Server instance: it starts and stops the server, shows
 * output in a read-only black text area and lets the user copy or clear that text. The constructor
 * builds the widgets, sets localized labels from ServerMsg, and starts the server on a new thread
 * when the server reports auto-start. startServer runs the server on its own thread and schedules
 * a daemon timer that polls isRunning to toggle the buttons and retitle the window. The starting
 * flag marks a start in progress until that first poll.
 */
package com.ralbetix.dql.server;

import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class DqlServerConsole extends JFrame implements IServerListener {
	private static final long serialVersionUID = 8410199538287096914L;

	private static String ICON_PATH = "com/ralbetix/dql/server/server.png";

	static {
		// On macOS the dock icon is set to the server image, or to the logo when that image is
		// absent; any error is swallowed so the class still loads.
		try {
			if (GM.isMacOS()) {
				ImageIcon ii = GM.getImageIcon(ICON_PATH);
				Image image = null;
				if (ii != null) {
					image = ii.getImage();
				} else {
					image = GM.getLogoImage(false).getImage();
				}
				GM.setMacOSDockIcon(image);
			}
		} catch (Throwable t) {
		}
	}

	JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	JScrollPane scrollPane = new JScrollPane();
	JPanel buttonPanel = new JPanel();
	VFlowLayout buttonLayout = new VFlowLayout();
	JButton startButton = new JButton("Start");
	JButton stopButton = new JButton("Stop");
	JButton quitButton = new JButton();
	JButton copyButton = new JButton();
	JButton cleanButton = new JButton();
	/**
	 * Created in initComponents around textArea, and clean clears the text through it.
	 */
	Console console = null;
	JTextArea textArea = new JTextArea();

	Server server;
	/**
	 * Cleared by preventExit, so that Quit only disposes the window instead of ending the JVM.
	 */
	boolean exitOnClose = true;
	/**
	 * Kept so that a new start can cancel the previous poller before scheduling its own.
	 */
	private Timer timer;

	private synchronized void setStarting(boolean starting) {
		this.starting = starting;
	}

	/**
	 * Set at the start of startServer and cleared by its first poll, or at once if init fails;
	 * autoStartServer spins until it is false.
	 */
	private transient boolean starting = false;

	public DqlServerConsole() {
		super("DQL Server");

		ImageIcon ii = GM.getImageIcon(ICON_PATH);
		if (ii != null) {
			setIconImage(ii.getImage());
		}

		initComponents();
		initTexts();
		autoStartServer();
		setSize(800, 600);
		GM.followSystemResolution(textArea);
		GM.setDialogDefaultButton(this, quitButton, quitButton);
	}

	/**
	 * 取消关闭时退出
	 */
	public void preventExit() {
		exitOnClose = false;
	}

	private void autoStartServer() {
		if (!initServer())
			return;
		if (server.isAutoStart()) {
			// Yields until any start in progress has had its first poll, so a second start is not
			// launched while one is pending.
			while (starting) {
				Thread.yield();
			}
			// Runs on a separate thread, so the constructor does not wait on the synchronized
			// startServer.
			Thread t = new Thread() {
				public void run() {
					startServer();
				}
			};
			t.start();
		}
	}

	/**
	 * A failure to get the instance is printed and returned as false, which skips auto-start and
	 * re-enables Start.
	 */
	private synchronized boolean initServer() {
		try {
			server = Server.getInstance();
			server.setListener(this);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}

	private void initTexts() {
		setTitle(ServerMsg.get().getMessage("ServerConsole.title", ""));
		startButton.setText(ServerMsg.get().getMessage("ServerConsole.start"));
		stopButton.setText(ServerMsg.get().getMessage("ServerConsole.stop"));
		quitButton.setText(ServerMsg.get().getMessage("ServerConsole.quit"));
		copyButton.setText(ServerMsg.get().getMessage("ServerConsole.copy"));
		cleanButton.setText(ServerMsg.get().getMessage("ServerConsole.clean"));
	}

	public void setText(String text) {
		textArea.setText(text);
		textArea.selectAll();
	}

	public String getText() {
		return textArea.getText();
	}

	private void initComponents() {
		console = new Console(textArea, null);

		mainPanel.setLayout(mainLayout);

		startButton.setMnemonic('S');
		startButton.setText("Start");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startServer();
			}
		});

		stopButton.setMnemonic('O');
		stopButton.setText("Stop");
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopServer();
			}
		});
		stopButton.setEnabled(false);

		quitButton.setMnemonic('Q');
		quitButton.setText("Quit");
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quit(e);
			}
		});

		buttonPanel.setLayout(buttonLayout);
		copyButton.setMnemonic('C');
		copyButton.setText("Copy");
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy(e);
			}
		});

		cleanButton.setMnemonic('E');
		cleanButton.setText("Clean");
		cleanButton.setVerticalAlignment(SwingConstants.CENTER);
		cleanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clean(e);
			}
		});

		textArea.setBackground(Color.black);
		textArea.setForeground(Color.white);
		textArea.setEditable(false);
		getContentPane().add(mainPanel);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.getViewport().add(textArea, null);
		scrollPane.setAutoscrolls(true);

		mainPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(quitButton);
		buttonPanel.add(new JLabel());
		buttonPanel.add(copyButton);
		buttonPanel.add(cleanButton);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Switching to DO_NOTHING_ON_CLOSE inside the closing event keeps the frame open,
				// because JFrame applies its close operation after the listeners run; Quit is the
				// way out.
				setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			}
		});
	}

	public synchronized boolean startServer() {
		setStarting(true);
		startButton.setEnabled(false);
		if (!initServer()) {
			startButton.setEnabled(true);
			setStarting(false);
			return false;
		}
		// Server is a Runnable that runs on its own thread.
		Thread t = new Thread(server);
		t.start();
		TimerTask tt = new TimerTask() {

			public void run() {
				// Runs on the timer thread, not the Swing event thread.
				boolean en = server.isRunning();
				startButton.setEnabled(!en);
				stopButton.setEnabled(en);
				quitButton.setEnabled(!en);
				if (en) {
					setTitle(ServerMsg.get().getMessage("ServerConsole.title",
							server.getHost() + " : " + server.getPort()));
				} else {
					setTitle(ServerMsg.get().getMessage("ServerConsole.title", ""));
				}
				setStarting(false);
			}
		};
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(true);
		// First poll after 2 seconds, then every 3 seconds; while the server runs, Start and Quit
		// stay disabled and Stop is enabled.
		timer.schedule(tt, 2000, 3000);
		return true;
	}

	public void stopServer() {
		stopButton.setEnabled(false);
		// Only Stop is disabled here; the next poll re-enables Start and Quit once isRunning turns
		// false.
		server.shutdown();
	}

	public void closeServer() {
		stopButton.setEnabled(false);
		// Waits on a background thread, checking isRunning once a second, then disposes the window
		// and exits the JVM whatever exitOnClose holds.
		new Thread() {
			public void run() {
				server.shutdown();
				while (server.isRunning()) {
					try {
						Thread.sleep(1000);
					} catch (Exception x) {
					}
				}
				startButton.setEnabled(true);
				quitButton.setEnabled(true);
				dispose();
				System.exit(0);
			}
		}.start();
	}

	void quit(ActionEvent e) {
		dispose();
		if (exitOnClose) {
			System.exit(0);
		}
	}

	void copy(ActionEvent e) {
		textArea.copy();
	}

	void clean(ActionEvent e) {
		console.clear();
	}

	public static void main(String[] args) {
		ServerConsole.setDefaultLNF();
		DqlServerConsole sc = new DqlServerConsole();
		sc.setVisible(true);
	}

}
