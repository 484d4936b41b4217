/*
 * Main window of a command-driven data tool: the left side browses a working directory as a lazily
 * loaded file tree above a list of past commands, and the right side shows result tabs above a
 * command editor. Executing a command evaluates its text with AppUtil.executeCmd against the
 * shared Context, whose ParamList holds every named result, while an unnamed latest value is kept
 * in result. refreshTabs rebuilds all tabs from those two sources, so tab index, resultOffset and
 * ParamList position must stay aligned. Files opened from the tree and tables picked from a data
 * source become Step objects stored as Param edit values. History entries are kept as
 * 'workdir;command' strings and, with the working directory and options, are written to a separate
 * config file on quit before the process exits.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.control.ControlUtilsBase;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.dft.step.dialog.DialogSelectTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataTable;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.esprocw.resources.EwMessage;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SPL;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.control.FuncListener;
import com.quatafen.ide.spl.dialog.DialogOptions;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.util.CellSetUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * ralbeTixW IDE 主窗口（继承 {@link AppFrame}）。
 * <p>
 * 支持文件树浏览、左侧历史命令列表、右侧结果标签（由 {@link PanelValue} / {@link PanelSequence} 构成）、
 * 以及拖放打开文件等能力；在静态代码块中针对 macOS 设置 Dock 图标。
 * </p>
 */
