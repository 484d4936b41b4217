package com.quatafen.ide.spl;

import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.custom.FileInfo;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云服务客户端接口
 *
 */
public interface ICloudClient {
	
	/** 云服务客户端类型：ALL_IN_ONE */
	byte TYPE_AIO = 1;
	
	/** 云服务客户端类型：ECLOUD */
	byte TYPE_ECLOUD = 2;
	
	/** 云服务目录类型：业务目录 */
	byte BUSINESS_DIR = 1;

	/** 云服务目录类型：缓存目录 */
	byte BUFFER_DIR = 2;

	/** 云服务目录类型：备份目录 */
	byte BACKUP_DIR = 3;

	/** 云服务目录类型：主目录 */
	byte MAIN_DIR = 1;

	/** 云服务目录类型：存储目录 */
	byte STORE_DIR = 2;
	
	/** 云服务根目录 */
	byte CLOUD_ROOT_DIR = 0;

	/**
	 * 获取云服务类型
	 * @return ICloudClient.TYPE_AIO or ICloudClient.TYPE_ECLOUD
	 */
	byte getType();

	/**
	 * 设置云服务连接超时时间
	 * @param connectTimeout 超时时间
	 */
	void setConnectTimeout(final Integer connectTimeout);

	/**
	 * 登录云服务
	 * @param url 登录链接
	 * @return 登录成功返回true，否则返回false
	 * @throws Exception 登录失败抛出异常
	 */
	boolean login(String url) throws Exception;

	/**
	 * 退出登录
	 */
	void logout();

	/**
	 * 打开云文件
	 * @param file 文件路径
	 * @param dirType 目录类型
	 * @return 文件输入流
	 */
	InputStream open(final String file, final byte dirType);

	/**
	 * 下载文件
	 * @param file 文件路径
	 * @param toFile 本地文件路径
	 * @param dirType 目录类型
	 */
	void downloadFile(String file, File toFile, final byte dirType);

	/**
	 * 下载目录
	 * @param dir 目录路径
	 * @param toDir 本地目录路径
	 * @param recursive 是否递归遍历子目录
	 * @param overwrite 是否覆盖现有文件
	 * @param dirType 目录类型
	 */
	void downloadDir(String dir, File toDir, final boolean recursive, final boolean overwrite, final byte dirType);

	/**
	 * 断点续传下载文件
	 * @param file 文件路径
	 * @param toFile 本地文件路径
	 * @param dirType 目录类型
	 * @throws Exception 下载失败抛出异常
	 */
	void resumableDownloadFile(String file, File toFile, final byte dirType) throws Exception;

	/**
	 * 断点续传下载目录
	 * @param dir 目录路径
	 * @param toDir 本地目录路径
	 * @param selectedDownloadMode 下载模式
	 * @param selectedOverwriteMode 覆盖模式
	 * @param dirType 目录类型
	 * @throws Exception 下载失败抛出异常
	 */
	void resumableDownloadDir(String dir, File toDir, final boolean selectedDownloadMode, final int selectedOverwriteMode,
			final byte dirType) throws Exception;

	/**
	 * 断点续传下载目录（带消息处理）
	 * @param dir 目录路径
	 * @param toDir 本地目录路径
	 * @param selectedDownloadMode 下载模式
	 * @param selectedOverwriteMode 覆盖模式
	 * @param dirType 目录类型
	 * @param msgHandler 消息处理器
	 * @throws Exception 下载失败抛出异常
	 */
	void resumableDownloadDir(String dir, File toDir, final boolean selectedDownloadMode, final int selectedOverwriteMode,
			final byte dirType, final IMessageHandler msgHandler) throws Exception;

	/**
	 * 断点续传上传文件
	 * @param file 文件路径
	 * @param fromFile 本地文件路径
	 * @param overwrite 是否覆盖现有文件
	 * @param dirType 目录类型
	 * @throws Exception 上传失败抛出异常
	 */
	void resumableUpload(String file, File fromFile, final boolean overwrite, final byte dirType) throws Exception;

	/**
	 * 保存文件
	 * @param file 文件路径
	 * @param bs 文件字节数组
	 * @param dirType 目录类型
	 */
	void save(final String file, final byte[] bs, final byte dirType);

	/**
	 * 上传文件
	 * @param file 文件路径
	 * @param fromFile 本地文件路径
	 * @param overwrite 是否覆盖现有文件
	 * @param dirType 目录类型
	 */
	void upload(final String file, final File fromFile, final boolean overwrite, final byte dirType);

	/**
	 * 删除文件
	 * @param file 文件路径
	 * @param dirType 目录类型
	 */
	void remove(final String file, final byte dirType);

	/**
	 * 列出目录文件
	 * @param path 路径
	 * @param dirType 目录类型
	 * @return 文件信息列表
	 */
	List<FileInfo> listFiles(final String path, final byte dirType);

	/**
	 * 按前缀列出目录文件
	 * @param path 路径
	 * @param prefix 文件名前缀
	 * @param dirType 目录类型
	 * @return 文件信息列表
	 */
	List<FileInfo> listFiles(final String path, final String prefix, final byte dirType);

	/**
	 * 创建调试上下文
	 * @param dfxFile 脚本文件
	 * @param dirType 目录类型
	 * @return 上下文ID
	 */
	Integer createDebugger(String dfxFile, byte dirType);

	/**
	 * 设置上下文 参数
	 * @param debugId 上下文ID
	 * @param ctx 上下文
	 */
	void setContextParams(Integer debugId, final ParamList ctx);
	
