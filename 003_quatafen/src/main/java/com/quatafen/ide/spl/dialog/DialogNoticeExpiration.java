/*
 * Shows a modal expiry notice with a checkbox that lets the user opt out of further notices. The
 * caller builds it with the message text, shows it, and after it closes reads noticeExpiration to
 * decide whether to keep notifying. The constructor builds the layout first, then sizes, centres
 * and sets the default button, and only then replaces the placeholder title and button text with
 * localized strings.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 到期提醒对话框
 *
 */
public class DialogNoticeExpiration extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Its state outlives dispose and is read by noticeExpiration once the dialog has closed.
	 */
	private JCheckBox chkNotNotice = new JCheckBox(IdeCommonMessage.get().getMessage("dialognoticeexpiration.notnotice"));
	private JButton btnOk = new JButton();
	
	public DialogNoticeExpiration(Frame parent, String message, Image ii) {
		// The literal title is only a placeholder; initText overwrites it as the last step of
		// construction.
		super(parent, "提示", true);
		if(ii!=null){
			setIconImage(ii);
		}
		initUI(message);
		setSize(450, 130);
		GM.setDialogDefaultButton(this, btnOk, btnOk);
		GM.centerWindow(this);
		initText();
	}

	private void initText() {
		MessageManager mm = IdeCommonMessage.get();
		this.setTitle(mm.getMessage("dialognoticeexpiration.title"));
		btnOk.setText(mm.getMessage("button.ok"));
	}
	
	private void initUI(String message) {
		// CRLF must be replaced before LF, or each "\r\n" would leave a stray "\r" before its
		// break; for example "a\r\nb" becomes "<html>a<br>b</html>", which JLabel renders as two
		// lines.
		message = message.replaceAll("\r\n", "<br>");
		message = message.replaceAll("\n", "<br>");
		message = "<html>"+message+"</html>";
		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JLabel jLMessage = new JLabel(message);		
		jLMessage.setHorizontalAlignment(JLabel.CENTER);
		panelCenter.add(jLMessage, BorderLayout.CENTER);
		
		JPanel panelSouth = new JPanel(new GridBagLayout());
		panelSouth.add(chkNotNotice, GM.getGBC(0, 0));
		// The empty panel with the true flag sits between the checkbox and the OK button in the
		// bottom row.
		panelSouth.add(new JPanel(), GM.getGBC(0, 1, true));
		panelSouth.add(btnOk, GM.getGBC(0, 2));
		
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);

		btnOk.setMnemonic('O');
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				close();
			}
		});
		// Unchecked by default, so noticeExpiration returns true unless the user ticks it.
		chkNotNotice.setSelected(false);
	}
	
	/**
	 * Returns true when notices should continue, the inverse of the opt-out checkbox.
	 */
	public boolean noticeExpiration(){
		return !chkNotNotice.isSelected();
	}

	private void close() {
		this.dispose();
	}
}
