package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs a database job item by item in the background while showing its progress; the stop button
 * ends it after the current item. When the items are done, finish runs on the event thread and
 * the dialog closes.
 */
public abstract class DialogDBProgressBar extends JDialog {
	private static final long serialVersionUID = 1L;

	protected MessageManager mm = IdeDqlMessage.get();

	private JProgressBar bar = new JProgressBar();

	private JLabel messageLabel = new JLabel(" ");

	private JButton stopButton = new JButton();

	private volatile boolean stopped = false;

	private boolean started = false;

	private int count;

	/**
	 * @param count
	 *            the number of items
	 */
	public DialogDBProgressBar(String title, int count) {
		super(GVDql.appFrame, title, true);
		this.count = count;
		bar.setMinimum(0);
		bar.setMaximum(Math.max(count, 1));
		bar.setStringPainted(true);
		stopButton.setText(mm.getMessage("dialogdbprogressbar.stop"));
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopped = true;
				stopButton.setEnabled(false);
			}
		});
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		JPanel panelButton = new JPanel();
		panelButton.add(stopButton);
		panel.add(panelButton, BorderLayout.SOUTH);
		getContentPane().add(panel);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				start();
			}

			public void windowClosing(WindowEvent e) {
				stopped = true;
			}
		});
		setSize(400, 140);
		GMDql.centerWindow(this);
	}

	/**
	 * Name of item i, shown while it runs.
	 */
	protected abstract String getItemName(int i);

	/**
	 * Does item i in the background thread.
	 */
	protected abstract void runItem(int i) throws Exception;

	/**
	 * Called on the event thread after the items ran, or after a stop.
	 */
	protected abstract void finish();

	/**
	 * An item failed.
	 * 
	 * @return whether to go on with the next item
	 */
	protected boolean itemFailed(int i, Throwable t) {
		return false;
	}

	public boolean isStopped() {
		return stopped;
	}

	private synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < count && !stopped; i++) {
						final int index = i;
						final String name = getItemName(i);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								messageLabel.setText(mm.getMessage("dialogdbprogressbar.item", name, String.valueOf(index + 1),
										String.valueOf(count)));
								bar.setValue(index);
							}
						});
						try {
							runItem(i);
						} catch (Throwable ex) {
							if (!itemFailed(i, ex)) {
								stopped = true;
							}
						}
					}
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							bar.setValue(count);
							try {
								finish();
							} finally {
								dispose();
							}
						}
					});
				}
			}
		};
		t.start();
	}
}
