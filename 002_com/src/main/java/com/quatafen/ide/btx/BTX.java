/*
 * Starts and runs the BTX desktop IDE frame and adds cloud login, logout and file-browsing
 * commands to its menu. main shows a splash dialog, then on the Swing event thread parses the
 * command-line arguments, creates database session factories, loads the system configuration and
 * builds the frame. The static cc field holds the single logged-in cloud client: the login dialog
 * sets it, the logout dialog clears it, and refreshCloud enables or disables menu items by whether
 * it is null. Commands not handled here pass to the superclass.
 */
package com.quatafen.ide.btx;

import com.quatafen.app.common.Section;
import com.quatafen.common.DBConfig;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.btx.cloud.DialogCloud;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.XMLFile;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.SPL;
import com.quatafen.ide.spl.dialog.DialogCloudLogin;
import com.quatafen.ide.spl.dialog.DialogCloudLogout;
import com.quatafen.ide.spl.dialog.DialogSplash;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * BTX
 * 
 *
 */
public class BTX extends AbstractBtx{
	
	/**
	 * 集算器云客户端的登录、注销等接口。
	 */
	private static ICloudClientIDE cc = null; 

	/**
	 * Image name passed to IdeUtil.getLogoImage to load the splash logo.
	 */
	private static String defLogoName = "dft_logo.png";
	
	// 获取菜单
	public AppMenu getMenuBase(){
		// The String argument selects the MenuBaseBtx constructor that assembles the full menu
		// bar.
		return new MenuBaseBtx("");
	}
	
	/**
	 * 获得集算器云管理功能接口
	 * @return 云管理功能接口
	 */
	
	public static ICloudClientIDE getCloudClient(){
		// Null while no cloud login is active.
		return cc;
	}
	
	/**
	 * 构造方法
	 */
	public BTX(){
		this(null);
	}

	/**
	 * 构造方法
	 * @param openFile String 要打开的文件名称
	 */

	public BTX(String openFile){
		super(openFile);
	}

	/**
	 * 云服务相关操作，设置相关的菜单可用状态。
	 */
	public void refreshCloud(){ // 刷新云服务菜单相关状态。
		// Assumes the application menu is a MenuBaseBtx; login (2401) is enabled only while logged
		// out, and logout (2403) and cloud files only while logged in.
		MenuBaseBtx mb = (MenuBaseBtx)GV.appMenu;
		boolean isLoggin = (cc != null);
		mb.setMenuEnabled((short) 2401, !isLoggin);
		mb.setMenuEnabled((short) 2403, isLoggin);
		mb.setMenuEnabled(MenuBaseBtx.iCLOUDFILES, isLoggin);
		
	}
	
	/**
	 * 菜单命令处理
	 * @param cmdId short 命令id
	 */

	public void executeCmd(short cmdId)throws Exception{
		switch(cmdId){
		case MenuBaseBtx.iCLOUDFILES:
			new DialogCloud().setVisible(true);
			break;
		case 2401: //登录集算器服务器
			// Menu states are refreshed after the dialog call so they follow any change the login
			// made to cc.
			newDialogServerLogin().setVisible(true);
			refreshCloud();
			break;
		case 2403: //登出集算器服务器
			// cc.getName() is dereferenced here, so this command relies on refreshCloud enabling
			// logout only while cc is set; the dialog lists just that one name, and deleting it
			// clears cc.
			new DialogCloudLogout(GV.appFrame, GM.getLogoImage(true), cc.getName()){
				private static final long serialVersionUID = 1L;
				@Override
				public Vector<String> getCloudNames() {
					Vector<String> names = new Vector<String>();
					names.add(cc.getName());
					return names;
				}
				@Override
				public void deleteCloud(String cloudName) {
					cc = null;
				}	
				
			}.setVisible(true);
			refreshCloud();
			break;	
		default:
			super.executeCmd(cmdId);
			break;
		}
	}

	/**
	 * 生成登录集算器服务器的对话框
	 * @return DialogCloudLogin
	 */

	public DialogCloudLogin newDialogServerLogin(){
		// The XML file and the ConfigFile are fetched separately; a failed XML read is logged,
		// while a failed ConfigFile lookup leaves cf null, so every config accessor below becomes
		// a no-op or returns null.
		XMLFile xmlFile = null;
		try {
			xmlFile = ConfigFile.getConfigFile().xmlFile();
		} catch (Throwable e1) {
			Logger.info(e1);
		}
		
		ConfigFile configFile = null;
		try {
			configFile = ConfigFile.getConfigFile();
		} catch (Throwable e1) {
		}
		// A final copy lets the anonymous dialog class capture the possibly null config file.
		final ConfigFile cf = configFile;
		
		return new DialogCloudLogin(GV.appFrame, GM.getLogoImage(true),
				GM.getLogoImage(false), xmlFile){

					private static final long serialVersionUID = 1L;

					/**
					 * 获取 xml 文件的根节点名称
					 */

					public String getRootName() {
						return "BRIROTEC";
					}

					/**
					 * 设置xml文件当前节点
					 * @param node String
					 */

					public void setConfigNode(String node) {
						if(cf!=null){
							cf.setConfigNode(node);
						}
					}
					
					/**
					 * 获取xml文件当前节点
					 */

					public String getConfigNode(){
						if(cf!=null){
							return cf.getConfigNode();
						}
						return null;
					}
					
					/**
					 * 获取xml节点属性
					 * @param attr String 节点属性
					 * @return String
					 */

					public String getAttrValue(String attr) {
						if(cf!=null){
							return cf.getAttrValue(attr);
						}
						return null;
					}

					/**
					 * 设置属性值
					 * @param attr String
					 * @param val Object
					 */

					public void setAttrValue(String attr, Object val) {
						if(cf!=null){
							cf.setAttrValue(attr, val);
						}
					}

					/**
					 * 保存 xml 文件
					 */

					public void saveConfig() {
						if(cf!=null){
							try {
								cf.save();
							} catch (Exception e) {
								Logger.info(e);
							}
						}
					}

					/**
					 * 增加 Cloud 对象
					 * @param cloud ICloudClientIDE
					 */

					public void addCloud(ICloudClientIDE cloud){
						// A successful login stores the client in the static field, making it
						// visible to getCloudClient and refreshCloud.
						cc = cloud;
					}
					
					/**
					 * 获取 clound 名称
					 */

					public Vector<String> getCloudNames() {
						Vector<String> names = new Vector<String>();
						if(BTX.cc!=null) 
							names.add(BTX.cc.getName());
						return names;
					}

					/**
					 * 输出信息
					 * @param message Object
					 */

					public void outputMessage(Object message){
						Logger.info(message);
					}
					
					protected String getSystemConfigFileName(){
						return "dqlsystemconfig";
					}
		};
		
	}

