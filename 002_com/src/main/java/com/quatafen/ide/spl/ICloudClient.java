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
 * AIO 云服务客户端接口
 * 
 */
public interface ICloudClient {
	/**
	 * Values returned by getType(); TYPE_AIO and TYPE_ECLOUD decide whether an implementation is
	 * treated as an AIO client or an ECloud client.
	 */
	static final byte TYPE_AIO = 1;
	static final byte TYPE_ECLOUD = 2;

	// 服务器目录
	static final byte BUSINESS_DIR = 1; // 业务目录
	/**
	 * The server directory codes and the compute storage codes below share the numeric values 1
	 * and 2, so the meaning of a type byte depends on which client is receiving it.
	 */
	static final byte BUFFER_DIR = 2; // 报表题库目录
	/**
	 * BACKUP_DIR is 3, which has no counterpart among the compute storage codes.
	 */
	static final byte BACKUP_DIR = 3; // 报表备份目录

	// 计算存储目录
	static final byte MAIN_DIR = 1; // 主目录
	/**
	 * STORE_DIR has the same value as BUFFER_DIR, so a byte alone cannot tell the two apart.
	 */
	static final byte STORE_DIR = 2; // 共享存储目录
	/**
	 * CLOUD_ROOT_DIR is 0, which lies outside the server directory range of 1 to 3.
	 */
	static final byte CLOUD_ROOT_DIR = 0; //根目录

	/**
	 * Returns TYPE_AIO or TYPE_ECLOUD.
	 */
	public byte getType();

	/**
	 * 设置连接超时时长
	 * @param timeout Integer
	 */
	public void setConnectTimeout(Integer timeout);

	/**
	 * 用指定的用户名登录
	 * @param name String
	 * @return boolean 返回是否已登录。
	 * @throws Exception
	 */
	public boolean login(String name) throws Exception;

	/**
	 * 注销
	 */
	public void logout();

	/**
	 * 下载文件
	 * @param path String
	 * @param type byte
	 * @return InputStream
	 */
	public InputStream open(String path, byte type);

	/**
	 * 下载文件
	 * @param path String
	 * @param saveAs File
	 * @param type byte
	 */
	public void downloadFile(String path, File saveAs, byte type);
	
	/**
	 * 下载指定目录下所有的文件
	 * @param path String 云端上的路径
	 * @param direcotry File 本地的存放目录
	 * @param existsCover 本地是否存在同名文件是否覆盖
	 * @param isDeep 是否包含子目录
	 * @param type byte
	 */
	public void downloadDir(String path, File direcotry, boolean existsCover,
			boolean isDeep, byte type);
	
	/**
	 * 断点续传下载文件
	 * @param path String
	 * @param saveAs File
	 * @param type byte
	 */
	public void resumableDownloadFile(String path, File saveAs, byte type) 
			throws Exception;

	/**
	 * 断点续传下载指定目录下所有的文件
	 * @param path String 云端上的路径
	 * @param direcotry File 本地的存放目录
	 * @param isDeep 是否包含子目录
	 * @param threadNum 结点下载线程数量
	 * @param type byte
	 */
	public void resumableDownloadDir(String path, File direcotry, boolean isDeep, int threadNum, byte type)
			throws Exception;

	/**
	 * 断点续传下载指定目录下所有的文件
	 * @param path String 云端上的路径
	 * @param direcotry File 本地的存放目录
	 * @param isDeep 是否包含子目录
	 * @param threadNum 结点下载线程数量
	 * @param type byte
	 * @param handler IMessageHandler
	 */
	public void resumableDownloadDir(String path, File direcotry, boolean isDeep, int threadNum, byte type,
			IMessageHandler handler) throws Exception;

	/**
	 * 断点续传上传文件
	 * @param path String 云端上的路径
	 * @param file File 本地要上传的文件
	 * @param overwrite 是否覆盖远程重名文件
	 * @param type byte
	 */
	public void resumableUpload(String path, File file, boolean overwrite, byte type) throws Exception;
	
	/**
	 * 保存数据
	 * @param path String
	 * @param content byte[]
	 * @param type byte
	 */
	public void save(String path, byte[] content, byte type);

	/**
	 * 上传文件
	 * @param path String
	 * @param file File
	 * @param overwrite boolean
	 * @param type byte
	 */
	public void upload(String path, File file, boolean overwrite, byte type);

	/**
	 * 删除文件
	 * @param path String
	 * @param type byte
	 */
	public void remove(String path, byte type);

	/**
	 * 获取文件列表
	 * @param path String
	 * @param type byte
	 * @return List
	 */
	public List<FileInfo> listFiles(String path, byte type);

	/**
	 * 根据文件路径和文件过滤器获取文件列表
	 * @param path String
	 * @param filter String
	 * @param type byte
	 * @return List
	 */
	public List<FileInfo> listFiles(String path, String filter, byte type);

	/**
	 * 创建调试器，返回调试器ID。
	 * @param splSource 脚本路径
	 * @param type 脚本路径类型
	 */
	public Integer createDebugger(String splSource, byte type);

	/**
	 * 设置上下文（从报表参数框获取）
	 * @param debugger 调试器ID
	 * @param list 上下文
	 */
	public void setContextParams(Integer debugger, ParamList list);

	/**
	 * 设置格子的表达式
	 * @param debugger 调试器ID
	 * @param row 行
	 * @param col 列
	 * @param exp 表达式
	 */
	public void setExp(Integer debugger, int row, int col, String exp);
	
	/**
	 * 设置主网格区表达式
	 * @param debugger 调试器ID
	 * @param exps 表达式集合
	 */
	public void setExps(Integer debugger, Map<String, String> exps);

