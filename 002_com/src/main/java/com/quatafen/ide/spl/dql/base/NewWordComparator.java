/*
 * Orders NewWord objects by name, using the default-locale Collator, or by time-slice ID,
 * depending on the type given to the constructor. In ascending order, null words, null names and a
 * time of -1 sort after all other values. desc negates the final result, which also moves those
 * entries first.
 */
package com.quatafen.ide.spl.dql.base;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 用来比较两个NewWord的顺序
 *
 */
public class NewWordComparator implements Comparator {
	//按名称排序
	public static final byte TYPE_NAME = 0; 
	
	//按时间ID排序
	public static final byte TYPE_TIME = 1; 
	
	protected byte type; // 排序类型
	protected boolean desc; // 是否递减

	/**
	 * 构造函数
	 */
	public NewWordComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	/**
	 * 构造函数
	 */
	public NewWordComparator(byte type) {
		this.type = type;
		this.desc = false;
	}

	public int compare(Object o1, Object o2) {
		// Stays 1 if type is neither TYPE_NAME nor TYPE_TIME.
		int result = 1;
		if (o1 == null) {
			result = o2 == null ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			NewWord w1 = (NewWord) o1;
			NewWord w2 = (NewWord) o2;
			switch (type) {
			case TYPE_NAME:
				String s1 = w1.wordName;
				String s2 = w2.wordName;
				if (s1 == null) {
					result = s2 == null ? 0 : 1;
				} else if (s2 == null) {
					result = -1;
				} else {
					result = Collator.getInstance(Locale.getDefault())
							.compare(s1, s2);
				}
				break;
			case TYPE_TIME:
				int t1 = w1.time;
				int t2 = w2.time;
				// A time of -1 sorts after every other time: times -1 and 3 give 1, and times 2
				// and 3 give -1 through compareTime.
				if (t1 == -1) {
					result = t2 == -1 ? 0 : 1;
				} else if (t2 == -1) {
					result = -1;
				} else {
					result = compareTime(t1, t2);
				}
				break;
			}
		}
		if (desc)
			result = -result;
		return result;
	}

	/**
	 * 比较时间大小
	 * 
	 * @param t1 第一个时间ID
	 * @param t2 第二个时间ID
	 * @return 0相等，1第一个时间大，-1第二个时间大
	 */
	private int compareTime(int t1, int t2) {
		if (t1 == t2)
			return 0;
		else if (t1 > t2)
			return 1;
		else
			return -1;
	}
}
