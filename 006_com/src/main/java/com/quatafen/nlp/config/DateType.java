/*
 * Date value type reporting kind code 3 and treated as a normal type. It only holds configuration
 * strings, a format expression and the names of functions that reduce a date to its year, month or
 * day, through plain getters and setters.
 */
package com.quatafen.nlp.config;

/**
 * 日期类型
 * 
 */
public class DateType extends IType {
	private String formatExp; // 格式化表达式
	private String yearLevelFunction; // 用指定日期推算所在年的函数
	private String monthLevelFunction; // 用指定日期推算所在月的函数
	private String dayLevelFunction; // 用指定日期推算所在日的函数

	public int getKind() {
		return 3;
	}

	public String getFormatExp() {
		return formatExp;
	}

	public void setFormatExp(String formatExp) {
		this.formatExp = formatExp;
	}

	public String getYearLevelFunction() {
		return yearLevelFunction;
	}

	public void setYearLevelFunction(String yearLevelFunction) {
		this.yearLevelFunction = yearLevelFunction;
	}

	public String getMonthLevelFunction() {
		return monthLevelFunction;
	}

	public void setMonthLevelFunction(String monthLevelFunction) {
		this.monthLevelFunction = monthLevelFunction;
	}

	public String getDayLevelFunction() {
		return dayLevelFunction;
	}

	public void setDayLevelFunction(String dayLevelFunction) {
		this.dayLevelFunction = dayLevelFunction;
	}

	public boolean isNormalType() {
		return true;
	}
}
