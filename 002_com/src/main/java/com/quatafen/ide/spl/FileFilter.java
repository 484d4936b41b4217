package com.quatafen.ide.spl;

/**
 * 文件过滤器
 *
 */
public abstract class FileFilter {
	/**
	 * 判断文件是否有效
	 * @param ext 扩展名
	 * @return true -- 有效，false --无效
	 */
	public abstract boolean isValidFile(String ext);
}
