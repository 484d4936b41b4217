/*
 * Supplies the double-specific hooks for the two-pass statistics. The first pass tracks max and
 * min, adds each non-null value into a BigDecimal sum, and collects every value for quantiles.
 * statisticsFirst divides that sum into the mean and picks quartiles from the sorted list. The
 * second pass sums squared and cubed deviations from the mean to give standard deviation and
 * skewness.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

import java.math.BigDecimal;

/**
 * double的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColDoubleStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	double maxValue;
	double minValue;
	/**
	 * The sum is kept as a BigDecimal so that adding many doubles does not lose low-order bits;
	 * statisticsFirst then overwrites it with the mean.
	 */
	BigDecimal sum = new BigDecimal(0.0);
	double mean;
	double sdSum;
	double skSum;

	public DMStaColDoubleStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		maxValue = Double.NEGATIVE_INFINITY;
		minValue = Double.POSITIVE_INFINITY;
		sum = new BigDecimal(0.0);
		sdSum = 0;
		skSum = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Double data = (Double) obj;
		if (data > maxValue)
			maxValue = data;
		if (data < minValue)
			minValue = data;
		// new BigDecimal(double) keeps the exact binary value of data.
		sum = sum.add(new BigDecimal(data));
	}

	protected void statisticsPoint(Object obj) {
		points.add(obj);

	}

	protected void statisticsSdSk(Object obj) {
		if (null == obj)
			return;
		Double data = (Double) obj;
		sdSum += (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Double(maxValue);
		value.min = new Double(minValue);
		// Divides to 6 decimal places, rounding down; a sum of 10 over 3 values gives 3.333333,
		// and from here on sum holds the mean.
		sum = sum.divide(new BigDecimal(recordCount - missCount),6, BigDecimal.ROUND_DOWN);
		mean = sum.doubleValue();
		value.avg = new Double(mean);
		points.sort("");
		if (0 != points.length()) {
			// Positions count nulls, so 8 records pick entries 2, 4 and 6 of the sorted list.
			value.upquar = points.get(recordCount / 4);
			value.median = points.get(recordCount / 2);
			value.lwquar = points.get(recordCount * 3 / 4);
		}
	}

	protected void statisticsSecond() {
		// n-1 counts non-null values only; 5 values with an sdSum of 8 give a standard deviation
		// of sqrt(2).
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
