/*
 * A year, month and day triple in which -1 marks a missing part. toString renders a year-only
 * value as the bare year and anything else as a date(y,m,d) call.
 */
package com.quatafen.nlr.config;

/**
 * 日期值
 *
 */
public class DateValue {
	private int year;
	private int month;
	private int day;

	public DateValue(int year) {
		this.year = year;
		this.month = -1;
		this.day = -1;
	}

	/**
	 * The day defaults to 1 here, so DateValue(y, 3) prints date(y,3,1).
	 */
	public DateValue(int year, int month) {
		this.year = year;
		this.month = month;
		this.day = 1;
	}

	public DateValue(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
	
	public String toString() {
		// 只有年份时直接输出年份
		if (month == -1) {
			return Integer.toString(year);
		} else {			
			return "date(" + year + "," + month + "," + day + ")"; 
		}
	}
}