	/**
	 * 插入列
	 * @param debugger 调试器ID
	 * @param col 列表达式
	 * @param number 列数
	 */
	public List<String> insertCol(Integer debugger, int col, int number);

	/**
	 * 添加列
	 * @param debugger 调试器ID
	 * @param number 列数
	 */
	public void addCol(Integer debugger, int number);

	/**
	 * 删除列
	 * @param debugger 调试器ID
	 * @param col 列表达式
	 * @param number 列数
	 */
	public List<String> removeCol(Integer debugger, int col, int number);

	/**
	 * 插入行
	 * @param debugger 调试器ID
	 * @param row 行表达式
	 * @param number 行数
	 */
	public List<String> insertRow(Integer debugger, int row, int number);

	/**
	 * 添加行
	 * @param debugger 调试器ID
	 * @param number 行数
	 */
	public void addRow(Integer debugger, int number);

	/**
	 * 删除行
	 * @param debugger 调试器ID
	 * @param row 行表达式
	 * @param number 行数
	 */
	public List<String> removeRow(Integer debugger, int row, int number);

	/**
	 * 格子拖动
	 * @param debugger 调试器ID
	 * @param src 原位置
	 * @param dest 目标位置
	 */
	public List<String> cut(Integer debugger, Area src, Area dest);

	/**
	 * 执行程序 返回终点位置（断点或程序停止位置）
	 * @param debugger 调试器ID
	 */
	public CellLocation run(Integer debugger);

	/**
	 * 单步执行
	 * @param debugger 调试器ID
	 */
	public CellLocation runNext(Integer debugger);
	
	/**
	 * 运行到指定位置，运行结束时返回当前位置
	 * @param debugger 调试器ID
	 * @param row 行表达式
	 * @param col 列表达式
	 * @param breakPoints 断点集合
	 */
	public CellLocation runTo(Integer debugger, int row, int col, List<CellLocation> breakPoints);

	
	/**
	 * 运行格子
	 * @param debugger 调试器ID
	 * @param row 行表达式
	 * @param col 列表达式
	 */
	public void runCell(Integer debugger, int row, int col);
	
	/**
	 * 表示源程序中的一层或多层循环
	 * @param debugger 调试器ID
	 */
	public StepInfo stepInto(Integer debugger, int row, int col);

	/**
	 * 计算返回值
	 * @param debugger 调试器ID
	 */
	public Object calcReturnValue(Integer debugger, int row, int col);
	
	/**
	 * 获取格子的值
	 * @param debugger 调试器ID
	 * @param row 行表达式
	 * @param col 列表达式
	 */
	public Object getValue(Integer debugger, int row, int col);
	
	/**
	 * 获取序表区间的值
	 * @param debugger 调试器ID
	 * @param col 列表达式
	 * @param start 起始索引(包括)
	 * @param end 结束索引(不包括)
	 */
	public Sequence getSegmentValue(Integer debugger, int row, int col, int start, int end);

	/**
	 * 打断程序运行
	 * @param debugger 调试器ID
	 */
	public void interrupt(Integer debugger);
	
	/**
	 * 停止运行
	 * @param debugger 调试器ID
	 */
	public void stopRun(Integer debugger);

	/**
	 * 重置报表所有格子数据和程序运行信息保持变量空间不变
	 * @param debugger 调试器ID
	 */
	public void resetCellSet(Integer debugger);

	/**
	 * 重置所有调试信息保持变量不变
	 * @param debugger 调试器ID
	 */
	public void resetGlobal(Integer debugger);

	/**
	 * 关闭空间
	 * @param debugger 调试器ID
	 */
	public void closeSpace(Integer debugger);

	/**
	 * 关闭调试器
	 * @param debugger 调试器ID
	 */
	public void close(Integer debugger);

	/**
	 * 计算表达式
	 * @param debugger 调试器ID
	 * @param exp 表达式
	 */
	public Object calcExp(Integer debugger, String exp);

	/**
	 * 是否存在有return语句
	 * @param debugger 调试器ID
	 */
	public boolean hasReturn(Integer debugger);
	
	/**
	 * 获取游标的数据，不移动当前索引
	 * @param debugger 调试器ID
	 * @param row 单元格的行号
	 * @param col 单元格的列号
	 * @param recCount 获取几条记录
	 * @return Sequence 
	 */
	public Sequence peek(Integer debugger, int row, int col, int recCount);
	
	/**
	 * 返回每列（首行）在前端的默认显示方法(每列显示为网格还是二维表)
	 * @param debugger 调试器ID
	 * @return byte[][]
	 */
	public byte[][] getCellDispTypes(Integer debugger);

	/**
	 * 获取键值对的上下文参数
	 * @param debugger 调试器ID
	 * @return ParamList 
	 */
	public ParamList getContextParamList(Integer debugger);

	/**
	 * 获取参数空间集合
	 * @param debugger 调试器ID
	 * @return HashMap{ key:空间名，value:Param[] }
	 */
	public HashMap<String, Param[]> getSpaceParams(Integer debugger);

	/**
	 * 获取环境变量
	 * @param debugger 调试器ID
	 * @return ParamList 
	 */
	public ParamList getEnvParamList(Integer debugger);
	

	/**
	 * Returns the bound parameters of the debugger given by its ID as an Object array; the layout
	 * of that array is set by the implementation.
	 */
	public Object[] bindParamsGet(Integer debugger);
	
	/**
	 * 获取客户端名称
	 * @return
	 */
	public String getName();

	/**
	 * 设置是否显示错误信息
	 * @param isShow
	 */

	public void setShowMessage(boolean isShow);
}
