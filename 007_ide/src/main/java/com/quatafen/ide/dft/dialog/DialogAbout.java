/*
 * Modal about box showing an optional logo, the product name from the message resources and a
 * close button. The constructor only sets owner and modality. init must be called before showing
 * to build the content and set the localized title.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 关于：显示图标和产品名称
 *
 */
public class DialogAbout extends JDialog {
	private static final long serialVersionUID = 1L;

	MessageManager mm = DftMessage.get();

	public DialogAbout() {
		// The fixed title here is replaced by the localized one in init.
		super(GV.appFrame, "关于", true);
	}

	/**
	 * 创建界面
	 */
	public void init() {
		setTitle(mm.getMessage("dialogabout.title"));
		getContentPane().setLayout(new BorderLayout());
		ImageIcon logo = IdeUtil.getLogoImage(false, "btx_logo.png");
		// The logo row is added only when the image is found, so the dialog still builds without
		// it.
		if (logo != null) {
			getContentPane().add(new JLabel(logo), BorderLayout.NORTH);
		}
		JLabel labelName = new JLabel(mm.getMessage("productname"), SwingConstants.CENTER);
		getContentPane().add(labelName, BorderLayout.CENTER);
		JPanel panelButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton jBClose = new JButton(mm.getMessage("button.close"));
		jBClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		panelButton.add(jBClose);
		getContentPane().add(panelButton, BorderLayout.SOUTH);
		pack();
		// pack runs before setLocationRelativeTo so the centering uses the packed size, and the
		// close button is given for both button arguments.
		GM.setDialogDefaultButton(this, jBClose, jBClose);
		setLocationRelativeTo(GV.appFrame);
	}
}
