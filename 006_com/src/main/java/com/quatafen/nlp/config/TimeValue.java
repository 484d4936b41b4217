package com.quatafen.nlp.config;

/**
 * 时间
 *
 */
public class TimeValue implements ITime {
	/**
	 * -1 marks a part as absent, as in DateValue.
	 */
	private int hour = -1;
	private int minute = -1;
	private int second = -1;

	public TimeValue(int hour) {
		this.hour = hour;
	}

	public TimeValue(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public TimeValue(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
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
	 * Packed like DateValue: hour 9 gives "9", 9:30 gives "930", 9:30:15 gives "time(9,30,15)".
	 */
	public String toString() {
		if (minute == -1) { // 时
			return Integer.toString(hour);
		} else if (second == -1) { // 时分
			return String.valueOf(hour * 100 + minute);
		} else { // 时分秒
			return new StringBuilder("time(").append(hour).append(",")
					.append(minute).append(",").append(second).append(")")
					.toString();
		}
	}

	/**
	 * Takes the same parts out of dateTime, in the same packed shape as toString.
	 */
	public String format(String dateTime) {
		String hourExp = new StringBuilder("hour(").append(dateTime).append(")").toString();
		if (minute == -1) { // 时
			return hourExp;
		} else if (second == -1) { // 时分
			String minuteExp = new StringBuilder("minute(").append(dateTime).append(")").toString();
			return new StringBuilder(hourExp).append("*100+").append(minuteExp).toString();
		} else { // 时分秒
			return new StringBuilder("time(").append(dateTime).append(")").toString();
		}
	}
}
