/*
 * Stores a date and time as six integer fields with no range checks, printed as a datetime call.
 */
package com.quatafen.nlp.config;

/**
 * 日期时间
 *
 */
public class DateTimeValue implements ITime {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	/**
	 * Example: "datetime(2023,5,9,10,30,0)".
	 */
	public String toString() {
		// Fields are printed as plain integers with no zero padding, in order from year to second.
		return new StringBuilder("datetime(").append(year).append(",").append(month)
				.append(",").append(day).append(",").append(hour).append(",")
				.append(minute).append(",").append(second).append(")").toString();
	}

	/**
	 * A full date and time compares with dateTime as it is, like a full DateValue.
	 */
	public String format(String dateTime) {
		return dateTime;
	}
}
