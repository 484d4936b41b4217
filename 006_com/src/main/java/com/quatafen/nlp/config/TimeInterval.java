/*
 * Holds a time-interval parameter as its source expression plus an amount in months, days or
 * seconds, and turns it into date arithmetic text. add and subtract wrap a date-time expression in
 * ADDMONTHS, ADDDAYS or ADDSECONDS, while format returns the value unchanged.
 */
package com.quatafen.nlp.config;

/**
 * 参数值为时间间隔
 * 
 */
public class TimeInterval implements ITime {
	private String expression;
	private String monthInterval;
	private String dayInterval;
	private String secondInterval;

	public TimeInterval(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String toString() {
		return this.expression;
	}

	public String getMonthInterval() {
		return monthInterval;
	}

	public void setMonthInterval(String monthInterval) {
		this.monthInterval = monthInterval;
	}

	public String getDayInterval() {
		return dayInterval;
	}

	public void setDayInterval(String dayInterval) {
		this.dayInterval = dayInterval;
	}

	public String getSecondInterval() {
		return secondInterval;
	}

	public void setSecondInterval(String secondInterval) {
		this.secondInterval = secondInterval;
	}

	public String format(String dateTime) {
		return dateTime;
	}

	/**
	 * Months take precedence over days, and days over seconds; with dayInterval "3", add("d")
	 * yields "ADDDAYS(d,3)". If no amount is set, the seconds branch emits "null" as the amount.
	 */
	public String add(String dateTime) {
		if (monthInterval != null) {
			return "ADDMONTHS(" + dateTime + "," + monthInterval + ")";
		} else if (dayInterval != null) {
			return "ADDDAYS(" + dateTime + "," + dayInterval + ")";
		} else {
			return "ADDSECONDS(" + dateTime + "," + secondInterval + ")";
		}
	}

	/**
	 * Same precedence as add, with a minus sign placed before the amount, as in "ADDDAYS(d,-3)".
	 */
	public String subtract(String dateTime) {
		if (monthInterval != null) {
			return "ADDMONTHS(" + dateTime + "," + "-" + monthInterval + ")";
		} else if (dayInterval != null) {
			return "ADDDAYS(" + dateTime + "," + "-" + dayInterval + ")";
		} else {
			return "ADDSECONDS(" + dateTime + "," + "-" + secondInterval + ")";
		}
	}
}
