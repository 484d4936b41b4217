/*
 * Supplies the float-specific hooks for the two-pass statistics. The first pass tracks float max
 * and min, adds each non-null value into a BigDecimal sum, and collects every value for quantiles.
 * statisticsFirst divides the sum into a double mean and picks quartiles. The second pass sums
 * squared and cubed deviations from that mean to give standard deviation and skewness.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

import java.math.BigDecimal;

/**
 * float的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColFloatStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	float maxValue;
	float minValue;
	BigDecimal sum = new BigDecimal(0.0);
	double mean;
	double sdSum;
	double skSum;

	public DMStaColFloatStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		// The infinities ensure that any finite first value becomes both max and min.
		maxValue = Float.NEGATIVE_INFINITY;
		minValue = Float.POSITIVE_INFINITY;
		sum = new BigDecimal(0.0);
		sdSum = 0;
		skSum = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Float data = (Float) obj;
		if (data > maxValue)
			maxValue = data;
		if (data < minValue)
			minValue = data;
		// Widening the float to double before building the BigDecimal keeps the float's exact
		// value in the sum.
		sum = sum.add(new BigDecimal(data.floatValue()));
	}

	protected void statisticsPoint(Object obj) {
		points.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (null == obj)
			return;
		Float data = (Float) obj;
		sdSum += (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Float(maxValue);
		value.min = new Float(minValue);
		// Truncates to 6 decimal places; a sum of 5 over 2 values gives 2.500000, and sum holds
		// the mean from here on.
		sum = sum.divide(new BigDecimal(recordCount - missCount), 6, BigDecimal.ROUND_DOWN);
		mean = sum.doubleValue();
		// The average is stored as a Double even though min and max are Float.
		value.avg = new Double(mean);
		points.sort("");
		if (0 != points.length()) {
			// Entries are chosen by index into the sorted values using the full record count, so 4
			// records pick 1, 2 and 3.
			value.upquar = points.get(recordCount / 4);
			value.median = points.get(recordCount / 2);
			value.lwquar = points.get(recordCount * 3 / 4);
		}
	}

	protected void statisticsSecond() {
		// Both figures divide by the non-null count minus 1.
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