	/**
	 * 处理命令行参数，获取要打开的文件名称。
	 * @param args String[]
	 * @return String 要打开的文件名称
	 */

	private static String prepareEnv(String[] args){
		// openFile stays empty unless an argument not starting with '-' is found; only the first
		// such argument is kept.
		String openFile = "";
		String arg = "";
		String usage = "Usage: com.quatafen.ide.btx.BTX\n"
			+ "where possible options include:\n"
			+ "-help                            Print out these messages\n"
			+ "-?                               Print out these messages\n"
			+ "where btx/etl/ctx file option is to specify the default to be openned\n"
			+ "Example:\n"
			+ "java com.quatafen.ide.btx.BTX d:\\test.btx      Start IDE with default file d:\\test.btx\n";

		// A single argument containing a space is split on spaces unless its second character is
		// ':', so d:\my dir\a.btx stays whole while "a.btx -help" becomes two arguments.
		if(args.length == 1){
			arg = args[0].trim();
			if(arg.trim().indexOf(" ")>0&&arg.charAt(1)!=':'){	//文件存放路径当中含有空格的情况
				Section section = new Section(arg,' ');
				args = section.toStringArray();
			}
		}
		
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				arg = args[i].toLowerCase();
				// The class name itself, if passed as an argument, is skipped.
				if(arg.equalsIgnoreCase("com.quatafen.ide.btx.BTX")){
					continue;
				}
				if (!arg.startsWith("-")) {
					if (!StringUtils.isValidString(openFile)) {
						openFile = args[i];
					}
					continue;
				}

				// Any option starting with -help or -? prints the usage through Logger.debug and
				// ends the process; other dash options are ignored.
				if (arg.startsWith("-help") || arg.startsWith("-?")) {
					Logger.debug(usage);
					System.exit(0); // 打印命令行参数后，退出
				}
			}
		}

		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
        MessageManager mm = IdeCommonMessage.get();

		// java.version is compared as a string, so "1.3.1" sorts before "1.4.1" and triggers the
		// error dialog and exit, while "1.8.0" passes.
		if (sTmp.compareTo("1.4.1") < 0) {
			String t1 = mm.getMessage("prjx.jdkversion", "",sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2,
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// One session factory per configured data source is registered with Env under its name; a
		// failure is logged and the loop continues with the next source.
		int c = GV.dsModel.getSize(); //创建数据库连接池
		for(int i = 0; i < c; i++){ 
			DBConfig db = GV.dsModel.getDataSource(i).getDBConfig();
			String dbName = db.getName();
			try{
				ISessionFactory isf = db.createSessionFactory();
				Env.setDBSessionFactory(dbName, isf);
			}catch(Throwable x){
				Logger.info(new StringBuilder("Create database factory: ").
						append(dbName).append(" failed.").append(x.getMessage()).toString());
				x.printStackTrace();
			}
		}
		return openFile;
	}

	/**
	 * 切换菜单及工具条
	 * @param menu JMenuBar 要替换的菜单对象
	 * @param toolBar JToolBar 要替换的工具条对象
	 */

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar){
		super.changeMenuAndToolBar(menu, toolBar);
		// Cloud menu states are re-applied only when the new menu is the BTX menu, whose items
		// refreshCloud toggles.
		if(menu instanceof MenuBaseBtx) {
			refreshCloud();
		}
	}
	
	/**
	 * 主方法，BTX程序入口。
	 * @param args String[] 程序参数，可以为空或要打开的文件名
	 */

	public static void main(String[] args){
		// The splash dialog is created on the calling thread and disposed only after the frame has
		// been constructed on the event thread.
		mainInit();
		final String splashFile = SPL.getSplashFile(); // 启动画面显示图像
		ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
		int[] versions = new int[] { 5, 6 };
		final DialogSplash ds = SPL.check(splashFile, ii == null ? null
				: ii.getImage(), false,
				DftMessage.get().getMessage("btx.title"), "SPL DFT", versions);

		// The Thread is used only as a Runnable that invokeLater runs on the Swing event thread;
		// any startup failure is printed, shown if possible, and ends the process.
		SwingUtilities.invokeLater(new Thread() {

			@Override
			public void run() {
				IdeUtil.initLNF(ConfigOptions.iColCount.intValue());
				try {
					String openFile = prepareEnv(args);   // 处理命令行参数，获取要打开的文件名称。

					SPL.loadSystemConfig(); // 加载SPL系统配置项

					BTX frame = new BTX(openFile);
					ds.dispose();
					showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(t);
					} catch (Exception e) {
					}
					System.exit(0);
				}
			}
		});
	}
}
