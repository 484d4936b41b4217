// Stand-in for the missing IDE framework: lists the files of a directory of the file tree, narrowed by a typed filter; a double click opens one.
package com.quatafen.ide.spl.base;

import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public abstract class JPanelFileFilter extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel title = new JLabel();
	private final JTextField filter = new JTextField();
	private final DefaultListModel<FileTreeNode> model = new DefaultListModel<FileTreeNode>();
	private final JList<FileTreeNode> list = new JList<FileTreeNode>(model);
	private List<FileTreeNode> nodes = new ArrayList<FileTreeNode>();

	public JPanelFileFilter() {
		super(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(title, BorderLayout.NORTH);
		top.add(filter, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		filter.setToolTipText(IdeSplMessage.get().getMessage("jpanelfilefilter.filter"));
		filter.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				applyFilter();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					openFile(list.getSelectedValue());
				}
			}
		});
	}

	/**
	 * Opens the file of the node.
	 */
	public abstract void openFile(FileTreeNode node);

	/**
	 * The extension of the file (lower case), or null when it has none.
	 */
	public static String getFileType(FileInfo fi) {
		String name = new File(fi.getFilename()).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 || fi.isDirectory() ? null : name.substring(dot + 1).toLowerCase();
	}

	/**
	 * Lists the files among the nodes of the directory.
	 */
	public void refreshFiles(String dir, List<FileTreeNode> subNodes) {
		filter.setText("");
		show(dir, subNodes);
	}

	/**
	 * Lists the files and puts the cursor into the filter.
	 */
	public void searchFiles(String dir, List<FileTreeNode> subNodes) {
		show(dir, subNodes);
		filter.requestFocusInWindow();
	}

	private void show(String dir, List<FileTreeNode> subNodes) {
		title.setText(dir);
		nodes = new ArrayList<FileTreeNode>();
		for (FileTreeNode n : subNodes) {
			if (!n.isDir()) {
				nodes.add(n);
			}
		}
		applyFilter();
	}

	private void applyFilter() {
		String f = filter.getText().trim().toLowerCase();
		model.clear();
		for (FileTreeNode n : nodes) {
			if (f.length() == 0 || n.getTitle().toLowerCase().indexOf(f) >= 0) {
				model.addElement(n);
			}
		}
	}

	/**
	 * Clears the list.
	 */
	public void closeNode() {
		title.setText("");
		nodes = new ArrayList<FileTreeNode>();
		model.clear();
	}
}