	/**
	 * 设置表达式
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @param exp 表达式
	 */
	void setExp(Integer debugId, int row, int col, final String exp);

	/**
	 * 批量设置表达式
	 * @param debugId 上下文ID
	 * @param celles 单元格表达式Map
	 */
	void setExps(Integer debugId, Map<String, String> celles);
	
	/**
	 * 插入列
	 * @param debugId 上下文ID
	 * @param col 列号
	 * @param count 插入列数
	 * @return 插入的空单元格
	 */
	List<String> insertCol(Integer debugId, int col, int count);

	/**
	 * 添加列
	 * @param debugId 上下文ID
	 * @param col 列号
	 */
	void addCol(Integer debugId, int col);
	
	/**
	 * 删除列
	 * @param debugId 上下文ID
	 * @param col 列号
	 * @param count 删除列数
	 * @return 删除的空单元格
	 */
	List<String> removeCol(Integer debugId, int col, int count);
	
	/**
	 * 插入行
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param count 插入行数
	 * @return 插入的空单元格
	 */
	List<String> insertRow(Integer debugId, int row, int count);

	/**
	 * 添加行
	 * @param debugId 上下文ID
	 * @param row 行号
	 */
	void addRow(Integer debugId, int row);
	
	/**
	 * 删除行
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param count 删除行数
	 * @return 删除的空单元格
	 */
	List<String> removeRow(Integer debugId, int row, int count);

	/**
	 * 移动单元格选择区
	 * @param debugId 上下文ID
	 * @param source 源区域
	 * @param dest 目标区域
	 * @return 移动的空单元格
	 */
	List<String> cut(Integer debugId, Area source, Area dest);
	
	/**
	 * 执行
	 * @param debugId 上下文ID
	 * @return CellLocation 单元格位置
	 */
	CellLocation run(Integer debugId);

	/**
	 * 执行下一步
	 * @param debugId 上下文ID
	 * @return CellLocation 单元格位置
	 */
	CellLocation runNext(Integer debugId);
	
	/**
	 * 跳转到某个位置
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @param breakpoint 断点列表
	 * @return CellLocation 单元格位置
	 */
	CellLocation runTo(Integer debugId, int row, int col, List<CellLocation> breakpoint);
	
	/**
	 * 执行一个格子
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 */
	void runCell(Integer debugId, int row, int col);

	/**
	 * 单步进入
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @return StepInfo 步骤信息
	 */
	StepInfo stepInto(Integer debugId, int row, int col);
	
	/**
	 * 获取计算返回值
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @return 输出内容
	 */
	Object calcReturnValue(Integer debugId, int row, int col);
	
	/**
	 * 获取格子显示值
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @return 输出内容
	 */
	Object getValue(Integer debugId, int row, int col);

	/**
	 * 取分段结果
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @param startIndex 开始位置
	 * @param endIndex 结束位置
	 * @return 输出内容
	 */
	Sequence getSegmentValue(final Integer debugId, final int row, final int col, final int startIndex, final int endIndex);

	/**
	 * 中断运行
	 * @param debugId 上下文ID
	 */
	void interrupt(Integer debugId);
	
	/**
	 * 停止执行
	 */
	void stopRun(Integer debugId);

	/**
	 * 重置引用信息
	 * @param debugId 上下文ID
	 */
	void reset(Integer debugId);
	
	/**
	 * 关闭层信息
	 * @param debugId 上下文ID
	 */
	void closeSpace(Integer debugId);
	
	/**
	 * 关闭上下文信息
	 * @param debugId 上下文ID
	 */
	void close(Integer debugId);
	
	/**
	 * 执行表达式
	 * @param debugId 上下文ID
	 * @param exp 表达式
	 * @return 返回值
	 */
	Object calcExp(Integer debugId, String exp);

	/**
	 * 判断有否返回值
	 * @param debugId 上下文ID
	 * @return 是否有返回值
	 */
	boolean hasReturn(Integer debugId);
	
	/**
	 * 取数据
	 * @param debugId 上下文ID
	 * @param row 行号
	 * @param col 列号
	 * @param size 取数量
	 * @return 返回取出数据的序列
	 */
	Sequence peek(Integer debugId, int row, int col, int size);

	/**
	 * 获取单元格显示类型
	 * @param debugId 上下文ID
	 * @return 单元格显示类型的二维数组
	 */
	byte[][] getCellDispTypes(Integer debugId);

	/**
	 * 获取上下文参数列表
	 * @param debugId 上下文ID
	 * @return 参数列表
	 */
	ParamList getContextParamList(Integer debugId);

	/**
	 * 获取各层参数
	 * @param debugId 上下文ID
	 * @return HashMap&lt;String, Param[]&gt; 每一层所对应的变量
	 */
	HashMap<String, Param[]> getSpaceParams(Integer debugId);
	
	/**
	 * 获取环境参数列表
	 * @param debugId 上下文ID
	 * @return 参数列表
	 */
	ParamList getEnvParamList(Integer debugId);
	
	/**
	 * 绑定参数、获取参数
	 * @param debugId 上下文ID
	 * @return 参数信息
	 */
	Object[] bindParamsGet(Integer debugId);

	/**
	 * 获取名称
	 * @return 名称
	 */
	String getName();

	/**
	 * 设置是否显示消息
	 * @param showMessage 是否显示消息
	 */
	void setShowMessage(boolean showMessage);
}
