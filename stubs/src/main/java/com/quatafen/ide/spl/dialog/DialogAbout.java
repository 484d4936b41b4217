// Stand-in for the missing IDE framework: the about dialog: logo, product and edition, release date, Java version; subclasses add rows.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.common.swing.FreeLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogAbout extends JDialog {
	private static final long serialVersionUID = 1L;

	protected static final int DIALOG_WIDTH = 480;
	protected static final int DIALOG_HEIGHT = 300;
	protected static final Color FORE_COLOR = new Color(0, 0, 192);
	protected static final Font URL_FONT = new Font("Dialog", Font.PLAIN, 12);

	protected static final String LABEL_EXT = IdeCommonMessage.get().getMessage("dialogabout.edition.ext");
	protected static final String LABEL_DESK = IdeCommonMessage.get().getMessage("dialogabout.edition.desk");
	protected static final String LABEL_ENT = IdeCommonMessage.get().getMessage("dialogabout.edition.ent");
	protected static final String LABEL_ENT_LITE = IdeCommonMessage.get().getMessage("dialogabout.edition.entlite");

	protected final String productName;

	/** The upper part; rows are placed on it with FreeConstraints. */
	protected JPanel panelTop = new JPanel(new FreeLayout());
	protected JPanel jPButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	protected JButton jBClose = new JButton(IdeCommonMessage.get().getMessage("button.close"));

	protected JLabel labelProduct1 = new JLabel(IdeCommonMessage.get().getMessage("dialogabout.product"));
	protected JLabel labelProduct2 = new JLabel();
	protected JLabel labelProductEdition1 = new JLabel(IdeCommonMessage.get().getMessage("dialogabout.edition"));
	protected JLabel labelProductEdition2 = new JLabel();
	protected JLabel labelRelease1 = new JLabel(IdeCommonMessage.get().getMessage("dialogabout.releasedate"));
	protected JLabel labelRelease2 = new JLabel();
	protected JLabel labelJava1 = new JLabel(IdeCommonMessage.get().getMessage("dialogabout.jdk"));
	protected JLabel labelJava2 = new JLabel();

	/** Left of the text rows, and the top of the next row. */
	protected int x1 = 10;
	protected int y1 = 10;

	private final JFrame frame;

	public DialogAbout(JFrame frame, String productName) {
		super(frame, IdeCommonMessage.get().getMessage("dialogabout.title"), true);
		this.frame = frame;
		this.productName = productName;
	}

	/**
	 * Lays the dialog out and fills it; subclasses call it once their fields are set.
	 */
	protected void init() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelTop, BorderLayout.CENTER);
		getContentPane().add(jPButton, BorderLayout.SOUTH);
		jPButton.add(jBClose);
		jBClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
		ImageIcon logo = getLogoImageIcon();
		if (logo != null && logo.getIconWidth() > DIALOG_WIDTH / 2) {
			placeLongLogo();
		} else {
			placeLogo();
		}
		int y = placeCenter();
		placeBottom(x1, x1 + getBottomLabel1Width(), y);
		loadMessage();
		setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
		GM.centerWindow(this);
	}

	protected ImageIcon getLogoImageIcon() {
		return GM.getLogoImage(this, false);
	}

	protected String getReleaseDate() {
		return frame instanceof com.quatafen.ide.common.AppFrame ? ((com.quatafen.ide.common.AppFrame) frame).getReleaseDate() : "";
	}

	protected int getTopLabel1Width() {
		return GM.isChineseLanguage() ? 80 : 120;
	}

	protected int getBottomLabel1Width() {
		return GM.isChineseLanguage() ? 80 : 120;
	}

	/**
	 * The logo on the left, the product rows to its right.
	 */
	protected void placeLogo() {
		ImageIcon logo = getLogoImageIcon();
		int logoWidth = 0;
		if (logo != null) {
			panelTop.add(new JLabel(logo), new FreeConstraints(10, 10, -1, -1));
			logoWidth = logo.getIconWidth() + 20;
		}
		x1 = 10 + logoWidth;
		placeRows();
	}

	/**
	 * A wide logo above the product rows.
	 */
	protected void placeLongLogo() {
		ImageIcon logo = getLogoImageIcon();
		panelTop.add(new JLabel(logo), new FreeConstraints(10, 10, -1, -1));
		x1 = 10;
		y1 = logo.getIconHeight() + 15;
		placeRows();
	}

	private void placeRows() {
		int x2 = x1 + getTopLabel1Width();
		panelTop.add(labelProduct1, new FreeConstraints(x1, y1, -1, -1));
		panelTop.add(labelProduct2, new FreeConstraints(x2, y1, -1, -1));
		if (isEditionVisible()) {
			y1 += 25;
			panelTop.add(labelProductEdition1, new FreeConstraints(x1, y1, -1, -1));
			panelTop.add(labelProductEdition2, new FreeConstraints(x2, y1, -1, -1));
		}
		y1 += 25;
		panelTop.add(labelRelease1, new FreeConstraints(x1, y1, -1, -1));
		panelTop.add(labelRelease2, new FreeConstraints(x2, y1, -1, -1));
		y1 += 25;
		panelTop.add(labelJava1, new FreeConstraints(x1, y1, -1, -1));
		panelTop.add(labelJava2, new FreeConstraints(x2, y1, -1, -1));
	}

	/**
	 * Rows under the product rows; returns the top of the next row.
	 */
	protected int placeCenter() {
		return y1 + 35;
	}

	/**
	 * The last rows, at x1 (captions) and x2 (values) from y1.
	 */
	protected void placeBottom(int x1, int x2, int y1) {
	}

	protected boolean isEditionVisible() {
		return true;
	}

	protected void loadMessage() {
		labelProduct2.setText(productName);
		labelProductEdition2.setText(LABEL_EXT);
		labelRelease2.setText(getReleaseDate());
		labelJava2.setText(System.getProperty("java.version"));
	}

	protected void closeDialog() {
		dispose();
	}
}
