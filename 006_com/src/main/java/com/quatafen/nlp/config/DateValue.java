/*
 * Partial date whose year, month and day each use -1 for unset. toString encodes the set parts as
 * a number or a date(y,m,d) call, and format builds the matching expression over another date so
 * the two can be compared at the same precision.
 */
package com.quatafen.nlp.config;

/**
 * 日期
 *
 */
public class DateValue implements ITime{
	private int year = -1;
	private int month = -1;
	private int day = -1;

	public DateValue() {
	}

	public DateValue(int year) {
		this.year = year;
	}

	public DateValue(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public DateValue(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * 取年
	 * 
	 * @return
	 */
	public int getYear() {
		return year;
	}

	/**
	 * 设置年
	 * 
	 * @param year
	 */
	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * 取月
	 * 
	 * @return
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * 设置月
	 * 
	 * @param month
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * 取日
	 * 
	 * @return
	 */
	public int getDay() {
		return day;
	}

	/**
	 * 设置日
	 * 
	 * @param day
	 */
	public void setDay(int day) {
		this.day = day;
	}

	public String toString() {
		// With no year, day-only prints the day and month-only prints the month. Month plus day
		// packs them as month*100+day, so March 7 becomes 307; all three unset prints -1.
		if (year == -1) {
			if (month == -1) { // 日
				return Integer.toString(day);
			} else if (day == -1) { // 月
				return Integer.toString(month);
			} else { // 月日
				return String.valueOf(month * 100 + day);
			}
		} else {
			// A set year with an unset month ignores the day. Year plus month packs as
			// year*100+month, so 2020 and 5 become 202005.
			if (month == -1) { // 年
				return Integer.toString(year);
			} else if (day == -1) { // 年月
				return String.valueOf(year * 100 + month);
			} else { // 年月日
				return new StringBuilder("date(").append(year).append(",")
						.append(month).append(",").append(day).append(")")
						.toString();
			}
		}
	}
	
	/**
	 * Mirrors toString case by case. For example, with year and month set, format("d") returns
	 * year(d)*100+month(d), and with all three set the expression is returned unchanged.
	 */
	public String format(String dateTime){
		if (year == -1) {
			if (month == -1) { // 日
				return new StringBuilder("day(").append(dateTime).append(")").toString();
			} else if (day == -1) { // 月
				return new StringBuilder("month(").append(dateTime).append(")").toString();
			} else { // 月日
				String monthExp = new StringBuilder("month(").append(dateTime).append(")").toString();
				String dayExp = new StringBuilder("day(").append(dateTime).append(")").toString();
				return new StringBuilder(monthExp).append("*100+").append(dayExp).toString();
			}
		} else {
			if (month == -1) { // 年
				return new StringBuilder("year(").append(dateTime).append(")").toString();
			} else if (day == -1) { // 年月
				String yearExp = new StringBuilder("year(").append(dateTime).append(")").toString();
				String monthExp = new StringBuilder("month(").append(dateTime).append(")").toString();
				return new StringBuilder(yearExp).append("*100+").append(monthExp).toString();
			} else { // 年月日
				return dateTime;
			}
		}
	}
}
