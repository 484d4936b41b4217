/*
 * Modal countdown dialog shown before an automatic login, offering a button to cancel it. A
 * one-second Swing timer drives tick() through TickListener. Pressing the button stores option 2
 * through CancelLoginListener, which then closes the dialog via CloseDialogTask. The package-level
 * static helpers give those listener classes access to private state.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * 自动登录前可取消登录的倒计时弹窗
 *
 */
public class DialogCancelLoginBar extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * 国际化信息类
	 */
	private MessageManager messages = IdeSplMessage.get();
	/**
	 * 取消按钮
	 */
	private JButton cancelButton = new JButton(
			messages.getMessage("dialogcancelloginbar.cancellogin"));
	/**
	 * 登录前计时器
	 */
	private Timer timer;
	/**
	 * 倒数读秒
	 */
	private int countdown = 3;
	/**
	 * 取消登录或不取消登录
	 * 0倒数结束不取消
	 * 2取消登录
	 * -1尚未选择
	 */
	private int option = -1;

	/**
	 * Because the dialog is modal, setVisible(true) blocks until the dialog is disposed, so the
	 * caller can read getOption() as soon as this constructor returns.
	 */
	public DialogCancelLoginBar(JDialog parent) {
		super(parent, IdeSplMessage.get()
				.getMessage("dialogcancelloginbar.autologin"), true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(cancelButton, BorderLayout.CENTER);
		cancelButton.addActionListener(new CancelLoginListener(this));
		setSize(300, 100);
		setLocationRelativeTo(parent);
		timer = createTimer();
		// The timer must start before setVisible, since that call blocks and nothing after it runs
		// while the dialog is open.
		timer.start();
		setVisible(true);
	}

	protected void saveWindowDimension(JDialog dlg) {
		GM.setWindowDimension(dlg);
	}

	public int getOption() {
		return option;
	}

	private Timer createTimer() {
		return new Timer(1000, new TickListener(this));
	}

	/**
	 * Starting from 3, the ticks show (3), (2), (1) and (0); on the fifth tick countdown would
	 * drop to -1, so the dialog records option 0 and closes.
	 */
	private void tick() {
		cancelButton.setText(messages.getMessage("dialogcancelloginbar.cancellogin")
				+ "(" + countdown + ")");
		countdown--;
		if (countdown < 0) {
			option = 0;
			close();
		}
	}

	private void close() {
		// Stopping the timer first keeps further ticks from reaching a disposed dialog.
		timer.stop();
		saveWindowDimension(this);
		dispose();
	}

	static int setOption(DialogCancelLoginBar dlg, int option) {
		dlg.option = option;
		return option;
	}

	static void closeDialog(DialogCancelLoginBar dlg) {
		dlg.close();
	}

	static void tickDialog(DialogCancelLoginBar dlg) {
		dlg.tick();
	}
}
