/*
 * A date type descriptor of kind DATE. It holds an expression that converts a value to a date,
 * plus one function string each for the year, month and day levels. All four strings are plain
 * properties, stored without checks and null until set.
 */
package com.quatafen.nlr.config;

/**
 * 日期型数据
 *
 */
public class DateType extends IType {
	private String formatExp; // 把表达式的值转为日期值的表达式
	
	private String yearLevelFunction;
	private String monthLevelFunction;
	private String dayLevelFunction;
	
	/**
	 * 日期型数据
	 */
	public int getKind() {
		return DATE;
	}
	
	/**
	 * 取把表达式的值转为日期值的表达式
	 */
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
}
