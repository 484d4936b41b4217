package com.quatafen.ide.esprocw;

/**
 * 数据探索器使用的静态常量接口类
 *
 */
public class EwConst {

	/** 数据探索器图标所在目录名称 */
	static final public String IMAGES_PATH = "/com/quatafen/ide/esprocw/resources/";

	/** 结果选项卡的tab名称 */
	static final public String RESULT = "result";

	/** 浏览打开选项卡的tab名称 */
	static final public String BROWSE = "browse";

	/** 表格选项卡的tab名称 */
	static final public String TABLE = "table";

	/** 刷新按钮名称 */
	static final public String REFRESH = "refresh";
	/** 删除按钮名称 */
	static final public String REMOVE = "remove";
	/** 改名按钮名称 */
	static final public String RENAME = "rename";
	/** 执行按钮名称 */
	static final public String EXECUTE = "execute";
	/** 清空按钮名称 */
	static final public String CLEAR = "clear";
	/** 历史按钮名称 */
	static final public String HISTORY = "history";
	/** 删除按钮名称 */
	static final public String DELETE = "delete";
	/** 删除全部按钮名称 */
	static final public String CLEARALL = "clearall";
	/** 上移按钮名称 */
	static final public String SHIFTUP = "shiftup";
	/** 下移按钮名称 */
	static final public String SHIFTDOWN = "shiftdown";

	/** 载入按钮名称 */
	static final public String LOAD = "load";
	/** 保存按钮名称 */
	static final public String SAVE = "save";

	/** 数据源按钮名称 */
	static final public String DATASOURCE = "datasource";
	/** 控制台按钮名称 */
	static final public String CONSOLE = "console";
	/** 选项按钮名称 */
	static final public String OPTIONS = "options";
	/** 内存表引擎按钮名称 */
	static final public String MEMORY = "memory";
	/** 关于按钮名称 */
	static final public String ABOUT = "about";

	/** R控制台刷新按钮名称 */
	static final public String R_RELOAD = "r_reload";
	/** R控制台添加行按钮名称 */
	static final public String R_ADDROW = "r_addrow";
	/** R控制台插入行按钮名称 */
	static final public String R_INSERTROW = "r_insertrow";
	/** R控制台添加列按钮名称 */
	static final public String R_ADDCOL = "r_addcol";
	/** R控制台插入列按钮名称 */
	static final public String R_INSERTCOL = "r_insertcol";
	/** R控制台删除行按钮名称 */
	static final public String R_DELROW = "r_delrow";
	/** R控制台删除列按钮名称 */
	static final public String R_DELCOL = "r_delcol";
	/** R控制台上移按钮名称 */
	static final public String R_SHIFTUP = "r_shiftup";
	/** R控制台下移按钮名称 */
	static final public String R_SHIFTDOWN = "r_shiftdown";
	/** R控制台左移按钮名称 */
	static final public String R_SHIFTLEFT = "r_shiftleft";
	/** R控制台右移按钮名称 */
	static final public String R_SHIFTRIGHT = "r_shiftright";
	/** R控制台保存按钮名称 */
	static final public String R_SAVE = "r_save";
	/** R控制台导出按钮名称 */
	static final public String R_EXPORT = "r_export";
}