public class RalbetixW extends AppFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * IDE 资源路径前缀。
	 */
	public static String IMAGE_SRC = "/com/quatafen/ide/esprocw/resources/";

	// 默认结果集名称
	private String resultName = "    ";

	// 最近一次 SPL 执行返回值（单条结果）
	private Object result = null;

	// 结果集偏移（当存在主结果时为 1）
	private int resultOffset = 0;

	// 文档文件类型过滤名
	private String cmdFileType = "cmds";

	// ralbeTixW 脚本执行上下文（含参数列表等）
	private Context context = null;

	/**
	 * Static so the static loadConfig and saveConfig can work with it; each new window replaces it
	 * and quit writes it back. It is separate from GV.config, which main loads from a different
	 * file.
	 */
	private transient static BrirotecConfig raqConfig;

	/**
	 * Declared before the labels below because instance field initialisers run in textual order
	 * and those labels call getMessage on it.
	 */
	MessageManager messages = EwMessage.get();

	// 主分割：左侧文件/工具与右侧结果/命令面板
	private JSplitPane mainSplit = new JSplitPane();

	// 左侧竖向分割：上方文件树、下方命令历史列表
	private JSplitPane leftSplit = new JSplitPane();

	// 右侧竖向分割：上方结果列表与按钮、下方命令输入
	private JSplitPane rightSplit = new JSplitPane();

	/**
	 * Static initialisers run in textual order, and this one appears before the static block, so
	 * the block can already read the file name.
	 */
	private static String logoFile = "esprocw_logo.png";

	/**
	 * Set while the code itself adds entries to historyList, so historySelected ignores the
	 * selection events those changes fire instead of overwriting the working directory and command
	 * text.
	 */
	boolean updatingHistory = false;

	JButton dataSourceButton;
	JButton consoleButton;
	JButton optionsButton;
	JButton memoryButton;
	JButton aboutButton;
	JLabel workdirLabel = new JLabel(messages.getMessage("command.workdir"));
	JLabel filterLabel = new JLabel(messages.getMessage("command.filter"));
	/**
	 * Holds FileNode type codes as values and short names as display text; every tree load reads
	 * the selected value as an Integer.
	 */
	JComboBoxEx fileTypeCombo = new JComboBoxEx();
	JButton browseButton;
	JButton refreshButton;
	JButton tableButton;
	JTextField workdirField = new JTextField();
	JLabel historyLabel = new JLabel(messages.getMessage("command.history"));
	JButton deleteButton;
	JButton clearAllButton;
	JButton shiftUpButton;
	JButton shiftDownButton;
	JButton loadButton;
	JButton saveButton;
	/**
	 * Each entry has a code, the compound 'workdir;command' string, and a display value, the
	 * command alone; historySelected and getHistoryCommands map the display value back to its
	 * code.
	 */
	JListEx historyList = new JListEx();
	JLabel resultLabel = new JLabel(messages.getMessage("command.result"));
	JButton removeButton;
	JButton renameButton;
	/**
	 * Tab order follows refreshTabs: an optional leading unnamed tab for result, then one tab per
	 * Param in list order.
	 */
	JTabbedPane resultTabs = new JTabbedPane();
	JLabel commandLabel = new JLabel(messages.getMessage("command.command"));
	HighlightText commandText = new HighlightText();
	/**
	 * Gates the function-hint popup through isFuncEnabled; its state is saved in the config's
	 * log-level slot as the text 'true' or 'false'.
	 */
	final JCheckBox funcNoticeBox = new JCheckBox(
			IdeCommonMessage.get().getMessage("dialogoptions.funcnotice"));
	JButton clearButton;
	JButton executeButton;

	/**
	 * Shared by every component passed to registerDropTarget, including each result panel that
	 * refreshTabs builds later.
	 */
	DropTargetListener dropListener;

	// 工作目录文件树
	private FileTree fileTree = new FileTree(new FileNode(messages.getMessage("FileTree.root"))) {
		private static final long serialVersionUID = 1L;

		// A folder is loaded with the current filter the first time it is clicked.
		public void nodeSelected(FileNode node) {
			// Loaded folders keep their children; reloadTree clears the loaded flags so a new
			// filter takes effect on the next click.
			if (node.isLoaded()) {
				return;
			}
			try {
				// loadSelectedNode works on the tree's current selection rather than on node, and
				// loads a selected file's parent folder.
				loadSelectedNode();
			} catch (Exception x) {
				GM.showException(x);
			}
		}

		// A double-clicked file is opened as a step through its step editor.
		public void doubleClicked(FileNode node) {
			try {
				// true routes through createStepFromFile so the user edits the step before it is
				// shown; a drop onto a result area uses false instead.
				openFile(true);
			} catch (Exception x) {
				GM.showException(x);
			}
		}
	};
	
	static {
		// Runs once when the class loads, before any window exists; any failure, including a
		// missing image, is swallowed so the class still loads.
		try {
			if (GM.isMacOS()) {
				ImageIcon ii = IdeUtil.getLogoImage(true,logoFile);
				if (ii != null) {
					GM.setMacOSDockIcon(ii.getImage());
				}
			}
		} catch (Throwable t) {
		}
	}


	/**
	 * 获取 Logo 图标。
	 *
	 * @return 主界面图标
	 */
	public static ImageIcon getLogoImage() {
		return IdeUtil.getLogoImage(true, logoFile);
	}

	/**
	 * 构造 ralbeTixW 主窗口：创建上下文、绑定数据源列表模型并完成界面与监听初始化。
	 *
	 * @throws Exception
	 *             初始化失败时抛出
	 */
	public RalbetixW() throws Exception {
		setTitle(messages.getMessage("command.title"));
		ImageIcon ii = getLogoImage();
		if (ii != null) {
			setIconImage(ii.getImage());
		}
		// GV.appFrame and GV.dsModel are set before any component is built, since later code
		// reaches the frame and data source model through GV.
		GV.appFrame = this;
		GV.dsModel = new DataSourceListModel();
		// Must precede initListeners, which reads the temp path, main path, history list and
		// notice setting from raqConfig.
		raqConfig = loadConfig();
		// context must exist before initComponents, whose final refreshTabs call reads
		// context.getParamList(); prepareEnv reads the GV.config that main loads.
		context = EwUtil.prepareEnv(GV.config);
		initComponents();
		initListeners();
	}

	/**
	 * 获取 ralbeTixW 运行上下文。
	 *
	 * @return 上下文对象
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * 从固定路径加载 ralbetixW 专用 BrirotecConfig；失败时返回空配置。
	 *
	 * @return 配置对象
	 */
	private static BrirotecConfig loadConfig() {
		// Any failure, such as a missing file or a parse error, yields a fresh BrirotecConfig
		// instead of an error.
		try {
			String filePath = GM
					.getAbsolutePath("config/esprocwConfig.xml");
			FileInputStream fis = new FileInputStream(filePath);
			return ConfigUtil.load(fis);
		} catch (Exception x) {
			return new BrirotecConfig();
		}
	}

	/**
	 * 将当前配置写入 config/esprocwConfig.xml。
	 *
	 * @param config
	 *            要持久化的配置
	 */
	private static void saveConfig(BrirotecConfig config) {
		// An exception is only shown; quit calls System.exit right after, so a failed write leaves
		// the file as it was.
		try {
			String filePath = GM
					.getAbsolutePath("config/esprocwConfig.xml");
			ConfigUtil.write(filePath, config);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 无控制台模式下为 {@link GV#console} 安装一块占位 {@link JTextArea}，避免后续访问空指针。
	 */
	public static void holdConsole() {
		// Creates the console only when none exists, so repeated clicks on the console button
		// reuse the same window.
		if (GV.console == null) {
			GV.console = new Console(new JTextArea());
		}
	}

	/**
	 * Fills controls from raqConfig and wires key, hint, drag and drop handlers; it runs after
	 * initComponents, which creates the buttons and tabs used here.
	 */
	private void initListeners() {
		// Stays disabled until refresh finds an active data source connection.
		tableButton.setEnabled(false);
		// code and disp are parallel lists: entry i of one names the same choice as entry i of the
		// other, so both must be extended in the same order.
		Vector<Integer> code = new Vector<Integer>();
		Vector<String> disp = new Vector<String>();
		code.add(FileNode.TYPE_ALL);
		code.add(FileNode.TYPE_TEXT);
		code.add(FileNode.TYPE_EXCEL);
		code.add(FileNode.TYPE_RALBETIX);
		disp.add("All");
		disp.add("Text");
		disp.add("Excel");
		disp.add("ralbeTix");
		fileTypeCombo.x_setData(code, disp);
		GV.lastDirectory = raqConfig.getTempPath();
		String mainPath = raqConfig.getMainPath();
		// An empty or missing main path leaves the field blank and Env's main path unchanged.
		if (StringUtils.isValidString(mainPath)) {
			workdirField.setText(mainPath);
			Env.setMainPath(mainPath);
		}
		List<String> historyCmds = raqConfig.getSplPathList();
		loadHistory(historyCmds);
		String tmp = raqConfig.getLogLevel();
		// Defaults to on; a stored value replaces it, and parseBoolean turns any text other than
		// 'true' (ignoring case) into false.
		funcNoticeBox.setSelected(true);
		if (StringUtils.isValidString(tmp)) {
			funcNoticeBox.setSelected(Boolean.parseBoolean(tmp));
		}
		// 命令输入框：Alt+回车 或 Ctrl+回车 执行
		commandText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped reports Enter as the '\n' character; Enter without Alt or Ctrl is not
				// handled here.
				if (e.getKeyChar() == '\n') {
					if (e.isAltDown() || e.isControlDown()) {
						executeCommand();
					}
				}
			}
		});
		// 函数提示弹窗：依赖 Context 与 PgmCellSet 辅助函数表
		commandText.addKeyListener(new FuncListener(commandText){
			protected boolean isFuncEnabled() {
				return funcNoticeBox.isSelected();
			}
			public Context getContext() {
				return RalbetixW.this.context;
			}
			// Places a w by h hint popup just past the caret: the text before the caret is wrapped
			// at the editor width, the row count gives the vertical offset and the last row's
			// width plus a dot gives the horizontal one, then the scrolled-away part of the view
			// is subtracted.
			public int[] getPosition(JTextComponent jtext, int w, int h) {
				int p = jtext.getCaretPosition();
				int x = GM.getAbsolutePos(jtext, true);
				int y = GM.getAbsolutePos(jtext, false);

				FontMetrics fmText = jtext.getFontMetrics(jtext.getFont());
				String preStr = jtext.getText().substring(0, p);
				int dx = jtext.getVisibleRect().x;
				int dy = jtext.getVisibleRect().y;
				int editorWidth = jtext.getWidth();
				int rowHeight = fmText.getHeight();
				// Example: with a row height of 16 and the text before the caret wrapping into 3
				// rows, y moves 48 pixels below the editor's absolute top.
				ArrayList<String> rows = ControlUtilsBase.wrapString(preStr, fmText, editorWidth);
				y += rows.size() * rowHeight;
				x += fmText.stringWidth(rows.get(rows.size() - 1)+".");
				x -= dx;
				y -= dy;
				x += 2;
				y += 2;
				Dimension d = GV.appFrame.getSize();
				int maxX = d.width;
				int maxY = d.height;
				// On overflow past the frame's right edge the popup flips to the caret's left when
				// there is room, else it is pinned to the right edge; e.g. maxX 1000, w 300 and x
				// 800 give x 500.
				if (x + w > maxX) {
					if (x > w) {
						x = x - w;
					} else {
						x = maxX - w;
					}
				}
				// Moves up by the overflow plus 15; e.g. maxY 800, h 200 and y 700 give an
				// overflow of 100, so y becomes 585.
				if (y + h > maxY) {
					y -= y + h - maxY + 15;
				}
				return new int[] { x, y };
			}
			public String getCellText(JTextComponent jtext){
				return jtext.getText();
			}
			public int getCaretPosition(JTextComponent jtext){
				return jtext.getCaretPosition();
			}
			// Rebuilds a PgmCellSet from the whole command text on each call, so hints follow the
			// current text.
			public PgmCellSet getCellSet() {
				String exp = commandText.getText();
				return CellSetUtil.toPgmCellSet(exp);
			}
			public JTextComponent getJText() {
				return commandText;
			}
		});
		commandText.setToolTipText(messages.getMessage("execute.tips"));

		// 文件树拖拽开始：transfer 携带选中节点名称
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					fileTree.getSelectionPaths();
					// With no selected node this is null and no drag starts.
					Transferable tf = createFileTransferable();
					if (tf != null) {
						dge.startDrag(EwUtil.getCursor(true), tf);
					}
				} catch (Exception x) {
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		// Copy is the only action offered for drags from the tree.
		ds.createDefaultDragGestureRecognizer(fileTree, DnDConstants.ACTION_COPY, dgl);
		
		// 拖入文件路径 → 追加到命令行；拖入到结果标签区 → 打开文件步骤
		dropListener = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent arg0) {
				
			}
			public void dragExit(DropTargetEvent arg0) {
				
			}
			public void dragOver(DropTargetDragEvent arg0) {
				return;
			}
			public void drop(DropTargetDropEvent dtde) {
				String text = null;
				try {
					// registerDropTarget names each component after its class, so the class-name
					// suffix tells which area received the drop.
					Component c = dtde.getDropTargetContext().getComponent();
					String cName = c.getName();
					// Drops on the history list are ignored.
					if(cName.endsWith("JListEx")){
						return;
					}
					// A drop on a result area opens the tree's current selection through openFile,
					// not the dragged text.
					if(cName.endsWith("JTabbedPane") || cName.endsWith("PanelSequence") || cName.endsWith("PanelValue")){
						openFile(false);
						return;
					}
					// Reached only for the command editor; data without a string flavour throws,
					// is printed, and leaves text null so nothing is inserted.
					text = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!StringUtils.isValidString(text))
					return;
				// Dragging the node data.txt therefore inserts "data.txt", quotes included, into
				// the command.
				text = "\"" + text + "\""; // 加双引号
				EwUtil.addTextToExp(text, commandText);
			}
			public void dropActionChanged(DropTargetDragEvent arg0) {
			}
		};
		registerDropTarget(commandText);
		registerDropTarget(resultTabs);
		registerDropTarget(historyList);
		fileTree.setToolTipText(messages.getMessage("command.dragfile"));
	}
	
	private void registerDropTarget(Component dropTarget){
		// The class name becomes the component name that drop() tests by suffix, so it decides how
		// drops on this component are routed.
		dropTarget.setName(dropTarget.getClass().getName());
		dropTarget.setDropTarget(new DropTarget(dropTarget, dropListener));
	}

	private Transferable createFileTransferable() {
		// Only the node's name is carried, not its full path.
		FileNode node = fileTree.getSelectedNode();
		if (node == null)
			return null;
		String name = node.getName();
		return new StringSelection(name);
	}
	
	/**
	 * 解析历史复合命令文本：以第一个分号为界，左侧作为工作目录，右侧作为 SPL 脚本。
	 *
	 * @param compoundCmd
	 *            形如 {@code mainPath;splCommand} 的字符串
	 */
	private void setCompoundCommand(String compoundCmd) {
		// Only the first semicolon splits, so semicolons inside the command survive; e.g.
		// '/data;a=1;b=2' sets the working directory to '/data' and the command to 'a=1;b=2'.
		int index = compoundCmd.indexOf(";");
		if (index >= 0) {
			String mainPath = compoundCmd.substring(0, index);
			String splCmd = compoundCmd.substring(index + 1);
			workdirField.setText(mainPath);
			Env.setMainPath(mainPath);
			commandText.setText(splCmd);
		} else {
			// Without a semicolon the working directory and Env's main path are left as they are.
			commandText.setText(compoundCmd);
		}
	}
	
	/**
	 * 将一条 SPL 命令与当前工作目录组合写入历史列表（始终追加到列表末尾）。
	 *
	 * @param spl
	 *            命令正文
	 */
	private void addHistory(String spl) {
		// Keeps historySelected from reacting while entries are removed and added below.
		updatingHistory = true;
		int c = historyList.data.getSize();

		// 历史命令加在最下面且不重复，但考虑更改路径，也应新加
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				// Compares the displayed command without regard to case and removes only the first
				// match, so re-running a command moves it to the bottom with the current working
				// directory.
				String item = (String) historyList.data.elementAt(i);
				if (item.equalsIgnoreCase(spl)) {
					historyList.x_removeElement(i);
					break;
				}
			}
		}

		c = historyList.data.getSize();
		// The code pairs the current working directory with the command, e.g. '/data;sum(x)',
		// while the list shows only 'sum(x)'.
		String code = workdirField.getText() + ";" + spl;
		String disp = spl;
		historyList.x_addElement(code, disp);
		updatingHistory = false;
	}

	/**
	 * 将外部计算得到的对象写入 {@link #result}（供主结果标签展示）并刷新结果区。
	 *
	 * @param obj
	 *            展示对象
	 */
	public void viewObject(Object obj) {
		// Replaces the unnamed result; its tab has resultName as title, so that tab is selected.
		result = obj;
		refreshTabs(resultName);
	}

	/**
	 * Asks about name clashes, records history, evaluates the text, then shows the value either as
	 * the unnamed result or, when it is the very object a Param holds, by selecting that Param's
	 * tab.
	 */
	private void executeCommand() {
		String spl = commandText.getText();
		if (!StringUtils.isValidString(spl)) {
			return;
		}
		try {
			// Cancel stops before anything changes; Yes or No both go on, and Yes also silences
			// later checks through collisionOption.
			int op = checkDupNames();
			if (op != JOptionPane.CANCEL_OPTION) {
				addHistory(spl);
				// When a sequence tab exists, the command runs in a child context that the first
				// sequence panel prepares, chained to the main context through setParent.
				PanelSequence pr = getFirstSequencePanel();
				Context tmp = context;
				if (pr != null) {
					Context sub = pr.prepareContext();
					sub.setParent(context);
					tmp = sub;
				}
				Object obj = AppUtil.executeCmd(spl, null, tmp, false);
				// An identity match, not equals: only the same object as a Param's value selects
				// that Param's tab, and anything else replaces the unnamed result.
				String name = findParamName(obj);
				if (name == null) {
					result = obj;
					refreshTabs(resultName);
				} else {
					refreshTabs(name);
				}
			}
		} catch (Exception x) {
			GM.showException(x);
		}
	}
	
	/**
	 * 对与模板步骤相似的已有步骤，按模板创建副本并沿用其名称与数据，计算后加入结果列表。
	 *
	 * @param es
	 *            当前步骤链
	 * @param demo
	 *            用户新建的候选明细步骤（作为结构与表达式模板）
	 */
	public void calcSimilarTerms(EtlSteps es, Step demo) {
		// Steps that are not detail steps are not replayed onto other results.
		if (!demo.isDetailStep()) {
			return;
		}
		// Each similar target gets its own clone, which takes the target's name and data before
		// it is computed and added.
		ParamList params = getParamList();
		// count() is read on each pass; each clone takes a name already in the list, so addNewStep
		// replaces in place and the count does not grow.
		for (int i = 0; i < params.count(); i++) {
			Param p = params.get(i);
			Step target = (Step) p.getEditValue();
			if (demo.isSimilarTo(target)) {
				Step tmp = (Step) demo.deepClone();
				tmp.setName(target.getName());
				tmp.setLastName(target.getName());
				tmp.setData(target.getData());
				// A failure on one target is shown and the loop goes on with the rest.
				try {
					tmp.calcData(es);
					addNewStep(tmp);
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		}
	}
	
	/**
	 * Builds a step for the file and lets the user edit it; returns null on cancel, and on any
	 * error after showing it.
	 */
	private Step createStepFromFile(File file) {
		try {
			EtlSteps es = newEtlSteps();
			ArrayList<String> existNames = existNames();
			String[] names = existNames
					.toArray(new String[existNames.size()]);
			Step step = MenuCalculator.openFileStep(file, true, names, context);
			IStepEditor ise = step.getEditor();
			ise.setDefaultName();
			// The editor gets the chain of steps behind the current sequence tabs, and calcData
			// computes the edited step against that same chain.
			ise.setStep(es, step);
			ise.setVisible(true);
			// Any answer other than OK, including closing the dialog, discards the step.
			if (ise.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			return tmpstep;
		} catch (Exception e) {
			GM.showException(e);
			return null;
		}
	}

	/**
	 * 加入新步骤并刷新结果区，同时恢复名称冲突提示。
	 *
	 * @param step
	 *            已计算数据的步骤
	 */
	public void showStep(Step step) {
		// Resets collisionOption to No so the next execute asks again about name clashes the new
		// step may bring.
		collisionOption = JOptionPane.NO_OPTION;
		addNewStep(step);
		refreshTabs(step.getName());
	}
	
	/**
	 * Stores the step as a Param named after it, with its data as value and the step itself as
	 * edit value; a Param of the same name is replaced at its old position, so its tab keeps its
	 * place.
	 */
	public void addNewStep(Step step){
		ParamList params = getParamList();
		Param p = new Param();
		p.setName(step.getName());
		p.setValue(step.getData());
		p.setEditValue(step); // 必须有
		// 如果已有同名的，需要删掉
		boolean isContain = false;
		int index = 0;
		for(int i = 0; i < params.count(); i++){
			Param tmp = params.get(i);
			if(tmp.getName().equals(step.getName())){
				isContain = true;
				index = i;
				break;
			}
		}
		if(!isContain){
			params.add(p);
		}else{
			// Removed by name and reinserted at the index found above; e.g. with A, B, C and a new
			// step B, the list stays A, B, C with B's Param replaced.
			params.remove(step.getName());
			params.add(index, p);
		}
	}
	
	/**
	 * Last answer of the collision dialog; YES_OPTION suppresses further prompts until showStep
	 * resets it.
	 */
	int collisionOption = JOptionPane.NO_OPTION;
	
	/**
	 * 检测表名与字段名冲突并提示用户是否继续执行。
	 *
	 * @return 确认框的 {@code JOptionPane} 返回值（或缓存的上次选择）
	 */
	public int checkDupNames() {
		// Returns NO_OPTION without touching collisionOption when no table name equals a field
		// name; otherwise only the first clash is reported and the answer is stored and returned.
		if (collisionOption == JOptionPane.YES_OPTION)
			return collisionOption; // 不再提示
		ArrayList<String> tables = tableNames();
		ArrayList<String> fields = fieldNames();
		for (String table : tables) {
			for (String field : fields) {
				if (table.equals(field)) {
					collisionOption = JOptionPane.showConfirmDialog(this,
							messages.getMessage("ralbeTixW.tableCollision", table), "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
					return collisionOption;
				}
			}
		}
		return JOptionPane.NO_OPTION;
	}
	
	/**
	 * 根据文件树选择打开文件为步骤并编辑。
	 *
	 * @param isSpecial
	 *            true 时通过步骤编辑器打开文件
	 * @throws Exception
	 *             读取或解析失败时抛出
	 */
	private void openFile(boolean isSpecial) throws Exception {
		// Does nothing for a folder, an empty working directory field or a node without an
		// absolute path.
		FileNode node = fileTree.getSelectedNode();
		if (node == null || node.getFile().isDirectory()) {
			return;
		}
		String workdir = workdirField.getText();
		if (!StringUtils.isValidString(workdir)) {
			return;
		}
		String absPath = node.getAbsolutePath();
		if (absPath == null) {
			return;
		}

		Step step;
		// The else branch calls openFileStep with false and shows no editor of its own.
		if (isSpecial) {
			step = createStepFromFile(node.getFile());
		}else {
			ArrayList<String> existNames = existNames();
			String[] names = existNames.toArray(new String[existNames
			       				.size()]);
			step = MenuCalculator.openFileStep(node.getFile(), false, names, context);
		}
		if (step == null) {
			return;
		}
		showStep(step);
	}

	/**
	 * 展开当前选中文件树节点，按下拉类型过滤规则加载子节点。
	 *
	 * @throws Exception
	 *             预留
	 */
	private void loadSelectedNode() throws Exception {
		FileNode node = fileTree.getSelectedNode();
		if (node == null) {
			return;
		}
		// For a selected file, its parent folder is the node that gets loaded.
		if (node.getFile().isFile()) {
			node = (FileNode) node.getParent();
		}
		// The value is one of the FileNode type codes set in initListeners.
		int type = ((Integer) fileTypeCombo.x_getSelectedItem())
				.intValue();
		node.load(type);
		fileTree.nodeStructureChanged(node);
	}

	/**
	 * 从历史列表删除当前选中项并调整选中行。
	 */
	private void deleteHistory() {
		// After removal the selection stays at the same index, or moves to the new last entry;
		// e.g. deleting index 4 of 5 selects index 3, and the selection listener then loads that
		// entry into the fields.
		int index = historyList.getSelectedIndex();
		if (index >= 0) {
			historyList.x_removeElement(index);
			int c = historyList.data.getSize();
			if (index >= c) {
				index = c - 1;
			}
			if (index >= 0) {
				historyList.setSelectedIndex(index);
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * 将选中历史项上移或下移一位。
	 *
	 * @param isShiftUp
	 *            {@code true} 上移，{@code false} 下移
	 */
	private void shiftHistory(boolean isShiftUp) {
		// Nothing moves without a selection.
		int index = historyList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		historyList.x_shiftElement(index, isShiftUp);
	}

	/**
	 * 清空当前 SPL 命令输入框。
	 */
	private void clearCommand() {
		commandText.setText("");
	}

	/**
	 * 清空工作目录历史复合命令列表。
	 */
	private void clearHistory() {
		// Only the list is cleared; the saved history changes when quit writes the config.
		historyList.x_removeAllElements();
	}

	/**
	 * 刷新主工具与数据源状态，有活动数据源时在窗口标题后追加「 - [数据源]」。
	 */
	public void refresh(){
		// Called after most button actions; tableButton is enabled only with an active connection,
		// whose name is appended to the title resetTitle returns.
		String activeDS = IdeUtil.getActiveConnection();
		boolean en = activeDS != null;
		tableButton.setEnabled(en);
		String title = resetTitle();
		if (en) {
			this.setTitle(title + " - [" + activeDS + "]");
		}
	}

	/**
	 * 通过源数据对话框选择一张表并以 {@link DataTable} 步骤加入结果集。
	 *
	 * @throws Exception
	 *             计算数据时抛出
	 */
	private void openTable() throws Exception {
		// The chosen table of the active connection becomes a DataTable step computed with an
		// empty step chain, then is added and selected like any other step.
		String stitle = messages.getMessage("ralbeTixW.opentable");
		DialogSelectTable dst = new DialogSelectTable(stitle);
		dst.setVisible(true);
		if (dst.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		String table = dst.getTable();
		if (!StringUtils.isValidString(table)) {
			return;
		}
		String activeDS = IdeUtil.getActiveConnection();
		DataTable dt = new DataTable();
		dt.setName(table);
		dt.setDB(activeDS);
		dt.setTable(table);
		EtlSteps es = new EtlSteps();
		dt.calcData(es);
		showStep(dt);
	}

	/**
	 * Builds the three split panes and all buttons, sending every button's events to one shared
	 * ActionListener that dispatches on the event source.
	 */
	private void initComponents() {
		GV.appMenu = new MenuCalculator();
		ActionListener al = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				// Actions that open dialogs or only change tabs set hold, which skips the refresh
				// of the table button and title afterwards.
				boolean hold = false;
				try {
					if (obj == workdirField) {
						locateWorkdir();
					} else if (obj == fileTypeCombo) {
						// reloadTree(false) marks every node unloaded so folders reload with the
						// new filter when next opened.
						reloadTree(false);
					} else if (obj == consoleButton) {
						hold = true;
						holdConsole();
						GV.console.setVisible(true);
						GV.console.toFront();
					} else if (obj == optionsButton) {
						hold = true;
						DialogOptions dlg = DialogOptions.getDialog();
						// Function options are visible only while this dialog is open, then hidden
						// again.
						dlg.setFuncVisible(true);
						dlg.setVisible(true);
						dlg.setFuncVisible(false);
					} else if (obj == memoryButton) {
						hold = true;
						MenuCalculator.showGC();
					} else if (obj == aboutButton) {
						hold = true;
						AboutDialog about = new AboutDialog(GV.appFrame);
						about.setVisible(true);
					} else if (obj == browseButton) {
						hold = true;
						RalbetixW.this.locateWorkdir();
					} else if (obj == refreshButton) {
						reloadTree(false);
					} else if (obj == tableButton) {
						openTable();
					} else if (obj == deleteButton) {
						deleteHistory();
					} else if (obj == clearAllButton) {
						clearHistory();
					} else if (obj == shiftUpButton) {
						shiftHistory(true);
					} else if (obj == shiftDownButton) {
						shiftHistory(false);
					} else if (obj == loadButton) {
						loadHistoryFile();
					} else if (obj == saveButton) {
						saveHistoryFile();
					} else if (obj == clearButton) {
						clearCommand();
					} else if (obj == executeButton) {						
						executeCommand();
					} else if (obj == removeButton) {
						hold = true;
						removeSelectedTab(false);
					} else if (obj == renameButton) {
						hold = true;
						renameResult();
					} 					
				} catch (Exception x) {
					GM.showException(x);
				}
				if (!hold) {
					refresh();
				}
			}
		};
		workdirField.addActionListener(al);
		fileTypeCombo.addActionListener(al);
		historyList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				historySelected();
			}
		});
		// Both a click and a selection change call historySelected, so clicking an already
		// selected entry loads it again.
		historyList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				historySelected();
			}
		});

		// Half the screen height, used as the divider of both vertical splits; e.g. a 1080-pixel
		// screen gives 540.
		int POS_V = new Double(0.5 * Toolkit.getDefaultToolkit()
				.getScreenSize().getHeight()).intValue();
		browseButton = EwUtil.createButton("browse", al);
		refreshButton = EwUtil.createButton("refresh", al);
		tableButton = EwUtil.createButton("table", al);
		JPanel leftUp = new JPanel(new GridBagLayout());
		leftUp.add(workdirLabel, GM.getGBC(1, 1));
		leftUp.add(workdirField, GM.getGBC(1, 2, true));
		leftUp.add(filterLabel, GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(fileTypeCombo, GM.getGBC(1, 1));
		tmp.add(new JLabel(""), GM.getGBC(1, 2, true));
		tmp.add(browseButton, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(refreshButton, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(tableButton, GM.getGBC(1, 5, false, false, 3, 3));
		leftUp.add(tmp, GM.getGBC(2, 2, true));
		GridBagConstraints gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 2;
		leftUp.add(new JScrollPane(fileTree), gbc);

		// A quarter of the screen width for the left pane; e.g. 1920 pixels give 480.
		int POS_H = new Double(0.25 * Toolkit.getDefaultToolkit()
				.getScreenSize().getWidth()).intValue();
		deleteButton = EwUtil.createButton("delete", al);
		clearAllButton = EwUtil.createButton("clearall", al);
		shiftUpButton = EwUtil.createButton("shiftup", al);
		shiftDownButton = EwUtil.createButton("shiftdown", al);
		loadButton = EwUtil.createButton("load", al);
		saveButton = EwUtil.createButton("save", al);
		JPanel leftBottom = new JPanel(new GridBagLayout());
		leftBottom.add(historyLabel, GM.getGBC(1, 1));
		leftBottom.add(new JLabel(""), GM.getGBC(1, 2, true));
		leftBottom.add(deleteButton, GM.getGBC(1, 3, false, false, 3, 3));
		leftBottom.add(clearAllButton, GM.getGBC(1, 4, false, false, 3, 3));
		leftBottom.add(shiftUpButton, GM.getGBC(1, 5, false, false, 3, 3));
		leftBottom.add(shiftDownButton, GM.getGBC(1, 6, false, false, 3, 3));
		leftBottom.add(loadButton, GM.getGBC(1, 7, false, false, 3, 3));
		leftBottom.add(saveButton, GM.getGBC(1, 8, false, false, 3, 3));
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 8;
		leftBottom.add(new JScrollPane(historyList), gbc);
		leftSplit.add(leftUp, JSplitPane.TOP);
		leftSplit.add(leftBottom, JSplitPane.BOTTOM);
		leftSplit.setOneTouchExpandable(true);
		leftSplit.setDividerSize(8);
		leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		leftSplit.setDividerLocation(POS_V);
		removeButton = EwUtil.createButton("remove", al);
		renameButton = EwUtil.createButton("rename", al);
		dataSourceButton = EwUtil.createButton("datasource", al);
		consoleButton = EwUtil.createButton("console", al);
		optionsButton = EwUtil.createButton("options", al);
		memoryButton = EwUtil.createButton("memory", al);
		aboutButton = EwUtil.createButton("about", al);

		JPanel rightTop = new JPanel(new GridBagLayout());
		rightTop.add(resultLabel, GM.getGBC(1, 1));
		rightTop.add(new JLabel("     "), GM.getGBC(1, 2));
		rightTop.add(removeButton, GM.getGBC(1, 3, false, false, 3, 3));
		rightTop.add(renameButton, GM.getGBC(1, 4, false, false, 3, 3));
		rightTop.add(new JLabel(""), GM.getGBC(1, 5, true));
		// The console button is laid out only when the IDE console option is on, though it is
		// created either way.
		if (ConfigOptions.bIdeConsole) {
			rightTop.add(consoleButton, GM.getGBC(1, 7, false, false, 3, 3));
		}
		rightTop.add(optionsButton, GM.getGBC(1, 8, false, false, 3, 3));
		rightTop.add(memoryButton, GM.getGBC(1, 9, false, false, 3, 3));
		rightTop.add(aboutButton, GM.getGBC(1, 10, false, false, 3, 3));
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 9;
		rightTop.add(resultTabs, gbc);

		// Each selection change also passes through selectTab, which updates GVSpl.panelValue for
		// value panels.
		resultTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				int index = resultTabs.getSelectedIndex();
				selectTab(index);
			}
		});

		clearButton = EwUtil.createButton("clear", al);
		executeButton = EwUtil.createButton("execute", al);
		JPanel rightBottom = new JPanel(new GridBagLayout());
		rightBottom.add(commandLabel, GM.getGBC(1, 1));
		rightBottom.add(new JLabel("     "), GM.getGBC(1, 2));
		rightBottom.add(clearButton, GM.getGBC(1, 3, false, false, 3, 3));
		rightBottom.add(executeButton, GM.getGBC(1, 4, false, false, 3, 3));
		rightBottom.add(new JLabel(""), GM.getGBC(1, 5, true));
		rightBottom.add(funcNoticeBox, GM.getGBC(1, 6, false, false, 3, 3));
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 6;
		rightBottom.add(new JScrollPane(commandText), gbc);
		rightSplit.add(rightTop, JSplitPane.TOP);
		rightSplit.add(rightBottom, JSplitPane.BOTTOM);
		rightSplit.setOneTouchExpandable(true);
		rightSplit.setDividerSize(8);
		rightSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		rightSplit.setDividerLocation(POS_V);

		mainSplit.add(leftSplit, JSplitPane.LEFT);
		mainSplit.add(rightSplit, JSplitPane.RIGHT);
		mainSplit.setOneTouchExpandable(true);
		mainSplit.setDividerSize(8);
		mainSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		mainSplit.setDividerLocation(POS_H);
		getContentPane().add(mainSplit, java.awt.BorderLayout.CENTER);

		// Maximised before pack; refreshTabs(null) then builds tabs from any results already in
		// the context and selects none.
		this.setExtendedState(JFrame.MAXIMIZED_BOTH);
		pack();
		refreshTabs((String) null);
		// Closing the window goes through quit, which saves state and ends the process.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
	}
	
	/**
	 * 将选中的历史复合命令载入工作目录框与命令输入框。
	 */
	private void historySelected() {
		// Ignored while the code itself rebuilds the list.
		if (updatingHistory)
			return;
		int index = historyList.getSelectedIndex();
		if (index >= 0) {
			String dispItem = (String) historyList.data.getElementAt(index);
			// The display value is mapped back to its stored 'workdir;command' code.
			String compound = (String) historyList.x_getCodeItem(dispItem);
			setCompoundCommand(compound);
		}
	}

	/**
	 * 根据工作目录框内容展开文件树并定位到对应路径节点。
	 */
	private void locateWorkdir(){
		// A file path is reduced to its folder; the tree is searched from the root, loading
		// folders on the way, and Env's main path is set only if the folder is found.
		String path = workdirField.getText();
		if(!StringUtils.isValidString(path)) return;
		File file = new File(path);
		if(!file.exists()){
			JOptionPane.showMessageDialog(this, path + messages.getMessage("command.notexist"));
			return;
		}
		if(file.isFile()) file = file.getParentFile();
		FileNode node = findNode(fileTree.getRoot(), file);
		if(node != null){
			fileTree.selectNode(node);
			fileTree.scrollPathToVisible(new TreePath(node.getPath()));
			Env.setMainPath(file.getAbsolutePath());
		}
	}
	
	/**
	 * Depth-first descent that follows only the child whose path prefixes the target, loading
	 * unloaded children with the current filter as it passes; returns null when no child matches.
	 */
	private FileNode findNode(FileNode p, File file){
		int c = p.getChildCount();
		String filePath = file.getAbsolutePath();
		for(int i = 0; i < c; i++){
			FileNode sub = (FileNode)p.getChildAt(i);
			if(!sub.isLoaded()){
				int type = ((Integer) fileTypeCombo.x_getSelectedItem()).intValue();
				sub.load(type);
				fileTree.nodeStructureChanged(sub);
			}
			String tmp = sub.getFile().getAbsolutePath();
			if(filePath.equals(tmp)){
				return sub;
			}
			else if(filePath.startsWith(tmp.endsWith(File.separator) ? tmp : tmp + File.separator)){
				return findNode(sub, file);
			}
		}
		return null;
	}
	
	/**
	 * 设置整树节点的加载状态，并按当前过滤类型重新加载选中节点。
	 *
	 * @param isLoad
	 *            设给所有节点的加载状态
	 */
	private void reloadTree(boolean isLoad){
		// Sets the flag on every node below the root, not the root itself, then reloads the
		// selected folder, or a selected leaf's parent, with the current filter so it shows at
		// once.
		FileNode root = fileTree.getRoot();
		setLoadRecursive(root, isLoad);
		FileNode selected = fileTree.getSelectedNode();
		if(selected != null){
			if(selected.isLeaf()){
				selected = (FileNode)selected.getParent();
				fileTree.selectNode(selected);
			}
			int type = ((Integer) fileTypeCombo.x_getSelectedItem())
					.intValue();
			selected.load(type);
			fileTree.nodeStructureChanged(selected);
		}
	}
	
	private void setLoadRecursive(FileNode p, boolean isLoad){
		int c = p.getChildCount();
		for(int i = 0; i < c; i++){
			FileNode sub = (FileNode)p.getChildAt(i);
			sub.setLoad(isLoad);
			setLoadRecursive(sub, isLoad);
		}
	}

	/**
	 * 获取或创建当前上下文的 {@link ParamList}（放置结果 Param）。
	 *
	 * @return 参数列表
	 */
	private ParamList getParamList() {
		// Creates and attaches an empty list on first use so callers can always add to it.
		ParamList params = context.getParamList();
		if (params == null) {
			params = new ParamList();
			context.setParamList(params);
		}
		return params;
	}

	/**
	 * Cursor-backed sequences are shown with a red tab title.
	 */
	private void addSequenceTab(Param p) {
		PanelSequence pr = new PanelSequence(p);
		registerDropTarget(pr);
		resultTabs.add(p.getName(), pr);
		int ii = resultTabs.indexOfComponent(pr);
		if (pr.isCursor()) {
			resultTabs.setForegroundAt(ii, Color.RED);
		}
	}

	/**
	 * 根据对象识别是否属于某个参数的值（用于执行完成后聚焦到对应结果）。
	 *
	 * @param obj
	 *            执行返回值
	 * @return 对应参数名，否则 null
	 */
	private String findParamName(Object obj) {
		// Uses identity, not equals, so only the very object a Param holds matches.
		ParamList params = context.getParamList();
		if (params == null || params.count() <= 0) {
			return null;
		}
		int c = params.count();
		for (int i = 0; i < c; i++) {
			Param p = params.get(i);
			String name = p.getName();
			Object val = p.getValue();
			if (obj == val) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Rebuilds every tab: the unnamed result first, if any, then one per Param; selectName picks
	 * the tab, with Param indexes shifted by resultOffset because the unnamed tab sits at 0.
	 */
	private void refreshTabs(String selectName) {
		resultTabs.removeAll();
		int index = -1;
		if (result != null) {
			if (result instanceof ICursor) {
				ICursor cursor = (ICursor) result;
				// Example: a cursor over 5000 rows shows its first 1024, and the rest are dropped
				// with the closed cursor.
				result = cursor.fetch(1024); // 先取出来放在内存中,不保留游标,应该不常用,一次取1024条
				cursor.close();
			} else if (result instanceof PgmCellSet) {
				PgmCellSet pcs = (PgmCellSet) result;
				// A cell set is replaced by its next result, or cleared when it has none.
				boolean hasMore = pcs.hasNextResult();
				if (hasMore) {
					result = pcs.nextResult();
				} else {
					result = null;
				}
			}
			if (result != null) {
				addValueTab(resultName, result);
				if (resultName.equals(selectName)) {
					index = 0;
				}
				// resultOffset 1 means tab i+1 shows Param i; removeSelectedTab and renameResult
				// subtract it to find the Param.
				resultOffset = 1;
			} else {
				resultOffset = 0;
			}
		} else {
			resultOffset = 0;
		}
		ParamList params = context.getParamList();
		if (params != null && params.count() > 0) {
			int c = params.count();
			for (int i = 0; i < c; i++) {
				Param p = params.get(i);
				String name = p.getName();
				Object val = p.getValue();
				// Example: with an unnamed tab and params A, B, selecting B gives index 1 + 1 = 2.
				if (name.equals(selectName)) {
					index = i + resultOffset;
				}
				// Tables and sequences with a data structure get sequence panels; plain sequences
				// and other values get value panels.
				if (val instanceof Table) {
					addSequenceTab(p);
				} else if (val instanceof Sequence) {
					Sequence seq = (Sequence) val;
					DataStruct ds = seq.dataStruct();
					if (ds != null) {
						addSequenceTab(p);
					} else {
						addValueTab(name, val);
					}
				} else {
					addValueTab(name, val);
				}
			}
		}
		selectTab(index);
	}
	
	private void addValueTab(String name, Object val) {
		PanelValue tab = new PanelValue();
		registerDropTarget(tab);
		// Pinning is turned off on each value panel's bar.
		tab.valueBar.disablePin();
		tab.tableValue.setValue(val);
		resultTabs.add(name, tab);
	}

	private void selectTab(int index) {
		// A negative index selects nothing; a selected value panel becomes GVSpl.panelValue.
		if (index < 0) {
			return;
		}
		resultTabs.setSelectedIndex(index);
		Object obj = resultTabs.getComponentAt(index);
		if (obj instanceof PanelValue) {
			GVSpl.panelValue = (PanelValue) obj;
		}
	}

	/**
	 * 弹出标准文件对话框导入历史命令列表（逐行读取）。
	 *
	 * @throws Exception
	 *             读取失败时抛出
	 */
	private void loadHistoryFile() throws Exception {
		File file = GM.dialogSelectFile(cmdFileType); // 只加载cmds类型的文件
		if(file == null){
			return;
		}
		// Each line of the file becomes one history entry, parsed as in loadHistory and added
		// after the entries already listed.
		BufferedReader in = new BufferedReader(new FileReader(file));
		List<String> cmds = new ArrayList<>();
		String s;
		while ((s = in.readLine()) != null) {
			cmds.add(s);
		}
		loadHistory(cmds);
		in.close();
	}

	/**
	 * 将当前历史命令导出到用户选择的 cmds 文件。
	 *
	 * @throws Exception
	 *             写入失败时抛出
	 */
	private void saveHistoryFile() throws Exception {
		// Writes each compound command on its own line, in list order, in the form loadHistoryFile
		// reads back; an empty history opens no dialog.
		List<String> scmds = getHistoryCommands();
		if(scmds.isEmpty()){
			return;
		}
		String text = saveButton.getToolTipText();
		// In Chinese the button tooltip is cut to its first two characters for the dialog title.
		if(GM.isChineseLanguage()) text = text.substring(0,2);
		File sFile = GM.dialogSelectFile(GV.appFrame, cmdFileType, GV.lastDirectory, text, "");
		if(sFile == null){
			return;
		}
		if (!GM.canSaveAsFile(sFile.getAbsolutePath())) {
			return;
		}
		BufferedWriter bw = new BufferedWriter(new FileWriter(sFile));
		PrintWriter out = new PrintWriter(bw);
		for (String cmd : scmds) {
			out.println(cmd);
		}
		out.close();
	}

	/**
	 * 循环关闭所有结果标签，必要时清空 {@link #result} 状态。
	 */
	private void closeAllTabs() {
		// Each pass forces removal of tab 0, and a forced removal always removes a tab, so the
		// loop ends; references between steps do not block closing.
		while (resultTabs.getTabCount() > 0) {
			resultTabs.setSelectedIndex(0);
			removeSelectedTab(true);
		}
	}

	/**
	 * 移除当前选中的结果标签并释放其结果、参数或 Sequence 面板资源。
	 *
	 * @param force
	 *            为 {@code true} 时允许删除仍被其它步骤引用的结果
	 */
	private void removeSelectedTab(boolean force) {
		int select = resultTabs.getSelectedIndex();
		if (select < 0) {
			return;
		}
		String title = resultTabs.getTitleAt(select);
		// A blank title marks the unnamed result tab, which has no Param; dropping it resets
		// resultOffset so the remaining tabs line up with params from index 0.
		if (!StringUtils.isValidString(title)) {
			resultTabs.removeTabAt(select);
			resultOffset = 0;
			result = null;
		} else {
			Object comp = resultTabs.getComponentAt(select);
			if (comp instanceof PanelSequence) {
				PanelSequence ps = (PanelSequence) comp;
				if (!force) {
					// Without force, a sequence whose step another step references stays, and a
					// message names both.
					String refName = ps.getReferencedName();
					if (refName != null) {
						Step s = ps.getStep();
						String msg = messages.getMessage("ralbeTixW.remove",
								s.getName(), refName);
						JOptionPane.showMessageDialog(GV.appFrame, msg);
						return;
					}
				}
				ps.storeFieldsWidth();
				ps.close();
			}
			// Tab index minus resultOffset is the Param index; e.g. with the unnamed tab present,
			// tab 2 removes Param 1.
			context.getParamList().remove(select - resultOffset);
			resultTabs.removeTabAt(select);
		}
	}

	/**
	 * 获取当前结果表名与所有字段名合并后的名称列表（用于重命名与冲突检测）。
	 *
	 * @return 名称列表
	 */
	public ArrayList<String> existNames() {
		// Table names followed by field names; a name that is both appears twice.
		ArrayList<String> names = tableNames();
		names.addAll(fieldNames());
		return names;
	}

	/**
	 * 收集参数列表中各 {@link Param} 的名称（去重）。
	 *
	 * @return 表名列表
	 */
	public ArrayList<String> tableNames() {
		// Param names in list order, each once.
		ParamList params = context.getParamList();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < params.count(); i++) {
			Param p = params.get(i);
			if (!names.contains(p.getName())) {
				names.add(p.getName());
			}
		}
		return names;
	}

	/**
	 * 遍历所有表型结果集，收集字段名（去重）用于与表名一起参与重复检测。
	 *
	 * @return 字段名列表
	 */
	public ArrayList<String> fieldNames() {
		// Only Table values contribute; each field name is kept once across all tables.
		ParamList params = context.getParamList();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < params.count(); i++) {
			Param p = params.get(i);
			Object o = p.getValue();
			if (o instanceof Table) {
				Table t = (Table) o;
				String[] fields = t.dataStruct().getFieldNames();
				for (String field : fields) {
					if (!names.contains(field)) {
						names.add(field);
					}
				}
			}
		}
		return names;
	}

	/**
	 * 弹出对话框为当前选中标签结果重命名。
	 */
	private void renameResult() {
		int select = resultTabs.getSelectedIndex();
		if (select < 0) {
			return;
		}
		Object comp = resultTabs.getComponentAt(select);
		if (comp instanceof PanelSequence) {
			PanelSequence ps = (PanelSequence) comp;
			String refName = ps.getReferencedName();
			// A sequence that another step references is not renamed, and a message names both.
			if (refName != null) {
				Step s = ps.getStep();
				String msg = messages.getMessage("ralbeTixW.rename",
						s.getName(), refName);
				JOptionPane.showMessageDialog(GV.appFrame, msg);
				return;
			}
		}

		String msg = messages.getMessage("command.inputNewName");
		String text = resultTabs.getTitleAt(select);
		boolean isTmp = false;
		// The unnamed result tab gets 'result' as the base for the suggested name and is marked to
		// become a Param.
		if (!StringUtils.isValidString(text)) {
			text = "result";
			isTmp = true;
		}
		// getNewName proposes a name from text that is not in existNames; the user may still edit
		// it.
		String newName = StringUtils.getNewName(text, existNames());
		newName = JOptionPane.showInputDialog(msg, newName);
		if (!StringUtils.isValidString(newName)) {
			return;
		}
		ParamList params = context.getParamList();
		// Only Param names are checked here, not field names.
		for (int i = 0; i < params.count(); i++) {
			Param p = params.get(i);
			if (p.getName().equals(newName)) {
				JOptionPane.showMessageDialog(this,
						messages.getMessage("command.duplicatename"));
				return;
			}
		}
		if (isTmp) { // 把result加入到结果中
			Param p = new Param();
			p.setName(newName);
			p.setValue(result);
			params.add(0, p); // 加在最前面
			// The former unnamed result now sits at Param 0, so the offset drops to 0 and result
			// is cleared.
			resultOffset = 0;
			result = null;
		} else {
			// The Param's step, if any, is renamed too, so Param and step names stay equal.
			Param p = params.get(select - resultOffset);
			p.setName(newName);
			Object obj = p.getEditValue();
			if (obj != null) {
				Step s = (Step) obj;
				s.setName(newName);
			}
		}
		refreshTabs(newName);
	}

	/**
	 * 读取构建包发布日期文本字段。
	 *
	 * @return ISO 日期字符串
	 */
	public String getReleaseDate() {
		return "2026-05-07";
	}

	/**
	 * Scans tabs in order and returns the first sequence panel, or null when none is shown.
	 */
	private PanelSequence getFirstSequencePanel() {
		Component[] coms = resultTabs.getComponents();
		if (coms != null) {
			for (int i = 0; i < coms.length; i++) {
				Object com1 = coms[i];
				if (com1 instanceof PanelSequence) {
					return (PanelSequence) com1;
				}
			}
		}
		return null;
	}

	/**
	 * 将当前结果面板上的 Sequence 步骤收集为新的 {@link EtlSteps}。
	 *
	 * @return 步骤链
	 */
	public EtlSteps newEtlSteps() {
		// Collects each sequence panel's mid step in tab order; value tabs add nothing.
		EtlSteps es = new EtlSteps();
		Component[] coms = resultTabs.getComponents();
		if (coms != null) {
			for (int i = 0; i < coms.length; i++) {
				Object com1 = coms[i];
				if (com1 instanceof PanelSequence) {
					PanelSequence pr = (PanelSequence) com1;
					Step st = pr.getMidStep();
					es.add(st);
				}
			}
		}
		return es;
	}

	/**
	 * Loads the shared config into GV.config before anything reads it, shows a splash, then builds
	 * the window on the event dispatch thread.
	 */
	public static void main(String[] args) {
        String raqFile = GM.getAbsolutePath("config/brirotecConfig.xml");
        try {
			// A missing or broken shared config gives an empty BrirotecConfig.
			GV.config = ConfigUtil.load(raqFile);
		} catch (Exception e1) {
			GV.config = new BrirotecConfig();
		}
		if (ConfigOptions.bIdeConsole) {
	    	AppFrame.holdConsole();
	    }
		try {
			ConfigOptions.load();
		} catch (Throwable e) {
            GM.outputMessage(e);
		}
		String splashFile = SPL.getSplashFile();
		ImageIcon ii = getLogoImage();
		final DialogSplash ds = SPL.check(splashFile, (ii == null ? null : ii.getImage()),
				false, EwMessage.get().getMessage("command.title"), "", 
				new int[]{4});
		
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				// The look and feel is set before the window is built so every component uses it.
				IdeUtil.initLNF();
				try {
	                // brirotec.home is taken from start.home, or from the user's home folder when
	                // start.home is not set.
	                String startHome = System.getProperty("start.home");
	                if (!StringUtils.isValidString(startHome)) {
	                	System.setProperty("brirotec.home", System.getProperty("user.home"));
	                } else {
	                	System.setProperty("brirotec.home", startHome + "");
	                }
					// Any failure while building the window is printed, shown if possible, and
					// ends the process.
					RalbetixW cmd = new RalbetixW();
					GV.appFrame = cmd;
					ds.dispose();
					cmd.setVisible(true);
				} catch (Throwable t) {
					t.printStackTrace();
					try{
						GM.showException(t);
					}catch(Exception e){						
					}
					System.exit(0);					
				}
			}
		});
	}

	/**
	 * 返回应用产品名称（来自 GUI 字典 command.title）。
	 *
	 * @return 产品名
	 */
	public String getProductName() {
		return messages.getMessage("command.title");
	}

	public boolean exit() {
		return false;
	}

	/**
	 * 载入历史复合命令：分号前为工作目录，分号后的命令作为显示值。
	 *
	 * @param historyCmds
	 *            原文本列表
	 */
	private void loadHistory(List<String> historyCmds) {
		// Entries with text before the first semicolon keep the whole string as code and show the
		// rest; entries without one show and store themselves, after a leading semicolon is
		// dropped. Example: '/data;sum(x)' shows 'sum(x)', and ';sum(x)' becomes 'sum(x)'.
		if (historyCmds == null || historyCmds.size() == 0) {
			return;
		}
		updatingHistory = true;
		for (String cmd : historyCmds) {
			// 历史命令展示为命令文本时需要显示其主目录
			int index = cmd.indexOf(";");
			if (index > 0) {
				String disp = cmd.substring(index + 1);
				historyList.x_addElement(cmd, disp);
			} else { // 没有主目录
				if (index == 0) { //防止意外
					cmd = cmd.substring(1);
				}
				historyList.x_addElement(cmd, cmd);
			}
		}
		updatingHistory = false;
	}

	/**
	 * 收集历史列表中的复合命令（含工作目录）。
	 *
	 * @return 复合命令历史列表
	 */
	private List<String> getHistoryCommands() {
		// Returns codes in list order, the compound strings that loadHistory and addHistory store.
		List<String> historyCmds = new ArrayList<String>();
		int c = historyList.data.getSize();
		for (int i = 0; i < c; i++) {
			String dispItem = (String) historyList.data.getElementAt(i);
			String compound = (String) historyList.x_getCodeItem(dispItem);
			historyCmds.add(compound);
		}
		return historyCmds;
	}

	/**
	 * Tabs are closed before the state is saved. History, working directory, last directory and
	 * the notice setting go to the ralbetixW config file, and then the process exits.
	 */
	public void quit() {
		// Forced closing runs storeFieldsWidth and close on each sequence panel before the config
		// is written.
		closeAllTabs();
		List<String> historyCmds = getHistoryCommands();
		raqConfig.setTempPath(GV.lastDirectory);
		raqConfig.setSplPathList(historyCmds);
		raqConfig.setMainPath(workdirField.getText());
		// The function-hint setting is kept in the log-level field as text, which initListeners
		// reads back.
		raqConfig.setLogLevel(Boolean.toString(funcNoticeBox.isSelected()));
		saveConfig(raqConfig);
		System.exit(0);
	}
	
	public JInternalFrame openSheetFile(String fileName) throws Exception{
		return null;
	}

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		return;
	}
	
	public boolean closeSheet(Object sheet) {
		return false;
	}

	public boolean closeAll() {
		return false;
	}
}
