// Stand-in for the missing calculation engine: the application settings (paths, log, data sources, serial number text).
package com.quatafen.app.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.quatafen.common.DBConfig;

public class BrirotecConfig implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String mainPath;
	private String tempPath;
	private String logLevel;
	private String logType;
	private String logFileName;
	private String parallelNum;
	private String cursorParallelNum;
	private String charSet;
	private String dateFormat;
	private String timeFormat;
	private String dateTimeFormat;
	private String ralbetixSerialNo;
	private String extLibsPath;
	private List<String> splPathList = new ArrayList<String>();
	private List<String> importLibs = new ArrayList<String>();
	private List<String> autoConnectList = new ArrayList<String>();
	private List<DBConfig> dbList = new ArrayList<DBConfig>();
	private Properties serverProperties = new Properties();

	public String getMainPath() {
		return mainPath;
	}

	public void setMainPath(String mainPath) {
		this.mainPath = mainPath;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getParallelNum() {
		return parallelNum;
	}

	public void setParallelNum(String parallelNum) {
		this.parallelNum = parallelNum;
	}

	public String getCursorParallelNum() {
		return cursorParallelNum;
	}

	public void setCursorParallelNum(String cursorParallelNum) {
		this.cursorParallelNum = cursorParallelNum;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	/** The serial number text as stored; it is only kept here, the checks that read it decide. */
	public String getRalbetixSerialNo() {
		return ralbetixSerialNo;
	}

	public void setRalbetixSerialNo(String serialNo) {
		this.ralbetixSerialNo = serialNo;
	}

	public String getExtLibsPath() {
		return extLibsPath;
	}

	public void setExtLibsPath(String extLibsPath) {
		this.extLibsPath = extLibsPath;
	}

	public List<String> getSplPathList() {
		return splPathList;
	}

	public void setSplPathList(List<String> list) {
		this.splPathList = list == null ? new ArrayList<String>() : list;
	}

	public List<String> getImportLibs() {
		return importLibs;
	}

	public void setImportLibs(List<String> list) {
		this.importLibs = list == null ? new ArrayList<String>() : list;
	}

	public List<String> getAutoConnectList() {
		return autoConnectList;
	}

	public void setAutoConnectList(List<String> list) {
		this.autoConnectList = list == null ? new ArrayList<String>() : list;
	}

	public List<DBConfig> getDBList() {
		return dbList;
	}

	public void setDBList(List<DBConfig> list) {
		this.dbList = list == null ? new ArrayList<DBConfig>() : list;
	}

	public Properties getServerProperties() {
		return serverProperties;
	}

	public void setServerProperties(Properties p) {
		this.serverProperties = p == null ? new Properties() : p;
	}

	public Object clone() {
		try {
			BrirotecConfig c = (BrirotecConfig) super.clone();
			c.splPathList = new ArrayList<String>(splPathList);
			c.importLibs = new ArrayList<String>(importLibs);
			c.autoConnectList = new ArrayList<String>(autoConnectList);
			c.dbList = new ArrayList<DBConfig>();
			for (DBConfig db : dbList) {
				c.dbList.add((DBConfig) db.clone());
			}
			c.serverProperties = (Properties) serverProperties.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new com.quatafen.common.RQException(e.getMessage(), e);
		}
	}
}
