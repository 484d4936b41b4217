/*
 * Holds the DFT image resource folder and the file extensions. FileExts lists those that can be
 * opened as data, and FileExtsAll adds ctx and etl; both are comma-separated and have no dots.
 */
package com.quatafen.ide.dft;

/**
 * DFT常量
 *
 */
public class Consts {
	/**
	 * 图片目录
	 */
	public static final String IMAGE_SRC = "/com/quatafen/ide/dft/resources/";

	/**
	 * 文件扩展名
	 */
	public static final String TYPE_TXT = ".txt";
	public static final String TYPE_CSV = ".csv";
	public static final String TYPE_XLS = ".xls";
	public static final String TYPE_XLSX = ".xlsx";
	public static final String TYPE_BTX = ".btx";
	public static final String TYPE_CTX = ".ctx";
	public static final String TYPE_ETL = ".etl";

	/**
	 * 可作为数据打开的文件
	 */
	public static final String FileExts = "txt,csv,xls,xlsx,btx";

	/**
	 * 可打开的所有文件
	 */
	public static final String FileExtsAll = "txt,csv,xls,xlsx,btx,ctx,etl";
}
