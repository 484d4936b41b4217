/*
 * Splash window that can check network reachability during startup. connectWebsite asks subclasses
 * whether to check and whether the check is mandatory. If it is optional, a Skip button can cancel
 * it and a failure is ignored. If it is mandatory, an unreachable network opens a serial-number
 * dialog that either retries or ends the process. The status field and button are created lazily
 * on the first setMessage and placed at fixed coordinates on panelImage.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.resources.ManageMsg;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * 启动时的产品图像界面
 * 
 */
public abstract class DialogSplashSE extends DialogSplash{
	private static final long serialVersionUID = 1L;
	public DialogSplashSE(String filename){
		super(filename);
	}

	public void connectWebsite(String productType, String productName){
		if(!needConnectWebsite()){
			return;
		}
		// Chooses between a Skip and an Exit button, and decides whether a failed check may simply
		// be ignored.
		boolean canStop = !forceConnectWebsite();
		setMessage(ManageMsg.get().getMessage("update.connect"), canStop);
		// When skipping is allowed, a failed check returns with the status message still shown.
		if(!isNetworkAvailable(productType)){
			if(canStop){
				return;
			}else{
				ImageIcon ii = GMSpl.getLogoImage(true);
				DialogSerialNo dsn = new DialogSplashSESerialNo(this,GV.appFrame,GV.config.getRalbetixSerialNo(),IdeCommonMessage.get().getMessage("dialogsplash.nointernet",productName),ii==null?null:ii.getImage());
				dsn.setVisible(true);
				// Option 0 retries through recursion, so the check repeats until it succeeds or
				// the user leaves through another option, which exits the JVM.
				if(dsn.getOption()==0){
					connectWebsite(productType, productName);
				}else{
					System.exit(0);
				}
				return;
			}
		}else{
			// On success the status row is hidden.
			txtMessage.setVisible(false);
			btnCancel.setVisible(false);
			refreshPanel();
			return;
		}
	}
	
	public abstract boolean needConnectWebsite();
	
	public abstract boolean forceConnectWebsite();
	
	/**
	 * Set by the Skip button and checked between the probes below, so a skip stops any probe that
	 * has not yet started.
	 */
	private boolean canceled = false;
	/**
	 * Tries the product service first, then two public sites in turn, and reports the network as
	 * reachable if any of them succeeds; for example, service fails and the first site answers,
	 * giving true.
	 */
	private boolean isNetworkAvailable(String productType){
		if (canceled) {
			return false;
		}
		try {
			ServiceUtil.count(productType);
			return true;
		} catch(Throwable t){
			if (canceled) {
				return false;
			}
			try{
				// With oneline true, readUrl returns after the first line, so only a connection
				// and one line are needed.
				readUrl("http://www.baidu.com", true);
			}catch(Throwable t1){
				if (canceled) {
					return false;
				}
				try{
					readUrl("http://www.google.com", true);
				}catch(Throwable tt){
					return false;
				}
			}
			return true;
		}
	}
	/**
	 * Returns the first line when oneline is set; otherwise it joins all lines with "\n" and adds
	 * no trailing newline, so lines "a" and "b" give "a\nb" and an empty stream gives "".
	 */
	private String readUrl(String urlAddress, boolean oneline) throws Exception {
		BufferedReader br = null;
		try {
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			String tmp;
			StringBuffer content = new StringBuffer();
			while ((tmp = br.readLine()) != null) {
				if(oneline){
					return tmp;
				}
				if (content.length() > 0) {
					content.append("\n");
				}
				content.append(tmp);
			}
			return content.toString();
		} finally {
			  // Close errors are swallowed so they don't replace the result or the exception being
			  // thrown.
			  try {
				  br.close();
			  } catch (Exception ex) {
			  }
		}
	}
	public void cancelConnect(){
		// Only sets the flag and hides the row; a probe already running is not interrupted.
		canceled = true;
		txtMessage.setVisible(false);
		btnCancel.setVisible(false);
		refreshPanel();
	}

	/**
	 * The first call fixes the button mode from canStop; on later calls canStop has no effect
	 * because the components already exist.
	 */
	public void setMessage(String message, boolean canStop) {
		if(txtMessage==null){
			initMessageComponents(canStop);
		}
		txtMessage.setText(message);
		refreshPanel();
	}
	
	private void refreshPanel(){
		panelImage.updateUI();
		panelImage.revalidate();
		panelImage.repaint();
	}
	private void initMessageComponents(boolean canStop) {
		// Text width is 360 - 110 = 250, so the button starts at 30 + 5 + 250 = 285; the text sits
		// one pixel higher and is two pixels taller than the 25-pixel button.
		int HEIGHT = 25;
		int TEXT_WIDTH = 360 - 110;
		int BUTTON_WIDTH = 60;
		txtMessage = new JTextField();
		txtMessage.setEditable(false);
		txtMessage.setPreferredSize(new Dimension(TEXT_WIDTH, HEIGHT + 2));
		btnCancel.setPreferredSize(new Dimension(BUTTON_WIDTH, HEIGHT));
		btnCancel.setBorder(null);
		btnCancel.setOpaque(true);
		if(canStop){
			btnCancel.setText(IdeCommonMessage.get().getMessage("public.skip"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelConnect();
				}
			});
		}else{
			btnCancel.setText(IdeCommonMessage.get().getMessage("public.exit"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
		}
		int x1 = 30;
		int y = 325;
		panelImage.add(txtMessage, new FreeConstraints(x1, y - 1, TEXT_WIDTH, -1));
		panelImage.add(btnCancel, new FreeConstraints(x1 + 5 + TEXT_WIDTH, y, BUTTON_WIDTH, -1));
	}

	private JButton btnCancel = new JButton();
	/**
	 * Stays null until the first setMessage, which uses that null to know the status components
	 * still need building.
	 */
	private JTextField txtMessage;
}
