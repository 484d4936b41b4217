/*
 * Holds the results of one column's statistics as public fields that DMStaColStatistics and its
 * subclasses fill in: missing count, distinct count with its values, min, max, mean, three
 * quantile points, standard deviation and skewness. It also has descriptive fields for the
 * variable.
 */
package com.quatafen.dm.table;

import java.util.ArrayList;

/**
 * Column基本统计信息，基本统计算法对应统计项数据，对外做为数据接口
 *
 */
public class DMStaColValue {
	public static final int traImp = 10;
	public static final int traMiss = 1;
	public static final int traCard = 1;
	public static final int traMin = 1;
	public static final int traMax = 1;
	public static final int traAvg = 1;
	public static final int traUpquar = 1;
	public static final int traMedian = 1;

	public static final int traLwquar = 1;
	public static final int traSd = 1;
	public static final int traSk = 1;

	public int mark = 0x7fff;
	public double imp;
	public double miss;
	public int card;
	/**
	 * Holds each distinct non-null value in first-seen order, and card equals its size.
	 */
	public ArrayList<Object> cardValues = new ArrayList<Object>();
	public Object min;
	public Object max;
	public Object avg;
	public Object upquar;
	public Object median;
	public Object lwquar;
	public double sd;
	public double sk;

	public String varName;
	public int dataType;
	public int valueType;
	public String dataFormat;

}
