/*
 * Keeps the editor's settings in public static fields and persists them through the options node
 * of a ConfigFile. The options map mirrors those fields by name. Save refreshes the map from the
 * fields, writes each entry as an attribute and then applies the settings. Load reads each key's
 * attribute back into the matching field and applies the settings. It also builds logger
 * Properties from the current log file name and charset, and looks up locales by display name.
 */
package com.quatafen.nlp.editor;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.ide.spl.dql.ConfigFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class ConfigOptions {
	private static ConfigFile cf = null;
	/**
	 * Keyed by field name; the first letter of each key (i, b or any other) tells loadOption how
	 * to parse the stored text. Values are the field references taken by putOptions, so they go
	 * stale once a field is reassigned.
	 */
	static HashMap<String,Object> options;
	
	public static Boolean bIdeConsole = Boolean.TRUE;
	public static Boolean bAutoOpen = Boolean.FALSE;
	public static Boolean bAutoBackup = Boolean.TRUE;
	public static Boolean bLogException = Boolean.FALSE;
	public static Boolean bWindowSize = Boolean.FALSE;
	public static Byte iLookAndFeel = new Byte((byte)3);
	public static String sLogFileName = GMQuery.getAbsolutePath("log/nlc.log");
	public static Boolean bViewWinList = Boolean.TRUE;
	public static Boolean bCheckValid = Boolean.TRUE;
	public static Boolean bTrimName = Boolean.FALSE;
	public static Integer iConsoleLocation = new Integer(-1);
	public static String sDefCharsetName = "UTF-8";
	/**
	 * Starts null, so it is written out as a null value until a stored iLocale is loaded.
	 */
	public static Byte iLocale = null;
	
	static {
		options = new HashMap();
		putOptions();
	}
	
	/**
	 * Must run before the map is read for saving, because loadOption and callers replace the field
	 * objects rather than updating the map.
	 */
	private static void putOptions() {
		options.put("bAutoBackup", bAutoBackup);
		options.put("bAutoOpen", bAutoOpen);
		options.put("bCheckValid", bCheckValid);
		options.put("bIdeConsole", bIdeConsole);
		options.put("bLogException", bLogException);
		options.put("bTrimName", bTrimName);
		options.put("bViewWinList", bViewWinList);
		options.put("bWindowSize", bWindowSize);
		options.put("iConsoleLocation", iConsoleLocation);
		options.put("iLookAndFeel", iLookAndFeel);
		options.put("sLogFileName", sLogFileName);
		options.put("sDefCharsetName", sDefCharsetName);
		options.put("iLocale", iLocale);
	}
	
	public static boolean save() throws Throwable {
		return save(true);
	}
	public static boolean save(boolean setLogLevel) throws Throwable {
		// Refreshes the snapshot first; without it, values changed since the last snapshot would
		// not be written.
		ConfigOptions.putOptions();
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		
		Iterator it = ConfigOptions.options.keySet().iterator();
		while(it.hasNext()){
			String option = (String) it.next();
			Object optionVar = ConfigOptions.options.get(option);
			cf.setAttrValue(option, optionVar);
		}
		cf.save();
		
		return applyOptions(setLogLevel);
	}
	
	public static void load() throws Throwable {
		load(true);
	}
	public static void load(boolean setLogLevel) throws Throwable {
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		
		Iterator it = ConfigOptions.options.keySet().iterator();
		while(it.hasNext()){
			String option = (String) it.next();
			loadOption(option);
		}
		// Fields are updated here, but the map keeps its previous values until the next save.
		applyOptions(setLogLevel);
	}
	
	/**
	 * Returns an empty Vector rather than null when the logger reports no level names.
	 */
	public static Vector dispLevels() {
		Vector levels = new Vector();
		String[] nm = Logger.listLevelNames();
		if ( nm != null) {
			for ( String n : nm) {
				levels.add(n);
			}
			return levels;
		}
		return levels;
	}
	
	/**
	 * Always returns true; the console is held only when bIdeConsole is set, and an invalid
	 * charset name leaves the environment default unchanged.
	 */
	public static boolean applyOptions( boolean setLogLevel) {
		if(bIdeConsole){
			NLPEditor.holdConsole();
		}
		
		if(StringUtils.isValidString(sDefCharsetName)){
			Env.setDefaultChartsetName(sDefCharsetName);
		}
		return true;
	}

	public static Properties getLoggerProperty() {
		Properties props = new Properties();
		
		// With a valid log file name the list becomes IDE_CONSOLE,IDE_LOGFILE and a file handler
		// is configured; otherwise only the console entry is set.
		String logName = "IDE_CONSOLE";
		String logPath = null;
		if ( StringUtils.isValidString(sLogFileName)) {
			logName += ",IDE_LOGFILE";
			logPath = GMQuery.getAbsolutePath(sLogFileName);
		}
		props.put( "Logger", logName);
		
		String sLogLevel = GVQuery.config.getLogLevel();
		if( logPath != null) {
			props.put( "IDE_LOGFILE", logPath);
			props.put( "IDE_LOGFILE.Level", sLogLevel );
			props.put( "IDE_LOGFILE.Encoding", ConfigOptions.sDefCharsetName );
		}
		props.put( "IDE_CONSOLE", "Console" );
		props.put( "IDE_CONSOLE.Level", sLogLevel );
		props.put( "IDE_CONSOLE.Encoding", ConfigOptions.sDefCharsetName );
		
		return props;
	}
	
	/**
	 * Compares against getDisplayName in the default locale, so a name matches only when the
	 * display language agrees; returns the first match, or null.
	 */
	public static Locale getLocaleByName( String dispName) {
		if( dispName == null ) return null;
		
		Locale[] larr = Locale.getAvailableLocales();
		if ( larr != null) {
			for(int i=0; i < larr.length; i++){
				if(dispName.equals(larr[i].getDisplayName())){
					return larr[i];
				}
			}
		}else
			return null;
		return null;
	}
	
	private static void  loadOption(String option ){
		String val = cf.getAttrValue(option);
		// A missing or empty attribute leaves the field at its current value.
		if(!StringUtils.isValidString(val))return;
		
		String type = option.substring(0, 1);
		if(type.equalsIgnoreCase("i")){
			// A non-numeric value throws NumberFormatException out of load.
			Integer intValue = Integer.valueOf(val);
			if(option.equalsIgnoreCase("iLookAndFeel")){
				// Narrowed to a byte, so a stored 300 becomes 44.
				ConfigOptions.iLookAndFeel = new Byte(intValue.byteValue());
			}else if(option.equalsIgnoreCase("iConsoleLocation")){
				ConfigOptions.iConsoleLocation = intValue;
			}else if(option.equalsIgnoreCase("iLocale")){
				ConfigOptions.iLocale = new Byte(intValue.byteValue());
			}
		}else if(type.equalsIgnoreCase("b")){
			// Any text other than true, ignoring case, yields false.
			Boolean boolValue = Boolean.valueOf(val);
			if(option.equalsIgnoreCase("bAutoBackup")){
				ConfigOptions.bAutoBackup = boolValue;
			}else if(option.equalsIgnoreCase("bAutoOpen")){
				ConfigOptions.bAutoOpen = boolValue;
			}else if(option.equalsIgnoreCase("bCheckValid")){
				ConfigOptions.bCheckValid = boolValue;
			}else if(option.equalsIgnoreCase("bIdeConsole")){
				ConfigOptions.bIdeConsole = boolValue;
			}else if(option.equalsIgnoreCase("bLogException")){
				ConfigOptions.bLogException = boolValue;
			}else if(option.equalsIgnoreCase("bTrimName")){
				ConfigOptions.bTrimName = boolValue;
			}else if(option.equalsIgnoreCase("bViewWinList")){
				ConfigOptions.bViewWinList = boolValue;
			}else if(option.equalsIgnoreCase("bWindowSize")){
				ConfigOptions.bWindowSize = boolValue;
			}
		}else if(StringUtils.isValidString(val)){
			if(option.equalsIgnoreCase("sLogFileName")){
				ConfigOptions.sLogFileName = val;
			}else if(option.equalsIgnoreCase("sDefCharsetName")){
				ConfigOptions.sDefCharsetName = val;
			}
		}
	}
}
