/*
 * Static helpers for lexicon work. They read and write a LexiconConfig as JSON through JsonUtils
 * stream helpers, and fetch a dataset's logical metadata JSON over a DQL connection. They also run
 * a query through a Lexicon, an MQL statement or a DQL statement that yields a cursor. Stream and
 * statement resources opened here are closed here; the JDBC connection passed in is not.
 */
package com.quatafen.nlq.lexicon;

import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.common.DBConfig;
import com.quatafen.common.DBSession;
import com.quatafen.common.IOUtils;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.MD5;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.DBCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.nlq.metadata.JsonUtils;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.mql.MQL;
import com.quatafen.nlq.search.QueryInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class QueryUtils extends JsonUtils {
	/**
	 * 读取语言配置
	 * @param fileName 文件路径
	 * @return LexiconConfig
	 * @throws Exception
	 */
	static public LexiconConfig readLexiconConfig(String fileName) throws Exception {
		// The stream opened here is closed by the InputStream overload.
		FileObject fileObject = new FileObject(fileName, null, "s", null);
		InputStream is = fileObject.getInputStream();
		
		return readLexiconConfig(is);
	}
	
	/**
	 * 从文件流中读取语言配置
	 * @param is InputStream 文件流对象
	 * @return LexiconConfig
	 * @throws Exception
	 */
	static public LexiconConfig readLexiconConfig(InputStream is)
			throws Exception {
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}

		// Both the caller's stream and the buffer wrapper are closed in finally, whether or not
		// parsing succeeds, so the caller must not reuse the stream.
		try {
			String json = readJsonFromStream(bis);
			return new LexiconConfig(json);
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
			if (bis != null) {
				bis.close();
				bis = null;
			}
		}
	}
	
	/**
	 * 写语言配置
	 * @param filePath 文件路径在主目录下查找
	 * @param lc LexiconConfig
	 * @throws Exception
	 */
	static public void writeLexiconConfig(String filePath, LexiconConfig lc) throws Exception{
		String homePath = Env.getMainPath();
		// Relative paths are resolved against the main path from Env, while absolute paths are
		// used as given.
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}
		
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			fos = new FileOutputStream(file);
		} catch(Exception e) {
			// A failure to open the file is rethrown as RQException, keeping the original as the
			// cause.
			throw new RQException(e.getMessage(), e);
		}
		writeLexiconConfig(fos, lc);
	}
	
	static public void writeLexiconConfig(OutputStream os, LexiconConfig lc) throws Exception{
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}

		try {
			// isvHash stays null unless the ExtCellSet function-point and mode checks all pass. In
			// that case it is the MD5 of the ISV string, with null treated as empty, joined to
			// LexiconConfig's hash code of the table-view list.
			String isvHash = null;
			if (ExtCellSet.getFunctionPoint(11)
					&& !ExtCellSet.getFunctionPoint(13)
					&& ExtCellSet.getMode() == 1) { // NLQ 模块
				String isv = ExtCellSet.getISV();
				if (isv == null) {
					isv = "";
				}
				isv += LexiconConfig
						.getNlqHashCode(lc.getTableViewList());
				MD5 md5 = new MD5();
				isvHash = md5.getMD5ofStr(isv);
			}

			// The hash, possibly null, is handed to the config's JSON writer and both streams are
			// closed in finally.
			String jsonStr = lc.toJSONString(isvHash);
			writeJsonToStream(bos, jsonStr);
		} finally {
			if (os != null) {
				os.close();
				os = null;
			}
			if (bos != null) {
				bos.close();
				bos = null;
			}
		}
	}
	
	/**
	 * 读取数据集逻辑信息
	 * @param dqlCon DQL连接对象
	 * @return LogicMetaData 数据集逻辑信息
	 * @throws Exception
	 */
	public static LogicMetaData readLogicMetaData(Connection dqlCon) throws Exception{
		if(dqlCon == null) {
			return null;
		}
		
		LogicMetaData lmd = null;
		String lmdJsonStr = readLogicMetaDataJson(dqlCon);
		
		// A null connection, an empty result, or a string that fails StringUtils.isValidString all
		// give null rather than an empty LogicMetaData.
		if(!StringUtils.isValidString(lmdJsonStr)) {
			return null;
		}
		lmd = parseLogicMetaData(lmdJsonStr);

		return lmd;
	}
	
	/**
	 * 读取数据集逻辑信息的json
	 * @param dqlCon Connection DQL连接对象
	 * @return String 数据集逻辑信息
	 * @throws Exception
	 */
	public static String readLogicMetaDataJson(Connection dqlCon) throws Exception{
		if(dqlCon == null) {
			return null;
		}
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = dqlCon.prepareStatement("LIST METADATA");
			rs = pst.executeQuery();
			String lmdJsonStr = null;
			// Only column 1 of the first row is used, and an empty result set gives null.
			if(rs.next()){
				lmdJsonStr = rs.getString(1);
			}else{
				return null;
			}
			return lmdJsonStr;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(pst != null) {
				pst.close();
			}
		}

	}
	
	/**
	 * 解析数据集逻辑信息
	 * @param lmdJsonStr 信息字符串
	 * @return LogicMetaData 数据集逻辑信息
	 */
	private static LogicMetaData parseLogicMetaData(String lmdJsonStr){
		LogicMetaData lmd = new LogicMetaData();
		lmd.setParamsFromJson(lmdJsonStr);
		return lmd;
	}
	
	/**
	 * 按查询字符串进行查询
	 * @param lexicon Lexicon
	 * @param searchStr 查询字符串
	 * @return 查询结果
	 * @throws Exception
	 */
	public static List<QueryInfo> search(Lexicon lexicon, String searchStr) throws Exception{
		// Null input returns null rather than an empty list, so callers must check for it.
		if(lexicon == null || searchStr == null) {
			return null;
		}
		
		return lexicon.query(searchStr);
	}
	
	/**
	 * 以MQL语句进行查询
	 * @param lexicon Lexicon
	 * @param mqlStr MQL语句
	 * @throws Exception
	 */
	public static Object mqlQuery(Lexicon lexicon, String mqlStr) throws Exception{
		MQL mql = new MQL(lexicon, mqlStr, null);
		return mql.execute();
	}
	
	/**
	 * DQL查询
	 * @param dbConfig
	 * @param dql
	 * @param paramList
	 * @return
	 * @throws Exception
	 */
	public static ICursor dqlQuery(DBConfig dbConfig, String dql, List<Object> paramList)
			throws Exception {
		if(dbConfig == null) {
			return null;
		}
		// A new session factory is created from the configuration on every call.
		ISessionFactory dbsf = dbConfig.createSessionFactory();
		return dqlQuery(dbsf, dql, paramList);
	}
	
	/**
	 * DQL查询
	 * @param dbsf DQL连接生成工厂
	 * @param dql DQL语句
	 * @param paramList 参数列表
	 * @return ICursor 
	 * @throws Exception
	 */
	public static ICursor dqlQuery(ISessionFactory dbsf, String dql, List<Object> paramList)
			throws Exception {
		if(dbsf == null || dql == null) {
			return null;
		}
		Object[] params = null;
		if(paramList != null) {
			// A null parameter list passes null to the cursor instead of an empty array.
			params = paramList.toArray(new Object[paramList.size()]);
		}
		
		// The cursor is built on a new session from the factory, with an empty option string and a
		// fresh Context.
		DBSession dbSession = dbsf.getSession();
		DBObject db = new DBObject(dbSession);
		return new DBCursor(dql, params, null, db, "", new Context());
	}
}
